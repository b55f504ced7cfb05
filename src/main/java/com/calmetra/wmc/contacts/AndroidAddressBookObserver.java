package com.calmetra.wmc.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PermissionUtils;

/**
 * This class manages the address book observing process.
 */
public class AndroidAddressBookObserver extends ContentObserver {

    /**
     * Checks run on a dedicated background thread, while onChange itself is delivered on the main
     * looper.
     */
    private ChangesCheckerHandler mHandler;
    private ContentResolver mContentResolver;
    private boolean mObserverIsRegistered = false;

    public AndroidAddressBookObserver(IAddressbookObserverListener listener) {
        super(new Handler(Looper.getMainLooper()));
        mContentResolver = WmcApplication.getContext().getContentResolver();
        HandlerThread thread = new HandlerThread("AndroidAddressbookObserver", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mHandler = new ChangesCheckerHandler(thread.getLooper(), listener);
    }

    /**
     * @see ContentObserver#onChange(boolean)
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (PermissionUtils.hasSelfPermission(WmcApplication.getContext(), Manifest.permission.READ_CONTACTS)) {
            // Changes are dropped, not queued, while READ_CONTACTS is missing.
            mHandler.scheduleAddressBookCheck();
        }
    }

    /**
     * Starts observing address book changes
     */
    public void startAddressBookMonitoring() {
        if (!mObserverIsRegistered) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    "AndroidAddressbookObserver", "Starting Address Book Monitoring");
            // notifyForDescendants is false, so only notifications for the Data URI itself arrive.
            mContentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false, this);
            mObserverIsRegistered = true;
        }
    }

    public boolean isObserverRegistered() {
        return mObserverIsRegistered;
    }

    /**
     * Forces the check of the address book changes
     */
    public void forceAddressBookCheck() {
        mHandler.forceAddressBookCheck();
    }

    /**
     * This interface provides methods which notify to the classes using them when
     * contacts on the Address book have been updated
     */
    public interface IAddressbookObserverListener {
        /**
         * Notifies that contacts on the address book have changed
         */
        void onUpdate(boolean rawUpdate);
    }

    /**
     * Class used to check the address book changes
     */
    private static class ChangesCheckerHandler extends Handler {

        private final String TAG = "ChangesCheckerHandler";

        private IAddressbookObserverListener mListener;

        /**
         * Force throttle and full-check throttle are tracked separately.
         */
        private long mLastForceTimestamp = 0;
        private long mLastCheckTimestamp = 0;

        public ChangesCheckerHandler(Looper looper, IAddressbookObserverListener listener) {
            super(looper);
            mListener = listener;
        }

        /**
         * Forces an Address book check, cancelling any scheduled one. Requests made within 500 ms
         * of the previous forced check are ignored
         */
        public synchronized void forceAddressBookCheck() {
            ReportManagerAPI.debug(TAG, "forceAddressBookCheck");
            // Forced checks are throttled to one per 500 ms. A call inside the window does
            // nothing, and any scheduled check stays pending.
            if (System.currentTimeMillis() - mLastForceTimestamp >= 500) {
                if (hasMessages(1)) {
                    removeMessages(1);
                }
                update(false);
                // Stamped after update returns, so the window starts at the end of the check.
                mLastForceTimestamp = System.currentTimeMillis();
            }
        }

        /**
         * Schedules the next check for contact changes. It avoids more check messages to be sent
         * if one of them was already scheduled
         */
        public synchronized void scheduleAddressBookCheck() {
            ReportManagerAPI.debug(TAG, "scheduleAddressBookCheck");

            // First update without check
            update(true);

            if (!hasMessages(1)) {
                // Full checks run at most every 10 s. Example: last check at t=0 and a change at
                // t=3000 schedule one in 7000 ms. A change at t=12000 runs immediately.
                long diff = mLastCheckTimestamp + 10000 - System.currentTimeMillis();

                if (diff > 0) {
                    sendEmptyMessageDelayed(1, diff);
                    ReportManagerAPI.debug(TAG, "New address book checking scheduled in " + diff + " ms");
                } else {
                    update(false);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // What value 1 is the only message this handler uses, namely the delayed full check.
            if (msg.what == 1) {
                update(false);
            }
        }

        /**
         * Notifies the listener about an address book change
         *
         * @param rawUpdate: true if we only want to notify that the address book changed
         */
        private synchronized void update(boolean rawUpdate) {
            ReportManagerAPI.debug(TAG, "update. rawUpdate=" + rawUpdate);
            if (!rawUpdate) {
                mLastCheckTimestamp = System.currentTimeMillis();
            }

            mListener.onUpdate(rawUpdate);
        }
    }
}
