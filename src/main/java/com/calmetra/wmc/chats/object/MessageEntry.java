package com.calmetra.wmc.chats.object;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.IMessageEntryContainerView;
import com.calmetra.wmc.components.MaskRelativeLayout;
import com.calmetra.wmc.components.ProgressWheel;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry that is displayed whitin a ListView (ChatFragment)
 */
public abstract class MessageEntry {

    /**
     * Message entry type
     */
    public enum MESSAGE_ENTRY_TYPE {
        MESSAGE_ENTRY_CALL_INCOMING,
        MESSAGE_ENTRY_CALL_OUTGOING,
        MESSAGE_ENTRY_CHAT_SINGLE_INCOMING,
        MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING,
        MESSAGE_ENTRY_CHAT_GROUP_INCOMING,
        MESSAGE_ENTRY_CHAT_GROUP_OUTGOING,
        MESSAGE_ENTRY_AUDIO_INCOMING,
        MESSAGE_ENTRY_AUDIO_OUTGOING,
        MESSAGE_ENTRY_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_MMS_INCOMING,
        MESSAGE_ENTRY_MMS_OUTGOING,
        MESSAGE_ENTRY_LOCATION_INCOMING,
        MESSAGE_ENTRY_LOCATION_OUTGOING,
        MESSAGE_ENTRY_VCARD_INCOMING,
        MESSAGE_ENTRY_VCARD_OUTGOING,
        MESSAGE_ENTRY_SEPARATOR,
        MESSAGE_ENTRY_UNREAD_SEPARATOR,
        MESSAGE_ENTRY_IS_TYPING,
        MESSAGE_ENTRY_LOAD_MORE,
        MESSAGE_ENTRY_PARTICIPANT,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_GROUP_MMS_INCOMING,
        MESSAGE_ENTRY_GROUP_MMS_OUTGOING,
        MESSAGE_ENTRY_GROUP_AUDIO_INCOMING,
        MESSAGE_ENTRY_GROUP_AUDIO_OUTGOING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_STICKER_INCOMING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_STICKER_OUTGOING,
        MESSAGE_ENTRY_IMAGE_SHARE_INCOMING,
        MESSAGE_ENTRY_IMAGE_SHARE_OUTGOING,
        MESSAGE_ENTRY_FILE_TRANSFER_STICKER_INCOMING,
        MESSAGE_ENTRY_FILE_TRANSFER_STICKER_OUTGOING,
        MESSAGE_ENTRY_VIDEO_SHARE_INCOMING,
        MESSAGE_ENTRY_VIDEO_SHARE_OUTGOING,
        MESSAGE_ENTRY_GROUP_LOCATION_INCOMING,
        MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING,
        MESSAGE_ENTRY_UNKNOWN,
        MESSAGE_ENTRY_GROUP_VCARD_INCOMING,
        MESSAGE_ENTRY_GROUP_VCARD_OUTGOING,
        MESSAGE_ENTRY_FILE_TRANSFER_YOUTUBE_INCOMING,
        MESSAGE_ENTRY_FILE_TRANSFER_YOUTUBE_OUTGOING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_YOUTUBE_INCOMING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_YOUTUBE_OUTGOING
    }

    /**
     * TAG is per instance and takes part in equals and hashCode.
     */
    protected String TAG = "MessageEntry";

    protected View mView;

