/*
 * Models a one-to-one chat row in the recent list. updateEntry records the message state, loads
 * any draft, sets a failed-message status icon when the theme enables it, and converts the text
 * preview into a spannable with emoticon images. getView shows either the draft or that preview
 * with a matching icon, then lets the parent fill the rest of the general layout.
 * shouldUpdateRecentEntry accepts a state change on the same message even when its timestamp is
 * not newer.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Recent entry chat data model
 */
public class RecentEntryChat extends RecentEntry {

    // Chat state
    private ChatMessage.State mEntryState;

    // Text to be displayed in the entry view
    private SpannableString mRecentEntryTextSpanned;

    /**
     * RecentEntryChat constructor
     *
     * @param fragment Fragment
     */
    public RecentEntryChat(BaseFragment fragment) {
        // This constructor sets no entry, so the state and preview fields stay null until
        // updateEntry runs.
        super(fragment);
        TAG="RecentEntryChat";
    }

    /**
     * RecentEntryChat constructor
     *
     * @param fragment Fragment
     * @param entry History entry
     */
    public RecentEntryChat(BaseFragment fragment, Entry entry) {
        super(fragment);
        TAG="RecentEntryChat";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        super.updateEntry(entry, updateUnreadCount, true);
        // entry.getData() is cast to ChatMessage, so only entries carrying chat message data may
        // be passed. The state kept here is what shouldUpdateRecentEntry later compares against.
        ChatMessage chatMessage = (ChatMessage) entry.getData();
        mEntryState = chatMessage.getState();

        final String textPreview = entry.getTextPreview();
        loadDraft(entry);
        updateLastMessageStatus(entry);
        // The converted preview is stored in a field and reused by every getView, so emoticon
        // replacement isn't repeated each time the row is redrawn.
        mRecentEntryTextSpanned =
                EmoticonManager.getInstance().replaceEmoticonsWithImages(mFragment.getActivity(),
                        textPreview, 2131231156);
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup,
                    false);
        }

        final TextView recentEntryText = ViewHolder.get(convertView, R.id.image_recent_entry_type);
        // A draft is shown only when there are no unread messages. For example, with a draft and 2
        // unread messages the row shows the latest preview and the chat icon, so new messages
        // aren't hidden behind the draft.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0) {
            recentEntryText.setText(mDraft);

            int draftIcon = getDraftIcon();
            if (draftIcon != 0) {
                recentEntryText.setBackgroundResource(draftIcon);
            } else {
                ReportManagerAPI.warn(TAG,"invalid resource");
            }
        } else {
            recentEntryText.setText(mRecentEntryTextSpanned);
            int entryTypeIndicator = getEntryTypeIndicator();
            if (entryTypeIndicator != 0) {
                recentEntryText.setBackgroundResource(entryTypeIndicator);
            } else {
                ReportManagerAPI.warn(TAG,"invalid resource");
            }
        }

        // The parent's getView fills the remaining parts of the shared layout, and its result is
        // returned.
        convertView = super.getView(convertView, inflater, parentViewGroup);

        return convertView;
    }

    @Override
    public boolean shouldUpdateRecentEntry(final Entry entry) {
        boolean result = true;

        if (entry instanceof ChatMessageEntry) {
            ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
            // A matching id with a different state returns true whatever the timestamps say, so a
            // state change on the same message still refreshes the row. Otherwise only a strictly
            // newer timestamp triggers an update.
            if (chatMessage.getState() != mEntryState && mEntry.getId() == chatMessage.getId()) {
                // Same message with a changed state: the entry state needs to be updated
                return result;
            }
        }

        result = this.mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
        return result;
    }

    /**
     * Update last message sent status
     */
    private void updateLastMessageStatus(Entry entry) {
        boolean showDisplayNotification = BaseActivity.getAttributeBoolean(R.attr.show_display_notification_on_chat_list);

        // When the theme attribute is off, the status is always 0. When it is on, only a failed
        // message sets an icon, and every other state resets the status to 0.
        if (!showDisplayNotification) {
            mRecentEntryMessageStatus = 0;
        } else {
            ChatMessage chatMessage = (ChatMessage) entry.getData();
            InstantMessageWrapper.InstantMessageWrapperState messageState = InstantMessageWrapper
                    .getMessageState(chatMessage);

            if (messageState == InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED) {
                mRecentEntryMessageStatus = BaseActivity.getAttributeId(R.attr.iconFailedMessage);
            } else {
                mRecentEntryMessageStatus = 0;
            }
        }
    }

    @Override
    protected void setEntryName(Contact contact, View convertView) {
        ContactNameFormatter.Params nameParams =
                new ContactNameFormatter.Params().setPeer(mPeer).setContact(contact)
                        .setFirstNameStyle(StringFormatter.Style.BOLD)
                        .setSurnameStyle(StringFormatter.Style.NORMAL);

        CharSequence name;
        name = ContactNameFormatter.start(nameParams);

        TextView tvContactFirstName = ViewHolder.get(convertView, R.id.contact_first_name);
        tvContactFirstName.setText(name);
    }

    /**
     * Get current entry type indicator
     *
     * @return Entry type indicator
     */
    private int getEntryTypeIndicator() {
        // Chat rows always use the same chat icon, whatever the message direction or state.
        return BaseActivity.getAttributeId(R.attr.iconChatMessage);
    }

    @Override
    public int getViewType() {
        // Chat rows share the general view type with call rows, since both inflate
        // recent_entry_general_item.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }
}
