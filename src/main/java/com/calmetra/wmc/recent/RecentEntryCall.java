/*
 * Models a call history row in the recent list. Each updateEntry stores the CallEntry and rebuilds
 * the caption through loadEntry: missed, incoming or outgoing wording, voice or video, with the
 * call duration appended for incoming and outgoing calls. getView sets that caption and a
 * direction icon, then lets the parent fill the rest of the shared general layout. setViewUI
 * highlights missed calls that are not yet displayed, and setDisplayed marks the call as displayed
 * and cancels its missed-call notification.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.notifications.StatusNotificationCallManager;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Recent entry call data model
 */
public class RecentEntryCall extends RecentEntry {

    // Call entry data
    private CallEntry mCallEntry;

    /**
     * RecentEntryCall constructor
     *
     * @param fragment Fragment
     * @param entry History entry
     */
    public RecentEntryCall(BaseFragment fragment, Entry entry) {
        super(fragment);
        TAG="RecentEntryCall";
        // This runs the override below, so mCallEntry and the caption are ready when the
        // constructor returns.
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // The parent update runs first. The cast assumes the entry is a CallEntry, and any other
        // subtype throws ClassCastException. loadEntry reads mCallEntry, so it must come after the
        // field is set.
        super.updateEntry(entry, updateUnreadCount, true);
        mCallEntry = (CallEntry) entry;
        loadEntry();
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }

