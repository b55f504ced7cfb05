/*
 * Shows a conference call from the call history as a row of the recents list. updateEntry stores
 * the entry as a CallListEntry and has loadEntry build the status text once, choosing by missed,
 * incoming or outgoing and by video or voice. getView later puts that text and a direction icon on
 * the row and hands the row to the base class. The name, participant line, avatar and text styles
 * are filled by overrides that receive the same row view and all read the stored entry, so
 * updateEntry must have run before the row is drawn.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.CallListEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Represents a conference recent entry
 */
public class RecentEntryConference extends RecentEntry {

    /**
     * Replaced by each updateEntry call with the entry passed in; loadEntry, hasVideo and the
     * rendering overrides all read it, so they reflect whichever entry was stored last.
     */
    private CallListEntry mCallListEntry;

    /**
     * Constructor
     *
     * @param fragment The fragment
     * @param entry    The conference call entry which information will be displayed on the row
     */
    public RecentEntryConference(BaseFragment fragment, Entry entry) {
        // TAG is assigned before updateEntry so the log lines written while loading the first
        // entry carry this class's name.
        super(fragment);
        TAG = "RecentEntryConference";
        updateEntry(entry, true);
    }

    /**
     * The base update runs first, then the entry is cast and stored, and loadEntry runs last
     * because it reads the stored field; an entry that is not a CallListEntry makes the cast throw
     * a ClassCastException.
     */
    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        super.updateEntry(entry, updateUnreadCount, true);
        mCallListEntry = (CallListEntry) entry;
        loadEntry();
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        // A recycled row is reused as it is; a new one is inflated from the general recent layout,
        // the same layout type that getViewType reports.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }

