/*
 * Renders a chat balloon for a shared location and keeps its progress display in step with the
 * underlying transfer. getEntryView takes the Location from the first entry, and getLocationView
 * inflates a left or right layout when no recycled view is given and sets the label. It then
 * dispatches on direction and transfer state to small helpers that show or hide the progress bar,
 * the pending bar, the resend/resume button and the map placeholder or static map. Helpers for
 * idle, connecting and transferring states subscribe this object to progress events for the
 * transfer id. The transferred and failed helpers and doOnEntryDisappeared unsubscribe it.
 * onEventFileTransferProgress redraws the bar on the UI thread through mView, and click handlers
 * open the location in another activity or retry the share.
 */
package com.calmetra.wmc.chats.object;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.AbstractImageWork;
import com.calmetra.wmc.storage.cache.ImageWork;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

/**
 * Class to manage location file transfers to be shown on
 * a chat view
 */
public class MessageEntryLocation extends MessageEntry implements FileTransferAPI.EventFileTransferProgressCallback {

    /**
     * Wraps one entry; TAG names this class in debug logs such as the trace in
     * onEventFileTransferProgress.
     */
    public MessageEntryLocation(BaseChatFragment _ChatFragment, Entry _Message) {
        super(_ChatFragment, _Message);
        TAG = "MessageEntryLocation";
    }

    /**
     * Wraps several entries, but only the first one is read when the view is built.
     */
    public MessageEntryLocation(BaseChatFragment _ChatFragment,
            List<Entry> _Messages) {
        super(_ChatFragment, _Messages);
        TAG = "MessageEntryLocation";
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        // Only the first entry is rendered, and it must be a LocationEntry or the cast throws
        // ClassCastException.
        Location location = ((LocationEntry) mMessages.get(0)).getData();
        return getLocationView(position, convertView, parent, inflater, chatAdapter, location);
    }

    @Override
    protected View getBalloonWrapperView(View mView) {
        // Incoming and outgoing layouts use different wrapper ids, so the first entry's direction
        // picks which one to look up.
        Entry message = mMessages.get(0);
        return message.isIncoming() ? mView.findViewById(R.id.balloonWrapperLeft)
                                    : mView.findViewById(R.id.balloonWrapperRight);
    }

