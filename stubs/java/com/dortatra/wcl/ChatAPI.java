package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.FilteredListeners;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Engine stand-in: one-to-one chat. Messages live in the in-process engine's history as
 * ChatMessageEntry items. An outgoing message is SENT when the engine takes it; DELIVERED and
 * DISPLAYED, incoming messages and the peer's is-typing come only from the network side
 * (com.dortatra.wcl.stub.Network). Events reach the subscribers through the main Looper.
 */
public class ChatAPI {

    public interface EventMessageAddedCallback {
        void onEventMessageAdded(ChatMessage chatMessage);
    }

    public interface EventMessageUpdatedCallback {
        void onEventMessageUpdated(ChatMessage chatMessage);
    }

    public interface EventUserIsTypingCallback {
        void onEventUserIsTyping(URI contact, boolean typing);
    }

    public interface UndeliveredMessagesLoadedCallback {
        void onUndeliveredMessagesLoaded(List<ChatMessage> undeliveredChatMessages);
    }

    private static final FilteredListeners<EventMessageAddedCallback> sAdded = new FilteredListeners<>();
    private static final FilteredListeners<EventMessageAddedCallback> sAddedFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventMessageUpdatedCallback> sUpdated = new FilteredListeners<>();
    private static final FilteredListeners<EventMessageUpdatedCallback> sUpdatedFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventUserIsTypingCallback> sTyping = new FilteredListeners<>();

    // -- subscriptions

    public static void subscribeEventMessageAdded(EventMessageAddedCallback cb) {
        sAdded.add(cb, null);
    }

    public static void unsubscribeEventMessageAdded(EventMessageAddedCallback cb) {
        sAdded.remove(cb);
    }

    public static void subscribeFilteredEventMessageAdded(EventMessageAddedCallback cb, URI uri) {
        sAddedFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredEventMessageAdded(EventMessageAddedCallback cb) {
        sAddedFiltered.remove(cb);
    }

    public static void subscribeEventMessageUpdated(EventMessageUpdatedCallback cb) {
        sUpdated.add(cb, null);
    }

    public static void unsubscribeEventMessageUpdated(EventMessageUpdatedCallback cb) {
        sUpdated.remove(cb);
    }

    public static void subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb, URI uri) {
        sUpdatedFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb) {
        sUpdatedFiltered.remove(cb);
    }