        // Call status text
        TextView recentEntryText = ViewHolder.get(convertView, R.id.tv_recent_entry_text);
        // An empty status text means loadEntry has not produced one yet, for example because no
        // entry was stored when it last ran; calling it again here fills the text before it is
        // shown.
        if (TextUtils.isEmpty(mRecentEntryTextSpanned)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "(getView) text is null!");
            // update entry (needed to initiate text)
            loadEntry();
        }
        recentEntryText.setText(mRecentEntryTextSpanned);
        // The direction icon is drawn as the text view's background; a 0 from
        // getEntryTypeIndicator means no icon could be resolved, so the background is left as it
        // was and only a warning is logged.
        int entryTypeIndicator = getEntryTypeIndicator(mCallListEntry);
        if (entryTypeIndicator != 0) {
            recentEntryText.setBackgroundResource(entryTypeIndicator);
        } else {
            ReportManagerAPI.warn(TAG, "invalid resource");
        }

        // The row is handed to the base getView with the same convertView, and whatever it returns
        // is the row the list shows.
        return super.getView(convertView, inflater, parentViewGroup);
    }

    @Override
    protected void setEntryName(Contact contact, View convertView) {

        // The name is a fixed label rather than a contact name: the video flag of the call data
        // picks the video or voice conference string, and the contact argument is not read. If the
        // row has no name view nothing is set.
        TextView tvEntryName = ViewHolder.get(convertView, R.id.tv_recent_entry_name);
        if (tvEntryName != null) {
            if (mCallListEntry.getData().getHasVideo()) {
                tvEntryName.setText(R.string.conference_call_video);
            } else {
                tvEntryName.setText(R.string.conference_call);
            }
        }
    }

    @Override
    protected void setEntryPhoneNumber(Contact contact, View convertView) {
        // Builds a comma separated list of participants, using each cached contact's display name
        // or the URI's username when the contact is not cached.
        String participantsText = "";
        final List<URI> participants = mCallListEntry.getParticipants();

        for (URI participant : participants) {
            Contact participantContact = ContactUtils.getCachedContact(participant);
            // Fall back to the username when the participant is not cached
            if (participantContact == null) {
                participantsText = participantsText + participant.getUsername() + ", ";
            } else {
                participantsText = participantsText + ContactUtils.getCachedContact(participant).getDisplayName() + ", ";
            }
        }
        // Every name was followed by ", ", so the last two characters are cut: participants alice
        // and bob give "alice, bob, ", shown as "alice, bob". With no participants the phone view
        // is not touched, which also keeps substring away from an empty string.
        if (participants.size() != 0) {
            TextView tvEntryPhoneNumber = ViewHolder.get(convertView, R.id.tv_recent_entry_phone);
            tvEntryPhoneNumber.setVisibility(View.VISIBLE);
            tvEntryPhoneNumber.setText(participantsText.substring(0, participantsText.length() - 2));
            // Long participant lists are cut with an ellipsis at the end of the line.
            tvEntryPhoneNumber.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected void setEntryAvatar(View convertView) {

        ReportManagerAPI.debug(TAG, "Number of participants to create conference avatar=" + mCallListEntry.getParticipants());
        // With no participants there is nobody to draw, so the default conference avatar is shown;
        // otherwise a grid of participant avatars is built.
        if (mCallListEntry.getParticipants().isEmpty()) {
            setNoParticipantsAvatar(convertView);
        } else {
            setParticipantsAvatar(convertView);
        }

    }

    /**
     * The image comes from the drawableDefaultConferenceAvatar attribute, resolved through
     * BaseActivity.getAttributeId, and is set on the row's image view.
     */
    public void setNoParticipantsAvatar(View convertView) {
        //Empty conference avatar
        int resId = BaseActivity.getAttributeId(R.attr.drawableDefaultConferenceAvatar);
        ((ImageView) ViewHolder.get(convertView, R.id.iv_recent_entry_image)).setImageResource(resId);
    }

    /**
     * Shape and placeholder style both come from the chat avatar style attribute, and the
     * participants are wrapped by ChatUtils.createVirtualGroupChat so they can be added as peers;
     * AvatarGridBuilder.start then draws the grid into the row's photo view.
     */
    public void setParticipantsAvatar(View convertView) {
        // Set recent entry image
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeers(ChatUtils.createVirtualGroupChat(mCallListEntry.getParticipants()));

        ContactPhotoView ivContactPicture = ViewHolder.get(convertView, R.id.iv_recent_entry_image);
        AvatarGridBuilder.start(params, ivContactPicture);
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry latestEntry) {
        // Returns true only when the latest entry's history timestamp is later than the stored
        // server timestamp; an equal or earlier timestamp, such as a repeat of the same entry,
        // gives false and the row keeps its content.
        return mRecentEntryServerTimestamp.compareTo(latestEntry.getHistoryTimestamp()) < 0;

    }

    /**
     * Gets the right call type indicator, based on the current entry
     *
     * @param callListEntry The conference call entry
     * @return The call type indicator resource id
     */
    private int getEntryTypeIndicator(CallListEntry callListEntry) {
        // Stays 0 when no entry is given, and getView treats 0 as no icon. The only caller passes
        // the stored entry, so the parameter and the field are the same object; a missed call gets
        // the missed icon whatever its direction, and only other calls are split into incoming and
        // outgoing.
        int resId = 0;
        if (callListEntry == null) {
            ReportManagerAPI.warn(TAG, "null entry call, returning 0 resource");
        } else if (mCallListEntry.isMissed()) {
            resId = BaseActivity.getAttributeId(R.attr.iconCallMissedMessage);
        } else {
            if (mCallListEntry.isIncoming()) {
                resId = BaseActivity.getAttributeId(R.attr.iconCallIncomingMessage);
            } else {
                resId = BaseActivity.getAttributeId(R.attr.iconCallOutgoingMessage);
            }
        }
        return resId;
    }

    /**
     * Check if conference call is a video call
     *
     * @return True if the conference is a video call, false otherwise
     */
    public boolean hasVideo() {
        // Reads the video flag from the call data; loadEntry uses it to choose between the video
        // and voice texts.
        return mCallListEntry.getData().getHasVideo();
    }

    /**
     * Get CallListEntry
     *
     * @return CallListEntry
     */
    public CallListEntry getCallListEntry() {
        // Returns the stored entry itself, so callers see the object set by the last updateEntry.
        return mCallListEntry;
    }

    @Override
    public int getViewType() {
        // Reports the general row type, matching the layout inflated in getView, so a list adapter
        // may pass rows between this and other general entries for reuse.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }

    /**
     * Load the right components for this specific type of recent and call list
     */
    private void loadEntry() {
        // Leaves the previous text in place when no entry is stored; getView retries when it finds
        // the text empty.
        if (mCallListEntry == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Call entry is null!");
            return;
        }

        // The text is chosen first by outcome, missed before incoming before outgoing, then by
        // video or voice. Each case prefers its complete "_full" string; when that string is empty
        // it joins a shorter label, a space and the summary text of the matching video or voice
        // capability, so a missed voice call with an empty full string shows
        // conference_missed_voice followed by the IP_VOICE_CALL summary.
        if (mCallListEntry.isMissed()) {
            if (hasVideo()) {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_missed_video_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_missed_video_full));

                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_missed_video) + " " +
                            CapabilityService.IP_VIDEO_CALL.getSummaryText(true));
                }
            } else {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_missed_voice_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_missed_voice_full));
                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_missed_voice) + " " +
                            CapabilityService.IP_VOICE_CALL.getSummaryText(true));
                }
            }
        } else if (mCallListEntry.isIncoming()) {
            if (hasVideo()) {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_incoming_video_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_incoming_video_full));
                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_incoming_video) + " " +
                            CapabilityService.IP_VIDEO_CALL.getSummaryText(true));
                }
            } else {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_incoming_voice_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_incoming_voice_full));
                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_incoming_voice) + " " +
                            CapabilityService.IP_VOICE_CALL.getSummaryText(true));
                }
            }
        } else {
            if (hasVideo()) {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_outgoing_video_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_outgoing_video_full));
                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.call_outgoing_call_video) + " " +
                            CapabilityService.IP_VIDEO_CALL.getSummaryText(true));
                }
            } else {
                if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.conference_outgoing_voice_full))) {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_outgoing_voice_full));
                } else {
                    mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.conference_outgoing_voice) + " " +
                            CapabilityService.IP_VOICE_CALL.getSummaryText(true));
                }
            }
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "RecentEntryConference with text: " +
                (!TextUtils.isEmpty(mRecentEntryTextSpanned) ? mRecentEntryTextSpanned : "null"));
    }

    @Override
    public void setViewUI(View convertView) {
        // The row is highlighted only for a missed call that has not yet been displayed; a missing
        // entry, an answered or outgoing call, or a missed call already seen gets the normal
        // style.
        if (mCallListEntry != null && mCallListEntry.isMissed() && !mCallListEntry.isDisplayed()) {
            setHighlightStyle(convertView);
        } else {
            setNormalStyle(convertView);
        }
    }

    @Override
    public void setHighlightStyle(View convertView) {
        // Each of the four text views gets its own highlight style attribute, applied through
        // setEntryStyle.
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_name), R.attr.textViewCallNameHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_text), R.attr.textViewCallLastMessageHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_phone), R.attr.textViewCallContactNumberHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_timestamp), R.attr.textViewCallLastMessageTimestampHighlight);
    }

    @Override
    public void setNormalStyle(View convertView) {
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_name), R.attr.textViewChatListName);
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_phone), R.attr.textViewChatListContactNumber);
        setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_timestamp), R.attr.textViewChatListLastMessageTimestamp);

        // Even in the normal style a missed call keeps a distinct status text, using the missed
        // highlight attribute, while the name, number and timestamp use the plain chat list
        // styles.
        if (mCallListEntry.isMissed()) {
            setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_text), R.attr.textViewMissedCallLastMessageHighlight);
        } else {
            setEntryStyle((FontTextView) ViewHolder.get(convertView, R.id.tv_recent_entry_text), R.attr.textViewChatListLastMessage);
        }

    }
}
