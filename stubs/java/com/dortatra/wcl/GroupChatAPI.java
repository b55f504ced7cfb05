package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.FilteredListeners;
import com.dortatra.wcl.stub.ShadowGroupChatMessage;

import android.util.Pair;

import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine stand-in: group chats. Each group chat's info is held by the in-process engine; its
 * messages live in the history as GroupChatMessageListEntry items (type 8) and its start as a
 * GroupChatInfoParticipantsEntry (type 4096). An outgoing message is SENT when the engine takes it;
 * incoming messages, participants joining or leaving, subject changes, delivery and display
 * reports come only from the network side (com.dortatra.wcl.stub.Network). Events reach the
 * subscribers through the main Looper.
 */
public class GroupChatAPI {

    public interface GroupChatUpdatedCallback {
        void onGroupChatUpdated(GroupChatInfo gcInfo);
    }

    public interface GroupChatInfoCallback {
        void onGroupChatInfo(GroupChatInfo gcInfo);
    }

    public interface GroupChatMessageCallback {
        void onGroupChatMessage(GroupChatMessage groupChatMessage);
    }

    public interface GroupChatDeletedCallback {
        void onGroupChatDeleted(boolean success);
    }

    public interface GroupChatParticipantActionCallback {
        void onGroupChatParticipantAction(boolean success);
    }

    public interface EventGroupChatMessageAddedCallback {
        void onEventGroupChatMessageAdded(URI uri, GroupChatMessage gcMessage);
    }

    public interface EventGroupChatMessageUpdatedCallback {
        void onEventGroupChatMessageUpdated(URI uri, GroupChatMessage gcMessage);
    }

    public interface EventGroupChatUpdatedCallback {
        void onEventGroupChatUpdated(GroupChatInfo gcInfo);
    }

    public interface EventGroupChatParticipantsUpdatedCallback {
        void onEventGroupChatParticipantsUpdated(URI uri, GroupChatParticipantsBundle participantsBundle);
    }

    public interface EventParticipantIsTypingCallback {
        void onEventParticipantIsTyping(URI chatId, URI contact, boolean typing);
    }

    /** The features every group chat of the engine supports (chat and file transfer). */
    private static final List<String> FEATURES = Arrays.asList("RCSIM", "RCSIM-FT", "RCSIM-FT-HTTP");

    private static final FilteredListeners<EventGroupChatMessageAddedCallback> sAdded = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatMessageAddedCallback> sAddedFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatMessageUpdatedCallback> sUpdated = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatMessageUpdatedCallback> sUpdatedFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatUpdatedCallback> sGroupUpdated = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatUpdatedCallback> sGroupUpdatedFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventGroupChatParticipantsUpdatedCallback> sParticipants = new FilteredListeners<>();
    private static final FilteredListeners<EventParticipantIsTypingCallback> sTyping = new FilteredListeners<>();

    // -- subscriptions

