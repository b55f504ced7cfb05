package com.calmetra.wmc.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <h1>com.calmetra.wmc.contacts</h1>
 * <p>
 * Fast Contacts Discovery Manager implementation class which manages the Contacts Fast Discovery progress.
 * This manager is responsible for handling the contacts fast discovery process, which is separated in 3
 * stages:
 * Stage 1: Poll to RCS network, in order to retrieve the capabilities of users who have recently enabled RCS
 *          since a given timestamp;
 * Stage 2: Match the returned capabilities users with the cached contacts of the current device;
 * Stage 3: Display the matching contacts in a dialog or, if the application isn't in the foreground, in an
 *          Android notification.
 * </p>
 */
public class FastContactsDiscoveryManagerImpl implements
        CapabilityAPI.EventPollingProgressCallback, IFastContactsDiscoveryManager, IContactCacheLoadedCallback {
    // Data Members
    private List<Capabilities> mLastCapabilities = null;

    /**
     * Create a new {@link FastContactsDiscoveryManagerImpl} manager.
     */
    public FastContactsDiscoveryManagerImpl() {
        // Each STATE_ENABLED event repeats the polling-progress subscription. Polling events are
        // only requested after the service is enabled.
        ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                "FastContactsDiscoveryManagerImpl Manager created");

        // Subscribe to the service state change callback. In order to subscribe to the EventPollingProgress
        // callback, getting first notified about state STATE_ENABLED is required.
        ServiceManagerAPI.subscribeStateChangedEvent(new ServiceManagerAPI.StateChangedEventCallback() {
            @Override
            public void onStateChanged(ServiceManagerData.State state, int reason) {
                if (state == ServiceManagerData.State.STATE_ENABLED) {
                    ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                            "onStateChanged. Subscribing FastContactsDiscoveryProgressEvent");

                    CapabilityAPI.subscribePollingProgressEvent(FastContactsDiscoveryManagerImpl.this,
                            CapabilitiesDefinitions.CapabilitiesTech.TECH_FCD);
                }
            }
        });
    }

    @Override
    public void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long total, long remaining) {
        // The current time is stored on the first event and on each discovery, before the check below.
        // The next discovery therefore queries from the last discovery's time. For example: the first event ever
        // stores the time with previousTime -1 and does nothing more. A later event with total 5
        // and remaining 0 queries for users enabled since that stored time.
        ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                "onEventPollingProgress. Fast Contacts Discovery progress update | total:" + total + ", remaining:" + remaining);

        // Obtain previous time contact discovery passed
        final long previousTime = Preferences.getLong(WmcApplication.getContext(),
                "LAST_CONTACT_DISCOVERY_TIME", -1L);
        ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                "onEventPollingProgress. previousTime:" + previousTime);

        // Save the current time as last contact discovery time
        if (previousTime == -1L || (remaining == 0 && total > 0))
            Preferences.putLong(WmcApplication.getContext(), "LAST_CONTACT_DISCOVERY_TIME", System.currentTimeMillis());

        // Execute discovery operation only when remaining is 0, total is greater than 0 and previousTime is different from -1.
        if (remaining == 0 && total > 0 && previousTime != -1L) {
            // Make RCS polling for new capabilities related to contacts who have recently enabled RCS
            final Thread executeDiscovery = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Execute operation
                    CapabilityAPI.retrieveNewRSCEnabledCapabilitiesList(new CapabilityAPI.CapabilitiesListCallback() {
                        @Override
                        public void onCapabilitiesList(List<Capabilities> capabilities) {
                            ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                                    "retrieveNewRSCEnabledCapabilitiesList. Capabilities: " + ObjectPrinter.toString(capabilities));

                            // A null or empty result does nothing.
                            if (!Utils.isArrayEmpty(capabilities)) {
                                // If the cache is not loaded, only the latest list is kept. A
                                // newer result replaces an earlier queued one.
                                if (ContactManager.getInstance().isCacheLoaded()) {
                                    displayNotification(obtainUniqueCachedContacts(capabilities));
                                } else {
                                    // The cache is not loaded yet. Just in case, queue the capabilities list for later verification
                                    mLastCapabilities = capabilities;
                                    // Paired with the unsubscribe in onCacheLoaded, so matching
                                    // waits for the cache.
                                    ContactManager.getInstance().subscribeCacheLoaded(FastContactsDiscoveryManagerImpl.this);
                                }
                            }
                        }
                    }, new Date(previousTime));
                }
            });
            // The retrieval runs on a separate thread, not inside the progress callback.
            executeDiscovery.start();
        }
    }

    @Override
    public void onCacheLoaded() {
        // This is a one-shot wait, so it unsubscribes before handling the queued list.
        ContactManager.getInstance().unsubscribeCacheLoaded(this);

        if (!Utils.isArrayEmpty(mLastCapabilities))
            displayNotification(obtainUniqueCachedContacts(mLastCapabilities));

        // The queue is cleared, so the same capabilities are never shown twice.
        mLastCapabilities = null;
    }

    /**
     * Obtain the new RCS contacts backed up on the local cached contacts list.
     * @param newRCSCapabilities List of new RCS capabilities received by RCS polling
     * @return List of new RCS contacts to be presented
     */
    private ArrayList<Contact> obtainUniqueCachedContacts(List<Capabilities> newRCSCapabilities) {
        // Duplicates are removed with contains, which relies on Contact.equals. First-seen order
        // is kept, at quadratic cost.
        ArrayList<Contact> contacts = new ArrayList<>();

        // Go through RCS capability and obtain the corresponding contacts with the same phone number
        for (Capabilities capability : newRCSCapabilities) {
            // The URI is converted to international form because the cache is looked up by number.
            String internationalFormat = ChatUtils.getInternationalUsername(capability.getUri());

            Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContactsByNumber(internationalFormat);
            // Add new unique contacts
            for (Contact contact : cachedContacts)
                if (!contacts.contains(contact))
                    contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Display the new RCS contacts, either in a dialog or in an Android notification.
     *
     * @param uniqueContacts List of unique new RCS contacts
     */
    private void displayNotification(final ArrayList<Contact> uniqueContacts) {
        // Check that there is at least one new RCS contact in the list
        if (!Utils.isArrayEmpty(uniqueContacts)) {
            // Obtain the current visible activity. If valid, use it for presenting the FCD dialog
            final FragmentActivity activity = BaseActivity.getCurrentActivity();
            // A dialog is used only with a live activity and the app in the foreground. Otherwise
            // an Android notification is posted.
            if (activity != null && !activity.isFinishing() && Utils.isApplicationInForeground()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                                "displaying new RCS contacts dialog, new users: "
                                        + uniqueContacts.toString());

                        // Create dialog
                        createDialog(activity, uniqueContacts);
                    }
                });
            }
            else {
                ReportManagerAPI.debug(FastContactsDiscoveryManagerImpl.class.getSimpleName(),
                        "creating Android notification");

                // Create Android notification
                createFCDNotification(COMLib.getContext(), uniqueContacts);
            }
        }
    }

    /**
     * Display the Fast Contacts Discovery dialog
     *
     * @param activity The activity needed to display the dialog
     * @param contacts Contacts to be shown
     */
    public static void createDialog(FragmentActivity activity, ArrayList<Contact> contacts) {
        // Hide the keyboard
        Utils.hideKeyboard(activity);

        // Create and show the dialog
        FastContactsDiscoveryDialog profileDialog = FastContactsDiscoveryDialog.newInstance(contacts);
        // This tag must match the lookup in recreateDialog.
        profileDialog.show(activity.getSupportFragmentManager(), "DIALOG_FRAGMENT_FAST_CONTACTS_DISCOVERY");
    }

    /**
     * In order to avoid resources swap (like a dialog/fragment), the recreations of these resources are managed by
     * the dialog's holder.
     * @param activity Base activity
     */
    public static void recreateDialog(BaseActivity activity) {
        // Finds the existing dialog by tag. Nothing happens when none is showing.
        FastContactsDiscoveryDialog fragment = (FastContactsDiscoveryDialog)
                activity.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_FAST_CONTACTS_DISCOVERY");

        if (fragment != null) {
            fragment.dismiss();

            // The old fragment's contacts are reused, so the new dialog shows the same list.
            createDialog(activity, fragment.getContacts());
        }
    }

    /**
     * Create a new Android notification for FCD process.
     * @param context Application's context
     * @param contacts New contacts to be shown
     */
    private static void createFCDNotification(Context context, ArrayList<Contact> contacts) {
        // The intent carries the contacts so the notification can open the same list.
        Intent intent = IntentCreator.Contacts.fastContactsDiscovery(COMLib.getContext(), contacts);

        StringBuilder notificationText = new StringBuilder(context.getResources().getString(
                contacts.size() == 1 ? R.string.new_rcs_contact : R.string.new_rcs_contacts, contacts.size()));

        // The id is derived from a fixed string, so every discovery notification uses the same id.
        Notification notification = new Notification("notification_fcd_id".hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_FCD_NEW_RCS_CONTACTS,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), notificationText.toString(),
                notificationText.toString(), "", -1, intent, -1);

        StatusNotificationManager.createNotification(notification);
    }
}
