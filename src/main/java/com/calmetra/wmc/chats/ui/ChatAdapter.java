package com.calmetra.wmc.chats.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageEntryFileTransferSticker;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.chats.object.MessageEntryLoadMore;
import com.calmetra.wmc.chats.object.MessageEntrySeparator;
import com.calmetra.wmc.chats.object.MessageEntryUnreadSeparator;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter responsible for populating all information in the
 * conversation.
 */
public class ChatAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    /**
     * List of messages and other elements, to be added in the conversation
     */
    private List<MessageEntry> mConversationMessages = Collections.synchronizedList(new ArrayList<MessageEntry>());

    /**
     * List of the pending messages to send the delivery notification
     */
    private List<MessageEntry> mPendingDelivery = new CopyOnWriteArrayList<>();

    /**
     * Flag that indicates that an incoming, not yet displayed entry was updated or added
     */
    private boolean mChanged = false;

    /**
     * Flag that indicates that the process can be concatenated
     */
    private boolean canConcatenate = true;

    /**
     * Chat fragment
     */
    private BaseChatFragment mChatFragment;

    /**
     * Conversation list view
     */
    private AbsListView mListView;

    /**
     * Static, so one lock object is shared by every ChatAdapter. Only getUnreadCountEntryPosition
     * and getMessagesCount take it.
     */
    private final static Object CONVERSATION_MESSAGES_LOCK = new Object();

    /**
     * Constructor.
     *
     * @param messages      The list of objects to add in the conversation.
     * @param chatFragment  The conversation fragment
     * @param listView      The conversation list view
     */
    public ChatAdapter(List<MessageEntry> messages, BaseChatFragment chatFragment, AbsListView listView) {
        // The passed list replaces the synchronized list from the field initializer and is
        // modified by this adapter from then on.
        mConversationMessages = messages;
        // getActivity() is read here, so the fragment must be attached.
        mInflater = LayoutInflater.from(chatFragment.getActivity());
        mChatFragment = chatFragment;
        mListView = listView;
        // Registers the adapter so onMovedToScrapHeap is called when rows are recycled.
        mListView.setRecyclerListener(this);
    }

    @Override
    public int getCount() {
        return mConversationMessages.size();
    }

    /**
     * Checks if chat has some message (MessageEntryIsTyping, MessageEntryLoadMore, MessageEntrySeparator
     * and MessageEntryParticipant doesn't count as message)
     *
     * @return Boolean True when chat has some message (False otherwise)
     */
    public boolean chatHasMessages() {
        // Compares view-type ordinals, so any row whose view type is none of these four counts as
        // a message, unread separators included.
        for (MessageEntry message : mConversationMessages) {
            int messageType = message.getViewType();
            if (messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal() && messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_IS_TYPING.ordinal() && messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOAD_MORE.ordinal() && messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_PARTICIPANT.ordinal()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Gets the item at the selected position
     *
     * @param position The position of the item to be returned
     * @return The item at the selected position
     */
    @Override
    public MessageEntry getItem(int position) {
        return mConversationMessages.size() > position ? mConversationMessages.get(position) : null;
    }

    /**
     * The id is that of the first Entry in the row, or 0 when there is none. Exceptions from the
     * list changing during the lookup are logged and also give 0.
     */
    @Override
    public long getItemId(int position) {
        long id = 0;

        try {
            if (mConversationMessages.size() > position) {
                MessageEntry entry = mConversationMessages.get(position);
                if (entry != null && entry.getMessagesCount() > 0) {
                    Entry e = entry.getMessages().get(0);
                    if (e != null) {
                        id = e.getId();
                    }
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ChatAdapter", e.toString(), e);
        }

        return id;
    }

    /**
     * Inflater responsible for getting the layout's views, that need to be inflated
     */
    private final LayoutInflater mInflater;

    /**
     * This method builds and populates one item for an element, in the conversation
     *
     * @param position    The adapter position of the element.
     * @param convertView The view
     * @param parent      The placeholder for the view
     * @return View The UI element
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the entry at the given position
        MessageEntry message = getItem(position);

        // Get the UI element
        View messageEntryView = null;
        // Every bind of an incoming row triggers delivery handling. It is sent at once when the
        // fragment has focus, otherwise it is queued for sendPendingDeliveryNotification.
        // Rebinding the same row can queue the same MessageEntry more than once.
        if (message != null) {
            if (message.getMessages() != null) {
                // A non-null message list must be non-empty; its first entry alone decides whether
                // the row is incoming.
                Entry chatMessage = message.getMessages().get(0);
                if (chatMessage.isIncoming()) {
                    if (mChatFragment.getFragmentHasFocus()) {
                        sendDeliveryNotification(message);
                    } else {
                        mPendingDelivery.add(message);
                    }
                }
            }

            messageEntryView = message.getView(mChatFragment, position, convertView, parent, mInflater, this);

            // Disable sound effects and clear any running animation
            messageEntryView.setSoundEffectsEnabled(false);
            messageEntryView.clearAnimation();
        }

        // Null when position is past the end of the list.
        return messageEntryView;
    }

    /**
     * Get first content message entry position
     *
     * @return first position WITH content messages
     */
    public int getFirstChatEntryPosition() {
        // -1 when no row other than load-more entries and separators has messages.
        for (int i = 0; i < getCount(); i++) {
            MessageEntry messageEntry = getItem(i);
            // Ignore load more and separator
            if (!(messageEntry instanceof MessageEntryLoadMore) && !(messageEntry instanceof MessageEntrySeparator)) {
                if (messageEntry.getMessagesCount() > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets a position for an entry
     *
     * @param entry - Entry to be found
     * @return Position of the entry, -1 if not found
     */
    public int getPositionForEntry(Entry entry) {
        // Matching uses Entry.equals through contains; rows without a message list are skipped.
        int i;
        // Iterate through the whole list
        for (i = 0; i < getCount(); i++) {
            // Get message entry
            MessageEntry messageEntry = getItem(i);
            // Check if it is a MessageEntry and it contains a message
            if (messageEntry.getMessages() != null && messageEntry.getMessages().contains(entry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clean full conversation
     */
    public void clear() {
        // Each row gets onEntryDisappeared(true) before the list is emptied; notifyDataSetChanged
        // runs even when the list is null.
        if (mConversationMessages != null) {
            for (int i = 0; i < mConversationMessages.size(); i++) {
                // Get entry
                MessageEntry entry = getItem(i);
                // Clean it
                if (entry != null) {
                    entry.onEntryDisappeared(true);
                }
            }
            // Clean list
            mConversationMessages.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Send the pending notification delivery for each message
     */
    public void sendPendingDeliveryNotification() {
        // mPendingDelivery is a CopyOnWriteArrayList, so this loop iterates a snapshot while
        // getView may add to it.
        for (MessageEntry entry : mPendingDelivery) {
            sendDeliveryNotification(entry);
        }
        mPendingDelivery.clear();
    }

    /**
     * Send the delivery notification
     *
     * @param message The message to send the delivery notification
     */
    private void sendDeliveryNotification(final MessageEntry message) {
        // Each call starts its own thread, so the API calls below run off the UI thread, and calls
        // for different rows are not ordered against each other.
        new Thread(new Runnable() {

            @Override
            public void run() {

                for (Entry m : message.getMessages()) {

                    if (!m.isIncoming()) {
                        continue;
                    }

                    switch (m.getType()) {
                        case 1: {
                            ChatMessage im = ((ChatMessageEntry) m).getData();
                            if (!im.getDisplayed()) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "sendMessageDisplayNotification(" + m.getId()
                                        + ") - " + m.getTextPreview());
                                ChatAPI.setMessageDisplayed(m.getId());
                            }
                            continue;
                        }

                        case 8: {
                            GroupChatMessage gim = ((GroupChatMessageEntry) m).getData();
                            if (!gim.getDisplayed()) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "sendMessageDisplayNotification(" + m.getId()
                                        + ") - " + m.getTextPreview());
                                GroupChatAPI.setMessageDisplayed(gim.getId());
                            }
                            continue;
                        }

                        case 2: {
                            FileTransferInfo ft = ((FileTransferEntry) m).getData();
                            if (ft.isDisplayed()) {
                                break;
                            }

                            // Outside group chats, and for files that are not vCards, XMS
                            // transfers are marked only in a final state and also get an MMS read
                            // report. Group-chat and vCard transfers fall through to the plain
                            // mark below.
                            if (!GroupChatUtils.isGroupChatURI(ft.getPeer()) && !MimeTypeUtils.isVCardType(FileStore.filename(ft.getFilePath()))) {
                                // Check SMS state, because we may receive also the intermediate states, and we shall not set as displayed
                                // intermediate SMS states
                                if (FileTransferInfo.Tech.FT_TECH_XMS == ft.getTech()
                                        && ft.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED
                                        && ft.getState() != FileTransferInfo.State.FT_STATE_FAILED
                                        && ft.getState() != FileTransferInfo.State.FT_STATE_EXPIRED) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "sendMessageDisplayNotification(" + m.getId() + ") - Ignore entry, not in final state. CurState:" + ft.getState());
                                    break;
                                }

                                FileTransferAPI.setFileTransferDisplayed(m.getId());
                                // For XMS transfers the read report follows the local displayed
                                // mark.
                                if (FileTransferInfo.Tech.FT_TECH_XMS == ft.getTech()) {
                                    MmsModule.sendMmsReadReport(ft.getNetworkId(), ft.getPeer().getOriginalString());
                                }
                                continue;
                            }

                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "setFileTransferDisplayed(" + m.getId() + ") - "
                                    + m.getTextPreview());
                            FileTransferAPI.setFileTransferDisplayed(ft.getId());
                            continue;
                        }
                        case 16: {
                            com.dortatra.wcl.Location location = ((LocationEntry) m).getData();
                            if (!location.isDisplayed()) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "setLocationShareDisplayed(" + m.getId() + ") - "
                                        + m.getTextPreview());
                                GeolocationAPI.setLocationShareDisplayed(m.getId());
                            }
                            continue;
                        }

                        case 256: {
                            FileTransferInfo imageShare = ((FileTransferEntry) m).getData();
                            if (!imageShare.isDisplayed()) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "setImageShareDisplayed(" + m.getId() + ") - "
                                        + m.getTextPreview());
                                ImageShareAPI.setImageShareDisplayed(m.getId());
                            }
                            continue;
                        }

                        case 4: {
                            Call call = ((CallEntry) m).getData();
                            if (!call.getDisplayed()) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "setCallDisplayed(" + m.getId() + ") - "
                                        + m.getTextPreview());
                                CallAPI.setCallDisplayed(m.getId());
                            }
                            continue;
                        }

                        default: {
                            continue;
                        }

                    }

                    // Only the two breaks in case 2 reach this line, and it ends the loop. Once a
                    // file transfer is found already displayed, or an XMS transfer is not yet in a
                    // final state, the entries after it in this MessageEntry are left unmarked.
                    break;
                }

            }

        }).start();
    }

    /**
     * Gets the raw messages count
     *
     * @return Raw messages count
     */
    public int getRawMessagesCount() {
        int count = 0;

        // Iterate through the messages
        for (MessageEntry m : mConversationMessages) {
            // Counts Entry objects inside each raw row, not rows.
            if (isRawMessage(m)) {
                count += m.getMessagesCount();
            }
        }

        return count;
    }

    /**
     * Gets only the raw messages
     *
     * @return The raw messages
     */
    public List<Entry> getRawMessages() {
        // Create new array with the raw messages
        List<Entry> orderedMessages = new ArrayList<>();
        // Iterate through the messages
        for (MessageEntry m : mConversationMessages) {
            if (isRawMessage(m) && m.getMessages() != null) {
                orderedMessages.addAll(m.getMessages());
            }
        }
        return orderedMessages;
    }

    /**
     * Verify if message to be added is distinct from other message types like the is typing
     *
     * @param m - MessageEntry to be added
     * @return True if is raw message False otherwise
     */
    private boolean isRawMessage(MessageEntry m) {
        return !(m instanceof MessageEntryIsTyping) && !(m instanceof MessageEntrySeparator) && !(m instanceof MessageEntryLoadMore);
    }

    /**
     * Adds a list of messages to be added in the background
     *
     * @param messages The list of messages
     */
    public void setMessages(final CopyOnWriteArrayList<MessageEntry> messages) {
        // The work is posted to the UI thread and skipped when the activity is missing or
        // finishing. Old rows get onEntryDisappeared(true). The passed list itself then gets
        // separators and a trailing is-typing entry and becomes the adapter's list, so the
        // caller's list is modified.
        ReportManagerAPI.debug("ChatAdapter", "setMessages. size: " + messages.size());
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mChatFragment.getActivity() != null) {
                        for (int i = 0; i < mConversationMessages.size(); i++) {
                            //Get Item
                            MessageEntry message = getItem(i);
                            //If the message exists
                            if (message != null) {
                                message.onEntryDisappeared(true);
                            }
                        }

                        mConversationMessages = addSeparators(messages);
                        // Add "is typing" entry in the conversation
                        mConversationMessages.add(new MessageEntryIsTyping(mChatFragment));

                        ReportManagerAPI.debug("ChatAdapter", "set messages conversation messages size: " + mConversationMessages.size());

                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Index of the first unread separator, or -1.
     */
    public int getUnreadCountEntryPosition() {

        synchronized (CONVERSATION_MESSAGES_LOCK) {
            for (int i = 0; i < mConversationMessages.size(); i++) {
                if (mConversationMessages.get(i).getViewType() == MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_UNREAD_SEPARATOR.ordinal()) {
                    return i;
                }

            }
        }

        return -1;
    }

    /**
     * Inserts at index 0 on the calling thread and does not notify the adapter. addSeparators puts
     * no separator in front of a leading load-more entry.
     */
    public void addLoadMore() {
        ReportManagerAPI.debug("ChatAdapter", "addLoadMore.");
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            //Add a Load More at the top position
            mConversationMessages.add(0, new MessageEntryLoadMore(mChatFragment));
        }
    }

    /**
     * Sums message counts over every row, including the rows getRawMessagesCount skips.
     */
    public long getMessagesCount() {
        long count = 0;

        synchronized (CONVERSATION_MESSAGES_LOCK) {
            for (MessageEntry me : mConversationMessages) {
                count += me.getMessagesCount();
            }
        }

        return count;
    }


    /**
     * Works in place on the given list and returns that same list. A day separator goes first
     * unless row 0 is already a separator or load-more entry. Another goes between any pair where
     * the first date's day comes before the second's. Example: [A, B] with A on an earlier day
     * than B becomes [Sep(day of A), A, Sep(day of B), B].
     */
    private List<MessageEntry> addSeparators(List<MessageEntry> messagesEntry) {
        // Add separator
        if (!messagesEntry.isEmpty() && !(messagesEntry.get(0) instanceof MessageEntrySeparator) &&
                !(messagesEntry.get(0) instanceof MessageEntryLoadMore)) {

            MessageEntry firstMessage = messagesEntry.get(0);

            Date firstMessageDate;
            if (firstMessage instanceof MessageEntryUnreadSeparator) {
                firstMessageDate = ((MessageEntryUnreadSeparator) firstMessage).getUnreadSeparatorTimestampAccordingToConfig();
            } else {
                firstMessageDate = firstMessage.getTimestampAccordingToConfig();
            }

            MessageEntrySeparator mCurrentSeparator = new MessageEntrySeparator(mChatFragment, getSeparatorDateTimestamp(firstMessageDate));

            ReportManagerAPI.debug("ChatAdapter", "add new default message separator at index: 0 timestamp: "
                    + mCurrentSeparator.getTimestamp());

            messagesEntry.add(0, mCurrentSeparator);
        }

        // The loop starts at 1, so the pair (0, 1) is not checked. size() is re-read on each pass,
        // so inserted separators extend the range, and index++ before the insert steps over the
        // new separator.
        for (int index = 1; index < messagesEntry.size() - 1; index++) {
            MessageEntry currentMessage = messagesEntry.get(index);
            MessageEntry nextMessage = messagesEntry.get(index + 1);

            Date currentMessageEntryDate;
            Date nextMessageEntryDate;

            if (currentMessage instanceof MessageEntryUnreadSeparator) {
                currentMessageEntryDate = ((MessageEntryUnreadSeparator) currentMessage).getUnreadSeparatorTimestampAccordingToConfig();
            } else {
                currentMessageEntryDate = currentMessage.getTimestampAccordingToConfig();
            }
            if (nextMessage instanceof MessageEntryUnreadSeparator) {
                nextMessageEntryDate = ((MessageEntryUnreadSeparator) nextMessage).getUnreadSeparatorTimestampAccordingToConfig();
            } else {
                nextMessageEntryDate = nextMessage.getTimestampAccordingToConfig();
            }
            // A pair with a null date gets no separator.
            if (currentMessageEntryDate != null && nextMessageEntryDate != null
                    && Utils.compare(currentMessageEntryDate, nextMessageEntryDate) < 0) {

                MessageEntrySeparator separator = new MessageEntrySeparator(mChatFragment,
                        getSeparatorDateTimestamp(nextMessageEntryDate));
                ReportManagerAPI.debug("ChatAdapter", "add new message separator at index: " + index
                        + " timestamp: " + separator.getTimestamp());
                index++;
                messagesEntry.add(index, separator);

            }
        }
        return messagesEntry;
    }

    /**
     * Gets the index of the message
     *
     * @param entry - MessageEntry to be found
     * @return Index of the message
     */
    public int getIndexOfMessage(MessageEntry entry) {
        return mConversationMessages.indexOf(entry);
    }

    /**
     * Remove separators in the ConversationHistoryMessages list if there are two occurrences
     * of MessageEntrySeparator in that list or MessageEntrySeparator in the last position
     * of ConversationHistoryMessages or, if exists one MessageEntryIsTyping immediately
     * followed by one MessageEntrySeparator
     */
    public void removeSeparators() {
        for (MessageEntry currentEntry : mConversationMessages) {
            removeSeparator(currentEntry);
        }

    }

    /**
     * Removes a separator from the conversation
     *
     * @param currentEntry - The entry to be removed
     */
    private void removeSeparator(MessageEntry currentEntry) {

        // At either end of the list the current row stands in for the missing neighbour. The row
        // before is removed in two cases. One is when it is a separator and the row after is a
        // separator or the is-typing entry. The other is when it is an unread separator and the
        // row after is the is-typing entry.
        if (currentEntry instanceof MessageEntrySeparator
                || currentEntry instanceof MessageEntryIsTyping
                || currentEntry instanceof MessageEntryUnreadSeparator) {
            MessageEntry previousEntry;
            MessageEntry nextEntry;
            int entryIndex = getIndexOfMessage(currentEntry);
            int previousEntryIndex = entryIndex - 1;
            int nextEntryIndex = entryIndex + 1;
            previousEntry = mConversationMessages.get(previousEntryIndex != -1 ? previousEntryIndex : entryIndex);
            nextEntry = mConversationMessages.get(nextEntryIndex != mConversationMessages.size() ? nextEntryIndex : entryIndex);
            if (previousEntry instanceof MessageEntrySeparator && nextEntry instanceof MessageEntrySeparator
                    || previousEntry instanceof MessageEntrySeparator && nextEntry instanceof MessageEntryIsTyping
                    || previousEntry instanceof MessageEntryUnreadSeparator && nextEntry instanceof MessageEntryIsTyping) {
                mConversationMessages.remove(previousEntry);
            }
        }

    }

    /**
     * Modifies and returns the Date it receives; null is replaced by the current time. Example:
     * 14:35:20.750 becomes 00:00:00.000 of the same local day.
     */
    private Date getSeparatorDateTimestamp(Date date) {
        // sanity check
        if (date == null) {
            ReportManagerAPI.error("ChatAdapter", "null timestamp acoording to config, creating dummy date");
            date = new Date();
        }

        // Erase hour, minute, seconds
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);

        // The % result is negative for times before 1970, hence the +1000. Example: getTime() =
        // -1250 gives -250, then 750, and -1250 - 750 = -2000, a whole second.
        int milliseconds = (int) (date.getTime() % 1000);
        if (milliseconds < 0) {
            milliseconds += 1000;
        }
        date.setTime(date.getTime() - milliseconds);

        return date;
    }

    /**
     * synchronized covers only the mChanged update and the post; the list work runs later on the
     * UI thread. While history loads, the entry is queued in the fragment instead of placed, but
     * scrolling still happens.
     */
    public synchronized void updateOrAddMessage(final ChatMessageEntry entry, final boolean scrollToBottom, final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter", "updateOrAddMessage. entry=" + ObjectPrinter.toString(entry) + "; scrollToBottom=" + scrollToBottom);
        // mChanged only ever goes from false to true here. It is set even when the activity is
        // finishing and nothing is posted.
        mChanged = mChanged || ((!entry.isDisplayed()) && (entry.isIncoming()));
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mChatFragment.isLoadingHistory()) {
                        // Added to pending messages
                        mChatFragment.addToPendingMessages(entry);

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(entry);
                        }
                    } else {

                        MessageInformation messageInfo = findMessage(entry, 1);
                        ReportManagerAPI.debug("ChatAdapter", "updateOrAddMessage. messageInfo=" + messageInfo);
                        if (messageInfo.isValid()) {

                            // A message that has left PENDING/SENDING replaces one still stored as
                            // PENDING/SENDING by removal and a fresh addMessage. This way it is
                            // placed by its new data instead of keeping the old slot.
                            if (entry.getData().getState() != ChatMessage.State.STATE_PENDING
                                    && entry.getData().getState() != ChatMessage.State.STATE_SENDING) {
                                final Entry e = mConversationMessages.get(messageInfo.getEntryIndex())
                                        .getMessages().get(messageInfo.getMessageIndex());
                                if (e instanceof ChatMessageEntry) {
                                    // state pending and sending pending
                                    if (((ChatMessageEntry) e).getData().getState() == ChatMessage.State.STATE_PENDING
                                            || ((ChatMessageEntry) e).getData().getState() == ChatMessage.State.STATE_SENDING) {

                                        List<Entry> messages = mConversationMessages.get(messageInfo.getEntryIndex())
                                                .getMessages();
                                        // A row holding only this message is dropped whole, so no
                                        // empty row stays behind.
                                        if (messages.size() == 1) {
                                            mConversationMessages.remove(messageInfo.getEntryIndex());
                                        } else {
                                            mConversationMessages.get(messageInfo.getEntryIndex()).getMessages()
                                                    .remove(messageInfo.getMessageIndex());
                                        }

                                        addMessage(entry, scrollToBottom, notifyDataSetChanged);
                                        return;
                                    }
                                }
                            }

                            // In every other case the message is replaced in place, and its row is
                            // merged with its neighbours where allowed.
                            mConversationMessages.get(messageInfo.getEntryIndex()).getMessages()
                                    .set(messageInfo.getMessageIndex(), entry);

                            checkUpdateMessageConcate(messageInfo);

                            if (notifyDataSetChanged) {
                                notifyDataSetChanged();
                            }
                        } else {
                            addMessage(entry, scrollToBottom, notifyDataSetChanged);
                        }

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(entry);
                        }
                    }
                }
            });
        }

    }

    public void updateOrAddGroupChatMessage(final GroupChatMessageEntry groupChatMessageEntry,
                                            final boolean scrollToBottom, final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug(
                "ChatAdapter",
                "updateOrAddGroupChatMessage. groupChatMessageEntry=" + ObjectPrinter.toString(groupChatMessageEntry)
                        + "; scrollToBottom=" + scrollToBottom);
        mChanged = mChanged || ((!groupChatMessageEntry.isDisplayed()) && (groupChatMessageEntry.isIncoming()));
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Runs on the UI thread and does not queue while history loads. A match is
                    // replaced in place and merged with its neighbours.
                    MessageInformation info = findMessage(groupChatMessageEntry, 8);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "updateOrAddGroupChatMessage info=" + info);
                    if (info.isValid()) {
                        mConversationMessages.get(info.getEntryIndex()).getMessages()
                                .set(info.getMessageIndex(), groupChatMessageEntry);

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "checkUpdateMessageConcate info=" + info);
                        checkUpdateMessageConcate(info);

                        if (notifyDataSetChanged) {
                            notifyDataSetChanged();
                        }
                    } else {
                        // Add the new message and start from last
                        MessageEntry existingEntry = null;
                        int comparation = -1;
                        int index = 0;
                        // Same placement rule as addMessage, without the separator and
                        // sent-message handling. When nothing stops the scan, existingEntry is row
                        // 0 and the new row goes first.
                        for (index = getCount() - 1; index >= 0; index--) {
                            // Get entry
                            existingEntry = getItem(index);
                            // Check if entry exists and has messages
                            if (existingEntry.getMessages() != null) {
                                // Compare message dates
                                comparation = existingEntry.compareTo(groupChatMessageEntry);
                                // If comparation is higher than 0 means older value was found. In this case we add only one item before this
                                // If comparation is equal still not in list.
                                if (comparation == 0 || comparation > 0) {
                                    break;
                                }
                            }
                        }

                        if (groupChatMessageEntry.getType() == 8 && existingEntry != null
                                && existingEntry.canConcatenate(groupChatMessageEntry)
                                && !YoutubeClient.isYoutubeVideoUrl(groupChatMessageEntry.getTextPreview())
                                && canConcatenate) {

                            ReportManagerAPI.debug("ChatAdapter",
                                    "concatenate message: " + groupChatMessageEntry.getTextPreview() + " type: "
                                            + existingEntry);
                            existingEntry.addMessage(groupChatMessageEntry);

                            if (notifyDataSetChanged) {
                                notifyDataSetChanged();
                            }

                            if (scrollToBottom) {
                                scrollOnMessageUpdatedOrAdded(groupChatMessageEntry);
                            }
                            return;
                        }

                        // Create new entry and add to the new position
                        MessageEntry entry = MessageEntryBuilder.createMessageEntry(mChatFragment, groupChatMessageEntry);
                        // Entry created?
                        if (entry != null) {
                            addMessageEntryAt(entry, comparation >= 0 ? index + 1 : 0);

                            if (notifyDataSetChanged) {
                                notifyDataSetChanged();
                            }
                        }

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(groupChatMessageEntry);
                        }
                    }
                }
            });
        }
    }

    public void updateOrAddGroupChatParticipantMessage(final Entry entry, final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter", "updateOrAddGroupChatParticipantMessage. entry=" + entry);
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    MessageInformation info = findMessage(entry, 64);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatAdapter", "updateOrAddGroupChatParticipantMessage info=" + info);
                    // A participant entry already present is left unchanged; only new ones are
                    // added. mChanged is not touched here.
                    if (!info.isValid()) {
                        // Add the new message and start from last
                        MessageEntry existingEntry;
                        int comparator = -1;
                        int index = 0;
                        for (index = getCount() - 1; index >= 0; index--) {
                            // Get entry
                            existingEntry = getItem(index);
                            // Check if entry exists and has messages
                            if (existingEntry.getMessages() != null) {
                                // Compare message dates
                                comparator = existingEntry.compareTo(entry);
                                // If comparation is higher than 0 means older value was found. In this case we add only one item before this
                                // If comparation is equal still not in list.
                                if (comparator == 0 || comparator > 0) {
                                    break;
                                }
                            }
                        }

                        // Create new entry and add to the new position
                        MessageEntry messageEntry = MessageEntryBuilder.createMessageEntry(mChatFragment, entry);

                        // Entry created?
                        if (messageEntry != null) {
                            addMessageEntryAt(messageEntry, comparator >= 0 ? index + 1 : 0);

                            if (notifyDataSetChanged) {
                                notifyDataSetChanged();
                            }

                            // Scrolls only when the list was already at the bottom.
                            if (mChatFragment.isListViewOnBottom()) {
                                mChatFragment.scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, false);
                            }
                        }
                    }

                }
            });
        }
    }

    public void updateOrAddFileTransfer(final FileTransferEntry ftEntry, final boolean scrollToBottom,
                                        final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter",
                "updateOrAddFileTransfer. ftEntry=" + ObjectPrinter.toString(ftEntry) + "; scrollToBottom=" + scrollToBottom);
        mChanged = mChanged || ((!ftEntry.isDisplayed()) && (ftEntry.isIncoming()));
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mChatFragment.isLoadingHistory()) {
                        // Added to pending messages
                        mChatFragment.addToPendingMessages(ftEntry);

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(ftEntry);
                        }
                    } else {

                        // Non-sticker files are passed to StorageManager.scanFile on every update
                        // that reports FT_STATE_TRANSFERRED.
                        if (!MimeTypeUtils.isStickerType(ftEntry.getData().getFileType())) {
                            if (ftEntry.getData().getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                                StorageManager.getInstance().scanFile(FileStore.fullpath(ftEntry.getData().getFilePath()));
                            }
                        }

                        MessageInformation info = findMessage(ftEntry, 2);
                        ReportManagerAPI.debug("ChatAdapter", "updateOrAddFileTransfer. messageInfo=" + info);

                        // Started for every update before placement. When the flag is set, its
                        // onPostExecute calls notifyDataSetChanged again later.
                        new AddMmsCacheTask(notifyDataSetChanged).execute(ftEntry);

                        if (!info.isValid()) {
                            // Add the new message and start from last
                            MessageEntry existingEntry;
                            int index = -1;
                            int comparation = -1;
                            // The scan stops at the first row with messages whose compareTo
                            // returns 0 or more.
                            for (index = getCount() - 1; index >= 0; index--) {
                                // Get entry
                                existingEntry = getItem(index);
                                // Check if entry exists and has messages
                                if (existingEntry.getMessages() != null) {
                                    // Compare message dates
                                    comparation = existingEntry.compareTo(ftEntry);
                                    // break if existing message is older than new message
                                    if (comparation < 0) {
                                        continue;
                                    }
                                    break;
                                }
                            }
                            MessageEntry entry = null;

                            if (ftEntry.getType() == 2) {
                                FileTransferInfo ft = ftEntry.getData();
                                if (MimeTypeUtils.isStickerType(ft.getFileType())) {
                                    boolean forceAnimation = true;
                                    ReportManagerAPI.debug("ChatAdapter", "update or add file transfer, new sticker, force animation: "
                                            + ft.isIncoming());

                                    entry = MessageEntryBuilder.createMessageEntry(mChatFragment, ftEntry, forceAnimation);
                                } else {
                                    ReportManagerAPI.debug("ChatAdapter", "update or add file transfer: " + ftEntry.isIncoming());

                                    // The third argument is true when the scan stopped on a
                                    // strictly greater comparison or the list had at most one row.
                                    // Stickers always pass true as forceAnimation.
                                    entry = MessageEntryBuilder.createMessageEntry(mChatFragment, ftEntry, comparation > 0 || getCount() == 1
                                            || getCount() == 0);
                                }
                            } else {
                                ReportManagerAPI.debug("ChatAdapter", "update or add file transfer: " + ftEntry.isIncoming());

                                entry = MessageEntryBuilder.createMessageEntry(mChatFragment, ftEntry, comparation > 0 || getCount() == 1
                                        || getCount() == 0);
                            }

                            // Only a strictly positive comparison places the row after index; 0,
                            // or a scan without a stop, puts it at position 0.
                            addMessageEntryAt(entry, comparation >= 1 ? index + 1 : 0);
                        } else {

                            // An existing transfer gets a whole new MessageEntry in its row rather
                            // than an in-place message update. Sticker rows are rebuilt with the
                            // flag set.
                            MessageEntry oldMessage = mConversationMessages.get(info.getEntryIndex());

                            MessageEntry entry;
                            if (oldMessage != null && oldMessage instanceof MessageEntryFileTransferSticker) {
                                entry = MessageEntryBuilder.createMessageEntry(mChatFragment, ftEntry, true);
                            } else {
                                entry = MessageEntryBuilder.createMessageEntry(mChatFragment, ftEntry);
                            }
                            if (entry != null) {
                                // A null build leaves the old row as it is.
                                mConversationMessages.set(info.getEntryIndex(), entry);
                            }
                        }
                        if (notifyDataSetChanged) {
                            notifyDataSetChanged();
                        }

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(ftEntry);
                        }
                    }
                }
            });
        }
    }

    public void updateOrAddVCardShare(final FileTransferEntry vCardSharingEntry, final boolean scrollToBottom,
                                      final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter",
                "updateOrAddVCardShare. vCardSharingEntry=" + ObjectPrinter.toString(vCardSharingEntry)
                        + "; scrollToBottom=" + scrollToBottom);
        mChanged = mChanged ||  ((!vCardSharingEntry.isDisplayed()) && (vCardSharingEntry.isIncoming()));
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mChatFragment.isLoadingHistory()) {
                        // Added to pending messages
                        mChatFragment.addToPendingMessages(vCardSharingEntry);

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(vCardSharingEntry);
                        }
                    } else {

                        MessageInformation info = findMessage(vCardSharingEntry, 2);
                        ReportManagerAPI.debug("ChatAdapter", "updateOrAddVCardShare. messageInfo=" + info);

                        if (!info.isValid()) {
                            // Add the new message and start from last
                            MessageEntry existingEntry;
                            int index = -1;
                            int comparation = -1;
                            for (index = getCount() - 1; index >= 0; index--) {
                                // Get entry
                                existingEntry = getItem(index);
                                // Check if entry exists and has messages
                                if (existingEntry.getMessages() != null) {
                                    // Compare message dates
                                    comparation = existingEntry.compareTo(vCardSharingEntry);
                                    // If comparation is higher than 0 means older value was found. In this case we add only one item before this
                                    // If comparation is equal still not in list.
                                    if (comparation == 0 || comparation > 0) {
                                        break;
                                    }
                                }
                            }

                            // Same rule as for file transfers: the row goes after index only for a
                            // positive comparison, otherwise to position 0.
                            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatFragment, vCardSharingEntry), comparation < 1 ? 0
                                    : index + 1);
                        } else {
                            MessageEntry entry = MessageEntryBuilder.createMessageEntry(mChatFragment, vCardSharingEntry);
                            if (entry != null) {
                                mConversationMessages.set(info.getEntryIndex(), entry);
                            }
                        }

                        if (notifyDataSetChanged) {
                            notifyDataSetChanged();
                        }

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(vCardSharingEntry);
                        }
                    }
                }
            });
        }
    }

    public void updateOrAddLocation(final LocationEntry locationEntry, final boolean scrollToBottom,
                                    final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter", "updateOrAddLocation. locationEntry=" + ObjectPrinter.toString(locationEntry)
                + "; scrollToBottom=" + scrollToBottom);
        mChanged = mChanged || ((!locationEntry.isDisplayed()) && (locationEntry.isIncoming()));
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mChatFragment.isLoadingHistory()) {
                        // Added to pending messages
                        mChatFragment.addToPendingMessages(locationEntry);

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(locationEntry);
                        }
                    } else {

                        MessageInformation info = findMessage(locationEntry, 16);
                        ReportManagerAPI.debug("ChatAdapter", "updateOrAddLocation. messageInfo=" + info);

                        if (!info.isValid()) {
                            // Add the new message and start from last
                            MessageEntry existingEntry;
                            int index = -1;
                            int comparation = -1;

                            for (index = getCount() - 1; index >= 0; index--) {
                                // Get entry
                                existingEntry = getItem(index);
                                // Check if entry exists and has messages
                                if (existingEntry.getMessages() != null) {
                                    // Compare message dates
                                    comparation = existingEntry.compareTo(locationEntry);
                                    // If comparation is higher than 0 means older value was found. In this case we add only one item before this
                                    // If comparation is equal still not in list.
                                    if (comparation == 0 || comparation > 0) {
                                        break;
                                    }
                                }
                            }

                            // Same rule as for file transfers: the row goes after index only for a
                            // positive comparison, otherwise to position 0.
                            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatFragment, locationEntry), comparation < 1 ? 0 : index + 1);
                        } else {

                            MessageEntry entry = MessageEntryBuilder.createMessageEntry(mChatFragment, locationEntry);
                            if (entry != null) {
                                mConversationMessages.set(info.getEntryIndex(), entry);
                            }
                        }

                        if (notifyDataSetChanged) {
                            notifyDataSetChanged();
                        }

                        if (scrollToBottom) {
                            scrollOnMessageUpdatedOrAdded(locationEntry);
                        }
                    }
                }
            });
        }
    }

    /**
     * Add the message to the conversation adapter
     *
     * @param newMessage          The message to be added
     * @param scrollToBottom      Flag to indicate if it is a last message and the listview needs to be scrolled to the bottom
     * @param notifyDataSetChanged True to notify adapter data set changed, False otherwise
     */
    private void addMessage(ChatMessageEntry newMessage, boolean scrollToBottom, final boolean notifyDataSetChanged) {
        ReportManagerAPI.debug("ChatAdapter", "addMessage. newMessage=" + ObjectPrinter.toString(newMessage));

        // Add the new message and start from last
        MessageEntry existingEntry = null;
        int comparation = -1;
        int index = 0;
        // The scan starts from the newest end. A row with messages stops it when compareTo returns
        // 0 or more. A separator without messages stops it when the new message is not before the
        // separator's date, and the insert then goes after that separator. If nothing stops the
        // scan, index ends at -1 and the entry goes to position 0.
        for (index = getCount() - 1; index >= 0; index--) {
            // Get entry
            existingEntry = getItem(index);
            // Skip pending outgoing entries when the new message was already sent
            if (isMessageSent(newMessage, existingEntry)) {
                continue;
            }
            // Check if entry exists and has messages
            if (existingEntry.getMessages() != null) {
                // Compare message dates
                comparation = existingEntry.compareTo(newMessage);
                // If comparation is higher than 0 means older value was found. In this case we add only one item before this
                // If comparation is equal still not in list.
                if (comparation >= 0) {
                    break;
                }
            } else if (existingEntry instanceof MessageEntrySeparator) {
                if (newMessage.getHistoryTimestamp().before(((MessageEntrySeparator) existingEntry).getDateTimestamp())) {
                    comparation = -1;
                } else {
                    comparation = 1;
                    break;
                }
            }
        }

        int storedMessageIndex = -1;

        // for chat message entries, verify if message is already stored in db in order to ensure sort messages correctly
        if ((newMessage.getType() == 1 && newMessage.getData().getState() != ChatMessage.State.STATE_PENDING
                && newMessage.getData().getState() != ChatMessage.State.STATE_SENDING) && comparation >= 0) {
            storedMessageIndex = index;
        }

        boolean messageNeedToBeReadded = false;

        // When message was found on the database then addMessage recheck postion off the comparation index
        if (storedMessageIndex != -1 && getCount() > index + 1) {
            MessageEntry currentExistentMessage = mConversationMessages.get(index + 1);

            if (currentExistentMessage.getMessagesCount() > 1) {

                Entry currentExistentMessageFirstEntry = currentExistentMessage.getMessages().get(0);
                Entry currentExistentMessageLastEntry = currentExistentMessage.getMessages()
                        .get(currentExistentMessage.getMessagesCount() - 1);

                if ((newMessage.getHistoryOrder() > currentExistentMessageLastEntry.getHistoryOrder())
                        && (newMessage.getHistoryOrder() < currentExistentMessageFirstEntry.getHistoryOrder())) {

                    List<Entry> reorder = new ArrayList<>();
                    reorder.add(newMessage);

                    for (int i = 0; i < currentExistentMessage.getMessagesCount(); i++) {

                        for (int j = 0; j <= reorder.size(); j++) {
                            if (j == reorder.size() || currentExistentMessage.getMessages().get(i).getHistoryOrder() <= reorder.get(j)
                                    .getHistoryOrder()) {
                                reorder.add(j, currentExistentMessage.getMessages().get(i));
                                break;
                            }
                        }
                    }

                    messageNeedToBeReadded = true;
                    mConversationMessages.remove(index + 1);

                    for (int i = 0; i < reorder.size(); i++) {
                        updateOrAddMessage((ChatMessageEntry) reorder.get(i), scrollToBottom, notifyDataSetChanged);
                    }
                }
            }
        }

        if (!messageNeedToBeReadded) {

            // existingEntry is the last row the scan looked at, including the row at index 0 when
            // the scan ran to the top. Concatenation needs type 1 or 8, canConcatenate on that
            // row, no YouTube URL in the text and the canConcatenate flag.
            if (((newMessage.getType() == 1) || (newMessage.getType() == 8)) && existingEntry != null
                    && existingEntry.canConcatenate(newMessage) && !YoutubeClient.isYoutubeVideoUrl(newMessage.getTextPreview())
                    && canConcatenate) {
                ReportManagerAPI.debug("ChatAdapter", "concatenate message: " + newMessage.getTextPreview() + " type: "
                        + existingEntry);
                existingEntry.addMessage(newMessage);

                // Notify adapter about data changed
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
                return;
            }

            MessageEntry entry = MessageEntryBuilder.createMessageEntry(mChatFragment, newMessage);

            // Entry created?
            if (entry != null) {
                // comparation >= 0 means the scan stopped at index, so the new row goes right
                // after it; otherwise it goes first.
                addMessageEntryAt(entry, comparation >= 0 ? index + 1 : 0);

                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Method using for adding a new MessageEntry to the ConversationHistoryMessages in the given position
     *
     * @param entry    MessageEntry to be added
     * @param position The position to add
     */
    private void addMessageEntryAt(MessageEntry entry, int position) {
        // An empty list first gets a row built from a null message list, so the list is never
        // empty below. A position of -1 inserts just before the last row.
        if (getCount() == 0) {
            mConversationMessages.add(MessageEntryBuilder.createMessageEntry(mChatFragment, (List<Entry>) null));
        }
        // Is position invalid?
        if (position == -1) {
            // Add it to the end of the list
            mConversationMessages.add(getCount() - 1, entry);
        } else if (position > getCount()) {
            // A position beyond the end is only logged. The entry is not inserted, but separators
            // are still recomputed.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ChatAdapter",
                    "Message index out of bound index=" + position + ";count=" + getCount());
        }
        // Check if the given position is the first
        else {
            // A leading separator stays first: position 0 becomes 1 when row 0 is a
            // MessageEntrySeparator.
            position = position == 0 && mConversationMessages.get(0) instanceof MessageEntrySeparator ? ++position : position;
            // Add the object in the position
            mConversationMessages.add(position, entry);
        }
        // Add separators
        mConversationMessages = addSeparators(mConversationMessages);
    }

    /**
     * Method responsible of removing one object
     *
     * @param entry The object to be removed from the list.
     */
    public synchronized void removeMessageEntry(final MessageEntry entry) {
        // Check object index
        int index = mConversationMessages.indexOf(entry);
        // Check if the index is valid
        if (index != -1) {
            // An entry sitting between two separators also takes the separator before it, so the
            // two separators do not end up adjacent. The entry is removed first so that index - 1
            // still points at that separator. Afterwards, a separator in the second-to-last row,
            // just before the row setMessages appends last, is removed as well.
            if (index > 0 && mConversationMessages.get(index - 1) instanceof MessageEntrySeparator
                    && index + 1 < mConversationMessages.size()
                    && mConversationMessages.get(index + 1) instanceof MessageEntrySeparator) {
                // When the item to remove has an index major than 0 and there 2 Separators in the list
                // Remove previous separator to avoid repeated separators in the list
                mConversationMessages.remove(index);
                mConversationMessages.remove(index - 1);
            } else {
                // Remove the entity
                mConversationMessages.remove(index);
            }
        }

        // Last element of the list its a separator?
        if (mConversationMessages.size() > 1
                && mConversationMessages.get(mConversationMessages.size() - 2) instanceof MessageEntrySeparator) {
            // Remove the separator
            mConversationMessages.remove(mConversationMessages.size() - 2);
        }
    }

    /**
     * Method responsible of removing a list of objects
     *
     * @param entries List of MessageEntry
     */
    public synchronized void removeMessageEntry(Set<MessageEntry> entries) {
        // Removes the rows without onEntryDisappeared and without notifyDataSetChanged.
        mConversationMessages.removeAll(entries);
    }

    /**
     * Method responsible for remove entries by network id
     *
     * @param messagesNetworkId List of messages network ID to be removed
     */
    public synchronized void removeMessageEntry(List<String> messagesNetworkId) {

        // Get all entries in the list, check if the networkId to be removed is the same
        List<Entry> decoupledEntries, entriesToRemove = new ArrayList<>();
        ChatMessage cm;
        GroupChatMessage gcm;
        Location gl;
        FileTransferInfo fti;
        String networkId;
        decoupledEntries = getDecoupledEntries();

        for (int i = 0; i < messagesNetworkId.size(); i++) {

            networkId = messagesNetworkId.get(i);
            // Empty network IDs are skipped.
            if (!TextUtils.isEmpty(networkId)) {

                for (int j = 0; j < decoupledEntries.size(); j++) {

                    Entry entry = decoupledEntries.get(j);

                    // The type code decides the cast: 256, 2, 128 and 512 are read as
                    // FileTransferEntry, and 2048 and 16 as LocationEntry. Any other type is
                    // logged and kept.
                    switch (entry.getType()) {
                        case 1:

                            cm = ((ChatMessageEntry) entry).getData();
                            if (cm.getNetworkId().equals(networkId)) {
                                entriesToRemove.add(entry);
                            }

                            break;

                        case 256:
                        case 2:
                        case 128:
                        case 512:
                            fti = ((FileTransferEntry) entry).getData();
                            if (fti.getNetworkId().equals(networkId)) {
                                entriesToRemove.add(entry);
                            }

                            break;

                        case 8:
                            gcm = ((GroupChatMessageEntry) entry).getData();
                            if (gcm.getNetworkId().equals(networkId)) {
                                entriesToRemove.add(entry);
                            }

                            break;

                        case 2048:
                        case 16:
                            gl = ((LocationEntry) entry).getData();
                            if (gl.getNetworkId().equals(networkId)) {
                                entriesToRemove.add(entry);
                            }

                            break;

                        default:
                            ReportManagerAPI
                                    .log(ReportManagerAPI.LogLevel.LL_WARN, "ChatAdapter", "removeMessageEntry: Unhandled file entry"
                                            + entry.getType());
                            break;
                    }
                }
            }

        }

        // removeEntries posts the removal to the UI thread, so this method returns before it
        // happens.
        removeEntries(entriesToRemove);
    }

    /**
     * Removes an entry from the conversation
     *
     * @param entries Entries to be removed
     */
    private synchronized void removeEntries(final List<Entry> entries) {
        if (mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {

            mChatFragment.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Each entry is looked up by its own type. A row holding only that message is
                    // removed whole, otherwise only the message. notifyDataSetChanged runs even
                    // when nothing matched.
                    for (Entry e : entries) {
                        MessageInformation info = findMessage(e, e.getType());
                        if (info.isValid()) {
                            MessageEntry me = mConversationMessages.get(info.getEntryIndex());
                            if (me.getMessagesCount() == 1) {
                                mConversationMessages.remove(info.getEntryIndex());
                            } else {
                                me.removeMessage(info.getMessageIndex());
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * This method is used to update UX when a new message has been received or message records has
     * been updated. If the listview is on bottom or we should always scroll to the bottom, then the
     * list of conversation is scrolled to the bottom position, to show the last message. If the new
     * message is incoming, the banner is presented with the red arrow to go bottom.
     *
     * @param entry    The entry to be displayed
     */
    private void scrollOnMessageUpdatedOrAdded(Entry entry) {

        // Show banner in following cases
        if (entry.isIncoming() && !mChatFragment.isListViewOnBottom()) {
            // The banner is shown only for incoming entries while the list is not at the bottom.
            mChatFragment.showBannerNewMessage();
        }
        // Scroll to bottom in following cases
        else {
            // The second argument is true only for outgoing entries.
            mChatFragment.scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !entry.isIncoming());
        }
    }

    /**
     * Merges the updated message entry with its previous and next entries when they can be concatenated
     *
     * @param messageInfo Position of the updated message
     */
    private void checkUpdateMessageConcate(final MessageInformation messageInfo) {
        // Row 0 has no previous row, so nothing is merged for it.
        if (messageInfo.getEntryIndex() != 0) {
            // Get current message entry
            MessageEntry messageEntry = mConversationMessages.get(messageInfo.getEntryIndex());
            // Get previous message entry
            MessageEntry previousEntry = mConversationMessages.get(messageInfo.getEntryIndex() - 1);

            Entry entry = messageEntry.getMessages().get(0);
            boolean removed = false;
            // All messages of this row move into the previous row and this row is removed.
            // messageEntry then points at the merged row, so the next step merges into it.
            if (previousEntry.canConcatenate(entry) && canConcatenate) {
                for (Entry u : messageEntry.getMessages()) {
                    previousEntry.addMessage(u);
                }
                mConversationMessages.remove(messageInfo.getEntryIndex());
                removed = true;
            }

            // pos names the row after the current one. It keeps the same index after a removal and
            // is index + 1 otherwise.
            int pos = messageInfo.getEntryIndex();
            if (!removed) {
                pos++;
            } else {
                messageEntry = previousEntry;
            }
            MessageEntry nextMessageEntry = null;
            if (pos < mConversationMessages.size()) {
                nextMessageEntry = mConversationMessages.get(pos);
            }
            if (nextMessageEntry != null) {
                List<Entry> list = nextMessageEntry.getMessages();
                if (list != null && list.size() > 0) {
                    entry = list.get(0);
                    if (entry != null) {
                        // The following row is merged only when its first message is of type 1.
                        if (entry.getType() == 1 && messageEntry.canConcatenate(entry) && canConcatenate) {
                            for (Entry u : nextMessageEntry.getMessages()) {
                                messageEntry.addMessage(u);
                            }
                            mConversationMessages.remove(pos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the new message was already sent while the current entry still holds a pending outgoing message
     *
     * @param newMessage     The message being added
     * @param currentMessage The existing entry
     * @return True when the current entry is pending and the new message was sent
     */
    private boolean isMessageSent(ChatMessageEntry newMessage, MessageEntry currentMessage) {
        // True only when the new message is outgoing and past PENDING/SENDING, and the row's first
        // message is an outgoing type 1 message still PENDING. A null or empty message list gives
        // false.
        boolean isSent = false;
        if (!newMessage.isIncoming() && newMessage.getData().getState() != ChatMessage.State.STATE_PENDING
                && newMessage.getData().getState() != ChatMessage.State.STATE_SENDING) {
            if (currentMessage.getMessages() != null) {
                if (!currentMessage.getMessages().isEmpty()) {
                    Entry entry = currentMessage.getMessages().get(0);
                    if (entry.getType() == 1) {
                        ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                        isSent = !chatMessage.getIncoming()
                                && chatMessage.getState() == ChatMessage.State.STATE_PENDING;
                    }
                }
            }
        }
        return isSent;
    }

    /**
     * Verify all messages to see if local separator timestamp to be added
     */
    public synchronized void updateSeparators() {
        ReportManagerAPI.debug("ChatAdapter", "start to update separators");
        if (mConversationMessages == null) {
            ReportManagerAPI.error("ChatAdapter", "null message list");
            return;
        }

        // addSeparators works in place and returns the same list.
        mConversationMessages = addSeparators(mConversationMessages);
    }

    /**
     * Searches or a message received
     *
     * @param newEntry The entry to search
     * @return The information about the message
     */
    private MessageInformation findMessage(Entry newEntry, int entryType) {
        // Searches from the end and returns the first match on type and id. For type 64 the
        // timestamps must also be equal, so the same id with another timestamp is not a match.
        // (-1, -1) means not found, and the indices hold only until the list changes.
        Entry message;
        MessageEntry messageEntry;
        for (int i = getCount() - 1; i >= 0; i--) {
            messageEntry = mConversationMessages.get(i);

            // Get all entries for a single date
            List<Entry> messages = messageEntry.getMessages();
            // Found any message to be altered?
            if (messages != null && !messages.isEmpty()) {
                for (int u = 0; u < messages.size(); u++) {
                    // Get message
                    message = messages.get(u);
                    // Check if entry is the same type and have the same id
                    if (message.getType() == entryType && message.getId() == newEntry.getId()) {
                        // Is the type not a group chat participant message?
                        if (newEntry.getType() != 64) {
                            return new MessageInformation(i, u);
                        } else {
                            // Check the message dates
                            ParticipantsEntry gcParticipant = (ParticipantsEntry) message;
                            ParticipantsEntry newGCParticipant = (ParticipantsEntry) newEntry;
                            // Compare dates if they are the same return the information
                            if (gcParticipant.getTimestamp().equals(newGCParticipant.getTimestamp())) {
                                return new MessageInformation(i, u);
                            }
                        }
                    }
                }
            }
        }
        // Nothing found return invalid information
        return new MessageInformation(-1, -1);
    }

    /**
     * Gets all the entries
     *
     * @return List with all entries
     */
    private List<Entry> getDecoupledEntries() {

        List<Entry> decoupledEntries = new ArrayList<>();
        for (MessageEntry m : mConversationMessages) {
            List<Entry> entries = m.getMessages();
            if (entries != null) {
                for (Entry e : entries) {
                    decoupledEntries.add(e);
                }
            }
        }
        return decoupledEntries;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every getItemViewType result to lie in 0..count-1, so each
        // MessageEntry view type must be below this count.
        return MessageEntryBuilder.getMessageTypesCount();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    /**
     * This method is used to clean any register and pending activity
     */
    public void onPause() {
        ReportManagerAPI.debug("ChatAdapter", "onPause");
        MessageEntry entry;
        // Only rows in the visible range are notified.
        for (int index = mListView.getFirstVisiblePosition(); index <= mListView.getLastVisiblePosition(); index++) {
            //Get Item
            entry = getItem(index);
            //If the message exists
            if (entry != null) {
                entry.onEntryDisappeared(true);
            }
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view != null) {
            // getPositionForView finds only views still inside the list; a detached view would
            // give INVALID_POSITION.
            if (view.getParent() != null) {
                // Get position for the view
                final int position = mListView.getPositionForView(view);
                //Get Item
                MessageEntry mEntry = getItem(position);
                //If the message exists
                if (mEntry != null) {
                    mEntry.onEntryDisappeared(false);
                }
            }
        }
    }

    /**
     * Against the main thread, AsyncTask to add MMS info to mmsCacheInfo List
     */
    private class AddMmsCacheTask extends AsyncTask<FileTransferEntry, Void, Void> {

        private boolean mNotifyDataSetChanged = false;

        protected AddMmsCacheTask(boolean notifyDataSetChanged) {
            mNotifyDataSetChanged = notifyDataSetChanged;
        }

        @Override
        protected Void doInBackground(FileTransferEntry... entries) {

            if (mChatFragment != null && entries.length != 0) {
                boolean refresh = false;
                for (FileTransferEntry entry : entries) {
                    refresh |= mChatFragment.addMmsToCache(entry);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, so notifyDataSetChanged is called there.
            if (mNotifyDataSetChanged) {

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Row index into mConversationMessages and message index inside that row; -1 in either means
     * not found. toString gives, for example, "3;0".
     */
    private static class MessageInformation {

        private int mEntryIndex;
        private int mMessageIndex;

        /**
         * Constructor.
         *
         * @param entryIndex   The entry index inside mConversationMessages
         * @param messageIndex The message index
         */
        public MessageInformation(int entryIndex, int messageIndex) {
            mEntryIndex = entryIndex;
            mMessageIndex = messageIndex;
        }

        /**
         * Getter method for mEntryIndex field.
         */
        public int getEntryIndex() {
            return mEntryIndex;
        }


        /**
         * Getter method for mMessageIndex field.
         */
        public int getMessageIndex() {
            return mMessageIndex;
        }

        /**
         * Check if the message information is valid
         */
        public boolean isValid() {
            return mEntryIndex != -1 && mMessageIndex != -1;
        }

        @Override
        public String toString() {
            return mEntryIndex + ";" + mMessageIndex;
        }
    }
}
