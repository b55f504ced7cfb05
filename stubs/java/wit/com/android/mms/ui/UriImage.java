package wit.com.android.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import wit.com.google.android.mms.pdu.PduPart;

/**
 * Stand-in for the MMS PDU library (not served by any registry): an image file (file: URI) made
 * into an MMS part, as it is or scaled down and re-compressed to fit a size.
 */
public class UriImage {

    private final Context mContext;
    private final Uri mUri;
    private final String mContentType;
    private final String mSrc;

    public UriImage(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        mSrc = uri.getLastPathSegment() != null ? uri.getLastPathSegment().replace(' ', '_') : "image";
        String extension = MimeTypeMap.getFileExtensionFromUrl(mSrc);
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        mContentType = type != null ? type : "image/jpeg";
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    /** The image as a part, unchanged (null when it can't be read). */
    public PduPart getNotResizedImageAsPart() {
        byte[] data = read();
        return data == null ? null : part(data, mContentType);
    }

    /** The image scaled to fit width x height and compressed under byteLimit, as a JPEG part (null on failure). */
    public PduPart getResizedImageAsPart(int width, int height, int byteLimit) {
        byte[] data = read();
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        // Tries JPEG qualities 90, 70, 50, 30 and 10 once each at the one scaled size, and gives
        // null if even quality 10 is over byteLimit; the library's version also shrinks the image
        // further between tries.
        for (int quality = 90; quality >= 10; quality -= 20) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= byteLimit) {
                return part(out.toByteArray(), "image/jpeg");
            }
        }
        return null;
    }

    private PduPart part(byte[] data, String type) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(mSrc.getBytes());
        part.setName(mSrc.getBytes());
        part.setData(data);
        return part;
    }

    private byte[] read() {
        try {
            InputStream in = "file".equals(mUri.getScheme()) ? new FileInputStream(new File(mUri.getPath()))
                    : mContext.getContentResolver().openInputStream(mUri);
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
