package wit.com.google.android.mms;

/**
 * Stand-in for the MMS PDU library (not served by any registry): MIME content types and their
 * kinds.
 */
public class ContentType {

    public static final String MMS_MESSAGE = "application/vnd.wap.mms-message";
    public static final String MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";
    public static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_VCARD = "text/x-vCard";
    public static final String APP_SMIL = "application/smil";

    private ContentType() {
    }

    public static boolean isTextType(String contentType) {
        // Lowercases first, so "Text/Plain" counts as text here, while the library's prefix check
        // is case-sensitive; the three checks below do the same.
        return contentType != null && contentType.toLowerCase().startsWith("text/");
    }

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("image/");
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("video/");
    }

    public static boolean isAudioType(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("audio/");
    }
}
