package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.ChatMessage.TimeoutState;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatAPI.GroupChatInfoCallback;
import com.dortatra.wcl.GroupChatAPI.GroupChatParticipantActionCallback;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatInfo.GroupChatType;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipant.GroupChatParticipantState;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.URIUtils.Schema;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.ChatParticipantsFragment;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is responsible to present chats information
 */
public class ChatController implements ChatAPI.EventMessageAddedCallback, ChatAPI.EventMessageUpdatedCallback,
        ChatAPI.EventUserIsTypingCallback, ChatAPI.UndeliveredMessagesLoadedCallback,
        GroupChatAPI.EventGroupChatMessageAddedCallback, GroupChatAPI.EventGroupChatMessageUpdatedCallback,
        GroupChatAPI.EventGroupChatParticipantsUpdatedCallback, GroupChatAPI.EventGroupChatUpdatedCallback,
        GroupChatAPI.EventParticipantIsTypingCallback, HistoryAPI.EventListDeletedCallback {

    /**
     * Chat page size, read from the module configuration
     */
    public static int CHAT_PAGE_SIZE;

    /**
     * Maximum unread messages size (twice the chat page size)
     */
    public static int MAX_UNREAD_MESSAGES_SIZE;
    private ChatControllerCallback mView;
    private URI mURI;

    // Active typing related stuff
    private long lastIsTyping;
    // Undelivered messages
    private CopyOnWriteArraySet<ChatMessage> mUndeliveredMessages = new CopyOnWriteArraySet<>();

    // Last Group Chat URI created; allows inviting participants
    // during Group Chat creation process
    private URI mLastCreatedGroupChatURI;

    /**
     * Initialize controller variables
     */
    private ChatController() {
        // These are static, so every new controller re-reads the module setting and overwrites the
        // values for all instances.
        CHAT_PAGE_SIZE = ModuleManager.getInstance().getIntArgument("Recent", "chat_page_size");
        // For example, a page size of 20 gives a maximum of 40 unread messages.
        MAX_UNREAD_MESSAGES_SIZE = CHAT_PAGE_SIZE * 2;
    }

    /**
     * Constructor to be used when developers don't want to use callback.
     * 
     * @param uri
     */
    public ChatController(URI uri) {
        // The chained constructor runs first so the page sizes are read before any field is set.
        this();
        // With no view set, methods that call mView (event callbacks, dialogs, chat setup) need
        // one of the constructors taking a view.
        mURI = uri;
    }

    /**
     * Constructor to be used when developers want to use callback.
     * 
     * @param view ChatControllerCallback
     */
    public ChatController(ChatControllerCallback view) {
        this();
        mView = view;
    }

    /**
     * Constructor to be used when developers want to use callback.
     * 
     * 
     * @param view ChatControllerCallback
     * @param uri
     */
    public ChatController(ChatControllerCallback view, URI uri) {
        this();
        mView = view;
        mURI = uri;
    }

    /**
     * Rresume and subscribe to all chat events subscriptions.
     */
    public void resumeList() {
        ChatAPI.subscribeEventMessageAdded(this);
        ChatAPI.subscribeEventMessageUpdated(this);
        HistoryAPI.subscribeEventListDeleted(this);
        GroupChatAPI.subscribeEventGroupChatMessageAdded(this);
        GroupChatAPI.subscribeEventGroupChatMessageUpdated(this);
        GroupChatAPI.subscribeEventGroupChatUpdated(this);
    }

    /**
     * Resume and subscribe to single chat events (message added, updated...)
     */
    public void resumeSingleChat() {
        // Without a URI there is nothing to filter on, so no subscription is made. pauseSingleChat
        // skips its unsubscribes in the same way.
        if (mURI != null) {
            HistoryAPI.subscribeEventListDeleted(this);
            ChatAPI.subscribeFilteredEventUserIsTyping(this, mURI);
            ChatAPI.subscribeFilteredEventMessageAdded(this, mURI);
            ChatAPI.subscribeFilteredEventMessageUpdated(this, mURI);
            ChatAPI.loadUndeliveredMessages(this, mURI);

            // Resetting to 0 lets the first typing notice after a resume go out at once. It also
            // stops a "stopped" notice from being sent without a matching "typing" notice.
            lastIsTyping = 0;
            // The pending-message tracking set starts empty on every resume of a single chat.
            mUndeliveredMessages.clear();
        }
    }

    /**
     * Resume and subscribe to group chat participants events
     */
    public void resumeParticipants() {
        // Needs mURI to be set, because no null check is made here.
        GroupChatAPI.subscribeFilteredEventGroupChatParticipantsUpdated(this, mURI);
        GroupChatInfoCache.getInstance().subscribeGroupChatUpdatedEvents(mURI, this);
    }

    /**
     * Resume and subscribe to group chat events (message added, updated...)
     */
    public void resumeGroup() {
        HistoryAPI.subscribeEventListDeleted(this);
        GroupChatAPI.subscribeFilteredEventGroupChatMessageAdded(this, mURI);
        GroupChatAPI.subscribeFilteredEventGroupChatMessageUpdated(this, mURI);
        GroupChatAPI.subscribeFilteredEventParticipantIsTyping(this, mURI);
        GroupChatInfoCache.getInstance().subscribeGroupChatUpdatedEvents(mURI, this);
        GroupChatAPI.subscribeFilteredEventGroupChatParticipantsUpdated(this, mURI);

        lastIsTyping = 0;

        // if there is any blocked contact inside the group chat warn the user
        GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo gcInfo) {
                // Treats a missing URI or a URI with an empty username as a failed load.
                if (gcInfo.getUri() == null || TextUtils.isEmpty(gcInfo.getUri().getUsername())) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, "ChatController",
                            "Invalid group chat info: " + gcInfo);

                    // A toast is shown only while the activity exists and is not finishing.
                    if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {
                        Utils.showMessage(mView.getActivity(),
                                mView.getActivity().getString(R.string.group_chat_load_failed), Toast.LENGTH_SHORT);
                    }
                    // Only a GroupChatFragment is closed; other views go on to the participant
                    // scan below.
                    if (mView instanceof GroupChatFragment) {
                        ((GroupChatFragment) mView).finish();
                        return;
                    }
                }
                // A single warning is shown even when several participants are blocked, because
                // the loop breaks on the first match.
                for (GroupChatParticipant participant : gcInfo.getParticipants()) {
                    if (BlackListManager.getInstance().isBlocked(participant.getUri(),
                            CapabilityService.GROUP_CHAT) ||
                            BlackListManager.getInstance().isBlocked(participant.getUri(),
                                    CapabilityService.FILE_TRANSFER)) {
                        showBlockedParticipantWarning();
                        break;
                    }
                }
            }
        }, mURI);
    }

    /**
     * Pauses chats list subscriptions
     */
    public void pauseList() {
        ChatAPI.unsubscribeEventMessageAdded(this);
        ChatAPI.unsubscribeEventMessageUpdated(this);
        HistoryAPI.unsubscribeEventListDeleted(this);
        GroupChatAPI.unsubscribeEventGroupChatMessageAdded(this);
        GroupChatAPI.unsubscribeEventGroupChatMessageUpdated(this);
        GroupChatAPI.unsubscribeEventGroupChatUpdated(this);
    }

    /**
     * Unsubscribe to single chat events (message added, updated...)
     */
    public void pauseSingleChat() {
        if (mURI != null) {
            HistoryAPI.unsubscribeEventListDeleted(this);
            // The filtered unsubscribe calls take no URI; they drop this listener's filtered
            // subscription.
            ChatAPI.unsubscribeFilteredEventUserIsTyping(this);
            ChatAPI.unsubscribeFilteredEventMessageAdded(this);
            ChatAPI.unsubscribeFilteredEventMessageUpdated(this);
        }
    }

    /**
     * Unsubscribe to group chat participants events
     */
    public void pauseParticipants() {
        GroupChatAPI.unsubscribeFilteredEventGroupChatParticipantsUpdated(this);
        GroupChatInfoCache.getInstance().unsubscribeGroupChatUpdatedEvents(this);
    }

    /**
     * Unsubscribe to group chat events (message added, updated...)
     */
    public void pauseGroup() {
        HistoryAPI.unsubscribeEventListDeleted(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatMessageAdded(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatMessageUpdated(this);
        GroupChatAPI.unsubscribeFilteredEventParticipantIsTyping(this);
        GroupChatInfoCache.getInstance().unsubscribeGroupChatUpdatedEvents(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatParticipantsUpdated(this);
    }

    /**
     * Leave one-to-one chat
     * 
     * @param uri URI
     */
    public void leaveChat(URI uri) {
        ChatAPI.leaveChat(uri);
    }

    /**
     * Send that user is typing in a one-to-one chat.
     * 
     * @param isTyping
     */
    public void sendChatIsTyping(boolean isTyping) {
        sendIsTyping(isTyping, false);
    }

    /**
     * Send that user is typing in a group chat.
     * 
     * @param isTyping
     */
    public void sendGroupChatIsTyping(boolean isTyping) {
        sendIsTyping(isTyping, true);
    }

    /**
     * Send that user is typing in a chat
     * 
     * @param isTyping true if is typing or false otherwise
     * @param isGroup true if is group chat false otherwise
     */
    private void sendIsTyping(boolean isTyping, boolean isGroup) {
        long now = SystemClock.uptimeMillis();
        // Throttles typing notifications. A "typing" notice is sent at most once every 5000 ms. A
        // "stopped" notice is sent only after a "typing" notice went out and was not yet cleared
        // (lastIsTyping != 0). For example, typing at 10000 sends; typing at 12000 is skipped
        // (2000 < 5000); typing at 15000 sends; stopping at 16000 sends and resets to 0; a second
        // stop is then skipped.
        if ((!isTyping || ((now - lastIsTyping) >= 5000)) && (isTyping || (lastIsTyping != 0))) {
            if (isTyping) {
                // Remembering the send time starts the next 5000 ms window, and a non-zero value
                // allows the next "stopped" notice.
                lastIsTyping = now;
            } else {
                // Zero means no "typing" notice is outstanding, so further "stopped" calls send
                // nothing until typing is sent again.
                lastIsTyping = 0;
            }

            if (isGroup) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "> sendGroupIsTyping: "
                        + isTyping + " " + isGroup);
                GroupChatAPI.sendIsTyping(mURI, isTyping);
            } else {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "> sendIsTyping: " + isTyping
                        + " " + isGroup);
                ChatAPI.sendIsTyping(mURI, isTyping);
            }
        }
    }

    /**
     * This method sends a text message if it isn't a <b>null</b> or <b>empty</b>
     * string.
     * 
     * @param text
     * @param tech
     * @return boolean
     */
    public boolean sendTextMessage(String text, Tech tech) {
        return sendTextMessage(text, tech, null, null);
    }

    /**
     * This method sends a text message if it isn't a <b>null</b> or <b>empty</b>
     * string.
     * 
     * @param text
     * @param tech
     * @return boolean
     */
    private boolean sendTextMessage(String text, Tech tech, final Runnable onSentAction,
            final Runnable onFailedAction) {
        boolean success = false;

        // Send only if message is not null and not empty and the URI is set
        if (!TextUtils.isEmpty(text) && mURI != null) {
            boolean isValidNumber = PhoneNumberUtils.isValidNumber(mURI.getUsername());
            ReportManagerAPI.debug("ChatController", "sendTextMessage. mURI=" + mURI
                    + "; isValidNumber=" + isValidNumber + "; tech=" + tech);
            // XMS can only go to a valid phone number, so other destinations get a popup and the
            // method returns false.
            if (tech == Tech.TECH_XMS && mURI != null && !isValidNumber) {
                ReportManagerAPI.warn("ChatController",
                        "sendTextMessage. Invalid destination. mURI=" + mURI);
                showInvalidDestinationPopup();
            } else {
                // Get a normalized copy of the message
                final String convertedString = ChatUtils.normalizeMessage(text, tech);
                ReportManagerAPI.debug("ChatController", "sendTextMessage. Normalizing the data. convertedString="
                        + convertedString + "; message=" + text);

                // Normalizing changed the text, so the send waits for the user's answer and this
                // call returns false. The retry passes the original text, not the normalized copy.
                if (!convertedString.equals(text)) {
                    // There are some unsupported chars. Asking the user what to do
                    ReportManagerAPI.debug("ChatController",
                            "sendTextMessage. There are some unsupported chars. Asking the user what to do.");
                    final String s = text;
                    ChatUtils.showUnsupportedCharsDialog(new Runnable() {

                        @Override
                        public void run() {
                            sendTextMessage(s, tech, onSentAction, onFailedAction);
                        }
                    });
                } else { // Check if the contact is blocked
                    // A blocked contact gets the unblock dialog and this call returns false. The
                    // retry runs on the UI thread, and only while the activity exists and is not
                    // finishing.
                    if (BlackListManager.getInstance().isBlocked(mURI, CapabilityService.IM)) {
                        ReportManagerAPI
                                .debug("ChatController",
                                        "sendTextMessage. User is blocked. Showing the unblock confirmation dialog.");
                        final String s = text;
                        BlackListUtils.showBlockedServiceDialog(mURI, new Runnable() {

                            @Override
                            public void run() {
                                if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {
                                    mView.getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            sendTextMessage(s, tech, onSentAction, onFailedAction);
                                        }
                                    });
                                }
                            }

                        }, CapabilityService.IM);
                    } else {
                        // The message contains just supported chars. Sending.
                        MediaType media = getTextPlain();
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        success = sendMediaMessage(convertedString.getBytes(),
                                media, tech);
                        ReportManagerAPI.debug("ChatController", "sendTextMessage. success=" + success);
                        if (success) {
                            if (onSentAction != null) {
                                onSentAction.run();
                            }
                        } else {
                            if (onFailedAction != null) {
                                onFailedAction.run();
                            }
                        }
                        // The view is told about the result only when the caller passed no
                        // actions. The public overload passes none, so it always notifies.
                        if (mView != null && onSentAction == null && onFailedAction == null) {
                            mView.onTextMessageSent(convertedString, success);
                        }
                    }
                }
            }
        } else {
            ReportManagerAPI.warn("ChatController",
                    "sendTextMessage. Empty message. Discarding.");
        }
        // True only when the message was handed to the API. Empty text, a missing URI, an invalid
        // destination and pending dialogs all return false.
        return success;
    }

    /**
     * This method sends a group text message.
     * 
     * @param text
     * @return boolean
     */
    public boolean sendGroupTextMessage(String text) {
        // text must not be null. No empty or blocked-contact check is made here, unlike
        // sendTextMessage.
        return sendMediaMessage(text.getBytes(), getTextPlain(), Tech.TECH_IM);
    }

    /**
     * This method sends a text message.
     * 
     * @param message
     * @param media
     * @param tech
     * @return boolean
     */
    private boolean sendMediaMessage(byte[] message, MediaType media, Tech tech) {
        boolean send = false;

        if (mURI != null) {
            URI tempURI;

            // XMS messages are addressed with the SMS schema; other techs use the default
            // conversion.
            if (TechUtils.isXms(tech)) {
                tempURI = URIUtils.convertURI(mURI, URIUtils.Schema.SCHEMA_SMS);
            } else {
                tempURI = URIUtils.convertURI(mURI);
            }

            ReportManagerAPI.debug("ChatController", "sendMediaMessage. tempURI=" + tempURI);

            // Whether this is a group is decided from mURI, not from the converted URI.
            if (!GroupChatUtils.isGroupChatURI(mURI)) {
                ChatAPI.sendMessage(tempURI, message, media);
            } else {
                GroupChatAPI.sendMessage(tempURI, message, media);
            }
            // True means handed to the API, not delivered.
            send = true;
        }

        return send;
    }

    /**
     * Initiates a conversation with one or several recipients for an SMS broadcast. If multiple
     * recipients then this will be a group chat
     * 
     * @param uris Recipients.
     * @param text Message to send.
     */
    public void startSMSBroadcast(Set<URI> uris, String text) {
        // With the single-contact option disabled, a broadcast to one recipient opens a one-to-one
        // SMS chat instead. The text is not sent in this branch.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                "sms_broadcast_allow_one_contact") && uris.size() == 1) {
            // Protocol fix
            URI newUri = URIUtils.convertURI(uris.iterator().next(), Schema.SCHEMA_SMS);
            // Needs a view, because setupChat is called on mView.
            mView.setupChat(newUri);
        } else {
            // Protocol fix
            Set<URI> convertedUris = new HashSet<>(uris.size());
            for (URI broadcastNumber : uris) {
                URI newUri = URIUtils.convertURI(broadcastNumber, Schema.SCHEMA_SMS);
                convertedUris.add(newUri);
            }
            // Broadcasts are started with an empty subject.
            startGroupChat(GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST, convertedUris, "", text);
        }
    }

    /**
     * Starts a new group chat.
     * 
     * @param uris Recipients.
     * @param subject Group chat subject. Optional.
     * @param firstMessage First message to send. Optional.
     */
    public void startGroupChat(Set<URI> uris, String subject, String firstMessage) {
        startGroupChat(GroupChatInfo.GroupChatType.GC_TYPE_RCS, uris, subject, firstMessage);
    }

    /**
     * Starts a new group chat.
     *
     * @param type   Type of group chat to start.
     * @param uris   Recipients.
     * @param subject    Group chat subject. Optional.
     * @param firstMessage   First message to send. Optional.
     */
    public void startGroupChat(GroupChatType type, Set<URI> uris, String subject,
            final String firstMessage) {
        GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
            @Override
            public void onGroupChatUpdated(GroupChatInfo gcInfo) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController",
                        "Started group, id=" + gcInfo.getId() + ";uri=" + gcInfo.getUri());
                mView.setupGroupChat(gcInfo, false);
                // Stored so that inviting participants and loading info still work while mURI is
                // not a group chat URI.
                mLastCreatedGroupChatURI = gcInfo.getUri();

                // The first message can only be sent once the group exists, so it is sent from the
                // creation callback to the returned group URI.
                if (!TextUtils.isEmpty(firstMessage)) {
                    MediaType media = getTextPlain();
                    GroupChatAPI.sendMessage(gcInfo.getUri(), firstMessage.getBytes(), media);
                }
            }
        }, type, uris, subject != null ? subject.getBytes() : new byte[0]);
    }

    /**
     * Gets participants information from the group chat.
     * 
     * @param firstTime Flag indicating if this is the first loading of the group chat info.
     */
    public void loadGroupChatInfo(final boolean firstTime) {
        // Does nothing when neither mURI nor the last created group is a group chat URI.
        URI uri = getInviteParticipantsURI();

        if (uri != null) {
            GroupChatInfoCache.getInstance().getGroupChatInfo(
                    new GroupChatInfoCallback() {
                        @Override
                        public void onGroupChatInfo(GroupChatInfo gcInfo) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController",
                                    "onGroupChatInfo participantsCount="
                                            + gcInfo.getParticipants().size() + " subject= "
                                            + gcInfo.getSubject());
                            mView.setupGroupChat(gcInfo, firstTime);
                        }
                    }, uri);
        }
    }

    /**
     * Invite participants to a group chat.
     * 
     * @param participants The contacts to invite to the group chat.
     * @param activity Current activity.
     */
    public void inviteParticipants(final List<URI> participants, final Activity activity) {
        // Does nothing when no group chat URI is known.
        URI uri = getInviteParticipantsURI();
        if (uri != null) {
            GroupChatAPI.inviteParticipants(new GroupChatParticipantActionCallback() {
                @Override
                public void onGroupChatParticipantAction(boolean success) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController",
                            "Invite participants: " + participants + "; success? " + success);
                    if (!success) {
                        ReportManagerAPI.log(LogLevel.LL_WARN, "ChatController",
                                "Failed to invite participants");
                        // Without an activity the failure is only logged.
                        if (activity != null) {
                            Utils.showMessage(activity, activity.getString(R.string.group_chat_add_participant_failed), Toast.LENGTH_SHORT);
                        }
                    } else if (mView instanceof ChatParticipantsFragment) {
                        // Update participants list to show those who are pending to be added
                        // to the group chat
                        mView.updateParticipant(null);
                    }

                }
            }, uri, participants);
        }
    }

    /**
     * Returns the group chat URI associated to this ChatController, which may be located in the mURI property or in the last group chat created (stored in mLastCreatedGroupChatURI)
     * @return the group chat URI, or null if there is none
     */
    private URI getInviteParticipantsURI() {
        URI uri = null;
        // mURI takes precedence over the last created group when both are group chat URIs.
        if (mURI != null && GroupChatUtils.isGroupChatURI(mURI)) {
            uri = mURI;
        } else if (mLastCreatedGroupChatURI != null && GroupChatUtils.isGroupChatURI
                (mLastCreatedGroupChatURI)) {
            uri = mLastCreatedGroupChatURI;
        }
        return uri;
    }

    /**
     * Leaves a given group chat and delete the draft for that chat.
     * 
     * @param uri URI of the group chat to leave.
     */
    public void leaveGroupChat(URI uri) {
        // We need to delete the draft otherwise it will reappear again in the group chat when user
        // re-enters it
        ChatUtils.saveDraftEntry(uri, "");
        GroupChatAPI.leaveGroupChat(uri);
    }

    /**
     * Display invalid destination popup.
     */
    private void showInvalidDestinationPopup() {
        // Needs a view whose activity is not null, because every string is read from
        // mView.getActivity().
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Invalid destination")
                .title(mView.getActivity().getString(R.string.dialog_message_not_sent))
                .message(mView.getActivity().getString(R.string.dialog_invalid_recipient_single))
                .addButton(mView.getActivity().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                            }
                        }).build();
        DialogManager.createDialog(params);
    }

    @Override
    public void onEventMessageAdded(ChatMessage chatMessage) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "onEventMessageAdded."
                + " number=" + chatMessage.getPeer() + " | message=" + chatMessage.getId() +
                " | content=" + chatMessage.getContent());

        // Needs a view; the message is passed on without a null check.
        mView.addChatMessage(chatMessage);
    }

    @Override
    public void onEventMessageUpdated(ChatMessage chatMessage) {
        // A null update is logged and dropped before it reaches the tracking set or the view.
        if (chatMessage == null) {
            ReportManagerAPI.log(LogLevel.LL_WARN, "ChatController",
                    "onEventMessageUpdated null message received");
            return;
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "onEventMessageUpdated "
                + "| message=" + chatMessage.getId()
                + " | content=" + chatMessage.getContent()
                + " | status=" + chatMessage.getState()
                + " | timeoutState=" + chatMessage.getTimeoutState());

        // An outgoing IM message still awaiting delivery joins the tracking set. Once an update
        // moves a tracked message out of the pending states, it is removed. Membership relies on
        // ChatMessage equality between the stored and the updated instance.
        if (isPendingMessage(chatMessage)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "Undelivered"
                    + " message added: Id=" + chatMessage.getId()
                    + "; State=" + chatMessage.getState()
                    + "; Tech=" + chatMessage.getTech());
            mUndeliveredMessages.add(chatMessage);
        } else if (mUndeliveredMessages.contains(chatMessage)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "Undelivered"
                    + " message removed: Id=" + chatMessage.getId()
                    + "; State=" + chatMessage.getState()
                    + "; Tech=" + chatMessage.getTech());
            mUndeliveredMessages.remove(chatMessage);
            // The warning is disabled only when the last tracked pending message is resolved, not
            // on each removal.
            if (mUndeliveredMessages.isEmpty()) {
                disablePendingMessagesWarning();
            }
        }

        mView.updateChatMessage(chatMessage);
    }

    /**
     * Tells if a chat message is considered a Pending Message according to some criteria
     * @param chatMessage the chat message to check
     * @return a boolean that tells if the message is a Pending Message or not
     */
    private boolean isPendingMessage(ChatMessage chatMessage) {
        // Pending means an outgoing IM message whose timeout is not ignored and whose state is not
        // delivered, displayed or failed. Incoming messages and XMS messages are never pending.
        return chatMessage != null
                && chatMessage.getTech() == Tech.TECH_IM
                && !chatMessage.getIncoming()
                && chatMessage.getTimeoutState() !=
                TimeoutState.TIMEOUT_STATE_IGNORE
                && chatMessage.getState() !=
                ChatMessage.State.STATE_DELIVERED
                && chatMessage.getState() != ChatMessage
                .State.STATE_DISPLAYED
                && chatMessage.getState() != ChatMessage
                .State.STATE_FAILED;
    }

    @Override
    public void onEventGroupChatMessageAdded(URI uri, GroupChatMessage gcMessage) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "onEventGroupChatMessageAdded."
                + " uri=" + uri + " | from=" + gcMessage.getFrom() + " | content=" + gcMessage.getContent());

        // A muted group's messages are shown too; only its mute entry is kept.
        if (!ChatManager.getInstance().isGroupChatMuted(uri)) {
            // Remove the group chat from the mute pending list as the user is viewing it
            ChatManager.getInstance().deleteMuteGroupChat(uri);
        }
        mView.addGroupChatMessage(gcMessage);
    }

    @Override
    public void onEventGroupChatMessageUpdated(URI uri, GroupChatMessage gcMessage) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController",
                "onEventGroupChatMessageUpdated. uri=" + uri + " | from=" + gcMessage.getFrom() + " | content=" + gcMessage.getContent());

        mView.updateGroupChatMessage(gcMessage);
    }

    @Override
    public void onEventGroupChatUpdated(GroupChatInfo gcInfo) {
        // Also receives updates from the cache subscription made in resumeGroup and
        // resumeParticipants.
        mView.updateGroupChatInfo(gcInfo);
    }

    @Override
    public void onEventUserIsTyping(URI contact, boolean typing) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "onEventUserIsTyping contact="
                + contact + ";typing=" + typing);

        if (typing) {
            mView.showTyping(contact);
        } else {
            mView.hideTyping(contact);
        }
    }

    @Override
    public void onEventGroupChatParticipantsUpdated(URI uri, GroupChatParticipantsBundle participantsBundle) {
        ReportManagerAPI.debug("ChatController", "onEventGroupChatParticipantUpdated: " + uri
                + " participants state: " + participantsBundle.getState().toString() + " callback: " + mView);
        // The view is updated for every bundle state, even when no blocked participant is found.
        mView.updateParticipant(participantsBundle);

        // show blocked participant warning if any of the updated participants is blocked and the
        // state is CONNECTED
        for (URI participant : participantsBundle.getPeers()) {
            // The warning applies only to participants who are connected, and the state is shared
            // by every peer in the bundle. A single warning is shown per event.
            if (participantsBundle.getState() == GroupChatParticipantState.GCP_STATE_CONNECTED && (BlackListManager
                    .getInstance().isBlocked(participant, CapabilityService.GROUP_CHAT) ||
                    BlackListManager.getInstance().isBlocked(participant, CapabilityService.FILE_TRANSFER))) {
                showBlockedParticipantWarning();
                break;
            }
        }
    }

    @Override
    public void onEventParticipantIsTyping(URI chatId, URI contact, boolean typing) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, "ChatController", "onEventParticipantIsTyping "
                + "chatUri=" + chatId + "; contact=" + contact + "; typing=" + typing);

        if (typing) {
            mView.showTyping(contact);
        } else {
            mView.hideTyping(contact);
        }
    }

    /**
     * Generates a MediaType object for text plain
     *
     * @return the MediaType
     */
    public static MediaType getTextPlain() {
        // A new instance is built on each call, so callers may change the one they get.
        MediaType media = new MediaType();
        media.setMajortype("text");
        media.setMinortype("plain");
        return media;
    }

    @Override
    public void onEventListDeleted(List<String> networkIds) {
        // A null or empty list is logged and ignored, so the view is never asked to delete
        // nothing.
        if (networkIds == null || networkIds.isEmpty()) {
            ReportManagerAPI.log(LogLevel.LL_WARN, "ChatController", "onEventListDeleted null or"
                    + " empty list received");
            return;
        }

        ReportManagerAPI.log(LogLevel.LL_INFO, "ChatController", "onEventListDeleted "
                + "| networkIds size=" + networkIds.size());
        mView.deleteChatMessages(networkIds);
    }

    @Override
    public void onUndeliveredMessagesLoaded(List<ChatMessage> undeliveredChatMessages) {
        // Loaded undelivered messages are only logged, not added to the tracking set.
        ReportManagerAPI
                .log(LogLevel.LL_DEBUG, "ChatController",
                        "onUndeliveredMessagesLoaded."
                                + " undeliveredChatMessages.size=" + undeliveredChatMessages.size());
    }

    /**
     * Disables warning for current pending messages
     */
    private void disablePendingMessagesWarning() {
        // The set is cleared before the warning is ignored for this chat, so the log below always
        // reports a count of 0.
        mUndeliveredMessages.clear();
        ChatAPI.ignoreWarning(mURI);
        ReportManagerAPI
                .log(LogLevel.LL_DEBUG, "ChatController",
                        "Disabled warning for current pending messages. "
                                + "Undelivered messages count=" + mUndeliveredMessages.size() + ";");
    }

    /**
     * Show blocked participant warning
     */
    private void showBlockedParticipantWarning() {
        // Needs a view whose activity is not null, because every string is read from
        // mView.getActivity().
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Blocked participants warning")
                .title(mView.getActivity().getString(R.string.warning))
                .message(mView.getActivity()
                        .getString(R.string.chat_dialog_group_chat_with_blocked_contacts_message))
                .addButton(mView.getActivity().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                            }
                        }).build();
        DialogManager.createDialog(params);
    }
}
