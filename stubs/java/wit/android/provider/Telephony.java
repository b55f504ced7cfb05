package wit.android.provider;

import android.net.Uri;

/**
 * Stand-in for the MMS PDU library (not served by any registry): the MMS store's content URIs.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Mms {

        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        private Mms() {
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/drafts");

            private Draft() {
            }
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/outbox");

            private Outbox() {
            }
        }
    }
}
