package com.calmetra.wmc.recent;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * One row of the recent (chat list and calls log) lists: the last history entry of one
 * conversation, its peer, timestamps, unread count and draft. Subclasses build the row's text;
 * this class binds what every row shares (name, number, avatar, timestamp, unread count and the
 * last message status) and opens the conversation on a click. Rows sort newest first.
 */
public abstract class RecentEntry implements Comparable<RecentEntry> {

    /**
     * The list view types of the rows; the adapters use the ordinals.
     */
    public enum RECENT_ENTRY_TYPE {
        RECENT_ENTRY_GENERAL,
        RECENT_ENTRY_GENERAL_GROUP,
        RECENT_ENTRY_BLACKLIST,
        RECENT_ENTRY_LOAD_MORE,
        RECENT_ENTRY_UNKNOWN
    }

    protected String TAG = "RecentEntry";

    protected BaseFragment mFragment;

    /** The history entry shown (the conversation's last one). */
    protected Entry mEntry;

    /** The conversation's peer (a contact or a group chat URI). */
    protected URI mPeer;

    /** The conversation's draft, with emoticons as images; empty without a draft. */
    protected SpannableString mDraft;

    /** The row's text, built by the subclass. */
    protected SpannableString mRecentEntryTextSpanned;

    protected int mUnreadMessagesCount;

    /** The last message status icon (a drawable id), 0 for none. */
    protected int mRecentEntryMessageStatus;

    /** The entry's history timestamp: decides the order and whether a newer entry replaces it. */
    protected Date mRecentEntryServerTimestamp;

    /** The timestamp the row shows. */
    protected Date mRecentEntryTimestamp;

    /** True for a group chat row. */
    protected final boolean mIsGroupEntry;

    public RecentEntry(BaseFragment fragment) {
        this(fragment, false);
    }

    protected RecentEntry(BaseFragment fragment, boolean isGroupEntry) {
        mFragment = fragment;
        mIsGroupEntry = isGroupEntry;
    }

    /**
     * Shows entry (and, when updateUnreadCount, reloads the unread count of its peer).
     */
    public abstract void updateEntry(Entry entry, boolean updateUnreadCount);

    /** True when entry should replace the one shown. */
    public abstract boolean shouldUpdateRecentEntry(Entry entry);

    /** The list view type, an ordinal of {@link RECENT_ENTRY_TYPE}. */
    public abstract int getViewType();