    public static void subscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback cb) {
        sAdded.add(cb, null);
    }

    public static void unsubscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback cb) {
        sAdded.remove(cb);
    }

    public static void subscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback cb, URI uri) {
        sAddedFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback cb) {
        sAddedFiltered.remove(cb);
    }

    public static void subscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        sUpdated.add(cb, null);
    }

    public static void unsubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        sUpdated.remove(cb);
    }

    public static void subscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb, URI uri) {
        sUpdatedFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        sUpdatedFiltered.remove(cb);
    }

    public static void subscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        sGroupUpdated.add(cb, null);
    }

    public static void unsubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        sGroupUpdated.remove(cb);
    }

    public static void subscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback cb, URI uri) {
        sGroupUpdatedFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        sGroupUpdatedFiltered.remove(cb);
    }

    public static void subscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback cb, URI uri) {
        sParticipants.add(cb, uri);
    }

    public static void unsubscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback cb) {
        sParticipants.remove(cb);
    }

    public static void subscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback cb, URI uri) {
        sTyping.add(cb, uri);
    }

    public static void unsubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback cb) {
        sTyping.remove(cb);
    }

    // -- operations

    /**
     * Starts a group chat of the given type with uris (the user not included). The engine takes
     * it at once: the group is CONNECTED and the others are INVITED until the network side says
     * they joined.
     */
    public static void startGroupChat(final GroupChatUpdatedCallback cb, GroupChatInfo.GroupChatType type,
                                      Set<URI> uris, byte[] subject) {
        GroupChatInfo info = new GroupChatInfo();
        info.mId = Engine.get().nextId();
        info.mUri = GroupChatUtils.groupChatURI(info.mId);
        info.mSubject = subject != null ? new String(subject, Charset.forName("UTF-8")) : "";
        info.mType = type != null ? type : GroupChatInfo.GroupChatType.GC_TYPE_RCS;
        info.mState = GroupChatInfo.GroupChatState.GC_STATE_CONNECTED;
        info.mSupportedFeatures.addAll(FEATURES);
        info.mHistoryTimestamp = Engine.get().historyStamp();
        if (uris != null) {
            for (URI uri : uris) {
                info.mParticipants.add(new GroupChatParticipant(uri, GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED));
            }
        }
        infos().put(key(info.mUri), info);
        Engine.get().addEntry(new GroupChatInfoParticipantsEntry(info,
                uris != null ? new ArrayList<URI>(uris) : new ArrayList<URI>(), new Date()));
        final GroupChatInfo started = info;
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onGroupChatUpdated(started);
                }
            });
        }
        fireGroupUpdated(info);
    }

    public static void getGroupChatInfo(final GroupChatInfoCallback cb, URI uri) {
        final GroupChatInfo info = find(uri);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onGroupChatInfo(info);
            }
        });
    }

    public static void getGroupChatMessage(final GroupChatMessageCallback cb, URI uri, int id) {
        final GroupChatMessage message = findMessage(id);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onGroupChatMessage(message);
            }
        });
    }

    /** Sends a message to the group uri; the engine takes it at once (SENT). */
    public static void sendMessage(URI uri, byte[] content, MediaType contentType) {
        GroupChatInfo info = find(uri);
        if (info == null) {
            return;
        }
        String me = Engine.get().msisdn;
        GroupChatMessage message = newMessage(info, new URI(me != null ? me : ""),
                content != null ? new String(content, Charset.forName("UTF-8")) : "");
        message.mContentType = contentType;
        message.mState = ChatMessage.State.STATE_SENT;
        message.mDisplayed = true;
        Map<URI, Pair<ChatMessage.State, Date>> states = ShadowGroupChatMessage.of(message).participantsStates;
        for (GroupChatParticipant participant : info.getParticipants()) {
            states.put(participant.getUri(), new Pair<ChatMessage.State, Date>(ChatMessage.State.STATE_SENT, new Date()));
        }
        store(message, info);
        fireAdded(info.mUri, message);
    }

    /** Invites more participants to the group uri. */
    public static void inviteParticipants(final GroupChatParticipantActionCallback cb, URI uri, List<URI> participants) {
        final GroupChatInfo info = find(uri);
        final boolean success = info != null && info.mState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED
                && participants != null && !participants.isEmpty();
        if (success) {
            updateParticipants(info, participants, GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED);
        }
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onGroupChatParticipantAction(success);
                }
            });
        }
    }

    /** The user leaves the group uri: it is CLOSED, its history stays. */
    public static void leaveGroupChat(URI uri) {
        GroupChatInfo info = find(uri);
        if (info != null && info.mState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
            info.mState = GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
            Engine.get().<String>list("groupchat.left").add(key(uri));
            fireGroupUpdated(info);
        }
    }

    /** Deletes the group uri and all its history. */
    public static void deleteGroupChat(final GroupChatDeletedCallback cb, URI uri) {
        final boolean success = infos().remove(key(uri)) != null;
        for (Entry entry : Engine.get().history()) {
            if (entry.getPeer() != null && URIUtils.compare(uri, entry.getPeer())) {
                Engine.get().removeEntry(entry);
            }
        }
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onGroupChatDeleted(success);
                }
            });
        }
        HistoryAPI.notifyUnreadCount();
    }

    /** The user has read group message id. */
    public static void setMessageDisplayed(int id) {
        GroupChatMessage message = findMessage(id);
        if (message != null && message.mIncoming && !message.mDisplayed) {
            message.mDisplayed = true;
            fireUpdated(message.getPeer(), message);
            HistoryAPI.notifyUnreadCount();
        }
    }

    /** Tells the group whether the user is typing (the network side reads it). */
    public static void sendIsTyping(URI uri, boolean isTyping) {
        Engine.get().<String, Boolean>map("groupchat.isTypingSent").put(key(uri), isTyping);
    }

    // -- the engine's side, used by the network side (com.dortatra.wcl.stub.Network)

    /** The group chat uri as the engine holds it, or null. */
    public static GroupChatInfo find(URI uri) {
        return uri == null ? null : infos().get(key(uri));
    }

    /** A peer invites the user to a new group chat: the user joins at once (CONNECTED). */
    public static GroupChatInfo receiveGroupChat(URI from, String subject, List<URI> others) {
        Set<URI> uris = new LinkedHashSet<URI>();
        uris.add(from);
        if (others != null) {
            uris.addAll(others);
        }
        startGroupChat(null, GroupChatInfo.GroupChatType.GC_TYPE_RCS, uris, subject != null ? subject.getBytes(Charset.forName("UTF-8")) : null);
        GroupChatInfo info = null;
        for (GroupChatInfo candidate : infos().values()) {
            if (info == null || candidate.mId > info.mId) {
                info = candidate;
            }
        }
        for (GroupChatParticipant participant : info.mParticipants) {
            participant.mState = GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED;
        }
        return info;
    }

    /** A message from participant from arrives in the group uri. */
    public static GroupChatMessage receiveMessage(URI uri, URI from, String text) {
        GroupChatInfo info = find(uri);
        if (info == null) {
            return null;
        }
        GroupChatMessage message = newMessage(info, from, text);
        message.mIncoming = true;
        message.mDisplayed = false;
        message.mContentType = new MediaType("text/plain");
        // An incoming group message is DELIVERED (to the user) as it arrives.
        message.mState = ChatMessage.State.STATE_DELIVERED;
        store(message, info);
        fireAdded(info.mUri, message);
        HistoryAPI.notifyUnreadCount();
        return message;
    }

    /** The network reports participant's new state of outgoing group message id. */
    public static boolean reportState(int id, URI participant, ChatMessage.State state) {
        GroupChatMessage message = findMessage(id);
        if (message == null || message.mIncoming) {
            return false;
        }
        Map<URI, Pair<ChatMessage.State, Date>> states = ShadowGroupChatMessage.of(message).participantsStates;
        for (URI uri : new ArrayList<URI>(states.keySet())) {
            if (participant == null || URIUtils.compare(uri, participant)) {
                states.put(uri, new Pair<ChatMessage.State, Date>(state, new Date()));
            }
        }
        int reached = 0;
        for (Pair<ChatMessage.State, Date> value : states.values()) {
            if (value.first == state) {
                reached++;
            }
        }
        boolean all = reached == states.size();
        if (state == ChatMessage.State.STATE_DELIVERED) {
            ShadowGroupChatMessage.of(message).deliverPartialState = all ? GroupChatMessage.PartialDeliverState.FULL : GroupChatMessage.PartialDeliverState.SOME;
        } else if (state == ChatMessage.State.STATE_DISPLAYED) {
            ShadowGroupChatMessage.of(message).displayPartialState = all ? GroupChatMessage.PartialDisplayState.FULL : GroupChatMessage.PartialDisplayState.SOME;
        }
        // An outgoing group message stays SENT: the partial states tell how far it got.
        if (state == ChatMessage.State.STATE_FAILED) {
            message.mState = state;
        }
        message.mStateTimestamp = new Date();
        fireUpdated(message.getPeer(), message);
        return true;
    }

    /** Participants of the group uri change state (ADDED, CONNECTED, LEFT...). */
    public static boolean reportParticipants(URI uri, List<URI> participants, GroupChatParticipant.GroupChatParticipantState state) {
        GroupChatInfo info = find(uri);
        if (info == null) {
            return false;
        }
        updateParticipants(info, participants, state);
        return true;
    }

    /** The group uri's subject changes. */
    public static boolean reportSubject(URI uri, String subject) {
        GroupChatInfo info = find(uri);
        if (info == null) {
            return false;
        }
        info.mSubject = subject;
        fireGroupUpdated(info);
        return true;
    }

    /** A participant of the group uri starts or stops typing. */
    public static void reportIsTyping(final URI uri, final URI from, final boolean typing) {
        sTyping.fire(uri, new Engine.Event<EventParticipantIsTypingCallback>() {
            @Override
            public void on(EventParticipantIsTypingCallback listener) {
                listener.onEventParticipantIsTyping(uri, from, typing);
            }
        });
    }

    public static GroupChatMessage findMessage(int id) {
        Entry entry = Engine.get().findEntry(GroupChatMessageEntry.TYPE, id);
        return entry instanceof GroupChatMessageEntry ? ((GroupChatMessageEntry) entry).getData() : null;
    }

    // -- helpers

    static Map<String, GroupChatInfo> infos() {
        return Engine.get().map("groupchat.infos");
    }

    private static String key(URI uri) {
        return uri.getUsername() + "@" + uri.getHost();
    }

    private static void updateParticipants(final GroupChatInfo info, Collection<URI> uris,
                                           final GroupChatParticipant.GroupChatParticipantState state) {
        Set<URI> changed = new HashSet<URI>();
        for (URI uri : uris) {
            GroupChatParticipant existing = null;
            for (GroupChatParticipant participant : info.mParticipants) {
                if (URIUtils.compare(participant.getUri(), uri)) {
                    existing = participant;
                }
            }
            if (existing == null) {
                info.mParticipants.add(new GroupChatParticipant(uri, state));
            } else {
                existing.mState = state;
                existing.mStateTimestamp = new Date();
            }
            changed.add(uri);
        }
        final GroupChatParticipantsBundle bundle = new GroupChatParticipantsBundle(changed, state, new Date(), Engine.get().nextId());
        sParticipants.fire(info.mUri, new Engine.Event<EventGroupChatParticipantsUpdatedCallback>() {
            @Override
            public void on(EventGroupChatParticipantsUpdatedCallback listener) {
                listener.onEventGroupChatParticipantsUpdated(info.mUri, bundle);
            }
        });
        fireGroupUpdated(info);
    }

    private static GroupChatMessage newMessage(GroupChatInfo info, URI from, String text) {
        GroupChatMessage message;
        try {
            Constructor<GroupChatMessage> constructor = GroupChatMessage.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            message = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        message.mPeer = info.mUri;
        message.mContent = text;
        message.mTech = ChatMessage.Tech.TECH_IM;
        ShadowGroupChatMessage values = ShadowGroupChatMessage.of(message);
        values.groupChatURI = info.mUri;
        values.groupChatId = info.mId;
        values.from = from;
        return message;
    }

    private static void store(GroupChatMessage message, GroupChatInfo info) {
        info.mHistoryTimestamp = ChatAPI.stamp(message, "gc-");
        Engine.get().addEntry(new GroupChatMessageListEntry(message, info));
    }

    private static void fireAdded(final URI uri, final GroupChatMessage message) {
        Engine.Event<EventGroupChatMessageAddedCallback> event = new Engine.Event<EventGroupChatMessageAddedCallback>() {
            @Override
            public void on(EventGroupChatMessageAddedCallback listener) {
                listener.onEventGroupChatMessageAdded(uri, message);
            }
        };
        sAdded.fire(uri, event);
        sAddedFiltered.fire(uri, event);
    }

    private static void fireUpdated(final URI uri, final GroupChatMessage message) {
        Engine.Event<EventGroupChatMessageUpdatedCallback> event = new Engine.Event<EventGroupChatMessageUpdatedCallback>() {
            @Override
            public void on(EventGroupChatMessageUpdatedCallback listener) {
                listener.onEventGroupChatMessageUpdated(uri, message);
            }
        };
        sUpdated.fire(uri, event);
        sUpdatedFiltered.fire(uri, event);
    }

    /** The event carries the group as it is now, not the info the engine goes on changing before it is delivered. */
    static void fireGroupUpdated(GroupChatInfo live) {
        final GroupChatInfo info = new GroupChatInfo();
        info.mId = live.mId;
        info.mUri = live.mUri;
        info.mSubject = live.mSubject;
        info.mType = live.mType;
        info.mState = live.mState;
        info.mSupportedFeatures.addAll(live.mSupportedFeatures);
        for (GroupChatParticipant participant : live.mParticipants) {
            GroupChatParticipant copy = new GroupChatParticipant(participant.mUri, participant.mState);
            copy.mStateTimestamp = participant.mStateTimestamp;
            info.mParticipants.add(copy);
        }
        info.mHistoryTimestamp = live.getHistoryTimestamp();
        info.mMuted = live.mMuted;
        Engine.Event<EventGroupChatUpdatedCallback> event = new Engine.Event<EventGroupChatUpdatedCallback>() {
            @Override
            public void on(EventGroupChatUpdatedCallback listener) {
                listener.onEventGroupChatUpdated(info);
            }
        };
        sGroupUpdated.fire(info.mUri, event);
        sGroupUpdatedFiltered.fire(info.mUri, event);
    }
}