        TextView recentEntryText = ViewHolder.get(convertView, R.id.image_recent_entry_type);
        // The caption stays empty if loadEntry ran while mCallEntry was null, so it is rebuilt
        // here before it is displayed.
        if (TextUtils.isEmpty(mRecentEntryTextSpanned)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "(getView) text is null!");
            loadEntry();
        }
        recentEntryText.setText(mRecentEntryTextSpanned);

        // Zero comes back when there is no call entry or the attribute resolves to nothing; the
        // background is then left as it was on the recycled view.
        int entryTypeIndicator = getEntryTypeIndicator(mCallEntry);
        if (entryTypeIndicator != 0) {
            recentEntryText.setBackgroundResource(entryTypeIndicator);
        } else {
            ReportManagerAPI.warn(TAG,"invalid resource");
        }

        // The parent's getView runs last to fill the remaining parts of the shared layout, and its
        // return value is what this method returns.
        convertView = super.getView(convertView, inflater, parentViewGroup);

        return convertView;
    }

    @Override
    public boolean shouldUpdateRecentEntry(final Entry entry) {
        // An equal timestamp returns false, so delivering the same history item again does not
        // rebuild the row.
        return this.mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    /**
     * Get current entry type indicator
     *
     * @return Entry type indicator
     */
    private int getEntryTypeIndicator(CallEntry callEntry) {
        int resId = 0;
        if (callEntry == null) {
            ReportManagerAPI.warn(TAG, "null entry call, returning 0 resource");
        } else {
            // Missed is tested before incoming, so a missed incoming call gets the missed icon; a
            // call that is neither missed nor incoming is treated as outgoing.
            if (mCallEntry.isMissed()) {
                resId = BaseActivity.getAttributeId(R.attr.iconCallMissedMessage);
            } else if (mCallEntry.isIncoming()) {
                resId = BaseActivity.getAttributeId(R.attr.iconCallIncomingMessage);
            } else {
                resId = BaseActivity.getAttributeId(R.attr.iconCallOutgoingMessage);
            }
        }
        return resId;
    }

    @Override
    protected void setEntryName(Contact contact, View convertView) {
        // The first name is bold and the surname normal, and the combined name goes only into the
        // first-name view.
        ContactNameFormatter.Params nameParams =
                new ContactNameFormatter.Params().setPeer(mPeer).setContact(contact)
                        .setFirstNameStyle(StringFormatter.Style.BOLD)
                        .setSurnameStyle(StringFormatter.Style.NORMAL);

        CharSequence name;
        name = ContactNameFormatter.start(nameParams);

        TextView tvContactFirstName = ViewHolder.get(convertView, R.id.contact_first_name);
        tvContactFirstName.setText(name);
    }

    public void setDisplayed() {
        // After the call is marked displayed by id, the pending notification is cancelled using
        // the peer's hashCode as its id, limited to the missed-call-or-conference state.
        CallAPI.setCallDisplayed(mCallEntry.getId());
        StatusNotificationCallManager.cancelNotificationByState(mCallEntry.getPeer().hashCode(), StatusNotificationCallManager.CallNotificationState.MISSED_CALL_OR_CONFERENCE);
    }

    public boolean needsToBeDisplayed() {
        // Only incoming calls not yet displayed qualify; outgoing calls return false, and a null
        // entry returns false instead of throwing.
        return mCallEntry != null && mCallEntry.isIncoming() && !mCallEntry.isDisplayed();
    }

    public boolean hasVideo() {
        // Precondition: mCallEntry must be non-null, unlike in needsToBeDisplayed.
        return mCallEntry.getData().getHasVideo();
    }

    /**
     * Get call entry
     *
     * @return Call entry
     */
    public CallEntry getCallEntry() {
        return mCallEntry;
    }

    /**
     * Load entry
     */
    private void loadEntry() {
        if (mCallEntry == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Call entry is null!");
        } else {
            // The duration is formatted once and appended after " - " in every incoming and
            // outgoing caption; missed-call captions carry no duration.
            String callDuration = Utils.durationToString(mCallEntry.getData().getDuration());

            // Each of the six cases prefers a complete "_full" string. When that resource is
            // empty, the caption is built from a short label followed by the capability's summary
            // text. For example, an incoming voice call whose full string is empty reads label,
            // space, summary, " - ", duration.
            if (mCallEntry.isMissed()) {
                if (hasVideo()) {
                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(
                            R.string.call_missed_call_video_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_missed_call_video_full));
                    } else {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_missed_call_video) + " " + CapabilityService.IP_VIDEO_CALL.getSummaryText(true));
                    }
                } else {
                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(R.string.call_missed_call_voice_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_missed_call_voice_full));
                    } else {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_missed_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true));
                    }
                }
            } else if (mCallEntry.isIncoming()) {
                if (hasVideo()) {
                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(
                            R.string.call_incoming_call_video_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_incoming_call_video_full) + " - " + callDuration);
                    } else {
                        // This fallback appends only the duration, with no capability summary text
                        // between the label and the duration.
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_incoming_call_video) + " - " + callDuration);
                    }
                } else {
                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(
                            R.string.call_incoming_call_voice_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_incoming_call_voice_full) + " - " + callDuration);
                    } else {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_incoming_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true) + " - " + callDuration);
                    }
                }
            } else {
                if (hasVideo()) {

                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(
                            R.string.call_outgoing_call_video_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_outgoing_call_video_full) + " - " + callDuration);
                    } else {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_outgoing_call_video) + " " + CapabilityService.IP_VIDEO_CALL.getSummaryText(true) +" - " + callDuration);
                    }
                } else {
                    if (!TextUtils.isEmpty(WmcApplication.getContext().getString(
                            R.string.call_outgoing_call_voice_full))) {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_outgoing_call_voice_full) + " - " + callDuration);
                    } else {
                        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(
                                R.string.call_outgoing_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true) +" - " + callDuration);
                    }
                }
            }
        }
    }

    @Override
    public void setViewUI(View view) {

        // Highlighting needs both missed and not yet displayed; a null entry takes the normal
        // branch.
        if (mCallEntry != null && mCallEntry.isMissed() && !mCallEntry.isDisplayed()) {
            setHighlightStyle(view);
        } else {
            setNormalStyle(view);
        }
    }

    @Override
    public void setHighlightStyle(View view) {
        // Four text views get highlight attributes, and setNormalStyle restyles the same four,
        // because a recycled row would otherwise keep a previous row's highlight.
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_first_name),
                R.attr.textViewCallNameHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.image_recent_entry_type),
                R.attr.textViewCallLastMessageHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_number),
                R.attr.textViewCallContactNumberHighlight);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.last_message_timestamp),
                R.attr.textViewCallLastMessageTimestampHighlight);
    }

    @Override
    public void setNormalStyle(View view) {

        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_first_name),
                R.attr.textViewChatListName);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.contact_number),
                R.attr.textViewChatListContactNumber);
        setEntryStyle((FontTextView) ViewHolder.get(view, R.id.last_message_timestamp),
                R.attr.textViewChatListLastMessageTimestamp);

        // Precondition: mCallEntry must be non-null here. Even in normal style a missed call's
        // caption keeps a highlight style; only the caption's style depends on missed versus other
        // calls.
        if (mCallEntry.isMissed()) {
            setEntryStyle((FontTextView) ViewHolder.get(view, R.id.image_recent_entry_type),
                    R.attr.textViewMissedCallLastMessageHighlight);
        } else {
            setEntryStyle((FontTextView) ViewHolder.get(view, R.id.image_recent_entry_type),
                    R.attr.textViewChatListLastMessage);
        }
    }

    @Override
    public int getViewType() {
        // Call rows share the general view type with chat rows, since both inflate
        // recent_entry_general_item.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }
}
