package wit.com.google.android.mms;

/**
 * Stand-in for the MMS PDU library (not served by any registry): an MMS operation failed.
 */
public class MmsException extends Exception {

    public MmsException() {
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
