/*
 * Builds and keeps up to date one row of the recent-conversations list for a group chat. Data
 * arrives through updateEntry, either as a library Entry or as a GroupChatInfo, and is cached in
 * fields: peer, group type and state, participants, subject, draft, location and the last-message
 * preview with its status icon. For Entry input, updateEntry sets flags such as
 * mCanReplaceWithEmoticons and mLocation before calling updateTextEntry, which reads them, so that
 * order matters. getView later binds the cached fields into a possibly recycled layout, writing
 * every field it owns so a reused row shows nothing from its previous owner. Location previews can
 * be replaced later by a reverse-geocoded address, written back only while the text view is still
 * tagged with this entry.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatInfoParticipantsEntry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupDraftEntry;
import com.dortatra.wcl.GroupFileTransferListEntry;
import com.dortatra.wcl.GroupLocationListEntry;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class RecentEntryGroupChat.
 * <p/>
 * Introduced by a group conversation type
 */
public class RecentEntryGroupChat extends RecentEntry {
    /**
     * Read once when the class loads. When false, getView never starts reverse geocoding and
     * location rows keep the label or sent/received text built by getLocationDescription.
     */
    private static final boolean GEO_REVERSE = ModuleManager.getInstance()
                                                            .isBoolArgumentEnabled("Recent", "coordinates_to_location");

    /**
     * Subject with emoticons turned into image spans by updateGroupChatSubject. getView shows it
     * as the title only for GC_TYPE_RCS groups.
     */
    private SpannableString mSubject;
    /**
     * Group type. It decides the title and participants line in getView, whether mHasNotifications
     * can be true, and canLeave.
     */
    private GroupChatInfo.GroupChatType mType;
    /**
     * Starts as GC_STATE_NONE, so canLeave has a defined state to compare against before any entry
     * has set one.
     */
    private GroupChatInfo.GroupChatState mState = GroupChatInfo.GroupChatState.GC_STATE_NONE;
    /**
     * Comma-separated first names of the participants. The same builder is cleared and refilled on
     * each participants update instead of being replaced.
     */
    private SpannableStringBuilder mParticipantsString = new SpannableStringBuilder();
    /**
     * True only for GC_TYPE_RCS groups whose supported features include file transfer. When false,
     * updateGroupChatLastMessageStatus clears the status icon without looking at the entry.
     */
    private boolean mHasNotifications;
    /**
     * When true, the preview is the entry's text preview with emoticon images and the type
     * indicator is the chat-message icon. File, location and participants entries clear it so the
     * type-specific branches further down are reached.
     */
    private boolean mCanReplaceWithEmoticons;
    /**
     * Participant URIs in the order they were added. They feed the avatar grid and the log line in
     * getView.
     */
    private List<URI> mParticipants;
    /**
     * Last-message preview built by updateGroupChatLastMessage. It keeps its previous value when
     * an entry matches none of that method's branches.
     */
    private SpannableString mRecentEntryTextSpanned;
    /**
     * Coordinates of the latest location entry. A non-null value makes getView take the location
     * branch when GEO_REVERSE is on. updateTextEntry clears it when a message or file entry
     * arrives.
     */
    private Location mLocation;
    /**
     * Size of the participants list, shown as a count on tablets instead of the names.
     */
    private int mParticipantsCount;
    /**
     * Address from reverse geocoding. It is reset to null whenever a new location is stored, so an
     * address for older coordinates is never shown.
     */
    private String mReversedGeolocation;
    /**
     * Text view bound by the latest getView call. The asynchronous geocoding callback writes to it
     * only after checking the view tag.
     */
    private TextView mRecentEntryTextView;
    /**
     * When true, getView hides the last-message and status views. Set through setIsChatPicker.
     */
    private boolean mIsChatPicker;

    /**
     * Sets the flags to their defaults and then lets updateEntry fill in all display state from
     * the first entry. The branches in updateEntry can overwrite these defaults.
     */
    public RecentEntryGroupChat(BaseFragment fragment, Entry entry) {
        super(fragment, true);
        mLocation = null;
        mParticipantsCount = 0;
        mCanReplaceWithEmoticons = true;
        mIsChatPicker = false;
        updateEntry(entry, true);
        TAG = RecentEntryGroupChat.class.getSimpleName();
    }

