/*
 * Keeps the device's raw contacts in step with its contacts by turning requests into tasks for the
 * shared AndroidContactsSyncExecutor. Each public request posts a runnable to a private
 * single-thread executor, so checks and task creation run one at a time, in call order, off the
 * caller's thread. A full sync blocked by registration, a busy executor or the charger sets a
 * pending flag. Capabilities blocked by configuration, registration or the charger go into a
 * pending set. The registration, executor-status and charger callbacks replay what is pending, and
 * a charger disconnect pulls queued sync and capabilities tasks back out.
 */
package com.calmetra.wmc.contacts.sync;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.BaseContactsExecutor;
import com.calmetra.wmc.contacts.BaseContactsExecutorTask;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidContactsSyncManager implements SessionAPI.EventRegistrationCallback,
        ConfigurationCache.IConfigurationSubscriber, BaseContactsExecutor.IExecutorStatusListener,
        DeviceUtils.IChargerStateListener {

    private AndroidContactsSyncDataSource mContactsDataSource;
    /**
     * Single thread, so requests posted here run in submission order. A runnable that posts
     * another, as fullSync does through cleanup, has that one run only after it returns.
     */
    private ExecutorService mExecutor;
    /**
     * Written on the mExecutor thread by fullSync and read by the three callbacks; a true value
     * makes the next callback run fullSync again.
     */
    private boolean mIsFullSyncPending;
    /**
     * Capabilities held back until a blocking condition clears, at most one per URI username
     * because every add goes through addToPendingCapabilitiesList. It is backed by a
     * ConcurrentHashMap so callbacks can iterate and change it while the worker does.
     */
    private Set<Capabilities> mPendingCapabilitiesUpdates;

    public AndroidContactsSyncManager() {
        mExecutor = Executors.newSingleThreadExecutor();
        mIsFullSyncPending = false;
        mPendingCapabilitiesUpdates = Collections
                .newSetFromMap(new ConcurrentHashMap<Capabilities, Boolean>());
        mContactsDataSource = new AndroidContactsSyncDataSource();

        // Subscribe configuration updates
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);

        // Status update callbacks from the executor
        AndroidContactsSyncExecutor.getInstance().subscribeStatusEvents(this);

        // Registration state events from the platform
        SessionAPI.subscribeRegistrationEvent(this);

        // State updates regarding the charger
        final boolean syncOnlyWhenCharging = ModuleManager.getInstance().isBoolArgumentEnabled(
                "Contacts",
                "sync_only_when_charging");

        // Charger callbacks are registered only if the flag is on at construction, while fullSync
        // and updateCapabilities read it again on each request.
        if (syncOnlyWhenCharging) {
            DeviceUtils.subscribeChargerEvents(this);
        }
    }

    public void cleanup() {
        // Only posts a cleanup task to the sync executor; no configuration, registration or
        // charger checks apply.
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ReportManagerAPI.debug("AndroidContactsSyncManager", "cleanup");
                final BaseContactsExecutorTask task = new AndroidContactsSyncCleanupTask(
                        mContactsDataSource);
                AndroidContactsSyncExecutor.getInstance().execute(task);
            }
        });

    }

    public void fullSync() {
        // In any other raw-contacts mode the call does nothing and leaves the pending flag as it
        // is.
        if (ContactUtils.getRawContactsMode() == ContactValues.RawContactsMode.ALL) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ReportManagerAPI.debug("AndroidContactsSyncManager", "fullSync");

                    // Sanity checks before triggering the sync process
                    if (!ConfigurationCache.INSTANCE.hasConfig()) {
                        ReportManagerAPI.debug("AndroidContactsSyncManager",
                                "Configuration is not ready. Discarding request...");
                    } else if (!ControlManager.getInstance().isRegistered()) {
                        ReportManagerAPI.debug("AndroidContactsSyncManager",
                                "User is not registered. Discarding request...");
                        mIsFullSyncPending = true;
                    } else if (!AndroidContactsSyncExecutor.getInstance().isIdle()) {
                        ReportManagerAPI.debug("AndroidContactsSyncManager",
                                "Contacts sync executor is running. Discarding request...");
                        // The pending flag makes onStatusUpdated retry once the executor reports a
                        // status change.
                        mIsFullSyncPending = true;
                    } else {
                        final boolean syncOnlyWhenCharging = ModuleManager.getInstance()
                                .isBoolArgumentEnabled(
                                        "Contacts",
                                        "sync_only_when_charging");
                        // Charger status 1, 2 or 4 means the device is plugged in
                        final boolean charging = DeviceUtils.getChargerStatus() == 1
                                || DeviceUtils.getChargerStatus() == 2
                                || DeviceUtils.getChargerStatus() == 4;

                        ReportManagerAPI
                                .debug("AndroidContactsSyncManager",
                                        "Contact sync | syncOnlyWhenCharging="
                                                + syncOnlyWhenCharging
                                                + " | Charger status="
                                                + DeviceUtils.getChargerStatus());

                        if (syncOnlyWhenCharging && !charging) {
                            ReportManagerAPI.debug("AndroidContactsSyncManager",
                                    "Device is not charging. Discarding request...");
                            // Retried from onChargerStateChanged when a charging status arrives,
                            // which only happens if charger events were subscribed in the
                            // constructor.
                            mIsFullSyncPending = true;
                        } else {
                            // cleanup() only posts to mExecutor, which is busy running this
                            // runnable, so the cleanup task reaches the sync executor after all
                            // the batch tasks queued below.
                            mIsFullSyncPending = false;

                            // Deletes the RCS raw contacts that are no longer necessary
                            cleanup();

                            // Fetch the list of contacts with phone numbers on the device
                            final Set<Long> contacts = mContactsDataSource
                                    .getContactIdsWithPhoneNumbers();

                            // Sort them in ascending order by ID
                            final List<Long> contactsList = new ArrayList<Long>(contacts);
                            // Sorting makes each batch a run of neighbouring IDs, so its first and
                            // last elements are its lowest and highest ID.
                            Collections.sort(contactsList);

                            // Creates the missing raw contacts in batches of 20 contacts
                            for (int i = 0; i < contactsList.size(); i += 20) {
                                int upTo;
                                // upTo is the index of the batch's last element. With 45 IDs the
                                // batches span indices 0-19, 20-39 and 40-44; with 40 the second
                                // batch ends at 39 because 40 > 40 is false. An empty set queues
                                // no batch, though cleanup was still posted.
                                if (contactsList.size() > i + 20) {
                                    upTo = i + 20 - 1;
                                } else {
                                    upTo = contactsList.size() - 1;
                                }

                                // Only the bounding IDs are passed, so the range may also cover
                                // IDs that had no phone number and were not in the set.
                                final long fromId = contactsList.get(i);
                                final long toId = contactsList.get(upTo);

                                final BaseContactsExecutorTask task = new AndroidContactsSyncFullSyncTask(mContactsDataSource, fromId, toId);
                                AndroidContactsSyncExecutor.getInstance().execute(task);
                            }
                        }
                    }
                }
            });
        }
    }

    public void deleteAll() {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ReportManagerAPI.debug("AndroidContactsSyncManager", "deleteAll");
                final BaseContactsExecutorTask task = new AndroidContactsSyncFullDeleteTask(
                        mContactsDataSource);
                AndroidContactsSyncExecutor.getInstance().execute(task);
            }
        });
    }

    public void updateCapabilities(final Collection<Capabilities> capabilitiesSet) {
        // Runs only in JOYN mode, the opposite of fullSync's ALL; in other modes the update is
        // dropped without being kept pending.
        if (ContactUtils.getRawContactsMode() == ContactValues.RawContactsMode.JOYN) {
            mExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    ReportManagerAPI.debug("AndroidContactsSyncManager",
                            "updateCapabilities. capabilitiesSet="
                                    + capabilitiesSet.size());

                    // Unlike fullSync, a missing configuration keeps the update pending. There is
                    // no idle check either: the sync executor itself drops a capabilities task
                    // that contains() already reports.
                    if (!ConfigurationCache.INSTANCE.hasConfig()) {
                        ReportManagerAPI.debug("AndroidContactsSyncManager",
                                "Configuration is not ready. Discarding request...");
                        addToPendingCapabilitiesList(capabilitiesSet);
                    } else if (!ControlManager.getInstance().isRegistered()) {
                        ReportManagerAPI.debug("AndroidContactsSyncManager",
                                "User is not registered. Discarding request...");
                        addToPendingCapabilitiesList(capabilitiesSet);
                    } else {
                        final boolean syncOnlyWhenCharging = ModuleManager.getInstance()
                                .isBoolArgumentEnabled(
                                        "Contacts",
                                        "sync_only_when_charging");
                        final boolean charging = DeviceUtils.getChargerStatus() == 1
                                || DeviceUtils.getChargerStatus() == 2
                                || DeviceUtils.getChargerStatus() == 4;

                        if (syncOnlyWhenCharging && !charging) {
                            ReportManagerAPI.debug("AndroidContactsSyncManager",
                                    "Device is not charging. Discarding request...");
                            addToPendingCapabilitiesList(capabilitiesSet);
                        } else {
                            final BaseContactsExecutorTask task = new AndroidContactsSyncUpdateCapabilitiesTask(
                                    mContactsDataSource, capabilitiesSet);
                            AndroidContactsSyncExecutor.getInstance().execute(task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Merges updates so the newest entry per URI username wins. For each incoming entry, pending
     * entries with the same username are removed and counted, then the entry is added: pending
     * {a1, b1} plus incoming {a2} leaves {b1, a2} and logs 1 removed. Two incoming entries with
     * the same username leave only the one iterated last. Each entry scans the whole pending set,
     * so cost grows with the product of the two sizes, which the log reports as time spent.
     */
    private void addToPendingCapabilitiesList(Collection<Capabilities> capabilitiesSet) {
        final long init = System.currentTimeMillis();
        int counter = 0;
        for (final Capabilities capabilities : capabilitiesSet) {
            // Remove previous elements that also have this contact as member
            final Iterator<Capabilities> it = mPendingCapabilitiesUpdates.iterator();
            while (it.hasNext()) {
                Capabilities pendingCapabilities = it.next();
                if (capabilities
                        .getUri().getUsername()
                        .equals(pendingCapabilities.getUri().getUsername())) {
                    it.remove();
                    counter++;
                }
            }

            // Add it to the list of capabilities updates
            mPendingCapabilitiesUpdates.add(capabilities);
        }

        ReportManagerAPI.debug("AndroidContactsSyncManager",
                "addToPendingCapabilitiesList. " + counter + " capabilities removed; "
                        + capabilitiesSet.size()
                        + " capabilities added; current size="
                        + mPendingCapabilitiesUpdates.size() + "; time spent="
                        + (System.currentTimeMillis() - init));
    }

    /**
     * Every configuration update, local or not, triggers fullSync, which itself discards the
     * request until configuration is ready.
     */
    @Override
    public void onConfigurationUpdated(Configuration config, boolean isLocal) {
        ReportManagerAPI.debug("AndroidContactsSyncManager",
                "onConfigurationUpdated");
        fullSync();
    }

    @Override
    public void onStatusUpdated() {
        // A pending full sync takes precedence; pending capabilities are replayed only when none
        // is pending, so otherwise they wait for a later event.
        if (mIsFullSyncPending) {
            ReportManagerAPI.debug("AndroidContactsSyncManager",
                    "onStatusUpdated. Starting a pending sync process");
            fullSync();
        } else if (!mPendingCapabilitiesUpdates.isEmpty()) {
            ReportManagerAPI.debug("AndroidContactsSyncManager",
                    "onStatusUpdated. Executing some pending capabilities updates");
            // The set is copied and cleared before replaying, so an update blocked again re-enters
            // it through addToPendingCapabilitiesList instead of being duplicated.
            final Set<Capabilities> capabilitiesSet = new HashSet<Capabilities>(
                    mPendingCapabilitiesUpdates);
            mPendingCapabilitiesUpdates.clear();
            updateCapabilities(capabilitiesSet);
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState,
            Session.SessionRegistrationError sessionRegistrationError, int i) {
        // Other session states are ignored, so nothing pending is replayed on them.
        if (sessionState == Session.SessionState.REG_STATE_REGISTERED) {
            if (mIsFullSyncPending) {
                ReportManagerAPI.debug("AndroidContactsSyncManager",
                        "onEventRegistration. Starting a pending sync process");
                fullSync();
            } else if (!mPendingCapabilitiesUpdates.isEmpty()) {
                ReportManagerAPI.debug("AndroidContactsSyncManager",
                        "onEventRegistration. Executing some pending capabilities updates");
                final Set<Capabilities> capabilitiesSet = new HashSet<Capabilities>(
                        mPendingCapabilitiesUpdates);
                mPendingCapabilitiesUpdates.clear();
                updateCapabilities(capabilitiesSet);
            }
        }
    }

    @Override
    public void onChargerStateChanged(int chargerStatus) {
        // Same charging test as in fullSync and updateCapabilities; the three must agree or a
        // replay started here could be blocked again there.
        final boolean charging = chargerStatus == 1
                || chargerStatus == 2
                || chargerStatus == 4;

        if (charging) {
            if (mIsFullSyncPending) {
                ReportManagerAPI.debug("AndroidContactsSyncManager",
                        "onChargerStateChanged. Starting a pending sync process");
                fullSync();
            } else if (!mPendingCapabilitiesUpdates.isEmpty()) {
                ReportManagerAPI.debug("AndroidContactsSyncManager",
                        "onChargerStateChanged. Executing some pending capabilities updates");
                final Set<Capabilities> capabilitiesSet = new HashSet<Capabilities>(
                        mPendingCapabilitiesUpdates);
                mPendingCapabilitiesUpdates.clear();
                updateCapabilities(capabilitiesSet);
            }
        } else {
            // On disconnect, queued full-sync batch tasks are removed without setting
            // mIsFullSyncPending. Queued capabilities tasks are drained and their capabilities put
            // back as pending, so the next charging event replays them.
            ReportManagerAPI
                    .debug("AndroidContactsSyncManager",
                            "onChargerStateChanged. Charger was disconnected. Removing any future sync requests");
            final AndroidContactsSyncExecutor contactsSyncExecutor = AndroidContactsSyncExecutor
                    .getInstance();

            // Remove all contact sync tasks from the executor
            contactsSyncExecutor.remove(AndroidContactsSyncFullSyncTask.class);

            // Remove all capabilities updates from the executor
            final List<AndroidContactsSyncUpdateCapabilitiesTask> interruptedTasks = new ArrayList<AndroidContactsSyncUpdateCapabilitiesTask>();
            contactsSyncExecutor.filteredDrainTo(AndroidContactsSyncUpdateCapabilitiesTask.class,
                    interruptedTasks);

            ReportManagerAPI.debug("AndroidContactsSyncManager",
                    "onChargerStateChanged. Charger was disconnected. "
                            + interruptedTasks.size() + " capabilities tasks removed");

            for (final AndroidContactsSyncUpdateCapabilitiesTask task : interruptedTasks) {
                final Collection<Capabilities> capabilities = task.getCapabilities();
                // Drained tasks with null or empty capabilities are skipped, since there is
                // nothing to restore.
                if (capabilities != null && !capabilities.isEmpty()) {
                    addToPendingCapabilitiesList(capabilities);
                }
            }
        }
    }

}