    /**
     * Keeps entry and its peer; updateTimestamps takes the row's timestamps from it.
     */
    protected void updateEntry(Entry entry, boolean updateUnreadCount, boolean updateTimestamps) {
        mEntry = entry;
        if (entry == null) {
            return;
        }
        mPeer = entry.getPeer();
        if (updateTimestamps) {
            mRecentEntryServerTimestamp = entry.getHistoryTimestamp();
            mRecentEntryTimestamp = entry.getTimestamp() != null ? entry.getTimestamp() : entry.getHistoryTimestamp();
        }
        if (updateUnreadCount && mPeer != null) {
            mUnreadMessagesCount = (int) HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.ALL, mPeer);
        }
    }

    /**
     * Binds the parts every row shares. Subclasses inflate the row, set their own text and call
     * this last.
     */
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }
        // Each kind writes its text into its own views of the shared row (a chat or call into
        // image_recent_entry_type, a file into tv_recent_entry_text...): a row another kind filled
        // would keep that kind's text beside this one's, so this kind draws a fresh row instead. The
        // row left holds both kinds' text now: no kind takes it again.
        if (convertView.getTag() != null && convertView.getTag() != getClass()) {
            convertView.setTag(RecentEntry.class);
            return getView(null, inflater, parentViewGroup);
        }
        convertView.setTag(getClass());
        Contact contact = mPeer != null && !GroupChatUtils.isGroupChatURI(mPeer) ? ContactUtils.getCachedContact(mPeer) : null;
        setEntryName(contact, convertView);
        setEntryPhoneNumber(contact, convertView);
        setEntryAvatar(convertView);

        TextView timestamp = ViewHolder.get(convertView, R.id.last_message_timestamp);
        if (timestamp == null) {
            timestamp = ViewHolder.get(convertView, R.id.msg_recent_timestamp);
        }
        if (timestamp != null) {
            timestamp.setText(mRecentEntryTimestamp != null ? Utils.getSimpleFormatedTime(mRecentEntryTimestamp, false) : "");
        }

        TextView unread = ViewHolder.get(convertView, R.id.recent_entry_unread_count);
        if (unread != null) {
            unread.setText(String.valueOf(mUnreadMessagesCount));
            unread.setVisibility(mUnreadMessagesCount > 0 ? View.VISIBLE : View.GONE);
        }

        ImageView status = ViewHolder.get(convertView, R.id.recent_entry_message_status);
        if (status != null) {
            if (mRecentEntryMessageStatus != 0) {
                status.setImageResource(mRecentEntryMessageStatus);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
        }

        // A conversation picked in Recent's delete mode shows the selected colour. The list's own
        // checks follow positions, which another conversation's new message moves.
        convertView.setBackgroundResource(mFragment instanceof ChatListFragment && ((ChatListFragment) mFragment).isUriSelected(mPeer)
                ? BaseActivity.getAttributeId(R.attr.fileBrowserSelectedCell) : 0);

        setViewUI(convertView);
        return convertView;
    }

    /** Highlights a row with unread items, or shows it normally. */
    protected void setViewUI(View convertView) {
        if (mUnreadMessagesCount > 0) {
            setHighlightStyle(convertView);
        } else {
            setNormalStyle(convertView);
        }
    }

    public void setHighlightStyle(View view) {
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_first_name), R.attr.textViewCallNameHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.image_recent_entry_type), R.attr.textViewChatListLastMessageGroupHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.last_message_timestamp), R.attr.textViewChatListLastMessageTimestampHighlight);
    }

    public void setNormalStyle(View view) {
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_first_name), R.attr.textViewChatListName);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.image_recent_entry_type), R.attr.textViewChatListLastMessage);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.last_message_timestamp), R.attr.textViewChatListLastMessageTimestamp);
    }

    /** Applies the text appearance a theme attribute names to view (no view: nothing). */
    protected void setEntryStyle(FontTextView view, int styleAttribute) {
        if (view != null) {
            int style = BaseActivity.getAttributeId(styleAttribute);
            if (style != 0) {
                view.setTextAppearance(view.getContext(), style);
            }
        }
    }

    /** Shows the contact's name, or the number without a contact. */
    protected void setEntryName(Contact contact, View convertView) {
        TextView name = ViewHolder.get(convertView, R.id.contact_first_name);
        if (name != null) {
            name.setText(contact != null && !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName()
                    : mPeer != null ? mPeer.getUsername() : "");
        }
    }

    /** Shows the number under a contact's name (nothing without a contact). */
    protected void setEntryPhoneNumber(Contact contact, View convertView) {
        TextView number = ViewHolder.get(convertView, R.id.contact_number);
        if (number != null) {
            number.setText(contact != null && mPeer != null ? mPeer.getUsername() : "");
        }
    }

    /** Shows the peer's avatar. */
    protected void setEntryAvatar(View convertView) {
        ContactPhotoView avatar = ViewHolder.get(convertView, R.id.iv_recent_entry_image);
        if (avatar != null && mPeer != null) {
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                    .addPeer(mPeer);
            AvatarGridBuilder.start(params, avatar);
        }
    }

    /** Loads the draft of entry's conversation into {@link #mDraft}. */
    protected void loadDraft(Entry entry) {
        if (entry == null || entry.getPeer() == null) {
            return;
        }
        HistoryAPI.getDraftMessage(new HistoryAPI.DraftMessageLoadedCallback() {
            @Override
            public void onDraftMessageLoaded(byte[] content, MediaType contentType) {
                String text = content != null ? new String(content, Charset.forName("UTF-8")) : "";
                mDraft = TextUtils.isEmpty(text) || mFragment == null || mFragment.getActivity() == null
                        ? null : EmoticonManager.getInstance().replaceEmoticonsWithImages(mFragment.getActivity(), text, R.dimen.chat_recent_emoticon_size);
            }
        }, entry.getPeer());
    }

    /** The draft indicator (a drawable id). */
    protected int getDraftIcon() {
        return BaseActivity.getAttributeId(R.attr.iconChatMessage);
    }

    /** Shows a failed mark for a failed outgoing transfer. */
    protected void loadLastMessageStatusFileTransfer(FileTransferInfo info) {
        mRecentEntryMessageStatus = info != null && !info.isIncoming()
                && info.getState() == FileTransferInfo.State.FT_STATE_FAILED
                ? BaseActivity.getAttributeId(R.attr.iconFailedMessage) : 0;
    }

    /** Shows a failed mark for a failed outgoing location share. */
    protected void loadLastMessageStatusFileTransfer(Location location) {
        mRecentEntryMessageStatus = location != null && !location.isIncoming()
                && location.getState() == FileTransferInfo.State.FT_STATE_FAILED
                ? BaseActivity.getAttributeId(R.attr.iconFailedMessage) : 0;
    }

    /** Opens the conversation. */
    public void onItemAction(FragmentActivity activity, Fragment fromFragment, boolean isSpamFolder) {
        if (activity == null || mPeer == null) {
            return;
        }
        if (fromFragment instanceof RecentFragment && ((RecentFragment) fromFragment).isDeleteMultipleActive()) {
            ((RecentFragment) fromFragment).toggleElements(mPeer);
            return;
        }
        if (fromFragment instanceof RecentFragment) {
            ((RecentFragment) fromFragment).setChatFragment(mPeer);
            return;
        }
        Intent intent;
        if (isSpamFolder) {
            intent = IntentCreator.Blacklist.openSpamChat(activity, mPeer);
        } else if (GroupChatUtils.isGroupChatURI(mPeer)) {
            intent = IntentCreator.Chat.openGroupChat(activity, mPeer, null);
        } else {
            intent = IntentCreator.Chat.openChat(activity, mPeer);
        }
        activity.startActivity(intent);
    }

    public URI getPeer() {
        return mPeer;
    }

    protected void setPeer(URI peer) {
        mPeer = peer;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public int getUnreadCount() {
        return mUnreadMessagesCount;
    }

    public void setUnreadRecentCount(long count) {
        mUnreadMessagesCount = (int) count;
    }

    public Date getRecentEntryServerTimestamp() {
        return mRecentEntryServerTimestamp;
    }

    /** Newest first; rows without a timestamp go last. */
    @Override
    public int compareTo(RecentEntry another) {
        Date mine = mRecentEntryServerTimestamp;
        Date theirs = another.mRecentEntryServerTimestamp;
        if (mine == null) {
            return theirs == null ? 0 : 1;
        }
        if (theirs == null) {
            return -1;
        }
        return theirs.compareTo(mine);
    }
}
