package com.calmetra.wmc.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * MimeType utils
 */
public class MimeTypeUtils {

    private static Map<String, String> sMimeTypes;

    static {
        sMimeTypes = new HashMap<String, String>();
        sMimeTypes.put("3g2", "video/*");
        sMimeTypes.put("3gp", "video/*");
        sMimeTypes.put("asf", "video/*");
        sMimeTypes.put("avi", "video/*");
        sMimeTypes.put("bmp", "image/x-ms-bmp");
        sMimeTypes.put("css", "text/css");
        sMimeTypes.put("csv", "text/csv");
        sMimeTypes.put("doc", "application/msword");
        sMimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        sMimeTypes.put("dot", "application/msword");
        sMimeTypes.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        sMimeTypes.put("exe", "application/x-msdos-program");
        sMimeTypes.put("gif", "image/gif");
        sMimeTypes.put("html", "text/html");
        sMimeTypes.put("imy", "audio/*");
        sMimeTypes.put("jar", "application/java-archive");
        sMimeTypes.put("java", "text/x-java");
        sMimeTypes.put("jpeg", "image/jpeg");
        sMimeTypes.put("jpg", "image/jpeg");
        sMimeTypes.put("js", "application/x-javascript");
        sMimeTypes.put("kml", "application/vnd.google-earth.kml+xml"); // google earth
        sMimeTypes.put("latex", "application/x-latex");
        sMimeTypes.put("m4a", "video/mp4");
        sMimeTypes.put("m4b", "video/mp4");
        sMimeTypes.put("m4v", "video/mp4");
        sMimeTypes.put("mid", "audio/midi");
        sMimeTypes.put("midi", "audio/midi");
        sMimeTypes.put("mms", "application/vnd.wap.mms-message");
        sMimeTypes.put("mov", "video/quicktime");
        sMimeTypes.put("mp2", "audio/mpeg");
        sMimeTypes.put("mp3", "audio/mpeg"); // mp3
        sMimeTypes.put("mp4", "video/mp4");
        sMimeTypes.put("mpg", "video/mpeg");
        sMimeTypes.put("mpeg", "video/mpeg");
        sMimeTypes.put("msg", "text/*");
        sMimeTypes.put("odt", "text/*");
        sMimeTypes.put("oga", "audio/ogg");
        sMimeTypes.put("ogg", "application/ogg");
        sMimeTypes.put("ota", "audio/*");
        sMimeTypes.put("pdf", "application/pdf");
        sMimeTypes.put("php", "application/x-httpd-php");
        sMimeTypes.put("png", "image/png");
        sMimeTypes.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template"); // microsoft powerpoint
        sMimeTypes.put("pps", "application/vnd.ms-powerpoint"); // microsoft powerpoint
        sMimeTypes.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        sMimeTypes.put("ppt", "application/vnd.ms-powerpoint");
        sMimeTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        sMimeTypes.put("rm", "video/*");
        sMimeTypes.put("rmvb", "video/*");
        sMimeTypes.put("rss", "application/rss+xml");
        sMimeTypes.put("rtf", "application/rtf");
        sMimeTypes.put("shtml", "text/html");
        sMimeTypes.put("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        sMimeTypes.put("svg", "image/svg+xml");
        sMimeTypes.put("swf", "application/x-shockwave-flash");
        sMimeTypes.put("tar", "application/x-tar");
        sMimeTypes.put("tex", "application/x-tex");
        sMimeTypes.put("text", "text/plain");
        sMimeTypes.put("tgz", "application/x-gtar");
        sMimeTypes.put("tiff", "image/tiff");
        sMimeTypes.put("tif", "image/tiff");
        sMimeTypes.put("ts", "text/texmacs");
        sMimeTypes.put("txt", "text/plain");
        sMimeTypes.put("vcf", "text/x-vcard");
        sMimeTypes.put("vcard", "text/x-vcard");
        sMimeTypes.put("vcs", "text/x-vcalendar");
        sMimeTypes.put("wav", "audio/*");
        sMimeTypes.put("wma", "audio/x-ms-wma");
        sMimeTypes.put("wmv", "video/x-ms-wmv");
        sMimeTypes.put("wmx", "video/x-ms-wmx");
        sMimeTypes.put("wps", "application/*");
        sMimeTypes.put("xhtml", "application/xhtml+xml");
        sMimeTypes.put("xls", "application/vnd.ms-excel");
        sMimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        sMimeTypes.put("xlt", "application/vnd.ms-excel");
        sMimeTypes.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        sMimeTypes.put("xml", "application/xml");
        sMimeTypes.put("xsl", "application/xml");
        sMimeTypes.put("zip", "application/zip");
    }

    /**
     * Checks if the media type is valid video.
     * 
     * @param fileName to check its extension
     * @return true if it is a valid video type
     */
    public static boolean isVideoMediaType(String fileName) {
        // fileName must not be null. Matching uses the lowercased suffix, so "CLIP.MP4" counts,
        // and ".3gpp" is accepted here although the table has no such key.
        String s = fileName.toLowerCase();
        return s.endsWith(".mp4") || s.endsWith(".avi") || s.endsWith(".3gp") || s.endsWith(".3gpp") ||
            s.endsWith(".rmvb") || s.endsWith(".wmv") || s.endsWith(".mov");
    }

    /**
     * Checks if the MediaType is a valid video type
     * 
     * @param mediaType
     * @return true if it is a valid video type
     */
    public static boolean isVideoMediaType(MediaType mediaType) {
        return mediaType == null ? false : "video".equals(mediaType.getMajortype());
    }

    /**
     * Checks if the media type is valid audio.
     * 
     * @param fileName to check its extension
     * @return true if it is a valid audio type
     */
    public static boolean isAudioMediaType(String fileName) {
        // Same null precondition and lowercasing as isVideoMediaType.
        String s = fileName.toLowerCase();
        return s.endsWith(".mp3") || s.endsWith(".ogg") || s.endsWith(".flac") || s.endsWith(".wav") ||
            s.endsWith(".mid") || s.endsWith(".m4a") || s.endsWith(".amr");
    }

    /**
     * Checks if the MediaType is a valid audio type
     * 
     * @param mediaType
     * @return true if it is a valid audio type
     */
    public static boolean isAudioMediaType(MediaType mediaType) {
        return mediaType == null ? false : "audio".equals(mediaType.getMajortype());
    }

    /**
     * Checks if the media type is valid image.
     * 
     * @param fileName to check its extension
     * @return true if it is a valid image type
     */
    public static boolean isImageMediaType(String fileName) {
        // Same null precondition and lowercasing as isVideoMediaType.
        String s = fileName.toLowerCase();
        return s.endsWith(".png") || s.endsWith(".bmp") || s.endsWith(".jpg") || s.endsWith(".jpeg") ||
            s.endsWith(".gif");
    }

    /**
     * Checks if the MediaType is a valid image type
     * 
     * @param mediaType
     * @return true if it is a valid image type
     */
    public static boolean isImageMediaType(MediaType mediaType) {
        return mediaType == null ? false : "image".equals(mediaType.getMajortype());
    }

    /**
     * Checks if media type is valid vCard.
     *
     * @param fileName to check its extension
     * @return true if it is a vCard
     */
    public static boolean isVCardType(String fileName) {
        boolean result = false;
        if (fileName != null) {
            String s = fileName.toLowerCase();
            // Unlike the other name checks, null gives false here. "vcard" is matched without a
            // leading dot, so a name ending in "myvcard" counts.
            if (s.endsWith("vcard") || s.endsWith(".vcf")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks if MediaType is valid vCard
     *
     * @param mediaType
     * @return true if it is a vCard
     */
    public static boolean isVCardType(MediaType mediaType) {
        // Accepts both "text/x-vcard", the value the table gives for vcf and vcard, and
        // "text/vcard".
        return mediaType == null ? false :
            "text".equals(mediaType.getMajortype()) && ("x-vcard".equals(mediaType.getMinortype()) ||
                "vcard".equals(mediaType.getMinortype()));
    }

    /**
     * Checks if the MediaType is a sticker
     *
     * @param media to check
     * @return true if it is a sticker
     */
    public static boolean isStickerType(MediaType media) {
        // Null gives false; otherwise a match on either subtype or on the major type is enough.
        return media == null ? false : "basic-sticker".equals(media.getSubtype()) ||
            "selfie-sticker".equals(media.getSubtype()) || "sticker+xml".equals(media.getMajortype());
    }

    /**
     * Checks if the MediaType is a selfie sticker
     *
     * @param media to check
     * @return true if it is a selfie sticker
     */
    public static boolean isSelfieStickerType(MediaType media) {
        return media == null ? false : "selfie-sticker".equals(media.getSubtype());
    }

    /**
     * Checks if the media type is a text file.
     * 
     * @param fileName to check its extension
     */
    public static boolean isTxtFileType(String fileName) {
        return fileName.toLowerCase().endsWith(".txt");
    }

    /**
     * Checks if the media type is valid mms
     * 
     * @param fileName to check its extension
     * @return true if it is a valid mms type
     */
    public static boolean isValidMMSFile(String fileName) {
        // A null fileName throws in the first check, even though isVCardType alone accepts null.
        return isAudioMediaType(fileName) || isImageMediaType(fileName) || isVideoMediaType(fileName) ||
            isVCardType(fileName) || isTxtFileType(fileName);
    }

    /**
     * Checks if the file is an mms
     * 
     * @param fileName to check its extension
     * @return true if it has the mms extension
     */
    public static boolean isMmsType(String fileName) {
        return fileName.toLowerCase().endsWith(".mms");
    }

    /**
     * Checks if the media type is application/ogg
     * 
     * @return true if content type is application/ogg
     */
    public static boolean isApplicationOgg(String contentType) {
        // contentType must not be null; case is ignored.
        return contentType.equalsIgnoreCase("application/ogg");
    }

    /**
     * Checks if the media type is a zip file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isCompressedArchiveType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".zip");
    }

    /**
     * Checks if the media type is a photoshop file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isPhotoshopFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".psd");
    }

    /**
     * Checks if the media type is a XML based file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isXmlBasedFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".html", ".xml");
    }

    /**
     * Checks if the media type is a code file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isCodeFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".java", ".c", ".cpp", ".m", ".mm", ".h", ".js");
    }

    /**
     * Checks if the media type is a Flash file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isFlashFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".swf");
    }

    /**
     * Checks if the media type is an excel file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isExcelFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".xls", ".xlsx");
    }

    /**
     * Checks if the media type is a Powerpoint file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isPowerpointFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".ppt", ".pptx");
    }

    /**
     * Checks if the media type is a Word file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isWordFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".doc", ".docx");
    }

    /**
     * Checks if the media type is a Text file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isTextFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".txt", ".log");
    }

    /**
     * Checks if the media type is a Vector file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isVectorFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".ai", ".ait");
    }

    /**
     * Checks if the media type is a PDF file.
     * 
     * @param fileName to check the extension
     */
    public static boolean isPdfFileType(String fileName) {
        return Utils.stringEndsWithAny(fileName, ".pdf");
    }

    /**
     * Get a short description about the media type to be sent by end-user
     *
     * @param mediaType MediaType to inspect
     * @param fileName which we want to determine the type
     * @return the string description of it
     */
    public static String getMediaTypeDescription(MediaType mediaType, String fileName) {
        // Null or empty names get null, not the generic file text.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if (MimeTypeUtils.isVideoMediaType(fileName)) {
            return WmcApplication.getContext().getString(R.string.video);
        } else if (MimeTypeUtils.isAudioMediaType(fileName)) {
            return WmcApplication.getContext().getString(R.string.audio);
        } else if (mediaType != null && MimeTypeUtils.isStickerType(mediaType)) {
            return WmcApplication.getContext().getString(R.string.sticker);
        } else if (MimeTypeUtils.isImageMediaType(fileName)) {
            return WmcApplication.getContext().getString(R.string.image);
        } else if (MimeTypeUtils.isVCardType(fileName)) {
            return WmcApplication.getContext().getString(R.string.vcard);
        } else if (MimeTypeUtils.isTxtFileType(fileName)) {
            return WmcApplication.getContext().getString(R.string.text_file);
        }

        // Anything not matched above, including unknown extensions, gets the generic file label.
        return WmcApplication.getContext().getString(R.string.file);
    }

    /**
     * Get MediaType Object from a filePath
     * 
     * @param url
     * @return {@link MediaType}
     */
    public static MediaType getMediaType(String url) {
        String typeStr = getMimeType(url);
        return typeStr != null ? new MediaType(typeStr) : new MediaType();
    }

    /**
     * Get MimeType string from an URL or filePath
     * 
     * @param resource
     * @return MimeType string
     */
    public static String getMimeType(String resource) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(resource);
        // Check if extension exists
        if (TextUtils.isEmpty(extension)) {
            // The manual scan runs when the platform parser finds no extension. A null or an empty
            // parser result both lead here, so extension is not null afterwards.
            extension = getMimeTypeFromExtension(resource);
        }

        // The platform map is consulted first and this table only when the platform returns
        // nothing. Editing a table entry therefore changes nothing for an extension the platform
        // already knows.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (TextUtils.isEmpty(mimeType)) {
            // Table keys are lowercase, so the extension is lowercased first: "PHOTO.JPG" looks up
            // "jpg".
            if (sMimeTypes.containsKey(extension.toLowerCase())) {
                mimeType = sMimeTypes.get(extension.toLowerCase());
            } else {
                mimeType = "*/*";
            }
        }
        return mimeType;
    }

    /**
     * Get MediaType from an URL or filePath
     * 
     * @param resource
     * @return {@link MediaType}
     */
    public static MediaType getMediaMimeType(String resource) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(resource);
        // Check if extension exists
        if (TextUtils.isEmpty(extension)) {
            extension = getMimeTypeFromExtension(resource);
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (TextUtils.isEmpty(mimeType)) {
            if (sMimeTypes.containsKey(extension.toLowerCase())) {
                mimeType = sMimeTypes.get(extension.toLowerCase());
            } else {
                mimeType = "*/*";
            }
        }
        MediaType mediaType = new MediaType();
        int position = mimeType.indexOf("/");
        mediaType.setMajortype(mimeType.substring(0, position));
        mediaType.setMinortype(mimeType.substring(position + 1));
        return mediaType;
    }

    /**
     * Extract extension from resource String
     * 
     * @param resource
     * @return extension from resource String
     */
    private static String getMimeTypeFromExtension(String resource) {
        int position = 0;
        if (!TextUtils.isEmpty(resource)) {
            // Scans back for the last dot and stops before index 0, so a dot in the first position
            // is never taken. "a b.mp3" (length 7) finds the dot at index 3 and returns "mp3",
            // while ".mp3" returns "".
            for (int i = resource.length() - 1; i > 0; i--) {
                if (resource.charAt(i) == '.') {
                    position = i + 1;
                    break;
                }
            }
            // Gives an empty string, never null, when no dot is found, so callers can call
            // toLowerCase on the result.
            return position > 0 ? resource.substring(position) : "";
        } else {
            return "";
        }
    }

    /**
     * Check if the media type is gif or not
     *
     * @param mediaType MediaType object
     * @return true or false
     */
    public static boolean isGifType(MediaType mediaType) {
        return mediaType == null ? false : "image".equals(mediaType.getMajortype()) &&
            "gif".equals(mediaType.getMinortype());
    }

    /**
     * Check if the media type is text or not
     *
     * @param mediaType MediaType object
     * @return true or false
     */
    public static boolean isTextType(MediaType mediaType) {
        return mediaType == null ? false : "text".equals(mediaType.getMajortype());
    }

    /**
     * Get the extension of a resource.
     *
     * @param resource URL or filePath
     * @return the extension string.
     */
    public static String getExtension(String resource) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(resource);
        // Check if extension exists
        if (TextUtils.isEmpty(extension)) {
            // Same extension fallback as getMimeType, but the result keeps its original case.
            extension = getMimeTypeFromExtension(resource);
        }
        return extension;
    }
}