    public static void subscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb, URI uri) {
        sTyping.add(cb, uri);
    }

    public static void unsubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb) {
        sTyping.remove(cb);
    }

    // -- operations

    /**
     * Sends a message to uri; an sms: URI sends it as SMS (TECH_XMS), any other as chat (TECH_IM).
     * The engine takes it at once: it is stored as SENT, or FAILED when it goes as chat to a peer the
     * network said has no chat, and the added event follows.
     */
    public static void sendMessage(URI uri, byte[] content, MediaType contentType) {
        ChatMessage message = new ChatMessage();
        message.mPeer = uri;
        message.mIncoming = false;
        message.mDisplayed = true;
        message.mContent = content != null ? new String(content, Charset.forName("UTF-8")) : "";
        message.mContentType = contentType;
        message.mTech = techOf(uri);
        message.mState = message.mTech == ChatMessage.Tech.TECH_IM && !CapabilityAPI.mayHave(uri, "RCSIM")
                ? ChatMessage.State.STATE_FAILED : ChatMessage.State.STATE_SENT;
        store(message);
        Engine.get().<ChatMessage>list("chat.sent").add(message);
        fireAdded(message);
    }

    /** The user has read message id: it is marked displayed and a display report goes to the peer. */
    public static void setMessageDisplayed(int id) {
        ChatMessage message = find(id);
        if (message != null && message.mIncoming && !message.mDisplayed) {
            message.mDisplayed = true;
            Engine.get().<Integer>list("chat.displayReportsSent").add(id);
            fireUpdated(message);
            HistoryAPI.notifyUnreadCount();
        }
    }

    /** Tells the peer whether the user is typing (the network side reads it). */
    public static void sendIsTyping(URI uri, boolean isTyping) {
        Engine.get().<String, Boolean>map("chat.isTypingSent").put(String.valueOf(uri), isTyping);
    }

    /** Closes the chat session with uri; the history stays. */
    public static void leaveChat(URI uri) {
        Engine.get().<String, Boolean>map("chat.isTypingSent").remove(String.valueOf(uri));
    }

    /** The user chose to keep waiting: the timed-out messages to uri are no longer warned about. */
    public static void ignoreWarning(URI uri) {
        for (ChatMessage message : messages(uri)) {
            if (message.mTimeoutState == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT) {
                message.mTimeoutState = ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE;
                fireUpdated(message);
            }
        }
    }

    /** The outgoing messages to uri that are not yet delivered. */
    public static void loadUndeliveredMessages(final UndeliveredMessagesLoadedCallback cb, URI uri) {
        final List<ChatMessage> undelivered = new ArrayList<>();
        for (ChatMessage message : messages(uri)) {
            if (!message.mIncoming && (message.mState == ChatMessage.State.STATE_SENT
                    || message.mState == ChatMessage.State.STATE_SENDING
                    || message.mState == ChatMessage.State.STATE_PENDING)) {
                undelivered.add(message);
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onUndeliveredMessagesLoaded(undelivered);
            }
        });
    }

    // -- the engine's side, used by the network side (com.dortatra.wcl.stub.Network)

    /**
     * A message from the peer arrives: stored as RECEIVED and unread. From a peer blocked for
     * incoming chat it is only stored (spam): no event, nothing unread.
     */
    public static ChatMessage receiveMessage(URI from, String text) {
        ChatMessage message = new ChatMessage();
        message.mPeer = from;
        message.mIncoming = true;
        message.mDisplayed = false;
        message.mContent = text;
        message.mContentType = new MediaType("text/plain");
        message.mTech = techOf(from);
        message.mState = ChatMessage.State.STATE_RECEIVED;
        store(message);
        if (!BlacklistAPI.isBlackListed(from, BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming.value())) {
            fireAdded(message);
            HistoryAPI.notifyUnreadCount();
        }
        return message;
    }

    /** A flash message from the peer (not stored in the history). */
    public static ChatMessage flashMessage(URI from, String text) {
        ChatMessage message = new ChatMessage();
        message.mId = Engine.get().nextId();
        message.mPeer = from;
        message.mIncoming = true;
        message.mContent = text;
        message.mContentType = new MediaType("text/plain");
        message.mState = ChatMessage.State.STATE_RECEIVED;
        message.mNetworkId = "flash-" + message.mId;
        return message;
    }

    /** The network reports a new state (DELIVERED, DISPLAYED, FAILED...) of outgoing message id. */
    public static boolean reportState(int id, ChatMessage.State state) {
        ChatMessage message = find(id);
        if (message == null || message.mIncoming) {
            return false;
        }
        message.mState = state;
        message.mStateTimestamp = new Date();
        fireUpdated(message);
        return true;
    }

    /** The engine stopped waiting for the delivery of message id (the app may offer SMS instead). */
    public static boolean reportTimeout(int id) {
        ChatMessage message = find(id);
        if (message == null) {
            return false;
        }
        message.mTimeoutState = ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT;
        fireUpdated(message);
        return true;
    }

    /** The peer starts or stops typing. */
    public static void reportIsTyping(final URI from, final boolean typing) {
        sTyping.fire(from, new Engine.Event<EventUserIsTypingCallback>() {
            @Override
            public void on(EventUserIsTypingCallback listener) {
                listener.onEventUserIsTyping(from, typing);
            }
        });
    }

    /** The one-to-one message id, or null. */
    public static ChatMessage find(int id) {
        Entry entry = Engine.get().findEntry(ChatMessageEntry.TYPE, id);
        return entry instanceof ChatMessageEntry ? ((ChatMessageEntry) entry).getData() : null;
    }

    // -- helpers

    static ChatMessage.Tech techOf(URI uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "sms".equalsIgnoreCase(scheme) || "mms".equalsIgnoreCase(scheme)
                ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM;
    }

    private static void store(ChatMessage message) {
        stamp(message, "chat-");
        Engine.get().addEntry(new ChatMessageEntry(message));
    }

    /** Gives a message to be stored (one-to-one or group) its id, network id and times: the engine's next history stamp. */
    static Date stamp(ChatMessage message, String networkIdPrefix) {
        message.mId = Engine.get().nextId();
        message.mNetworkId = networkIdPrefix + message.mId;
        Date now = Engine.get().historyStamp();
        message.mTimestamp = now;
        message.mStateTimestamp = now;
        message.mHistoryTimestamp = now;
        return now;
    }

    private static List<ChatMessage> messages(URI uri) {
        List<ChatMessage> result = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (entry.getType() == ChatMessageEntry.TYPE && entry instanceof ChatMessageEntry
                    && (uri == null || URIUtils.compare(uri, entry.getPeer()))) {
                result.add(((ChatMessageEntry) entry).getData());
            }
        }
        return result;
    }

    private static void fireAdded(final ChatMessage message) {
        Engine.Event<EventMessageAddedCallback> event = new Engine.Event<EventMessageAddedCallback>() {
            @Override
            public void on(EventMessageAddedCallback listener) {
                listener.onEventMessageAdded(message);
            }
        };
        sAdded.fire(message.mPeer, event);
        sAddedFiltered.fire(message.mPeer, event);
    }

    static void fireUpdated(final ChatMessage message) {
        Engine.Event<EventMessageUpdatedCallback> event = new Engine.Event<EventMessageUpdatedCallback>() {
            @Override
            public void on(EventMessageUpdatedCallback listener) {
                listener.onEventMessageUpdated(message);
            }
        };
        sUpdated.fire(message.mPeer, event);
        sUpdatedFiltered.fire(message.mPeer, event);
    }
}
