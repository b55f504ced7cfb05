/*
 * Represents a blocked peer in the recent list: the constructor stores the history entry through
 * the parent's update, getView shows the peer's avatar, formatted name and a "blocked on" date
 * taken from the parent's mRecentEntryTimestamp, and only a history entry with a later timestamp
 * replaces it.
 */
package com.calmetra.wmc.recent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Recent entry blacklist data model
 */
public class RecentEntryBlacklist extends RecentEntry {

    /**
     * RecentEntryBlacklist constructor
     *
     * @param fragment Fragment
     * @param entry History entry
     */
    public RecentEntryBlacklist(BaseFragment fragment, Entry entry) {
        super(fragment);
        // TAG is set before updateEntry runs, so anything logged during that update carries this
        // class's name.
        TAG="RecentEntryBlacklist";
        // Dynamic dispatch runs this class's two-argument override below, which forwards with true
        // as its third argument.
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // The blacklist row keeps no fields of its own; everything getView needs comes from the
        // parent's state.
        super.updateEntry(entry, updateUnreadCount, true);
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        // A non-null convertView is a recycled row and is reused as is; a new row is inflated with
        // attachToRoot false so the list attaches it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_blacklist_list_item, parentViewGroup, false);
        }

        // Shape and placeholder style both come from the same theme attribute, and exactly one
        // peer is added, so the grid is built for this entry's peer alone.
        final AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeer(getPeer());
        final ContactPhotoView imageContactPhoto = (ContactPhotoView) ViewHolder.get(convertView, R.id.image_contact_photo);
        AvatarGridBuilder.start(params, imageContactPhoto);

        final ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(getPeer());
        final CharSequence contactName = ContactNameFormatter.start(nameParams);
        final TextView tvDisplayName = (TextView) ViewHolder.get(convertView, R.id.text_display_name);
        tvDisplayName.setText(contactName);

        final TextView textLastMessageTime = (TextView) ViewHolder.get(convertView, R.id.text_last_message_time);
        // The formatted timestamp fills the placeholder of the blacklist_blocked_on string, so the
        // row shows when the block was recorded even though the view id speaks of a last message
        // time.
        final String tsText = mFragment.getString(R.string.blacklist_blocked_on,
                Utils.getSimpleFormatedTime(mRecentEntryTimestamp, false));
        textLastMessageTime.setText(tsText);

        return convertView;
    }

    @Override
    public boolean shouldUpdateRecentEntry(final Entry entry) {
        // compareTo < 0 holds only when the stored server timestamp sorts strictly before the
        // incoming one, so an equal or older timestamp leaves the row unchanged.
        return this.mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    @Override
    public int getViewType() {
        // Blacklist rows have their own view type, so an adapter that recycles by type won't give
        // them a view inflated from the general layout.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_BLACKLIST.ordinal();
    }
}
