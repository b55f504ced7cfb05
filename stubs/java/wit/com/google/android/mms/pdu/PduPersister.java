package wit.com.google.android.mms.pdu;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import wit.com.google.android.mms.MmsException;

/**
 * Stand-in for the MMS PDU library (not served by any registry): keeps PDUs by their content URI.
 * The device's MMS store is not reachable here, so the PDUs are held in memory, encoded as the
 * store would keep them, and read back with {@link #load(Uri)}.
 */
public class PduPersister {

    private static final AtomicLong sIds = new AtomicLong();
    private static final Map<Uri, byte[]> sStore = Collections.synchronizedMap(new HashMap<Uri, byte[]>());
    private static PduPersister sInstance;

    private final Context mContext;

    private PduPersister(Context context) {
        mContext = context;
    }

    public static synchronized PduPersister getPduPersister(Context context) {
        if (sInstance == null) {
            sInstance = new PduPersister(context);
        }
        return sInstance;
    }

    /** Stores pdu in the box uri names; returns the message's own URI. */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        if (uri == null) {
            throw new MmsException("Uri may not be null.");
        }
        byte[] encoded = new PduComposer(mContext, pdu).make();
        if (encoded == null) {
            throw new MmsException("Unknown message type.");
        }
        Uri messageUri = Uri.withAppendedPath(uri, String.valueOf(sIds.incrementAndGet()));
        sStore.put(messageUri, encoded);
        return messageUri;
    }

    public GenericPdu load(Uri uri) throws MmsException {
        byte[] encoded = sStore.get(uri);
        if (encoded == null) {
            throw new MmsException("Bad uri: " + uri);
        }
        return new PduParser(encoded).parse();
    }
}