    /**
     * Builds a row from group metadata only. Peer, type, state, participants and subject are set,
     * but the preview text and the location are not, and timestamps come from the group's history
     * timestamp.
     */
    public RecentEntryGroupChat(BaseFragment fragment, GroupChatInfo gcInfo) {
        super(fragment, true);
        mLocation = null;
        mParticipantsCount = 0;
        mCanReplaceWithEmoticons = true;
        mIsChatPicker = false;
        updateEntry(gcInfo);
        TAG = RecentEntryGroupChat.class.getSimpleName();
    }

    /**
     * Dispatches on the entry's concrete class. Each group branch copies subject, type, state and
     * participants and sets the emoticon and notification flags. Location entries store their
     * coordinates and file entries only clear the emoticon flag. The subject is refreshed when one
     * was found, and updateTextEntry then derives timestamps, preview and status from the flags
     * set here.
     */
    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        mEntry = entry;

        if (entry instanceof GroupChatMessageListEntry
            || entry instanceof GroupChatInfoParticipantsEntry
            || entry instanceof GroupFileTransferListEntry
            || entry instanceof GroupLocationListEntry
            || entry instanceof GroupDraftEntry
            || entry instanceof LocationEntry) {
            // Only these classes replace the peer. A FileTransferEntry or any other class keeps
            // the peer already stored.
            setPeer(entry.getPeer());
        }

        // Stays null for LocationEntry, FileTransferEntry and any unlisted class, so the subject
        // stored earlier is kept.
        String subject = null;
        if (entry instanceof GroupChatMessageListEntry) {
            GroupChatMessageListEntry gcEntry = (GroupChatMessageListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "GroupChatMessageListEntry with subject=" +
                     gcEntry.getSubject() + ";tech=" + gcEntry.getGroupChatType() + ";state=" +
                     gcEntry.getState());
            subject = gcEntry.getSubject();
            mType = gcEntry.getGroupChatType();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = true;
            // For example, an RCS group whose supported features include file transfer gives true.
            // A broadcast group gives false whatever its features are.
            mHasNotifications = mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS &&
                                FeaturesAvailability.isFeatureAvailableOnGroup(gcEntry.getSupportedFeatures(),
                                                                               CapabilityService.FILE_TRANSFER);
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupChatInfoParticipantsEntry) {
            GroupChatInfoParticipantsEntry gcEntry = (GroupChatInfoParticipantsEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "GroupChatInfoParticipantsEntry with subject=" +
                     gcEntry.getSubject() + ";tech=" + gcEntry.getGroupChatType() + ";state=" +
                     gcEntry.getState());
            subject = gcEntry.getSubject();
            mType = gcEntry.getGroupChatType();
            mState = gcEntry.getState();
            // With both flags false, a participants change leaves the preview untouched, clears
            // the status icon, and makes getEntryTypeIndicator return 0. getView then logs
            // "invalid resource" if it reaches the branches that use the indicator.
            mCanReplaceWithEmoticons = false;
            mHasNotifications = false;
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupFileTransferListEntry) {
            GroupFileTransferListEntry gcEntry = (GroupFileTransferListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "GroupFileTransferListEntry with subject=" +
                     gcEntry.getSubject() + ";tech=" + gcEntry.getGroupChatType() + ";state=" +
                     gcEntry.getState());
            subject = gcEntry.getSubject();
            mType = gcEntry.getGroupChatType();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = false;
            mHasNotifications = mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS && FeaturesAvailability
                                                .isFeatureAvailableOnGroup(gcEntry.getSupportedFeatures(),
                                                                           CapabilityService.FILE_TRANSFER);
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupLocationListEntry) {
            // Stored before updateTextEntry runs, because getLocationDescription reads mLocation
            // rather than the entry.
            mLocation = ((GroupLocationListEntry) entry).getData();
            // The new coordinates need a new lookup, so any old address is dropped.
            mReversedGeolocation = null;
            GroupLocationListEntry gcEntry = (GroupLocationListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "GroupLocationListEntry with subject=" +
                     gcEntry.getSubject() + ";tech=" + gcEntry.getGroupChatType() + ";state=" +
                     gcEntry.getState());
            subject = gcEntry.getSubject();
            mType = gcEntry.getGroupChatType();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = false;
            mHasNotifications = mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS && FeaturesAvailability
                                                .isFeatureAvailableOnGroup(gcEntry.getSupportedFeatures(),
                                                                           CapabilityService.FILE_TRANSFER);
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupDraftEntry) {
            GroupDraftEntry gcEntry = (GroupDraftEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "GroupDraftEntry with subject=" +
                     gcEntry.getSubject() + ";tech=" + gcEntry.getGroupChatType() + ";state=" +
                     gcEntry.getState());
            subject = gcEntry.getSubject();
            mType = gcEntry.getGroupChatType();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = true;
            mHasNotifications = mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS && FeaturesAvailability
                                                .isFeatureAvailableOnGroup(gcEntry.getSupportedFeatures(),
                                                                           CapabilityService.FILE_TRANSFER);
            // The draft gets emoticon images here. updateTextEntry does not cover draft entries,
            // so this value stands until another update replaces it, and getView shows it only
            // while there are no unread messages.
            mDraft = EmoticonManager.getInstance()
                                    .replaceEmoticonsWithImages(mFragment.getActivity(),
                                                                gcEntry.getContent(),
                                                                2131231156);
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof LocationEntry) {
            // A bare location entry carries no subject, type, state or participants, so those
            // fields keep their previous values.
            mLocation = ((LocationEntry) entry).getData();
            mReversedGeolocation = null;
            mCanReplaceWithEmoticons = false;
        } else if (entry instanceof FileTransferEntry) {
            // Clearing the flag lets updateTextEntry pick the sticker, vCard or file text and icon
            // for this entry.
            mCanReplaceWithEmoticons = false;
        }