    protected BaseChatFragment mChatFragment;
    protected List<Entry> mMessages;
    /**
     * Both flags are read once at class initialisation and shared by every entry. Configuration
     * changes made afterwards are not seen.
     */
    protected static boolean mAlwaysDisplayTime = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "chat_balloons_display_time");
    protected static boolean sShowColoredBalloons = BaseActivity.getAttributeBoolean(R.attr.group_chat_colored_balloons);

    /**
     * Leaves mMessages null. getMessagesCount, canConcatenate, compareTo and getIncoming cope with
     * that, but addMessage does not.
     */
    public MessageEntry(BaseChatFragment chatFragment) {
        this.mChatFragment = chatFragment;
    }

    public MessageEntry(BaseChatFragment chatFragment, Entry chatMessage) {
        // A CopyOnWriteArrayList lets other threads iterate while messages are added or removed;
        // each write copies the backing array.
        mMessages = new CopyOnWriteArrayList<Entry>();
        mMessages.add(chatMessage);
        this.mChatFragment = chatFragment;
    }

    public MessageEntry(BaseChatFragment chatFragment, List<Entry> messages) {
        // The given list is stored as is and shared with the caller; addMessage and removeMessage
        // change it.
        mMessages = messages;
        this.mChatFragment = chatFragment;
    }

    /**
     * Get timestamp according to configuration
     *
     * @return Date with the timestamp
     */
    public abstract Date getTimestampAccordingToConfig();

    /**
     * Get the view type of this entry
     *
     * @return The MESSAGE_ENTRY_TYPE of the view
     */
    public abstract int getViewType();

    /**
     * Returns the live list, not a copy.
     */
    public List<Entry> getMessages() {
        return mMessages;
    }

    /**
     * Get view for this entry
     *
     * @return The view that represents this layout
     */
    public final View getView(BaseChatFragment chatFragment, int position, View reusedView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        // mView keeps the current row view so that listeners built from this entry can reach it;
        // onEntryDisappeared clears it.
        mView = getEntryView(position, reusedView, parent, inflater, adapter);

        // getBalloonWrapperView must return an IMessageEntryContainerView or null; any other view
        // makes this cast throw.
        IMessageEntryContainerView balloonWrapperView = (IMessageEntryContainerView) getBalloonWrapperView(mView);

        if (balloonWrapperView != null) {
            // The listener is rebuilt on every bind because the position it captures changes when
            // the row view is reused.
            balloonWrapperView.setMessageEntryContainerClickListener(getMessageEntryContainerClickListener(chatFragment, position));
        }
        return mView;
    }

    /**
     * Get entry view
     *
     * @param position  the current position
     * @param view      the reused view
     * @param parent    the view group parent
     * @param inflater  the layout inflater
     * @param adapter   the chat adapter
     * @return view  the final view
     */
    protected abstract View getEntryView(int position, View view, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter);

    /**
     * Get balloon view
     * @param entryRootView the view from the entry
     * @return the balloon view
     */
    protected abstract View getBalloonWrapperView(View entryRootView);

    public void removeMessage(int poxition) {
        int size = getMessagesCount();
        // Out-of-range positions are ignored, including on an empty or null list.
        if (poxition >= 0 && poxition < size) {
            mMessages.remove(poxition);
        }
    }

    /**
     * Add a new message to this entry
     *
     * @param message the msg object
     */
    public void addMessage(Entry message) {
        // Keeps mMessages ascending by history order, then by history timestamp, so index 0 holds
        // the oldest message and the last index the newest. compareTo reads both ends and depends
        // on this order. The walk starts at the end because that is where a newer message belongs.
        // mMessages must be non-null here, and the fragment-only constructor leaves it null.
        ListIterator li = mMessages.listIterator(mMessages.size());
        int mInsertPos = 0;
        while (li.hasPrevious()) {
            Entry sortedMessage = (Entry) li.previous();
            // Check ordered by timestamp
            if (message.getHistoryOrder() > sortedMessage.getHistoryOrder()
                    || (message.getHistoryOrder() == sortedMessage.getHistoryOrder()
                    && message.getHistoryTimestamp().after(sortedMessage.getHistoryTimestamp()))) {
                // mInsertPos counts the newer messages already passed, so the new message lands
                // right after the first one it sorts after. Example: orders [1, 2, 5] and a new
                // order 3. The 5 is passed (mInsertPos 1), the 2 matches, and the insert goes at 3
                // - 1 = 2, giving [1, 2, 3, 5]. Returning at once means the iterator is never used
                // after the list changes.
                mMessages.add(mMessages.size() - mInsertPos, message);
                return;
            }
            // A message with the same order and the same timestamp as an existing one is not
            // "after" it. The walk goes on, so the new message is placed before such equal
            // messages.
            mInsertPos++;
        }
        // Reached when the list is empty or when every existing message sorts after the new one.
        mMessages.add(0, message);
    }

    public int getMessagesCount() {
        return (mMessages == null || mMessages.isEmpty()) ? 0 : mMessages.size();
    }

    /**
     * Check if the message can be concatenate with this entry
     *
     * @param message the message to try concatenate with this entry
     * @return true if the message type will be the same as current entry
     */
    public boolean canConcatenate(Entry message) {
        // An entry with no messages never accepts another one.
        if (mMessages == null || mMessages.isEmpty()) {
            return false;
        }

        // Verify if message is a Youtube video link
        if(YoutubeClient.isYoutubeVideoUrl(message.getTextPreview())) {
            // A message whose text preview is a YouTube video URL always starts its own entry,
            // even when everything else matches.
            return false;
        }

        // Check if the incoming message can be joined with the last one
        Entry lastEntry = mMessages.get(0);

        // The window passed is DateUtils.MINUTE_IN_MILLIS, 60,000 ms. The new message is compared
        // against index 0, which addMessage keeps as the oldest message of this entry.
        boolean lastAndNewMessageWithin1Hour = Utils.isHourRange(message.getTimestamp(),
                lastEntry.getTimestamp(), DateUtils.MINUTE_IN_MILLIS);

        // For the group type, the peer usernames must match instead of the tech. Both peers must
        // then be non-null.
        boolean addFT = false;
        // If group chat message (type 8)
        if (message.getType() == 8) {
            // check if the new message is the same participant
            addFT = lastEntry.isIncoming()
                    && message.isIncoming()
                    && lastEntry.getType() == message.getType()
                    && message.getPeer().getUsername().equals(lastEntry.getPeer().getUsername())
                    && lastAndNewMessageWithin1Hour;
        } else {
            // For every other incoming type, both entries are cast to ChatMessageEntry, so they
            // must be ChatMessageEntry instances or the cast throws. Joining also needs the same
            // type, the same tech and the time window.
            addFT = lastEntry.isIncoming()
                    && message.isIncoming()
                    && lastEntry.getType() == message.getType()
                    && ((ChatMessageEntry) lastEntry).getData().getTech() == ((ChatMessageEntry) message).getData().getTech()
                    && lastAndNewMessageWithin1Hour;
        }

        if (addFT) {
            return true;
        }

        // Check if the message is for Outgoing messages
        boolean concatOutgoingMessage = !lastEntry.isIncoming()
                && !message.isIncoming()
                && lastEntry.getType() == message.getType()
                && lastAndNewMessageWithin1Hour;

        if (concatOutgoingMessage) {
            // Outgoing messages of the group type never join an existing entry.
            if (message.getType() == 8) {
                return false;
            }

            InstantMessageWrapper newMessage;
            InstantMessageWrapper lastMessage;

            if (message.getType() == 8) {
                GroupChatMessage newGroupChatMessage = ((GroupChatMessageEntry) message).getData();
                newMessage = new InstantMessageWrapper(newGroupChatMessage);
                GroupChatMessage lastGroupChatMessage = ((GroupChatMessageEntry) lastEntry).getData();
                lastMessage = new InstantMessageWrapper(lastGroupChatMessage);
            } else {
                ChatMessage newChatMessage = ((ChatMessageEntry) message).getData();
                newMessage = new InstantMessageWrapper(newChatMessage);
                ChatMessage lastChatMessage = ((ChatMessageEntry) lastEntry).getData();
                lastMessage = new InstantMessageWrapper(lastChatMessage);
            }
            // Outgoing messages without a tech never join.
            if (newMessage.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_NONE) {
                return false;
            }
            // Outgoing messages join only when state and tech are equal. In addition, IM messages
            // must both be displayed and XMS messages must both be delivered. Any other tech joins
            // on any equal state. Example: two IM messages both in STATE_DELIVERED stay apart,
            // while both in STATE_DISPLAYED join.
            if (newMessage.getState() == lastMessage.getState() && newMessage.getTech() == lastMessage.getTech()
                    && (newMessage.getTech() != InstantMessageWrapper.InstantMessageWrapperTech.TECH_IM
                    || newMessage.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED)
                    && (newMessage.getTech() != InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS
                    || newMessage.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares the specified message with the messages of this entry:
     *
     * <ul>
     * <li> -1 if the message is older than this entry
     * <li> 0 if the message fits within this entry
     * <li> 1 if the message is newer than this entry
     * <li> -2 if could not compare
     * </ul>
     */
    public int compareTo(Entry message) {
        // Relies on the order kept by addMessage: index 0 is the lowest (order, timestamp) and the
        // last index the highest.
        int ret = 0;
        if (mMessages == null || mMessages.isEmpty()) {
            // FIXME should not happen ever, if it happens we will return 1 for
            // the moment
            ReportManagerAPI.error(TAG, "null messages, impossible to compare, return 1");
            // An empty entry reports the message as newer (1) after logging an error.
            ret = 1;
        } else {
            Entry olderEntry = mMessages.get(0);
            Entry newerEntry = mMessages.get(mMessages.size() - 1);
            // When the order equals either end, the history timestamp decides against both ends. A
            // timestamp equal to either end's timestamp is neither before nor after it, so it
            // yields -2.
            if (message.getHistoryOrder() == olderEntry.getHistoryOrder()
                    || message.getHistoryOrder() == newerEntry.getHistoryOrder()) {
                if (message.getHistoryTimestamp().after(olderEntry.getHistoryTimestamp())
                        && message.getHistoryTimestamp().before(newerEntry.getHistoryTimestamp())) {
                    ret = 0;
                } else if (message.getHistoryTimestamp().before(olderEntry.getHistoryTimestamp())) {
                    ret = -1;
                } else if (message.getHistoryTimestamp().after(newerEntry.getHistoryTimestamp())) {
                    ret = 1;
                } else {
                    // FIXME should not happen ever, if it happens we will
                    // return -2 for the moment
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntry",
                            "Invalid condition new message="
                                    + message.getHistoryTimestamp() + ";older="
                                    + olderEntry.getHistoryTimestamp()
                                    + ";newer="
                                    + newerEntry.getHistoryTimestamp());
                    ret = -2;
                }
            } else {
                // Here the order differs from both ends. An order strictly between the two end
                // orders skips this block and keeps ret at 0, meaning the message belongs inside
                // this entry. Example: with end orders 3 and 7, order 5 returns 0, order 2 returns
                // -1 and order 9 returns 1.
                if (message.getHistoryOrder() <= olderEntry.getHistoryOrder()
                        || message.getHistoryOrder() >= newerEntry.getHistoryOrder()) {
                    if (message.getHistoryOrder() < olderEntry.getHistoryOrder()) {
                        ret = -1;
                    } else if (message.getHistoryOrder() > newerEntry.getHistoryOrder()) {
                        ret = 1;
                    } else {
                        // FIXME should not happen ever, if it happens we will return -2 for the moment
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntry", "Invalid condition new message="
                                + message.getHistoryTimestamp() + ";older=" + olderEntry.getHistoryTimestamp()
                                + ";newer=" + newerEntry.getHistoryTimestamp());
                        ret = -2;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Called by the OnMessageEntryContainerClickEvents when tapping on the
     * message entry container
     *
     * @param chatFragment the chat fragment
     * @param position     the current position
     */
    private IMessageEntryContainerView.OnMessageEntryContainerClickEvents getMessageEntryContainerClickListener(final BaseChatFragment chatFragment,
                                                                                     final int position) {
        // Both callbacks capture the position given at bind time and stay correct only until the
        // next getView rebinds them.
        return new IMessageEntryContainerView.OnMessageEntryContainerClickEvents() {
            @Override
            public void onSelect() {
                // A tap toggles selection only while multi-delete is active; otherwise it does
                // nothing here.
                if (chatFragment.isDeleteMultipleActive()) {
                    chatFragment.toggleElements(chatFragment.getAdapter().getItem(position));
                }
            }

            @Override
            public void onLongPress() {
                // mView is null once the entry has disappeared. Haptic feedback is then skipped,
                // but the dialog still opens.
                if (mView != null) {
                    mView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                chatFragment.showLongClickDialog(position);
            }
        };
    }

    /**
     * Create a Click listener to the CheckBox
     *
     * @param chatFragment the chat fragment
     * @param position     the current positon for the selected view
     * @return the click listener
     */
    private View.OnClickListener clickListener(final BaseChatFragment chatFragment, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (chatFragment.isDeleteMultipleActive()) {
                    chatFragment.toggleElements(chatFragment.getAdapter().getItem(position));
                }
            }
        };
    }

    /**
     * Set checkbox to clickable and check if listener so is has been added already
     *
     * @param chatFragment        the chat fragment
     * @param convertView the selected view to add the checkbox
     * @param position    the position to process
     */
    public void setSelected(BaseChatFragment chatFragment, View convertView, int position, ChatAdapter adapter) {
        // After inflate() the ViewStub removes itself from the hierarchy. This lookup then returns
        // null on every later bind, and the else branch handles the checkbox that was already
        // inflated.
        final View stub = convertView.findViewById(R.id.chat_stub_selected_checkbox_on);
        // ViewStub still exists, the checkbox was not inflated yet
        if (stub != null) {
            // The checkbox is inflated only the first time multi-delete is active for this row
            // view.
            if (chatFragment.isDeleteMultipleActive()) {
                ((ViewStub) stub).inflate();
                CheckBox checkBox = (CheckBox) ViewHolder.get(convertView, R.id.chat_stub_selected_checkbox);
                if (checkBox != null) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(chatFragment.isMessageSelected(adapter.getItem(position)));
                    checkBox.setOnClickListener(clickListener(chatFragment, position));
                }
            }
        }
        //CheckBox Still Exists, we maintain.
        else {
            CheckBox checkBox = (CheckBox) ViewHolder.get(convertView, R.id.chat_stub_selected_checkbox);
            if (checkBox != null) {
                // A recycled row can carry a checkbox inflated for another entry. Its visibility,
                // checked state and listener are therefore all reset from the fragment on every
                // bind.
                checkBox.setVisibility(chatFragment.isDeleteMultipleActive() ? View.VISIBLE : View.GONE);
                checkBox.setChecked(chatFragment.isMessageSelected(adapter.getItem(position)));
                checkBox.setOnClickListener(clickListener(chatFragment, position));
            }
        }
    }

    /**
     * Perform a click in message status
     *
     * @param chatFragment the fragment
     * @param entry        the message entry object
     * @return the click listener
     */
    protected View.OnClickListener onClickMessageStatus(final BaseChatFragment chatFragment, final Entry entry) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // File transfer entries
                if (entry.getType() == 2
                        || entry.getType() == 128) {
                    // Each branch casts by type. A type not listed makes the click do nothing.
                    FileTransferInfo gft = ((FileTransferEntry) entry).getData();
                    ChatUtils.showGroupFileTransferDetailDialog(chatFragment.getActivity(), gft);

                // Location entries
                } else if (entry.getType() == 16
                        || entry.getType() == 2048) {
                    Location location = ((LocationEntry) entry).getData();
                    ChatUtils.showGroupLocationDetailDialog(chatFragment.getActivity(),
                            location);
                // Group chat message entries
                } else if (entry.getType() == 8) {
                    GroupChatMessage gim = ((GroupChatMessageEntry) entry).getData();
                    ChatUtils.showGroupMessageDetailDialog(chatFragment.getActivity(),
                            gim);
                }
            }
        };
    }

    /**
     * Click listener to open the contact profile for the specified contact
     *
     * @param contactURI the URI of the contact
     * @return the on click listener
     */
    private View.OnClickListener onClickGroupChatAvatar(final URI contactURI) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached contact opens its profile. An unknown URI opens the add-or-edit contact
                // screen for it.
                Contact contact = ContactUtils.getCachedContact(contactURI);
                if (contact != null) {
                    mChatFragment.startActivity(IntentCreator.Contacts.openContactProfile(mChatFragment.getActivity(), contact));
                } else {
                    mChatFragment.startActivity(IntentCreator.Contacts.addOrEditContact(mChatFragment.getActivity(), contactURI));
                }
            }
        };
    }

    /**
     * Get the incoming property
     *
     * @return true if the message is incoming
     */
    protected boolean getIncoming() {
        // If the message it is already loaded with messages
        if (mMessages != null && !mMessages.isEmpty()) {
            // Direction comes from the first message, and an empty entry counts as outgoing.
            return mMessages.get(0).isIncoming();
        }
        return false;
    }

    /**
     * Set imdn status to the specified text view and holds the
     * start/delivered/displayed/failed icon
     *
     * @param view  the text view to set the message status
     * @param state the message state
     * @param isSMS indicates whether the didplayed message is an sms message
     */
    protected void setMessageStatus(TextView view, InstantMessageWrapper.InstantMessageWrapperState state, boolean isSMS) {
        // The arguments of setCompoundDrawablesWithIntrinsicBounds are left, top, right and bottom
        // resource ids, and 0 means no drawable. Each "...Left" attribute goes to the left and the
        // other attribute to the top.
        switch (state) {
            case STATE_SENT:
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.imageViewChatSentIconLeft), BaseActivity.getAttributeId(R.attr.imageViewChatSentIcon), 0, 0);
                break;

            case STATE_DISPLAYED:
                int displayedIcon = (isSMS) ? R.attr.imageViewSmsReadIcon : R.attr.imageViewChatReadIcon;
                int displayedIconLeft = isSMS ? R.attr.imageViewSmsReadIconLeft : R.attr.imageViewChatReadIconLeft;
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(displayedIconLeft), BaseActivity.getAttributeId(displayedIcon), 0, 0);
                break;

            case STATE_PARTIALLY_DELIVERED:
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.imageViewChatPartiallyDeliveredIconLeft), BaseActivity.getAttributeId(R.attr.imageViewChatPartiallyDeliveredIcon), 0, 0);
                break;

            case STATE_PARTIALLY_DISPLAYED:
                // Partially displayed reuses the partially delivered icons.
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.imageViewChatPartiallyDeliveredIconLeft), BaseActivity.getAttributeId(R.attr.imageViewChatPartiallyDeliveredIcon), 0, 0);
                break;

            case STATE_DELIVERED:
                int deliveredIcon = (isSMS) ? R.attr.imageViewSmsDeliveredIcon : R.attr.imageViewChatDeliveredIcon;
                int deliveredIconLeft = isSMS ? R.attr.imageViewSmsDeliveredIconLeft : R.attr.imageViewChatDeliveredIconLeft;
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(deliveredIconLeft), BaseActivity.getAttributeId(deliveredIcon), 0, 0);
                break;

            case STATE_FAILED:
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.imageViewChatErrorIconLeft), BaseActivity.getAttributeId(R.attr.imageViewChatErrorIcon), 0, 0);
                break;

            case STATE_TIMEOUT:
                // With the undelivered warning on, only the left icon is set. Otherwise a
                // timed-out message looks like a plain sent one.
                int timeoutIconLeft = 0;
                int tmeoutIcon = 0;

                boolean warnOfUndeliveredMessages = Preferences.showUndeliveredMessagesNotification();
                if (warnOfUndeliveredMessages) {
                    timeoutIconLeft = BaseActivity.getAttributeId(R.attr.imageViewTimeoutIconLeft);
                } else {
                    timeoutIconLeft = BaseActivity.getAttributeId(R.attr.imageViewChatSentIconLeft);
                    tmeoutIcon = BaseActivity.getAttributeId(R.attr.imageViewChatSentIcon);
                }

                view.setCompoundDrawablesWithIntrinsicBounds(timeoutIconLeft, tmeoutIcon, 0, 0);
                break;

            case STATE_NONE:
            case STATE_SENDING:
            case STATE_PENDING:
                // Without a current activity no drawable is set, and the view keeps whatever
                // drawables it already had.
                if (BaseActivity.getCurrentActivity() != null) {
                    // The drawable must be an AnimationDrawable or this cast throws. It is started
                    // so the pending indicator moves.
                    AnimationDrawable animation = (AnimationDrawable) CompatibilityUtils.getDrawable(BaseActivity.getAttributeId(R.attr.imageViewPendingAnimationLeft));
                    view.setCompoundDrawablesWithIntrinsicBounds(animation, null, null, null);
                    if (animation != null) {
                        animation.start();
                    }
                }
                break;

            case STATE_NO_DELIVERY_NOTIFICATIONS:
                view.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.chatDeliveryNotificationUnavailableLeft), BaseActivity.getAttributeId(R.attr.chatDeliveryNotificationUnavailable), 0, 0);
                break;

            default:
                // Any state not listed clears all four drawables.
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
    }

    /**
     * Get the status of an ChatMessage status.
     *
     * @param chatMessage the object
     * @return the status of the Chat message
     */
    protected SpannableStringBuilder getMessageStatus(ChatMessage chatMessage) {

        SpannableStringBuilder ssb = null;

        // Returns null, not an empty builder, for a null message.
        if (chatMessage == null) {
            return ssb;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ChatMessage timestamp MessageId: " + chatMessage.getId() + " HistoryTimestamp: " + chatMessage.getHistoryTimestamp() + " Timestamp: " + chatMessage.getTimestamp());
        ssb = new SpannableStringBuilder();

        if (TechUtils.isXms(chatMessage.getTech())) {
            String sms_tag = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
            // A blank or whitespace-only indicator string adds no prefix and no space.
            if (sms_tag.trim().length() > 0) {
                ssb.append(sms_tag);
                ssb.append(" ");
                int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
                // The span covers only the tag. The space appended just before sits outside the
                // span, so text appended later is not coloured even though the span is
                // EXCLUSIVE_INCLUSIVE. Example: a tag of "SMS" spans 0 to 3, the space sits at 3
                // and the time starts at 4.
                ssb.setSpan(new ForegroundColorSpan(color), 0, sms_tag.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        boolean boolArgumentEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        // The same flag that enables sent-at and read-at picks the history timestamp instead of
        // the message timestamp.
        Date sentTimestamp = boolArgumentEnabled ? chatMessage.getHistoryTimestamp() : chatMessage.getTimestamp();
        ssb.append(Utils.getSimpleFormatedTime(sentTimestamp, mAlwaysDisplayTime));
        return ssb;
    }

    /**
     * Get the status of an file transfer message status.
     *
     * @param fileTransferInfo the object
     * @return the status of the Chat message
     */
    protected CharSequence getMessageStatus(FileTransferInfo fileTransferInfo) {

        CharSequence messagestatus;
        if (fileTransferInfo.isIncoming()) {
            boolean boolArgumentEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
            Date sentTimestamp = boolArgumentEnabled ? fileTransferInfo.getHistoryTimestamp() : fileTransferInfo.getTimestamp();
            String formatedTime = Utils.getSimpleFormatedTime(sentTimestamp, mAlwaysDisplayTime);
            messagestatus = formatedTime;
        } else {
            // Outgoing transfers always use the history timestamp, whatever the flag.
            String formatedTime = Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime);

            messagestatus = formatedTime;
        }
        return messagestatus;
    }


    /**
     * Determine if delivery notifications are available on the group chat
     * (RCS group chat with file transfer available)
     */
    protected boolean isNotificationsAvailableOnGroupChat(GroupChatFragment groupChatFragment) {
        if (groupChatFragment != null) {
            GroupChatInfo groupChatInfo = groupChatFragment.getGroupChatInfo();
            // Both an RCS group chat and file transfer availability on the group are required. A
            // null fragment or null info gives false.
            if(groupChatInfo != null && groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS
                    && FeaturesAvailability.isFeatureAvailableOnGroup(groupChatInfo, CapabilityService.FILE_TRANSFER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the state of the group chat, GC_STATE_NONE if it is unknown
     */
    protected GroupChatInfo.GroupChatState getGroupChatState(GroupChatFragment groupChatFragment) {
        // Gives GC_STATE_NONE for a null fragment or null info, so callers need not check either.
        return (groupChatFragment != null && groupChatFragment.getGroupChatInfo() != null) ? groupChatFragment.getGroupChatInfo().getState() : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }

    public enum GroupChatNoDeliveryNotifications {
        BALLOON_ICON,
        NOTIFICATION_BAR
    }

    /**
     * Add the Interrogation Mark when no Delivery Notifications are available
     * based on the following conditions: Roolout recipe defining the way we are going to display the No Delevery info
     * and the availability of notifications on the group chat.
     *
     * @param gcNotificationsAvailable : indicates if the group chat has notifications available or not
     * @param gCState                  : indicates the group chat state (if its closed or not)
     * @param isXmsReclassification    : indicates if the messages are xms
     */
    protected void setNoDeliveryNotificationMessage(final GroupChatFragment groupChatFragment, View convertView, boolean gcNotificationsAvailable, GroupChatInfo.GroupChatState gCState, boolean isXmsReclassification) {
        String        noDeliveryNotificationMode = ModuleManager.getInstance().getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");
        // Shown only while connected, with a configured mode, without group notifications, with a
        // fragment and for non-XMS messages. The fragment check here is what keeps the later
        // getGroupChatInfo() call off a null fragment. The mode is matched case-insensitively
        // against the constant name, so "balloon_icon" selects BALLOON_ICON.
        final boolean showNoDeliveryNotifications = (gCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED) && (!TextUtils.isEmpty(noDeliveryNotificationMode)) && (!gcNotificationsAvailable) && (groupChatFragment != null) && (!isXmsReclassification);

        // This view must exist whenever the balloon-icon mode applies; it is used without a null
        // check.
        TextView timeMessageStatusTime = (TextView) ViewHolder.get(convertView, R.id.chat_stub_status_time);

        ReportManagerAPI.debug(TAG, "setNoDeliveryNotificationMessage. hasNotifications=" + gcNotificationsAvailable + "; gCState=" + gCState);

        if (groupChatFragment != null) {
            // The fragment is updated on every call, whether or not the balloon icon is used
            // below.
            groupChatFragment.updateRolloutNotificationStatus(noDeliveryNotificationMode, gcNotificationsAvailable, showNoDeliveryNotifications);
        }
        // Check if we are configured to use the balloon icon and it has supported roolout notifications
        if ((showNoDeliveryNotifications) && (noDeliveryNotificationMode.equalsIgnoreCase(GroupChatNoDeliveryNotifications.BALLOON_ICON.toString()))) {
            // reset the on long click listener
            timeMessageStatusTime.setOnLongClickListener(null);

            // check if it has Broadcast
            if (groupChatFragment.getGroupChatInfo().getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                // Only non-broadcast chats get the icon and the toast. Broadcast chats still lose
                // any earlier long-click listener.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer NOT available, placing the question mark indicating that no delivery notifications are available");
                setMessageStatus(timeMessageStatusTime, InstantMessageWrapper.InstantMessageWrapperState.STATE_NO_DELIVERY_NOTIFICATIONS, isXmsReclassification);

                // A long press shows the explanation toast and consumes the event.
                timeMessageStatusTime.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(groupChatFragment.getActivity(), R.string.chat_dialog_no_delivery_notifications, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Show the participant photo on group chat
     *
     * @param convertview the view
     * @param number      the contact number
     */
    protected void setGroupChatParticipantPhoto(View convertview, URI number) {
        // Without an avatar view the row is left untouched.
        ContactPhotoView contactPhotoView = (ContactPhotoView) convertview.findViewById(R.id.chat_stub_group_avatar);
        if (contactPhotoView != null) {
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                    .addPeer(number);

            AvatarGridBuilder.start(params, contactPhotoView);
            contactPhotoView.setOnClickListener(onClickGroupChatAvatar(number));
        }
    }

    /**
     * Set group chat contact balloon color
     *
     * @param convertview the view
     * @param color       the color filter to apply
     */
    protected void setGroupChatBalloonColor(View convertview, int color) {
        // Check if we can put color in balloon
        if (sShowColoredBalloons) {
            // Add color to balloon
            View balloonContainer = ViewHolder.get(convertview, R.id.chat_stub_balloon_container);
            // masked balloons take the color filter directly
            if (balloonContainer instanceof MaskRelativeLayout) {
                ((MaskRelativeLayout) balloonContainer).setMaskColorFilter(color);
            } else {
                // Setting the balloon container color
                Drawable background = balloonContainer.getBackground();
                // The balloon container must exist while coloured balloons are on; it is
                // dereferenced without a check.
                if (background != null) {
                    // mutate() gives this view its own drawable state, so the colour filter does
                    // not spread to other views built from the same resource. MULTIPLY tints the
                    // existing colours rather than replacing them.
                    background.mutate();
                    background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Show the participant name on group chat
     *
     * @param convertview the view
     * @param uri         the contact number
     */
    protected void setGroupChatParticipantName(View convertview, URI uri) {
        TextView participantName = (TextView) ViewHolder.get(convertview, R.id.chat_stub_status_contact_name);
        // The name is shown only in group chats; in other chats the view keeps its current state.
        if (participantName != null && mChatFragment instanceof GroupChatFragment) {
            CharSequence formattedName = getGroupChatFormattedContactName(uri);
            int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.groupChatContactNameColor));
            formattedName = StringFormatter.colorize(formattedName, color);
            participantName.setText(formattedName);
            participantName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get formatted contact name. This method is thought to be used with group chats
     *
     * @param uri the contact uri
     * @return the formatted contact name
     */
    protected CharSequence getGroupChatFormattedContactName(URI uri) {
        URI participantUri = getGroupChatParticipantUri(uri);
        final ContactNameFormatter.Params params = new ContactNameFormatter.Params()
                .setPeer(participantUri);
        return ContactNameFormatter.start(params);
    }

    /**
     * Get the URI of the group chat participant with the same username, ignoring the host
     *
     * @param uri the entry's uri
     * @return the same uri if no participant matches, otherwise the URI found in the group chat participants
     */
    protected URI getGroupChatParticipantUri(URI uri) {
        if (mChatFragment != null && mChatFragment instanceof GroupChatFragment) {
            GroupChatFragment groupChatFragment = (GroupChatFragment) mChatFragment;
            GroupChatInfo groupChatInfo = groupChatFragment.getGroupChatInfo();
            if (groupChatInfo != null) {
                // Matching is by username only, so a participant URI with another host replaces
                // the given one. The given uri must be non-null. The first match in the set's
                // iteration order wins.
                String username = uri.getUsername();
                Set<GroupChatParticipant> participants = groupChatInfo.getParticipants();
                for (GroupChatParticipant groupChatParticipant : participants) {
                    URI participantUri = groupChatParticipant.getUri();
                    if (username.equals(participantUri.getUsername())) {
                        // Return the uri found on the group chat participants
                        return participantUri;
                    }
                }
            }
        }
        // Falls back to the given URI outside group chats, without group info, or when no
        // participant matches.
        return uri;

    }
    /**
     * Updates the provide textView with a 'read at' information. Hides textview if limits aren't met
     *
     * @param context     calling context
     * @param chatMessage ChatMessage to extract information from
     * @param position    ChatMessage message position
     * @param view        textView to be updated
     */
    protected void setReadAtStatus(Context context,
                                   ChatMessage chatMessage,
                                   int position,
                                   View view) {
        if (context == null) {
            ReportManagerAPI.error(TAG, "null context, impossible to set sent status");
            return;
        }
        if (chatMessage == null) {
            ReportManagerAPI.error(TAG, "null chat message, impossible to set sent status");
            return;
        }
        if (view == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
            return;
        }
        // With the flag off, or when the view is not a TextView, the view is left unchanged.
        boolean showReadAt = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        if (showReadAt && view instanceof TextView) {
            TextView readStatus = (TextView) view;

            // Requires the displayed state and a tech other than XMS.
            boolean isMyMessage = chatMessage.getState() == ChatMessage.State.STATE_DISPLAYED;
            boolean isNotXMS = chatMessage.getTech() != ChatMessage.Tech.TECH_XMS;
            boolean visits = isMyMessage && isNotXMS;
            if (visits) {
                ChatMessage nextMessage = null;
                // Get next message, if any
                if (position < mMessages.size() - 1) {
                    // position indexes this entry's mMessages, not the adapter. The next message
                    // must also be a ChatMessageEntry for this cast.
                    nextMessage = ((ChatMessageEntry) mMessages.get(position + 1))
                            .getData();
                }

                // Check if message didn't switch to another state, to show the
                // "read" only in the last one
                if (nextMessage == null
                        || nextMessage.getState() != ChatMessage.State.STATE_DISPLAYED) {
                    // "Read" is shown only on the last message of a run of displayed messages.
                    // When the next one is also displayed, the view is not touched here.
                    readStatus.setVisibility(View.VISIBLE);
                    long difference = Utils.difference(chatMessage.getStateTimestamp(), chatMessage.getTimestamp());
                    int config = ModuleManager.getInstance().getIntArgument("Recent", "read_at_delta");
                    // The read time is shown only when the gap between the state timestamp and the
                    // timestamp exceeds read_at_delta, measured in the unit Utils.difference
                    // returns. The text is the read string, a comma, then the formatted time.
                    if (difference > config ) {
                        String timestamp = Utils.getFormattedTime(chatMessage
                                .getStateTimestamp());
                        String text = context
                                .getString(R.string.chat_message_read_status)
                                + ", " + timestamp;
                        readStatus.setText(text);
                    } else {
                        readStatus.setVisibility(View.GONE);
                        readStatus.setText("");
                    }

                }
            } else {
                readStatus.setVisibility(View.GONE);
                readStatus.setText("");
            }
        }
    }

    /**
     * Updates the provide textView with a 'read at' information. Hides textview if limits aren't met
     *
     * @param context      calling context
     * @param ftInfo       FileTransferInfo to extract information from
     * @param view         textView to be updated
     */
    protected void setReadAtStatus(Context context,
                                   FileTransferInfo ftInfo,
                                   View view) {
        if (context == null) {
            ReportManagerAPI.error(TAG, "null context, impossible to set sent status");
            return;
        }
        if (ftInfo == null) {
            ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
            return;
        }
        if (view == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
            return;
        }

        boolean showSentAt = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        if (showSentAt && view instanceof TextView) {
            TextView sentStatus = (TextView) view;
            boolean displayed = ftInfo.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED;
            boolean isNotSMS = ftInfo.getTech() != FileTransferInfo.Tech.FT_TECH_XMS;
            // Unlike the chat version, every displayed transfer shows its own read time, with no
            // check of the following message.
            if (displayed && isNotSMS) {
                long difference = Utils.difference(ftInfo.getStateTimestamp(), ftInfo.getTimestamp());
                int config = ModuleManager.getInstance().getIntArgument("Recent", "read_at_delta");
                if (difference > config) {
                    sentStatus.setVisibility(View.VISIBLE);
                    String timestamp = Utils.getFormattedTime(ftInfo.getStateTimestamp());
                    String text = context.getString(R.string.chat_message_read_status) + ", " + timestamp;
                    sentStatus.setText(text);
                } else {
                    sentStatus.setVisibility(View.GONE);
                    sentStatus.setText("");
                }
            } else {
                sentStatus.setVisibility(View.GONE);
                sentStatus.setText("");
            }
        }
    }

    /**
     * Updates the provide textView with a 'sent at' information. Hides textview if limits aren't met
     *
     * @param context      calling context
     * @param chatMessage  ChatMessage to extract information from
     * @param timeStamp    ChatMessage date to be set in the text view
     * @param view         textView to be updated
     */
    protected void setSentAtStatus(Context context,
                                   ChatMessage chatMessage,
                                   Date timeStamp,
                                   View view) {
        if (context == null) {
            ReportManagerAPI.error(TAG, "null context, impossible to set sent status");
            return;
        }
        if (chatMessage == null) {
            ReportManagerAPI.error(TAG, "null chat message, impossible to set sent status");
            return;
        }
        if (timeStamp == null) {
            ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
            return;
        }
        if (view == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
            return;
        }
        boolean showSentAt = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        if (showSentAt && view instanceof TextView) {
            TextView sentStatus = (TextView) view;
            // With the flag on, the sent date is shown only when needToShowSFTimestamp agrees.
            // With the flag off, the view keeps its current state.
            if (needToShowSFTimestamp(chatMessage)) {
                sentStatus.setVisibility(View.VISIBLE);
                String timestamp = Utils.getFormattedDate(timeStamp);
                sentStatus.setText(timestamp);
            } else {
                sentStatus.setVisibility(View.GONE);
                sentStatus.setText("");
            }
        }
    }

    /**
     * Updates the provide textView with a 'sent at' information. Hides textview if limits aren't met
     *
     * @param fileTransferInfo FileTransferInfo to extract information from
     * @param view      textView to be updated
     */
    protected void setSentAtStatus(FileTransferInfo fileTransferInfo,
                                   View view) {
        if (fileTransferInfo == null) {
            ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
            return;
        }
        // The transfer timestamp is checked here because it is later formatted as the sent date.
        if (fileTransferInfo.getTimestamp() == null) {
            ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
            return;
        }
        if (view == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
            return;
        }

        boolean showSentAt = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        if (showSentAt && view instanceof TextView) {
            TextView sentStatus = (TextView) view;
            if (needToShowSFTimestamp(fileTransferInfo)) {
                sentStatus.setVisibility(View.VISIBLE);
                String timestamp = Utils.getFormattedDate(fileTransferInfo.getTimestamp());
                sentStatus.setText(timestamp);
            } else {
                sentStatus.setVisibility(View.GONE);
                sentStatus.setText("");
            }
        }
    }

    /**
     * Checks if send and read timestamps have more than the limit configured. If so, we need to show the
     * sent timestamp
     *
     * @param groupChatMessage group chat message
     * @return true if to show sidefloat, false otherwise
     */
    protected boolean needToShowSFTimestamp(GroupChatMessage groupChatMessage) {
        // A null message logs an error and gives false.
        boolean need = false;
        if (groupChatMessage == null) {
            ReportManagerAPI.error(TAG, "null chat message, impossible to check sent at delta time");
        } else if (groupChatMessage.getTech() == ChatMessage.Tech.TECH_IM) {
            // Group messages count only for TECH_IM, compared through ChatMessage.Tech.
            long difference = Utils.difference(groupChatMessage.getHistoryTimestamp(), groupChatMessage.getTimestamp());
            int config = ModuleManager
                    .getInstance()
                    .getIntArgument("Recent",
                            "sent_at_delta");
            // Both must hold: the gap exceeds sent_at_delta, and the timestamp is strictly before
            // the history timestamp. A large gap with the history timestamp earlier still gives
            // false.
            if (difference > config && groupChatMessage.getTimestamp().compareTo(groupChatMessage.getHistoryTimestamp()) < 0) {
                need = true;
            }
        }
        return need;
    }

    /**
     * Checks if send and read timestamps have more than the limit configured. If so, we need to show the
     * sent timestamp
     *
     * @param chatMessage ChatMessage to check
     * @return true if to show sidefloat, false otherwise
     */
    protected boolean needToShowSFTimestamp(ChatMessage chatMessage) {
        boolean need = false;
        if (chatMessage == null) {
            ReportManagerAPI.error(TAG, "null chat message, impossible to check sent at delta time");
        } else if (chatMessage.getTech() == ChatMessage.Tech.TECH_IM || chatMessage.getTech() == ChatMessage.Tech.TECH_XMSoIP) {
            // Only IM and XMSoIP messages are checked; any other tech gives false.
            long difference = Utils.difference(chatMessage.getHistoryTimestamp(), chatMessage.getTimestamp());
            int config = ModuleManager
                    .getInstance()
                    .getIntArgument("Recent",
                            "sent_at_delta");
            if (difference > config && chatMessage.getTimestamp().compareTo(chatMessage.getHistoryTimestamp()) < 0) {
                need = true;
            }
        }
        return need;
    }

    /**
     * Checks if send and read timestamps have more than the limit configured. If so, we need to show the
     * sent timestamp
     *
     * @param ftInfo FileTransferInfo to check
     * @return true if to show sidefloat, false otherwise
     */
    protected boolean needToShowSFTimestamp(FileTransferInfo ftInfo) {
        boolean need = false;
        if (ftInfo == null) {
            ReportManagerAPI.error(TAG, "null file transfer info, impossible to check sent at delta time");
        } else if (ftInfo.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
            // Every tech except XMS is checked.
            long difference = Utils.difference(ftInfo.getHistoryTimestamp(), ftInfo.getTimestamp());
            int config = ModuleManager
                    .getInstance()
                    .getIntArgument("Recent",
                            "sent_at_delta");
            if (difference > config && ftInfo.getTimestamp().compareTo(ftInfo.getHistoryTimestamp()) < 0) {
                need = true;
            }
        }
        return need;
    }

    /**
     * Get the timestamp according to the configuration
     *
     * @return the timestamp according to config
     */
    protected Date getSingleChatTimestampAccordingToConfig() {
        boolean boolArgumentEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
        // Returns null when there are no messages. Otherwise it returns the first message's
        // history timestamp when the single-chat flag is on, else its plain timestamp.
        if (getMessages() != null && !getMessages().isEmpty()) {
            Entry fw = getMessages().get(0);
            // Depending of configuration, the timestamp associated with the entry can
            // be the sent or read at
            if (boolArgumentEnabled) {
                return fw.getHistoryTimestamp();
            } else {
                return fw.getTimestamp();
            }
        } else {
            if (getMessages() != null && !getMessages().isEmpty()) {
                return getMessages().get(0).getTimestamp();
            } else {
                return null;
            }
        }
    }

    /**
     * Set the info message visibility and text for the file transfer entry
     *
     * @param convertView the view
     * @param ft          the file transfer
     */
    protected void setInfoMessage(View convertView, FileTransferInfo ft) {
        // 0 means no info string. Android resource ids are never 0, so 0 cannot clash with a real
        // string.
        int state = 0;
        switch (ft.getState()) {
            case FT_STATE_CANCELLED_LOCALLY:
                // A cancellation with no bytes transferred is shown as a rejection. The one
                // exception is an outgoing local cancel, which stays "cancelled".
                if (ft.getTransferredSize() > 0) {
                    if (ft.isIncoming()) {
                        state = R.string.ft_state_cancelled_locally_incoming;
                    } else {
                        state = R.string.ft_state_cancelled_locally_outgoing;
                    }
                } else {
                    if (ft.isIncoming()) {
                        state = R.string.ft_state_rejected_incoming;
                    } else {
                        state = R.string.ft_state_cancelled_locally_outgoing;
                    }
                }
                break;
            case FT_STATE_CANCELLED_REMOTELY:
                if (ft.getTransferredSize() > 0) {
                    if (ft.isIncoming()) {
                        state = R.string.ft_state_cancelled_remotely_incoming;
                    } else {
                        state = R.string.ft_state_cancelled_remotely_outgoing;
                    }
                } else {
                    if (ft.isIncoming()) {
                        state = R.string.ft_state_rejected_incoming;
                    } else {
                        state = R.string.ft_state_rejected_outgoing;
                    }
                }
                break;
            default:
                break;
        }

        // Get the info message text view
        TextView infomessage = (TextView) ViewHolder.get(convertView, R.id.chat_stub_file_info_message);

        // Show the info when the state is different than 0
        if (state != 0) {
            // The info view must be in the layout; it is used without a null check.
            infomessage.setVisibility(View.VISIBLE);
            infomessage.setText(state);
        }
        // There is not a info message and it is an offer or a big incoming file, show its size
        else if (ft.isIncoming() && (ft.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT
                || FileTransferUtils.checkFileSize(ft.getFileSize(), ChatMessage.Tech.TECH_IM) == FileTransferUtils.FileSize.BIG)) {

            // An offer, or an incoming BIG file, without a state message shows its size instead. The
            // size class uses the IM threshold whatever the transfer's tech.
            String warnFileSizeLabel = Utils.getFileSizeLabel(ft.getFileSize());
            infomessage.setVisibility(View.VISIBLE);
            infomessage.setText(warnFileSizeLabel);
        }
        // Default case with no message info
        else {
            infomessage.setVisibility(View.GONE);
        }
    }

    /**
     * Show the resend button
     *
     * @param convertView the view
     * @param ft          the file transfer
     * @param position    the current position
     * @return true if the button is shown
     */
    protected boolean showResendResumeButton(View convertView, final FileTransferInfo ft, final int position) {
        // The button stays hidden for closed group chats, blocked peers and incoming non-HTTP
        // transfers. Incoming HTTP transfers keep it so they can be resumed.
        if (isGroupChatClosed() || ((ft.isIncoming()) && (ft.getTech() != FileTransferInfo.Tech.FT_TECH_HTTP)) || BlackListManager.getInstance().isBlocked(ft.getPeer())) {
            hideResendResumeButton(convertView);
            return false;
        }

        View resendButton;
        // The stub is inflated on first use. After that it is gone, and the inflated button is
        // found by id.
        ViewStub resendStub = (ViewStub) convertView.findViewById(R.id.chat_stub_resend_stub);
        if (resendStub != null) {
            resendButton = resendStub.inflate();
        } else {
            resendButton = ViewHolder.get(convertView, R.id.chat_stub_resend_button);
        }

        if (resendButton != null) {
            resendButton.setVisibility(View.VISIBLE);
            // Set the on click listener for resend button
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // If the tech is HTTP, resume the transfer
                    if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                        // HTTP transfers resume by id. Every other tech is resent through the
                        // fragment using the position captured at bind time.
                        FileTransferAPI.resumeFileTransfer(ft.getId());
                    }
                    // Otherwise, resend the file
                    else {
                        mChatFragment.resendFileTransfer(position, ft.getTech());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Hide the resend button
     *
     * @param convertView the view
     */
    protected void hideResendResumeButton(View convertView) {
        View resend = ViewHolder.get(convertView, R.id.chat_stub_resend_button);
        if (resend != null) {
            resend.setVisibility(View.GONE);
            resend.setOnClickListener(null);
        }
    }

    protected boolean showAcceptButton(final View convertView, FileTransferInfo ft) {
        if (isGroupChatClosed()) {
            hideAcceptButton(convertView);
            return false;
        } else {
            ViewStub acceptStub = (ViewStub) convertView.findViewById(R.id.chat_stub_accept_stub);
            View accept;
            if (acceptStub != null) {
                accept = acceptStub.inflate();
            } else {
                accept = ViewHolder.get(convertView, R.id.chat_stub_accept_button);
            }
            // The accept view must be found, either from the stub or by id; it is used without a
            // null check.
            accept.setVisibility(View.VISIBLE);
            accept.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Set the progress bar to pending and hide the accept
                    showProgressBar(convertView, 0);
                    // The row switches to the pending indicator and drops the accept button before
                    // the transfer is accepted.
                    hideAcceptButton(convertView);
                    ReportManagerAPI.debug(TAG, "acceptFileTransfer id=" + ft.getId() + ";path=" + ft.getFilePath());
                    FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
                    // The first-time dialog appears only while auto-accept is off.
                    if (FileTransferUtils.isFirstTimeFileTransferDialogEnabled() && !Preferences.getFtAutoAcceptCfg()) {
                        FileTransferUtils.createFirstFileTransferAutoAcceptDisabled(mChatFragment.getActivity());
                    }
                }
            });
            return true;
        }
    }

    /**
     * Hide the accept button
     *
     * @param convertView the view
     */
    protected void hideAcceptButton(final View convertView) {
        View accept = ViewHolder.get(convertView, R.id.chat_stub_accept_button);
        if (accept != null) {
            accept.setVisibility(View.GONE);
            accept.setOnClickListener(null);
        }
    }

    /**
     * Show the cancel button
     *
     * @param convertView the view
     * @param ft          the file transfer
     */
    protected void showCancelButton(final View convertView, final FileTransferInfo ft) {
        // The cancel button has no stub, so it must already be in the layout.
        View cancel = ViewHolder.get(convertView, R.id.chat_stub_cancel_button);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Hide both progress bars
                hideProgressBar(convertView);
                hideProgressPendingBar(convertView);

                ReportManagerAPI.debug(TAG, "terminate ft id=" + ft.getId());
                FileTransferAPI.terminateFileTransfer(ft.getId());
            }
        });
    }

    /**
     * Hide the cancel button
     *
     * @param convertView the view
     */
    protected void hideCancelButton(final View convertView) {
        View cancel = ViewHolder.get(convertView, R.id.chat_stub_cancel_button);
        if (cancel != null) {
            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(null);
        }
    }

    /**
     * Set visibility on pending
     *
     * @param convertView the view
     */
    protected void showProgressPendingBar(View convertView) {
        ViewStub fileTransferProgressPendingBarStub = (ViewStub) convertView.findViewById(R.id.chat_stub_file_transfer_progress_pending_stub);
        View fileTransferProgressPendingView;
        if (fileTransferProgressPendingBarStub != null) {
            fileTransferProgressPendingView = fileTransferProgressPendingBarStub.inflate();
        } else {
            fileTransferProgressPendingView = ViewHolder.get(convertView, R.id.chat_stub_file_transfer_pending);
        }
        if (fileTransferProgressPendingView != null) {
            fileTransferProgressPendingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the pending progress bar
     *
     * @param convertView the view
     */
    protected void hideProgressPendingBar(View convertView) {
        View fileTransferProgressPendingView = ViewHolder.get(convertView, R.id.chat_stub_file_transfer_pending);
        if (fileTransferProgressPendingView != null) {
            fileTransferProgressPendingView.setVisibility(View.GONE);
        }
    }

    /**
     * Show the transfer progress bar
     *
     * @param convertView the view
     * @param progress    the progress percentage
     */
    protected void showProgressBar(View convertView, int progress) {
        // 0 means not started, so the pending indicator replaces the wheel. Any other value is a
        // percentage on a scale of 100; for example, 45 draws 45 of 100.
        if (progress == 0) {
            showProgressPendingBar(convertView);
            hideProgressBar(convertView);
        } else {
            hideProgressPendingBar(convertView);
            ViewStub fileTransferProgressBarStub = (ViewStub) convertView.findViewById(R.id.chat_stub_file_transfer_progress_bar_stub);
            ProgressWheel fileTransferProgress;

            if (fileTransferProgressBarStub != null) {
                fileTransferProgress = (ProgressWheel) fileTransferProgressBarStub
                        .inflate();
            } else {
                fileTransferProgress = (ProgressWheel) ViewHolder.get(convertView, R.id.chat_stub_file_transfer_progress);
            }
            if (fileTransferProgress != null) {
                fileTransferProgress.setIndeterminate(false);
                fileTransferProgress.setProgress(progress, 100);
                fileTransferProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hide the transfer progress bar
     *
     * @param convertView the view
     */
    protected void hideProgressBar(View convertView) {
        View fileTransferProgress = ViewHolder.get(convertView, R.id.chat_stub_file_transfer_progress);
        if (fileTransferProgress != null) {
            fileTransferProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Check if group chat is closed
     *
     * @return a flag indicating if the group chat is closed
     */
    protected boolean isGroupChatClosed() {
        // For group chats getGroupChatInfo() must be non-null here. A single chat is never
        // reported as closed.
        return mChatFragment instanceof GroupChatFragment
                && ((GroupChatFragment) mChatFragment)
                .getGroupChatInfo().getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
    }

    /**
     * Get timestamp according to configuration
     *
     * @return Date with the timestamp
     */
    public Date getGroupChatTimestampAccordingToConfig() {
        // Same rule as the single-chat version, driven by the group-chat flag.
        boolean boolArgumentEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_group_chat");
        if (getMessages() != null && !getMessages().isEmpty()) {
            Entry fw = getMessages().get(0);
            // Depending of configuration, the timestamp associated with the entry can
            // be the sent or read at
            if (boolArgumentEnabled) {
                return fw.getHistoryTimestamp();
            } else {
                return fw.getTimestamp();
            }
        } else {
            if (getMessages() != null && !getMessages().isEmpty()) {
                return getMessages().get(0).getTimestamp();
            } else {
                return null;
            }
        }
    }

    /**
     * Process empty chat space
     */
    protected void emptySpaceClicked() {
        mChatFragment.hideKeyboards();
    }


    /**
     * Callback that is invocked once a user has finished scrolling and the current
     * View is removed from the ListView.
     * <p/>
     *
     * @param onPause true if disappeared because the device was moved into
     *                the standby mode
     */
    public final void onEntryDisappeared(boolean onPause) {
        // mView is cleared before the subclass hook, so a long-press listener still attached to
        // the old view skips haptic feedback.
        mView = null;
        // This method is final, so subclasses extend doOnEntryDisappeared and mView is always
        // cleared.
        doOnEntryDisappeared(onPause);
    }


    /**
     * Allow an entry to do some post processing once the scroll has finished
     *
     * @param onPause true if disappeared because the application was moved into
     *                the standby mode
     */
    protected void doOnEntryDisappeared(boolean onPause) {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageEntry that = (MessageEntry) o;

        // Equality uses only TAG and the contents of the message list; the fragment and the view
        // are ignored.
        if (TAG != null ? !TAG.equals(that.TAG) : that.TAG != null) return false;
        if (mMessages != null ? !mMessages.equals(that.mMessages) : that.mMessages != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = TAG != null ? TAG.hashCode() : 0;
        // The hash follows the mutable message list and changes after addMessage or removeMessage.
        // An entry must not be mutated while it is a key in a hash-based collection.
        result = 31 * result + (mMessages != null ? mMessages.hashCode() : 0);
        return result;
    }
}
