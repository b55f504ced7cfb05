package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Engine stand-in: the network address book. The engine keeps the user's address book in memory;
 * a sync merges in the contacts the network side holds for the user ({@link #networkContact}) and
 * sends the local ones up. Answers and events are posted to the main Looper.
 */
public class NABAPI {

    public interface GetContactCallback {
        void onGetContact(NABDefinitions.NABError rc, NABContact contact);
    }

    public interface GetContactsCallback {
        void onGetContacts(NABDefinitions.NABError rc, List<NABContact> contacts);
    }

    public interface EventContactAddedCallback {
        void onEventContactAdded(NABContact contact);
    }

    public interface EventContactUpdatedCallback {
        void onEventContactUpdated(NABContact contact);
    }

    public interface EventContactRemovedCallback {
        void onEventContactRemoved(int id);
    }

    public interface EventContactPictureChangedCallback {
        void onEventContactPictureChanged(int id, FileStorePath picturePath);
    }

    public interface EventContactListChangedCallback {
        void onEventContactListChanged(List<NABContact> contacts);
    }

    public interface EventSyncStatusUpdateCallback {
        void onEventSyncStatusUpdate(NABDefinitions.NABTech tech, int remaining, NABDefinitions.NABSyncState state,
                                     NABDefinitions.NABSyncStateReason reason);
    }

    private static final Engine.Listeners<EventContactAddedCallback> sAdded = new Engine.Listeners<>();
    private static final Engine.Listeners<EventContactUpdatedCallback> sUpdated = new Engine.Listeners<>();
    private static final Engine.Listeners<EventContactRemovedCallback> sRemoved = new Engine.Listeners<>();
    private static final Engine.Listeners<EventContactPictureChangedCallback> sPicture = new Engine.Listeners<>();
    private static final Engine.Listeners<EventContactListChangedCallback> sListChanged = new Engine.Listeners<>();
    private static final Engine.Listeners<EventSyncStatusUpdateCallback> sSync = new Engine.Listeners<>();

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sAdded.clear();
                sUpdated.clear();
                sRemoved.clear();
                sPicture.clear();
                sListChanged.clear();
                sSync.clear();
            }
        });
    }

    /** The user's address book held by the engine, by id. */
    private static Map<Integer, NABContact> book() {
        return Engine.get().map("nab.book");
    }

    /** The address book the network holds for the user, by the first number (or name). */
    private static Map<String, NABContact> server() {
        return Engine.get().map("nab.server");
    }

    private static List<NABContact> copies() {
        List<NABContact> list = new ArrayList<>();
        synchronized (book()) {
            for (NABContact contact : new TreeMap<>(book()).values()) {
                list.add(new NABContact(contact));
            }
        }
        return list;
    }

    private static String serverKey(NABContact contact) {
        if (!contact.getNumbers().isEmpty()) {
            return new URI(contact.getNumbers().get(0).getValue()).getUsername(true);
        }
        return String.valueOf(contact.getDisplayName());
    }

    // -- the network side

    /** The network holds contact in the user's network address book; the next sync brings it in. */
    public static void networkContact(NABContact contact) {
        server().put(serverKey(contact), new NABContact(contact));
    }

    // -- requests

    public static void retrieveContact(final GetContactCallback callback, int id) {
        NABContact held = book().get(id);
        final NABContact contact = held == null ? null : new NABContact(held);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onGetContact(contact == null ? NABDefinitions.NABError.ERROR_NOT_FOUND
                        : NABDefinitions.NABError.ERROR_NONE, contact);
            }
        });
    }

    public static void retrieveContactList(final GetContactsCallback callback) {
        final List<NABContact> contacts = copies();
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onGetContacts(NABDefinitions.NABError.ERROR_NONE, contacts);
            }
        });
    }

    public static void addContact(NABContact contact) {
        store(contact);
        fireListChanged();
    }

    public static void addContacts(List<NABContact> contacts) {
        for (NABContact contact : contacts) {
            store(contact);
        }
        fireListChanged();
    }

    /** Replaces the whole address book with contacts. */
    public static void replaceContactList(List<NABContact> contacts) {
        for (NABContact old : copies()) {
            removeContact(old.getId());
        }
        addContacts(contacts);
    }

    private static void store(NABContact contact) {
        final NABContact added = new NABContact(contact);
        added.setId(Engine.get().nextId());
        book().put(added.getId(), added);
        server().put(serverKey(added), new NABContact(added));
        sAdded.fire(new Engine.Event<EventContactAddedCallback>() {
            @Override
            public void on(EventContactAddedCallback listener) {
                listener.onEventContactAdded(new NABContact(added));
            }
        });
    }

    public static void updateContact(NABContact contact) {
        final NABContact old = book().get(contact.getId());
        if (old == null) {
            return;
        }
        final NABContact updated = new NABContact(contact);
        book().put(updated.getId(), updated);
        server().remove(serverKey(old));
        server().put(serverKey(updated), new NABContact(updated));
        sUpdated.fire(new Engine.Event<EventContactUpdatedCallback>() {
            @Override
            public void on(EventContactUpdatedCallback listener) {
                listener.onEventContactUpdated(new NABContact(updated));
            }
        });
        boolean pictureChanged = old.getPicturePath() == null ? updated.getPicturePath() != null
                : updated.getPicturePath() == null || !String.valueOf(old.getPicturePath().getPath())
                .equals(updated.getPicturePath().getPath());
        if (pictureChanged) {
            sPicture.fire(new Engine.Event<EventContactPictureChangedCallback>() {
                @Override
                public void on(EventContactPictureChangedCallback listener) {
                    listener.onEventContactPictureChanged(updated.getId(), updated.getPicturePath());
                }
            });
        }
    }

    public static void removeContact(final int id) {
        NABContact removed = book().remove(id);
        if (removed == null) {
            return;
        }
        server().remove(serverKey(removed));
        sRemoved.fire(new Engine.Event<EventContactRemovedCallback>() {
            @Override
            public void on(EventContactRemovedCallback listener) {
                listener.onEventContactRemoved(id);
            }
        });
    }

    /**
     * Syncs with the network: the call returns at once and the exchange runs afterwards, as over
     * the network; each contact the network holds that the book lacks is added, with sync progress
     * reported (remaining count) and the list-changed event at the end.
     */
    public static void syncContactList(boolean force) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
    }

    private static void sync() {
        List<NABContact> missing = new ArrayList<>();
        List<String> held = new ArrayList<>();
        for (NABContact contact : copies()) {
            held.add(serverKey(contact));
        }
        for (Map.Entry<String, NABContact> entry : new TreeMap<>(server()).entrySet()) {
            if (!held.contains(entry.getKey())) {
                missing.add(entry.getValue());
            }
        }
        int remaining = missing.size();
        fireSync(remaining, NABDefinitions.NABSyncState.STATE_ONGOING);
        for (NABContact contact : missing) {
            final NABContact added = new NABContact(contact);
            added.setId(Engine.get().nextId());
            book().put(added.getId(), added);
            sAdded.fire(new Engine.Event<EventContactAddedCallback>() {
                @Override
                public void on(EventContactAddedCallback listener) {
                    listener.onEventContactAdded(new NABContact(added));
                }
            });
            fireSync(--remaining, NABDefinitions.NABSyncState.STATE_ONGOING);
        }
        fireSync(0, NABDefinitions.NABSyncState.STATE_DONE);
        if (!missing.isEmpty()) {
            fireListChanged();
        }
    }

    private static void fireSync(final int remaining, final NABDefinitions.NABSyncState state) {
        sSync.fire(new Engine.Event<EventSyncStatusUpdateCallback>() {
            @Override
            public void on(EventSyncStatusUpdateCallback listener) {
                listener.onEventSyncStatusUpdate(NABDefinitions.NABTech.TECH_OMACAB, remaining, state,
                        NABDefinitions.NABSyncStateReason.REASON_NONE);
            }
        });
    }

    private static void fireListChanged() {
        final List<NABContact> contacts = copies();
        sListChanged.fire(new Engine.Event<EventContactListChangedCallback>() {
            @Override
            public void on(EventContactListChangedCallback listener) {
                listener.onEventContactListChanged(contacts);
            }
        });
    }

    // -- subscriptions

    public static void subscribeEventContactAdded(EventContactAddedCallback callback) {
        sAdded.add(callback);
    }

    public static void subscribeEventContactUpdated(EventContactUpdatedCallback callback) {
        sUpdated.add(callback);
    }

    public static void subscribeEventContactRemoved(EventContactRemovedCallback callback) {
        sRemoved.add(callback);
    }

    public static void subscribeEventContactPictureChanged(EventContactPictureChangedCallback callback) {
        sPicture.add(callback);
    }

    public static void subscribeEventContactListChanged(EventContactListChangedCallback callback) {
        sListChanged.add(callback);
    }

    public static void unSubscribeEventContactListChanged(EventContactListChangedCallback callback) {
        sListChanged.remove(callback);
    }

    public static void subscribeEventSyncStatusUpdate(EventSyncStatusUpdateCallback callback, NABDefinitions.NABTech tech) {
        sSync.add(callback);
    }
}