        // Only the group branches set subject, so the other classes never call
        // updateGroupChatSubject.
        if (subject != null) {
            updateGroupChatSubject(subject);
        }

        // update text entry
        updateTextEntry(entry);
    }

    /**
     * Leaves mEntry, the preview, the draft and the location untouched and derives nothing from a
     * last message. Unlike updateEntry(Entry), it does not call updateTextEntry.
     */
    public void updateEntry(GroupChatInfo gcInfo) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
            TAG, "GroupChatInfo with subject=" + gcInfo.getSubject() + ";tech=" + gcInfo.getType() +
                 ";state=" + gcInfo.getState());

        setPeer(gcInfo.getUri());
        mType = gcInfo.getType();
        mState = gcInfo.getState();
        // Takes the feature check from the group info itself rather than from an entry's
        // supported-feature list.
        mHasNotifications = mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS && FeaturesAvailability
                                                .isFeatureAvailableOnGroup(gcInfo, CapabilityService.FILE_TRANSFER);

        // Fills a timestamp only while it is still null. A timestamp already set from a
        // last-message entry is not overwritten by the group's history timestamp.
        if (mRecentEntryServerTimestamp == null) {
            mRecentEntryServerTimestamp = gcInfo.getHistoryTimestamp();
        }
        if (mRecentEntryTimestamp == null) {
            mRecentEntryTimestamp = gcInfo.getHistoryTimestamp();
        }

        updateParticipants(gcInfo.getParticipants());
        updateGroupChatSubject(gcInfo.getSubject());
    }

    /**
     * Binds the cached state into the row in this order: preview text and indicator, title and
     * participants, avatar grid, muted marker, picker hiding. The base class then finishes the
     * row. Every branch sets both the text and the background, so a recycled convertView keeps
     * nothing from the row it showed before.
     */
    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
            TAG,
            "Group chat with subject=" + mSubject + ";tech=" +
            mType + "; nParticipants=" +
            (mParticipants == null ? 0 : mParticipants.size()));
        // create view and inflate it
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_group_entry_general_item,
                                           parentViewGroup,
                                           false);
        }

        // bind recent entry with the correct layout
        mRecentEntryTextView = ViewHolder.get(convertView, R.id.text_wall_msg_in_group);
        // The tag records which entry currently owns this view. Recycling can hand the view to
        // another entry before a geocoding result arrives, and the callback compares against this
        // tag.
        mRecentEntryTextView.setTag(R.id.text_wall_msg_in_group, this);

        // Draft (if there's no unread messages)
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0) {
            mRecentEntryTextView.setText(mDraft);
            int draftIcon = getDraftIcon();
            if (draftIcon != 0) {
                mRecentEntryTextView.setBackgroundResource(draftIcon);
            } else {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        } else if (mLocation != null && GEO_REVERSE) { // Location text
            // was the location already translated?
            if (!TextUtils.isEmpty(mReversedGeolocation)) {
                mRecentEntryTextView.setText(mReversedGeolocation);
            } else {
                // try to translate the location in a string
                mRecentEntryTextView.setText(mRecentEntryTextSpanned);
                translateCoordinatesToLocation(mLocation);
            }
            // The indicator comes from mEntry, the last Entry stored. A row built only from
            // GroupChatInfo has mEntry null here, and the method returns 0.
            int entryTypeIndicator = getEntryTypeIndicator(mEntry);
            if (entryTypeIndicator != 0) {
                mRecentEntryTextView.setBackgroundResource(entryTypeIndicator);
            } else {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        } else // other types of messages
        if (!TextUtils.isEmpty(mRecentEntryTextSpanned)) {
            mRecentEntryTextView.setText(mRecentEntryTextSpanned);
            int entryTypeIndicator = getEntryTypeIndicator(mEntry);
            if (entryTypeIndicator != 0) {
                mRecentEntryTextView.setBackgroundResource(entryTypeIndicator);
            } else {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        } else {
            // Empty preview: text and background are both cleared, so the recycled view shows no
            // stale message or icon.
            mRecentEntryTextView.setText("");
            mRecentEntryTextView.setBackgroundResource(0);
        }

        TextView tvSubject = ViewHolder.get(convertView, R.id.title);
        TextView tvParticipants = ViewHolder.get(convertView, R.id.text_participants_in_groupchat);

        // Broadcast groups show a fixed title and hide the participants line. RCS groups show the
        // subject and, when there are names, a participants line. Any other type, including a null
        // type, uses the participant names as the title.
        if (mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS ||
            mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
            if (mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                tvSubject.setText(R.string.recent_start_sms_broadcast);
            } else if (mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
                tvSubject.setText(mSubject);
            }
            if (tvParticipants != null) {
                // The line is hidden for broadcasts and when there are no names, for example after
                // an empty participants list.
                if (mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ||
                    TextUtils.isEmpty(mParticipantsString)) {
                    tvParticipants.setVisibility(View.GONE);
                } else {
                    tvParticipants.setVisibility(View.VISIBLE);
                    // On tablets the count goes into a formatted string. On phones the names are
                    // wrapped in parentheses: participants named A and B give "(A, B)".
                    tvParticipants.setText(DeviceUtils.isTablet()
                                           ? mFragment.getString(R.string.group_chat_participants_number,
                                                                 mParticipantsCount)
                                           : "(" + mParticipantsString + ")");
                }
            }
        } else {
            // For other group types the names become the title, so the separate participants line
            // would only repeat them.
            tvSubject.setText(mParticipantsString);
            if (tvParticipants != null) {
                tvParticipants.setVisibility(View.GONE);
            }
        }

        // Generate the avatar image
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeers(ChatUtils.createVirtualGroupChat(mParticipants));
        // The avatar grid is built from a virtual group made of mParticipants, using the shape and
        // placeholder style read from the chat_avatar_style theme attribute.
        ContactPhotoView ivGroupPicture = ViewHolder.get(convertView, R.id.iv_platform_indicator);
        AvatarGridBuilder.start(params, ivGroupPicture);

        // Muted chat
        View mutedView = ViewHolder.get(convertView, R.id.chat_item_muted);
        // Mute state is looked up by peer. Without a peer, or without the view in this layout, the
        // marker keeps whatever visibility it had.
        if (mutedView != null && mPeer != null) {
            mutedView.setVisibility(ChatManager.getInstance().isGroupChatMuted(mPeer)
                                    ? View.VISIBLE
                                    : View.GONE);
        }

        // In picker mode the text and status views turn INVISIBLE, not GONE, so they still take
        // their space in the row.
        if (mIsChatPicker) {
            convertView.findViewById(R.id.text_wall_msg_in_group).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.recent_entry_message_status).setVisibility(View.INVISIBLE);
        }

        // The base class receives the view after all group-specific binding is done.
        return super.getView(convertView, inflater, parentViewGroup);
    }

    /**
     * True only when the incoming entry's history timestamp is strictly later than the stored
     * server timestamp. An entry with an equal timestamp does not replace the row.
     */
    @Override
    public boolean shouldUpdateRecentEntry(Entry entry) {
        return mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    /**
     * Highlighted only when all three hold: an entry is stored, it has not been displayed, and the
     * unread count is above 0. Otherwise the normal style is applied.
     */
    @Override
    protected void setViewUI(View convertView) {
        if (mEntry != null && !mEntry.isDisplayed() && mUnreadMessagesCount > 0) {
            setHighlightStyle(convertView);
        } else {
            setNormalStyle(convertView);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see RecentEntry#setHighlightStyle(View)
     */
    @Override
    public void setHighlightStyle(View convertView) {
        // Applies the highlight attribute to the subject, participants, last-message and timestamp
        // views in turn. setNormalStyle has the same layout with the non-highlight attributes.
        FontTextView fontTextview;
        // Subject
        fontTextview = ViewHolder.get(convertView, R.id.title);
        setEntryStyle(fontTextview, R.attr.textViewGroupChatListSubjectHighlight);
        // Participants
        fontTextview = ViewHolder.get(convertView, R.id.text_participants_in_groupchat);
        setEntryStyle(fontTextview,
                      R.attr.textViewGroupChatListParticipantsHighlight);
        // Last message
        fontTextview = ViewHolder.get(convertView, R.id.text_wall_msg_in_group);
        setEntryStyle(fontTextview,
                      R.attr.textViewChatListLastMessageGroupHighlight);
        // Timestamp
        fontTextview = ViewHolder.get(convertView, R.id.msg_recent_timestamp);
        setEntryStyle(fontTextview,
                      R.attr.textViewChatListLastMessageTimestampHighlight);
    }

    /**
     * {@inheritDoc}
     *
     * @see RecentEntry#setNormalStyle(View)
     */
    @Override
    public void setNormalStyle(View convertView) {
        // Mirrors setHighlightStyle with the normal attributes, so the two together cover the same
        // four views.
        FontTextView fontTextview;
        // Subject
        fontTextview = ViewHolder.get(convertView, R.id.title);
        setEntryStyle(fontTextview,
                      R.attr.textViewGroupChatListSubject);
        // Participants
        fontTextview = ViewHolder.get(convertView, R.id.text_participants_in_groupchat);
        setEntryStyle(fontTextview,
                      R.attr.textViewGroupChatListParticipants);
        // Last message
        fontTextview = ViewHolder.get(convertView, R.id.text_wall_msg_in_group);
        setEntryStyle(fontTextview,
                      R.attr.textViewChatListLastMessageGroup);
        // Timestamp
        fontTextview = ViewHolder.get(convertView, R.id.msg_recent_timestamp);
        setEntryStyle(fontTextview,
                      R.attr.textViewChatListLastMessageTimestamp);
    }

    /**
     * Converts the participant set to a URI list in the set's iteration order, which becomes the
     * order of the names and avatars.
     */
    private void updateParticipants(Set<GroupChatParticipant> participants) {
        List<URI> participantsUri = new ArrayList<>();
        for (GroupChatParticipant participant : participants) {
            participantsUri.add(participant.getUri());
        }
        updateParticipants(participantsUri);
    }

    /**
     * The list is stored as given. The count and the name string are rebuilt from it: participants
     * A, B and C give "A, B, C" with a count of 3, and an empty list gives an empty string with a
     * count of 0.
     */
    private void updateParticipants(List<URI> participants) {
        mParticipants = participants;
        mParticipantsString.clear();
        mParticipantsCount = mParticipants.size();
        for (URI uri : mParticipants) {
            // Adds the separator only before the second and later names, so the string never
            // starts or ends with a comma.
            if (mParticipantsString.length() > 0) {
                mParticipantsString.append(", ");
            }
            ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(uri);
            // Only the first name goes into the list, which keeps the string short in the row.
            nameParams.setIncludeSurname(false);
            CharSequence contactName = ContactNameFormatter.start(nameParams);
            mParticipantsString.append(contactName);
        }
    }

    /**
     * Build the spannable string that represents the last message of the group chat
     *
     * @param entry {@link Entry} message entry
     */
    private void updateGroupChatLastMessage(Entry entry) {
        // draft
        loadDraft(entry);

        // if any emoticon can replace with images
        if (mCanReplaceWithEmoticons) {
            // The emoticon flag is checked first, so any entry with the flag set uses its text
            // preview whatever its class. Participants entries and unlisted classes with the flag
            // cleared match no branch and keep the previous preview.
            mRecentEntryTextSpanned = EmoticonManager.getInstance()
                                                     .replaceEmoticonsWithImages(mFragment.getActivity(),
                                                                                 entry.getTextPreview(),
                                                                                 2131231156);
        } else if (entry instanceof GroupLocationListEntry || entry instanceof LocationEntry) {
            // Reads mLocation, which updateEntry has just set for both location classes, rather
            // than reading the entry again.
            mRecentEntryTextSpanned = new SpannableString(getLocationDescription(mLocation));
        } else if (entry instanceof GroupFileTransferListEntry) {
            // The sticker check uses the file type and the vCard check uses the file name. A file
            // that passes both is described as a sticker, because the sticker check comes first.
            GroupFileTransferListEntry gcEntry = (GroupFileTransferListEntry) entry;
            // check if it's a sticker
            if (MimeTypeUtils.isStickerType(gcEntry.getData().getFileType())) {
                // check if it's incoming or outgoing
                if (gcEntry.isIncoming()) {
                    // Received sticker
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_filetransfer_sticker_received_network_description));
                } else {
                    // Sent sticker
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_filetransfer_sticker_sent_network_description));
                }
            } // check if it's a vcard
            else if (MimeTypeUtils.isVCardType(gcEntry.getData().getFileName())) {
                // check if it's incoming or outgoing
                if (gcEntry.isIncoming()) {
                    // Received vcard
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_vcard_received_network_description));
                } else {
                    // Sent vcard
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_vcard_sent_network_description));
                }
            } // other file
            else {
                // Any file that is neither a sticker nor a vCard gets the generic file
                // description, with no incoming/outgoing distinction.
                mRecentEntryTextSpanned =
                        new SpannableString(WmcApplication.getContext()
                                                          .getString(R.string.feature_filetransfer_default_network_description));
            }
        } else if (entry instanceof FileTransferEntry) {
            // Same mapping as the group file branch: sticker by type, then vCard by name, each
            // split by direction, then the generic text.
            FileTransferEntry ft = (FileTransferEntry) entry;
            // check if it's a sticker
            if (MimeTypeUtils.isStickerType(ft.getData().getFileType())) {
                // check if it's incoming or outgoing
                if (ft.isIncoming()) {
                    // Received sticker
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_filetransfer_sticker_received_network_description));
                } else {
                    // Sent sticker
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_filetransfer_sticker_sent_network_description));
                }
            } // check if it's a vcard
            else if (MimeTypeUtils.isVCardType(ft.getData().getFileName())) {
                // check if it's incoming or outgoing
                if (ft.isIncoming()) {
                    // Received vcard
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_vcard_received_network_description));
                } else {
                    // Sent vcard
                    mRecentEntryTextSpanned =
                            new SpannableString(WmcApplication.getContext()
                                                              .getString(R.string.feature_vcard_sent_network_description));
                }
            } // other file
            else {
                // Generic description for a single file entry that is neither a sticker nor a
                // vCard.
                mRecentEntryTextSpanned =
                        new SpannableString(WmcApplication.getContext()
                                                          .getString(R.string.feature_filetransfer_default_network_description));
            }
        }
    }

    /**
     * Get the correct icon to represent the last message status of the group chat
     *
     * @param entry {@link Entry} message entry
     */
    private void updateGroupChatLastMessageStatus(Entry entry) {
        // A theme attribute lets the chat list turn off status icons for every row.
        boolean showDisplayNotification =
                BaseActivity.getAttributeBoolean(R.attr.show_display_notification_on_chat_list);

        // Without group file-transfer support or with the theme switch off, the status is cleared
        // before the entry type is read.
        if (!mHasNotifications || !showDisplayNotification) {
            mRecentEntryMessageStatus = 0;
            return;
        }

        // get type
        switch (entry.getType()) {
            // This type code carries a GroupChatMessage as its data. Only the failed state sets an
            // icon, and every other state clears it.
            case 8:
                GroupChatMessage gim = (GroupChatMessage) entry.getData();
                InstantMessageWrapper.InstantMessageWrapperState gimState =
                        InstantMessageWrapper.getGCMessageState(gim);
                if (gimState == InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED) {
                    mRecentEntryMessageStatus = BaseActivity.getAttributeId(R.attr.iconFailedMessage);
                } else {
                    mRecentEntryMessageStatus = 0;
                }
                break;
            // Both type codes carry a FileTransferInfo. As with messages, only a failed transfer
            // shows the failed icon.
            case 128:
            case 2048:
                FileTransferInfo ft = (FileTransferInfo) entry.getData();
                InstantMessageWrapper.InstantMessageWrapperState ftState =
                        InstantMessageWrapper.getFTState(ft);
                if (ftState == InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED) {
                    mRecentEntryMessageStatus = BaseActivity.getAttributeId(R.attr.iconFailedMessage);
                } else {
                    mRecentEntryMessageStatus = 0;
                }
                break;
            // Any other type code clears the status, so an icon from an earlier entry is not
            // carried over.
            default:
                mRecentEntryMessageStatus = 0;
        }
    }

    /**
     * Update the group chat subject, replacing emoticons with images
     *
     * @param subject subject of group chat
     */
    private void updateGroupChatSubject(String subject) {
        // The raw subject goes through ChatManager first, and the display subject is whatever it
        // returns for this input. Emoticons are then turned into image spans.
        String finalSubject = ChatManager.getInstance().getGroupChatSubject(subject);

        mSubject = EmoticonManager.getInstance()
                                  .replaceEmoticonsWithImages(mFragment.getActivity(),
                                                              finalSubject,
                                                              2131231159);
    }

    /**
     * Always overwrites both timestamps from the entry. Preview and status are recomputed only for
     * the classes listed below, so a GroupDraftEntry moves the timestamps but keeps the old
     * preview. GroupChatMessageEntry is handled here even though updateEntry has no branch for it.
     */
    public void updateTextEntry(Entry entry) {
        mRecentEntryServerTimestamp = entry.getHistoryTimestamp();
        mRecentEntryTimestamp = entry.getTimestamp();

        // Message entries turn emoticon handling back on. Without this, a message arriving after a
        // file or location entry would be described with the file or location text.
        if (entry instanceof GroupChatMessageEntry ||
            entry instanceof GroupChatMessageListEntry) {
            mCanReplaceWithEmoticons = true;
        }
        // A newer message or file replaces a location as the last item, so the coordinates and
        // address are dropped. Otherwise getView would keep taking the location branch.
        if (entry instanceof GroupChatMessageEntry || entry instanceof GroupChatMessageListEntry
            || entry instanceof GroupFileTransferListEntry || entry instanceof FileTransferEntry) {
            mLocation = null;
            mReversedGeolocation = null;
        }
        if (entry instanceof GroupChatMessageListEntry ||
            entry instanceof GroupChatInfoParticipantsEntry ||
            entry instanceof GroupChatMessageEntry ||
            entry instanceof GroupFileTransferListEntry
            || entry instanceof GroupLocationListEntry
            || entry instanceof FileTransferEntry
            || entry instanceof LocationEntry) {
            // If group message, update last message text and status
            updateGroupChatLastMessage(entry);
            // Runs after the preview is built and reads mHasNotifications as set by updateEntry.
            updateGroupChatLastMessageStatus(entry);
        }
    }

    /**
     * Copies the library coordinates into a platform Location and requests reverse geocoding. The
     * callback can arrive after the row's view has been rebound to another entry.
     */
    private void translateCoordinatesToLocation(Location location) {
        android.location.Location newLocation = new android.location.Location("");
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());

        LocationController locationController = new LocationController();
        locationController.reverseGeocodingLocation(mFragment.getActivity(),
                                                    newLocation,
                                                    new LocationReverseGeocodingLocationCallback() {
                                                        @Override
                                                        public void onReverseGeocodingLocation(
                                                                String address) {
                                                            // An empty result leaves mReversedGeolocation empty,
                                                            // so the next getView starts another lookup.
                                                            if (!TextUtils.isEmpty(address)) {
                                                                mReversedGeolocation = address;
                                                                // Writes the address only if the last-bound view is
                                                                // still tagged with this entry. The address is
                                                                // cached either way for the next getView.
                                                                if (mRecentEntryTextView != null
                                                                    && mRecentEntryTextView.getTag(R.id.text_wall_msg_in_group)
                                                                       == RecentEntryGroupChat.this) {
                                                                    mRecentEntryTextView.setText(address);
                                                                }
                                                            }
                                                        }
                                                    });
    }

    /**
     * A non-empty label wins. Otherwise the text depends on direction, received or sent.
     */
    private String getLocationDescription(Location location) {
        // first check with label (if exists)
        return !TextUtils.isEmpty(location.getLocationLabel()) ? location.getLocationLabel()
                                                               : location.isIncoming()
                                                                 ? WmcApplication
                                                                         .getContext()
                                                                         .getString(R.string.feature_locationshare_received_network_description)
                                                                 : WmcApplication
                                                                         .getContext()
                                                                         .getString(R.string.feature_locationshare_sent_network_description);
    }

    /**
     * Get the correct icon to represent the last message of the group chat
     *
     * @param entry {@link Entry} message entry
     * @return icon resource id to be set to the entry
     */
    private int getEntryTypeIndicator(Entry entry) {
        // Uses the same order of checks as updateGroupChatLastMessage, so the icon matches the
        // preview text. It returns 0 for a null entry or an unmatched class, which getView logs as
        // an invalid resource.
        int resId = 0;
        if (entry == null) {
            ReportManagerAPI.warn(TAG, "invalid entry type, returning 0");
        } else if (mCanReplaceWithEmoticons) {
            resId = BaseActivity.getAttributeId(R.attr.iconChatMessage);
        } else if (entry instanceof GroupLocationListEntry || entry instanceof LocationEntry) {
            resId = BaseActivity.getAttributeId(R.attr.iconLocationShare);
        } else if (entry instanceof GroupFileTransferListEntry) {
            GroupFileTransferListEntry gcEntry = (GroupFileTransferListEntry) entry;
            // check if it's a sticker
            if (MimeTypeUtils.isStickerType(gcEntry.getData().getFileType())) {
                resId = BaseActivity.getAttributeId(R.attr.iconSticker);
            } // check if it's a vcard
            else if (MimeTypeUtils.isVCardType(gcEntry.getData().getFileName())) {
                resId = BaseActivity.getAttributeId(R.attr.iconVcardShare);
            } // other file
            else {
                resId = BaseActivity.getAttributeId(R.attr.iconFileTransfer);
            }
        } else if (entry instanceof FileTransferEntry) {
            FileTransferEntry ft = (FileTransferEntry) entry;
            // check if it's a sticker
            if (MimeTypeUtils.isStickerType(ft.getData().getFileType())) {
                resId = BaseActivity.getAttributeId(R.attr.iconSticker);
            } // check if it's a vcard
            else if (MimeTypeUtils.isVCardType(ft.getData().getFileName())) {
                resId = BaseActivity.getAttributeId(R.attr.iconVcardShare);
            } // other file
            else {
                resId = BaseActivity.getAttributeId(R.attr.iconFileTransfer);
            }
        }

        return resId;
    }

    /**
     * The adapter uses this ordinal to hand out only convertViews inflated from this group layout.
     */
    @Override
    public int getViewType() {
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL_GROUP.ordinal();
    }

    /**
     * Check if user is allowed to leave the group chat
     *
     * @return true if yes; false otherwise
     */
    public boolean canLeave() {
        // Only RCS groups that are not closed can be left. Broadcast groups, other types, and a
        // null type all return false.
        return mType == GroupChatInfo.GroupChatType.GC_TYPE_RCS && mState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
    }

    /**
     * Takes effect on the next getView call.
     */
    public void setIsChatPicker(boolean isChatPicker) {
        mIsChatPicker = isChatPicker;
    }
}