    /**
     * Sets all components of the location balloon.
     */
    private View getLocationView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter, Location file) {

        // A recycled view is reused as it is, so it must already have the layout for this
        // direction; getViewType reports separate incoming and outgoing types so a recycling list
        // can keep the two layouts apart.
        if (convertView == null) {
            if (file.isIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_location, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_location, parent, false);
            }
        }

        // The label is set on every bind because a recycled view still shows the text of the entry
        // it held before.
        setLocationLabel(convertView, file);

        if (file.isIncoming()) {
            setIncomingLocationViewComponents(convertView, file, position);
        } else {
            setOutgoingLocationViewComponents(convertView, file, position);
        }

        // Listeners are reset on every bind so a recycled view does not keep handlers bound to a
        // previous entry.
        setClickListeners(convertView);

        setSelected(mChatFragment, convertView, position, chatAdapter);

        return convertView;
    }

    /**
     * Sets all components of the incoming location balloon.
     * @param convertView the view to set up
     * @param ftInfo file transfer to get info and set up the view
     * @param position position in the list
     */
    protected void setIncomingLocationViewComponents(View convertView, Location ftInfo, int position) {
        TextView txtMessageStatus = ViewHolder.get(convertView, R.id.status);
        ImageView imgSentAtStatus = ViewHolder.get(convertView, R.id.img_sent_at_status);
        // Incoming balloons use the sent-at icon, while the outgoing path sets the read-at icon
        // instead.
        setSentAtStatus(ftInfo, imgSentAtStatus);
        setMessageStatus(txtMessageStatus,
                         InstantMessageWrapper.getFTState(ftInfo),
                         TechUtils.isXms(ftInfo.getTech()));

        // The status text is replaced with the string from getMessageStatus: a formatted time,
        // prefixed with a coloured indicator for SMS peers.
        txtMessageStatus.setText(getMessageStatus(ftInfo));

        // Failed, cancelled and expired share one failed look; idle and queued show progress;
        // pending accept and pending resume show only the placeholder. A state without a case gets
        // no state-specific setup.
        switch (ftInfo.getState()) {
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                setFtStateIncomingFailed(convertView, ftInfo, position);
                break;
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
                setFtStateIncomingIdle(convertView, ftInfo);
                break;
            case FT_STATE_PENDING_ACCEPT:
            case FT_STATE_PENDING_RESUME:
                setFtStateIncomingTransferQueue(convertView);
                break;
            case FT_STATE_CONNECTING:
                setFtStateIncomingConnecting(convertView, ftInfo);
                break;
            case FT_STATE_TRANSFERRING:
                setFtStateIncomingTransferring(convertView, ftInfo);
                break;
            case FT_STATE_TRANSFERRED:
                setFtStateIncomingTransferred(convertView, ftInfo);
                break;
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
                setFtStateIncomingDelivered(convertView, ftInfo);
                break;
        }
    }

    /**
     * Sets all components of the outgoing location balloon.
     * @param convertView the view to set up
     * @param ftInfo file transfer to get info and set up the view
     * @param position position in the list
     */
    protected void setOutgoingLocationViewComponents(View convertView, Location ftInfo, int position) {
        TextView txtMessageStatus = ViewHolder.get(convertView, R.id.status);

        // The static map is requested before the switch for every outgoing state, so outgoing
        // balloons never show the waiting placeholder the incoming path uses.
        setImageStaticMap(convertView, ftInfo);
        ImageView imgReadAtStatus = ViewHolder.get(convertView, R.id.img_read_at_status);
        setReadAtStatus(WmcApplication.getContext(), ftInfo, imgReadAtStatus);
        setMessageStatus(txtMessageStatus,
                         InstantMessageWrapper.getFTState(ftInfo),
                         TechUtils.isXms(ftInfo.getTech()));

        txtMessageStatus.setText(getMessageStatus(ftInfo));

        // Unlike the incoming path, pending resume has its own handler that offers the resume
        // button, and the transferred and delivered handlers do not touch the map image.
        switch (ftInfo.getState()) {
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                setFtStateOutgoingFailed(convertView, ftInfo, position);
                break;
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
                setFtStateOutgoingIdle(convertView, ftInfo);
                break;
            case FT_STATE_PENDING_ACCEPT:
                setFtStateOutgoingTransferQueue(convertView);
                break;
            case FT_STATE_PENDING_RESUME:
                setFtStateOutgoingPendingResume(convertView, ftInfo, position);
                break;
            case FT_STATE_CONNECTING:
                setFtStateOutgoingConnecting(convertView, ftInfo);
                break;
            case FT_STATE_TRANSFERRING:
                setFtStateOutgoingTransferring(convertView, ftInfo);
                break;
            case FT_STATE_TRANSFERRED:
                setFtStateOutgoingTransferred(convertView);
                break;
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                setFtStateOutgoingDelivered(convertView);
                break;
        }
    }

    /**
     * Subscribing with the transfer id routes this transfer's progress events to
     * onEventFileTransferProgress. The bar is seeded with the current progress so it has a value
     * before the first event arrives.
     */
    private void setFtStateIncomingIdle(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView,
                FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        setImagePlaceHolder(convertView);
    }

    /**
     * While waiting for accept or resume there is no progress bar, only the generic map
     * placeholder.
     */
    private void setFtStateIncomingTransferQueue(View convertView) {

        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        setImagePlaceHolder(convertView);
    }

    /**
     * Handled the same way as idle: subscribe, show the current progress and keep the placeholder
     * until the map is available.
     */
    private void setFtStateIncomingConnecting(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView,
                FileTransferUtils.calculateFileTransferProgress(ftInfo));

        hideResendResumeButton(convertView);
        setImagePlaceHolder(convertView);
    }


    /**
     * Each rebind while transferring subscribes again with the same id and refreshes the bar from
     * the stored progress.
     */
    private void setFtStateIncomingTransferring(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView,
                FileTransferUtils.calculateFileTransferProgress(ftInfo));

        hideResendResumeButton(convertView);
        setImagePlaceHolder(convertView);
    }

    /**
     * Once the transfer is complete, progress events are no longer needed, so the subscription is
     * dropped before the real map is requested.
     */
    private void setFtStateIncomingTransferred(View convertView, Location ftInfo) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        setImageStaticMap(convertView, ftInfo);
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
    }

    /**
     * Delivered or displayed incoming locations show the map with no progress UI; no subscription
     * change is made here.
     */
    private void setFtStateIncomingDelivered(View convertView, Location ftInfo) {
        setImageStaticMap(convertView, ftInfo);
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
    }

    /**
     * The failed placeholder replaces the map. For incoming transfers showResendResumeButton ends
     * up hiding the button, because it only offers it for outgoing transfers.
     */
    private void setFtStateIncomingFailed(View convertView, Location ftInfo, int position) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        showResendResumeButton(convertView, ftInfo, position);
        setImageFailedPlaceHolder(convertView);
    }

    /**
     * The map was already requested by the caller, so only the progress bar and subscription are
     * added.
     */
    private void setFtStateOutgoingIdle(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
    }

    /**
     * Pending resume hides both bars and offers the button that resumes or resends the share.
     */
    private void setFtStateOutgoingPendingResume(View convertView, Location ftInfo, int position) {

        hideProgressPendingBar(convertView);
        hideProgressBar(convertView);
        showResendResumeButton(convertView, ftInfo, position);
    }

    /**
     * Waiting for the peer to accept shows the pending bar; in this class that also reveals the
     * pending background over the map.
     */
    private void setFtStateOutgoingTransferQueue(View convertView) {

        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        showProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
    }

    /**
     * Subscribes and seeds the bar the same way as the idle and transferring states.
     */
    private void setFtStateOutgoingConnecting(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView,
                FileTransferUtils.calculateFileTransferProgress(ftInfo));

        hideResendResumeButton(convertView);
        hideResendResumeButton(convertView);
    }

    private void setFtStateOutgoingTransferring(View convertView, Location ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView,
                FileTransferUtils.calculateFileTransferProgress(ftInfo));

        hideResendResumeButton(convertView);
    }

    /**
     * The transfer is complete, so the subscription is dropped and every progress element and the
     * button are cleared.
     */
    private void setFtStateOutgoingTransferred(View convertView) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);

        hideProgressPendingBar(convertView);
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
    }

    /**
     * Clears the same elements as the transferred state, without touching the subscription.
     */
    private void setFtStateOutgoingDelivered(View convertView) {
        hideProgressPendingBar(convertView);
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
    }

    /**
     * Drops the subscription and hides both bars before offering a retry through
     * showResendResumeButton.
     */
    private void setFtStateOutgoingFailed(View convertView, Location ftInfo, int position) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressPendingBar(convertView);
        hideProgressBar(convertView);
        showResendResumeButton(convertView, ftInfo, position);
    }

    @Override
    protected boolean showResendResumeButton(View convertView, FileTransferInfo ftInfo, int position) {
        // Returns true only when the button was made visible; in every other case the button is
        // hidden and false is returned.
        boolean resendButtonShow = false;

        URI aux;
        // In a group chat the peer is the group URI, so the sender from getFrom is the one checked
        // against the block list.
        if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {
            aux = ftInfo.getFrom();
        } else {
            aux = ftInfo.getPeer();
        }

        // The button is offered only for outgoing transfers in a chat that is not a closed group
        // chat and whose counterpart is not blocked.
        if (!isGroupChatClosed() &&
            !ftInfo.isIncoming() &&
            !BlackListManager.getInstance().isBlocked(aux)) {

            // The button starts as a ViewStub. The first inflate replaces the stub in the
            // hierarchy, so on later binds of the same view the stub id finds nothing and the
            // button is looked up by its own id.
            ViewStub resendButton = ((ViewStub) convertView.findViewById(R.id.btnFTResendResumeStub));
            View button;
            if (resendButton != null) {
                button = resendButton.inflate();
            } else {
                button = ViewHolder.get(convertView, R.id.btnFTResendResume);
            }
            button.setVisibility(View.VISIBLE);

            // A new listener is set on each bind so it captures this bind's ftInfo and position,
            // not those of an entry the view showed earlier.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Transfers with no tech or the MSRP tech are resumed by id through the
                    // geolocation API; every other tech is resent through the fragment with the
                    // list position and the tech.
                    if (ftInfo.getTech() == FileTransferInfo.Tech.FT_TECH_NONE || ftInfo.getTech() == FileTransferInfo.Tech.FT_TECH_MSRP) {
                        GeolocationAPI.resumeLocationShare(ftInfo.getId());
                    } else {
                        mChatFragment.resendLocation(position, ftInfo.getTech());
                    }
                }
            });

            resendButtonShow = true;
        } else {
            hideResendResumeButton(convertView);
        }
        return resendButtonShow;
    }

    @Override
    protected void showProgressPendingBar(View convertView) {
        // Adds the map-specific pending background on top of what the base class shows.
        super.showProgressPendingBar(convertView);

        showPendingBackground(convertView);
    }

    @Override
    protected void hideProgressPendingBar(View convertView) {
        // Hides the pending background together with the base pending bar so neither is left on a
        // recycled view.
        super.hideProgressPendingBar(convertView);

        hidePendingBackground(convertView);
    }

    /**
     * Sets the label of the location balloon with the place name or
     * whose location is being shown.
     * @param convertView view to get the components
     * @param ftInfo file transfer to get URI
     */
    protected void setLocationLabel(View convertView, Location ftInfo) {
        // A place with a non-empty label shows that label. Otherwise an incoming location shows
        // the received-location text with the sender's display name, and an outgoing one shows the
        // string for the user.
        TextView txtLabel = (TextView) ViewHolder.get(convertView, R.id.txt_location);
        if (ftInfo.getLocationType() == Location.LocationType.LOC_PLACE && !TextUtils
                .isEmpty(ftInfo.getLocationLabel())) {
            txtLabel.setText(ftInfo.getLocationLabel());
        } else if (ftInfo.isIncoming()) {
            // Get the peer information
            URI peer = ftInfo.getPeer();
            // In a group chat the peer is the group itself, so the actual sender from getFrom is
            // used for the name.
            if (GroupChatUtils.isGroupChatURI(peer)) {
                peer = ftInfo.getFrom();
            }

            ContactNameFormatter.Params params =
                    new ContactNameFormatter.Params().setPeer(peer);

            String friendlyName = ContactNameFormatter.start(params).toString();

            String text = mChatFragment.getString(R.string.label_received_current_location, friendlyName);
            txtLabel.setText(text);
        } else {
            txtLabel.setText(mChatFragment.getString(R.string.location_me));
        }
    }

    /**
     * Sets the click listeners of the components of the location balloon
     * that must have a different behaviour from the parent view.
     * @param convertView view to get the components
     */
    protected void setClickListeners(View convertView) {
        // Long press opens the background selection dialog and returns true to consume the event,
        // so no click follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onLongClick(View v) {

                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // A tap on the balloon goes to emptySpaceClicked; the map image gets its own listener only
        // when the static map is shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptySpaceClicked();
            }
        });
    }

    /**
     * Shows the pending background in the location balloon.
     * @param convertView view to get the components
     */
    private void showPendingBackground(View convertView) {
        // The null check lets this run on layouts that have no pending background view.
        View background = ViewHolder.get(convertView, R.id.map_pending_background);
        if (background != null) {
            background.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the pending background in the location balloon.
     * @param convertView view to get the components
     */
    private void hidePendingBackground(View convertView) {
        View background = ViewHolder.get(convertView, R.id.map_pending_background);
        if (background != null) {
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the place-holder in the location balloon replacing the
     * static map image while it is not available.
     * @param convertView view to get the components
     */
    private void setImagePlaceHolder(View convertView) {
        // Clears the previous bitmap so a recycled view does not keep another entry's map, and
        // removes the map click so the placeholder cannot open a location.
        ImageView mapView = (ImageView) ViewHolder.get(convertView, R.id.imageStaticMap);
        mapView.setImageBitmap(null);
        mapView.setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageLocationSample));
        mapView.setOnClickListener(null);
    }

    /**
     * Shows the failed place-holder in the location balloon replacing
     * the static map image while it is not valid.
     * @param convertView view to get the components
     */
    private void setImageFailedPlaceHolder(View convertView) {
        // Same clearing as the regular placeholder, but with the failed-map drawable from the
        // theme.
        ImageView mapView = (ImageView) ViewHolder.get(convertView, R.id.imageStaticMap);
        mapView.setImageBitmap(null);
        mapView.setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageLocationSampleFailed));
        mapView.setOnClickListener(null);
    }

    /**
     * Shows the static map of the location balloon.
     * @param convertView view to get the components
     * @param ftInfo file transfer to get latitude and longitude for the image
     */
    private void setImageStaticMap(View convertView, Location ftInfo) {
        // The old bitmap is cleared first so it does not show while the new image loads.
        ImageView mapView = (ImageView) ViewHolder.get(convertView, R.id.imageStaticMap);
        mapView.setImageBitmap(null);

        // The image work is built with the transfer id and a map URL from the location's latitude
        // and longitude; the placeholder and error drawables come from theme attributes.
        AbstractImageWork work =
                new ImageWork(mChatFragment.getActivity().getApplicationContext(), ftInfo.getId())
                        .filePath(LocationUtils.getGoogleMapURL(ftInfo.getLatitude(), ftInfo.getLongitude()))
                        .placeHolder(BaseActivity.getAttributeId(R.attr.imageLocationSample))
                        .errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageLocationSampleFailed))
                        .view(mapView);

        mChatFragment.getImageFetcher().execute(work);

        // Only a view that shows the real map gets the click that opens the location.
        mapView.setOnClickListener(setOnMapClickListener(ftInfo));
    }

    /**
     * Sets the click listener to do specific behaviour when clicking the
     * location balloon.
     */
    private View.OnClickListener setOnMapClickListener(final Location location) {
        // The listener captures the Location passed in, so a tap opens the location of the bind
        // that set it.
        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocation(location);
            }
        };
        return onclick;
    }

    /**
     * Opens the location.
     */
    private void openLocation(Location ftInfo) {

        Intent intent;
        String label;
        URI mPeer;

        //Get the peer to open location and the label, if exists.
        label = ftInfo.getLocationLabel();

        // The peer is the sender for incoming locations, or the group member from getFrom in group
        // chats, and the user's own number for outgoing ones. If none is found, nothing opens.
        boolean groupChat = GroupChatUtils.isGroupChatURI(ftInfo.getPeer());
        boolean incommingLocation = ftInfo.isIncoming();

        if (incommingLocation) {
            if (groupChat) {
                mPeer = ftInfo.getFrom();
            } else {
                mPeer = ftInfo.getPeer();
            }
        } else {
            mPeer = Utils.getMyPhoneNumber();
        }

        // Open location
        if (mPeer != null) {

            // A null, empty or whitespace-only label falls back to the contact name for incoming
            // locations or the string for the user for outgoing ones; for example a label of two
            // spaces trims to empty and is replaced.
            if (label == null || TextUtils.isEmpty(label.trim())) {

                ContactNameFormatter.Params params =
                        new ContactNameFormatter.Params().setPeer(mPeer);

                if (incommingLocation) {
                    label = ContactNameFormatter.start(params).toString();
                } else {
                    label = mChatFragment.getString(R.string.location_me);
                }

            }
            // The intent gets the resolved label and the location; the peer URI is then added as
            // an extra under the key used by the opened screen.
            intent = IntentCreator.Location.openLocation(mChatFragment.getActivity(), label, ftInfo);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_PEER", mPeer);
            if (mChatFragment != null) {
                mChatFragment.startActivityForResult(intent, 27);
            }
        }
    }

    @Override
    public int getViewType() {

        // Incoming and outgoing return different ordinals so list recycling never hands a left
        // layout to a right balloon or the reverse.
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_OUTGOING).ordinal();
    }

    @Override
    public CharSequence getMessageStatus(FileTransferInfo aFileTransferInfo) {
        SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();

        // Only peers whose URI scheme maps to the SMS schema get the indicator, followed by one
        // space.
        if (URIUtils.Schema.SCHEMA_SMS
                .equals(URIUtils.Schema.fromString(aFileTransferInfo.getPeer().getScheme()))) {
            String indicator =
                    mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));

            int indicatorColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
            ftMessageStatus.append(StringFormatter.colorize(indicator, indicatorColor));
            ftMessageStatus.append(" ");
        }
        // Incoming entries use the history timestamp only when the Recent module flag
        // show_sent_at_read_at_single_chat is on, and the plain timestamp otherwise; outgoing
        // entries always use the history timestamp.
        if (aFileTransferInfo.isIncoming()) {
            ModuleManager moduleManager = ModuleManager.getInstance();
            boolean showSentAtAndReadAt =
                    moduleManager.isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");

            if (showSentAtAndReadAt) {
                ftMessageStatus.append(
                        Utils.getSimpleFormatedTime(aFileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
            } else {
                ftMessageStatus
                        .append(Utils.getSimpleFormatedTime(aFileTransferInfo.getTimestamp(), mAlwaysDisplayTime));
            }
        } else {
            ftMessageStatus
                    .append(Utils.getSimpleFormatedTime(aFileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
        }

        return ftMessageStatus;
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        // Uses the single-chat timestamp rule from the base class.
        return getSingleChatTimestampAccordingToConfig();
    }

    @Override
    public void doOnEntryDisappeared(boolean chatClosing) {
        super.doOnEntryDisappeared(chatClosing);

        // Dropping the subscription here stops progress events for an entry whose view has left
        // the screen.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
    }

    @Override
    public void onEventFileTransferProgress(int id, final long transferred,
                                            final long total,
                                            final FileTransferDefinitions.FileTransferProgressStep step,
                                            final Pair<Long, Long> stepInfo) {
        ReportManagerAPI.debug(TAG, "onEventFileTransferProgress. id=" + id +
                "; transferred=" + transferred + "; total=" + total);

        // The update is skipped when there is no view, the fragment is gone or its activity is
        // finishing; otherwise it is posted with runOnUiThread because views may only be changed
        // on the UI thread.
        if (mView != null && mChatFragment != null && mChatFragment.getActivity() != null &&
                !mChatFragment.getActivity().isFinishing()) {
            mChatFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mView is checked again inside the runnable because it can change between
                    // posting and running.
                    if (mView != null) {
                        // The percentage comes from the event's own transferred, total and step
                        // values, not from the stored transfer.
                        int percentage =
                                FileTransferUtils.calculateFileTransferProgress(transferred, total, stepInfo);

                        showProgressBar(mView, percentage);
                    }
                }
            });
        }
    }


}
