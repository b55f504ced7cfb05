/*
 * Renders one MMS chat row, either an incoming balloon on the left or an outgoing one on the
 * right, for the chat list adapter. getEntryView reads the transfer record of the first entry and
 * passes it to getMMSView, which inflates or reuses the balloon and fills in the status text, the
 * body parts and the transfer controls. The body is rebuilt from the parsed MMS that the chat
 * fragment caches by transfer id, with one child view per text, image, video, audio, file or vCard
 * part. For non-XMS transfers, states that show live progress subscribe this object to progress
 * events for that transfer id; completed and failed states, and rows scrolling away, unsubscribe
 * it.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.mms.MmsParserWrapper;
import com.calmetra.wmc.chats.mms.MmsPartGenericFile;
import com.calmetra.wmc.chats.mms.MmsPartImageOrVideo;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.MmsPartText;
import com.calmetra.wmc.chats.mms.MmsPartVCard;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.linkify.WMCLinkify;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.IImageWorkerOperationsCallback;
import com.calmetra.wmc.storage.cache.IndexedImageWork;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;

/**
 * Entry built for MMS messages, shown in left (incoming) or right (outgoing) balloons.
 *
 */
public class MessageEntryMMS extends MessageEntry implements FileTransferAPI.EventFileTransferProgressCallback {

    /**
     * Both fields are recomputed on every getEntryView call from the first entry's transfer path,
     * so they follow the current record of a recycled row rather than the values from
     * construction.
     */
    protected boolean mFileExists;
    protected String mFilePath;

    /**
     * TAG is reassigned after the base constructor returns, so the debug lines logged in this
     * class carry this class name.
     */
    public MessageEntryMMS(BaseChatFragment chat, Entry message) {
        super(chat, message);
        TAG = "MessageEntryMMS";
    }

    /**
     * Only element 0 of the list is read by getEntryView, so further entries do not change what
     * this row renders.
     */
    public MessageEntryMMS(BaseChatFragment chat, List<Entry> messages) {
        super(chat, messages);
        TAG = "MessageEntryMMS";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                             ChatAdapter callback) {
        // The cast requires element 0 to be a FileTransferEntry; any other entry type throws
        // ClassCastException, and an empty list fails on get(0).
        final FileTransferInfo dataInfo = ((FileTransferEntry) mMessages.get(0)).getData();
        final FileStorePath ftPath = dataInfo.getFilePath();
        mFilePath = FileStore.fullpath(ftPath);
        mFileExists = FileStore.exists(ftPath);
        return getMMSView(position, convertView, parent, inflater, callback, dataInfo);
    }

    /**
     * Returns the same balloonWrapper view whose click listener the body drawing code clears and
     * the retry logic may set again.
     */
    @Override
    protected View getBalloonWrapperView(View mView) {
        return mView.findViewById(R.id.balloonWrapper);
    }

    private View getMMSView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                            ChatAdapter callback, FileTransferInfo ftInfo) {
        // A new layout is inflated only when no recycled view is given. getViewType reports
        // separate incoming and outgoing types, so a recycled view already has the matching left
        // or right layout.
        if (convertView == null) {
            if (ftInfo.isIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_mms, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_mms, parent, false);
            }
        }

        // All components are set again even on a reused view, because a recycled row can still
        // show the status, body and buttons of another message.
        if (ftInfo.isIncoming()) {
            setIncomingMMSViewComponents(convertView, ftInfo, position, inflater);
        } else {
            setOutgoingMMSViewComponents(convertView, ftInfo, position, inflater);
        }
        // Listeners on the root view are set after the body is drawn. Child views with their own
        // click listeners, such as images or the retry balloon, take the taps that land on them
        // first.
        setClickListeners(convertView);
        setSelected(mChatFragment, convertView, position, callback);
        return convertView;
    }

    /**
     * Set the view components of an incoming MMS
     *
     * @param convertView
     * @param ftInfo
     * @param position
     * @param inflater
     */
    protected void setIncomingMMSViewComponents(View convertView, FileTransferInfo ftInfo, int position,
                                                LayoutInflater inflater) {
        // setMessageStatus runs before the text is written, and the text written below replaces
        // whatever was shown before on this recycled TextView.
        final TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.fileItemTime);
        setSentAtStatus(ftInfo, ViewHolder.get(convertView, R.id.sentAt));
        setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ftInfo),
                TechUtils.isXms(ftInfo.getTech()));
        setInfoMessage(convertView, ftInfo);
        // For an XMS message to a peer with the sms scheme, getMessageStatus returns the sms
        // indicator, a space and the time. getMmsMessageStatus then puts the highlighted MMS
        // indicator and another space in front, so the line reads MMS indicator, sms indicator,
        // time.
        CharSequence ftMessageStatus = getMessageStatus(ftInfo);
        if (TechUtils.isXms(ftInfo.getTech())) {
            ftMessageStatus = getMmsMessageStatus(ftMessageStatus);
        }
        ftTime.setText(ftMessageStatus);

        // Draw MMS body parts
        drawIncomingMmsBodyParts(convertView, ftInfo, position, inflater);

        // components by file transfer state
        if (TechUtils.isXms(ftInfo.getTech())) {
            // XMS messages have no accept, cancel or progress controls in this balloon, so these
            // are hidden whatever the transfer state is.
            hideAcceptButton(convertView);
            hideProgressBar(convertView);
            hideProgressPendingBar(convertView);
            hideCancelButton(convertView);
        } else {
            // Each state picks one set of visible controls. IDLE and TRANSFER_QUEUE share the idle
            // handler, and the three completed states share the transferred handler. The four
            // failure states share the failed handler and then fall into default, which only
            // breaks.
            switch (ftInfo.getState()) {
                case FT_STATE_IDLE:
                case FT_STATE_TRANSFER_QUEUE:
                    setFtStateIncomingIdle(convertView, ftInfo);
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    setFtStateIncomingPendingAccept(convertView, ftInfo);
                    break;
                case FT_STATE_PENDING_RESUME:
                    setFtStateIncomingPendingResume(convertView, ftInfo, position);
                    break;
                case FT_STATE_CONNECTING:
                    setFtStateIncomingConnecting(convertView, ftInfo);
                    break;
                case FT_STATE_TRANSFERRING:
                    setFtStateIncomingTransferring(convertView, ftInfo);
                    break;
                case FT_STATE_DISPLAYED:
                case FT_STATE_DELIVERED:
                case FT_STATE_TRANSFERRED:
                    setFtStateIncomingTransferred(convertView);
                    break;
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_EXPIRED:
                case FT_STATE_FAILED:
                    setFtStateIncomingFailed(convertView, ftInfo, position);
                default:
                    break;
            }
        }

    }

    /**
     * The outgoing counterpart shows read-at instead of sent-at. It draws the full parsed body at
     * once in every transfer state, while the incoming path shows placeholders until the transfer
     * completes.
     */
    protected void setOutgoingMMSViewComponents(View convertView, FileTransferInfo ftInfo, int position,
                                                LayoutInflater inflater) {
        final TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.fileItemTime);
        setReadAtStatus(WmcApplication.getContext(), ftInfo, ViewHolder.get(convertView, R.id.readAt));
        setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ftInfo), TechUtils.isXms(ftInfo.getTech()));
        setInfoMessage(convertView, ftInfo);
        CharSequence ftMessageStatus = getMessageStatus(ftInfo);
        if (TechUtils.isXms(ftInfo.getTech())) {
            ftMessageStatus = getMmsMessageStatus(ftMessageStatus);
        }
        ftTime.setText(ftMessageStatus);

        // Draw MMS body parts
        drawMmsBodyParts(convertView, ftInfo, position, inflater);

        // components by file transfer state

        if (TechUtils.isXms(ftInfo.getTech())) {
            // As for incoming XMS, progress and cancel controls are hidden for every state. There
            // is no accept button to handle on the outgoing side.
            hideProgressBar(convertView);
            hideProgressPendingBar(convertView);
            hideCancelButton(convertView);
        } else {
            // Unlike the incoming switch, PENDING_ACCEPT uses the transfer-queue handler, which
            // shows the indeterminate pending bar. DISPLAYED, DELIVERED and TRANSFERRED each have
            // their own handler.
            switch (ftInfo.getState()) {
                case FT_STATE_IDLE:
                case FT_STATE_TRANSFER_QUEUE:
                    setFtStateOutgoingIdle(convertView, ftInfo);
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    setFtStateOutgoingTransferQueue(convertView, ftInfo);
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
                case FT_STATE_DISPLAYED:
                    setFtStateOutgoingDisplayed(convertView);
                    break;
                case FT_STATE_DELIVERED:
                    setFtStateOutgoingDelivered(convertView);
                    break;
                case FT_STATE_TRANSFERRED:
                    setFtStateOutgoingTransferred(convertView);
                    break;
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_EXPIRED:
                case FT_STATE_FAILED:
                    setFtStateOutgoingFailed(convertView, ftInfo, position);
                default:
                    break;
            }
        }
    }

    /**
     * Set incoming ft state: idle
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateIncomingIdle(View convertView, FileTransferInfo ftInfo) {
        // The subscription is filtered by transfer id, so onEventFileTransferProgress only
        // receives events for this message. The bar is seeded at once with the progress computed
        // from the stored record, so it does not stay empty until the first event arrives.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        hideCancelButton(convertView);
        hideAcceptButton(convertView);
    }

    /**
     * Set incoming ft state: pending accept
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateIncomingPendingAccept(View convertView, FileTransferInfo ftInfo) {
        // No subscription is made here, so no progress events update this row while it waits. The
        // accept button is the only control left visible.
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
        hideCancelButton(convertView);
        showAcceptButton(convertView, ftInfo);
    }

    /**
     * Set incoming ft state: pending resume
     *
     * @param convertView
     * @param ftInfo
     * @param position
     */
    private void setFtStateIncomingPendingResume(View convertView, FileTransferInfo ftInfo, int position) {
        // No unsubscribe happens here. A subscription made by an earlier binding of this entry
        // stays until a completed or failed state, or doOnEntryDisappeared, removes it.
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        showResendResumeButton(convertView, ftInfo, position);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Set incoming ft state: connecting
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateIncomingConnecting(View convertView, FileTransferInfo ftInfo) {
        // Connecting and transferring set up the same controls: subscribe by id, seed the bar from
        // the stored progress, and let the user cancel.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set incoming ft state: transferring
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateIncomingTransferring(View convertView, FileTransferInfo ftInfo) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set incoming ft state: transferred
     *
     * @param convertView
     */
    private void setFtStateIncomingTransferred(View convertView) {
        // Unsubscribe takes only this object and no id, so it removes the listener whatever
        // transfer it was filtered on. This stops later events from redrawing a bar that is now
        // hidden.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Set incoming ft state: failed
     *
     * @param convertView
     * @param ftInfo
     * @param position
     */
    private void setFtStateIncomingFailed(View convertView, FileTransferInfo ftInfo, int position) {
        // The listener is removed before the resend/resume button is offered, so a late progress
        // event cannot show the bar again over the failed row.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);
        showResendResumeButton(convertView, ftInfo, position);
    }

    /**
     * Set outgoing ft state: idle
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateOutgoingIdle(View convertView, FileTransferInfo ftInfo) {
        // Unlike incoming idle, which hides the cancel button, outgoing idle shows it next to the
        // seeded progress bar.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set outgoing ft state: Pending resume
     *
     * @param convertView
     * @param ftInfo
     * @param position
     */
    private void setFtStateOutgoingPendingResume(View convertView, FileTransferInfo ftInfo, int position) {
        // The resend/resume button is shown. Like the incoming pending-resume state, this one does
        // not unsubscribe.
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
        showResendResumeButton(convertView, ftInfo, position);
    }

    /**
     * Set outgoing ft state: Transfer Queue
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateOutgoingTransferQueue(View convertView, FileTransferInfo ftInfo) {
        // Used for PENDING_ACCEPT: the indeterminate pending bar replaces the percentage bar, and
        // no subscription is made, because no byte progress is shown in this state.
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        showProgressPendingBar(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set outgoing ft state: Connecting
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateOutgoingConnecting(View convertView, FileTransferInfo ftInfo) {
        // Same controls as outgoing idle: subscribe by id, seed the bar, and show cancel.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set outgoing ft state: Transferring
     *
     * @param convertView
     * @param ftInfo
     */
    private void setFtStateOutgoingTransferring(View convertView, FileTransferInfo ftInfo) {
        // Identical to connecting. Calling subscribe again on each rebind relies on the transfer
        // API accepting repeated subscriptions for the same listener and id.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ftInfo.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ftInfo));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ftInfo);
    }

    /**
     * Set outgoing ft state: Transferred
     *
     * @param convertView
     */
    private void setFtStateOutgoingTransferred(View convertView) {
        // Of the three completed outgoing states, only this one unsubscribes. Delivered and
        // Displayed hide the same controls, and any earlier subscription then lasts until
        // doOnEntryDisappeared.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Set outgoing ft state: Delivered
     *
     * @param convertView
     */
    private void setFtStateOutgoingDelivered(View convertView) {
        // Visually the same as transferred: every transfer control is hidden and the status line
        // alone reflects the state.
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Set outgoing ft state: Displayed
     *
     * @param convertView
     */
    private void setFtStateOutgoingDisplayed(View convertView) {
        // Visually the same as delivered. The status text set earlier is what tells displayed and
        // delivered apart.
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Set outgoing ft state: Failed
     *
     * @param convertView
     * @param ftInfo
     * @param position
     */
    private void setFtStateOutgoingFailed(View convertView, FileTransferInfo ftInfo, int position) {
        // The listener is removed first, then the resend/resume button replaces the progress and
        // cancel controls.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
        showResendResumeButton(convertView, ftInfo, position);
    }

    /**
     * Set MMS failed: error in retrieving data e.g The device cannot download
     * MMS due to data connection not available, or an unexpected error
     * occurred.
     *
     * @param convertView
     * @param inflater
     * @param ftInfo
     */
    private void setMMSStateFailed(View convertView, LayoutInflater inflater, FileTransferInfo ftInfo) {
        // The placeholder is added to mmsBody without clearing it. Both callers call
        // removeAllViews before they can reach this method, so the body ends up holding only this
        // placeholder.
        ViewGroup mmsBody = (ViewGroup) ViewHolder.get(convertView, R.id.mmsBody);
        ImageView mmsImage = (ImageView) inflater.inflate(R.layout.chat_mms_image, mmsBody, false);
        // For a non-XMS transfer in a state that getPlaceHolder does not list, the resource id is
        // 0, and ImageView shows no image for it.
        mmsImage.setImageResource(getPlaceHolder(ftInfo));
        mmsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mmsBody.addView(mmsImage);
        TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.fileItemTime);
        // Forces the failed status on the time view even when the transfer state says otherwise,
        // for example TRANSFERRED with no cached PDU. This replaces the status set before the body
        // was drawn.
        setMessageStatus(ftTime, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                TechUtils.isXms(ftInfo.getTech()));
        ViewHolder.get(convertView, R.id.mmsSubject).setVisibility(View.GONE);
    }

    /**
     * Draw the MMS received
     *
     * @param convertView
     * @param ftInfo
     * @param position
     * @param inflater
     */
    private void drawIncomingMmsBodyParts(View convertView, final FileTransferInfo ftInfo, int position,
                                          LayoutInflater inflater) {
        // The body, the balloon click listener and the subject are reset before the state switch,
        // so a recycled row keeps no parts, retry tap or subject from another message.
        ViewGroup mmsBody = (ViewGroup) ViewHolder.get(convertView, R.id.mmsBody);
        mmsBody.removeAllViews();
        ViewHolder.get(convertView, R.id.balloonWrapper).setOnClickListener(null);
        ViewHolder.get(convertView, R.id.mmsSubject).setVisibility(View.GONE);

        // Without a cached wrapper or PDU for this transfer id, the failed view is shown whatever
        // the transfer state is.
        MmsParserWrapper mmsParserWrapper = mChatFragment.getMmsFromCache(ftInfo.getId());
        if (mmsParserWrapper == null || mmsParserWrapper.getPdu() == null) {
            setMMSStateFailed(convertView, inflater, ftInfo);
            return;
        }

        GenericPdu pdu = mmsParserWrapper.getPdu();
        // The state decides how much of the message can be shown: a placeholder while it is
        // downloading or waiting, the failed view when retrieval stopped, and the subject or the
        // full parts once it has completed.
        switch (ftInfo.getState()) {
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                // Display default MMS image
                setDefaultImagePlaceHolder(inflater, ftInfo, mmsBody);

                // Setup click listeners only if we are not using mobile data
                if (!DeviceUtils.isMobileDataEnable()) {
                    // The listener checks mobile data again when tapped, so a tap does nothing
                    // while data stays off and starts the download once data is on.
                    setupRetryDownloadMmsClickListener(convertView, ftInfo);
                }
                break;
            // Before the user accepts, only a notification may be cached. Its subject, when
            // present, is shown above the placeholder.
            case FT_STATE_PENDING_ACCEPT:
                // Display default MMS image
                setDefaultImagePlaceHolder(inflater, ftInfo, mmsBody);

                // If we are dealing with a notification, check the subject and display it if any
                if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                    // The cast is guarded by the message-type check just above, so only a
                    // notification-indication PDU reaches it.
                    final NotificationInd mmsNotification = (NotificationInd) pdu;
                    if (mmsNotification.getSubject() != null) {
                        TextView mmsSubject = (TextView) ViewHolder.get(convertView, R.id.mmsSubject);
                        mmsSubject.setText(mmsNotification.getSubject().getString());
                        mmsSubject.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // CANCELLED_LOCALLY and CANCELLED_REMOTELY are not listed here. They reach default,
            // and the body stays empty after the reset above.
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                // Display failed MMS view
                setMMSStateFailed(convertView, inflater, ftInfo);
                break;
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
            case FT_STATE_TRANSFERRED:
                // A completed state can still have only the notification cached. In that case only
                // its subject is shown; otherwise drawMmsBodyParts repeats the reset and cache
                // lookup and renders every part.
                if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                    final NotificationInd mmsNotification = (NotificationInd) pdu;
                    if (mmsNotification.getSubject() != null) {
                        TextView mmsSubject = (TextView) ViewHolder.get(convertView, R.id.mmsSubject);
                        mmsSubject.setText(mmsNotification.getSubject().getString());
                        mmsSubject.setVisibility(View.VISIBLE);
                    }
                } else {
                    drawMmsBodyParts(convertView, ftInfo, position, inflater);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draw mms body parts
     *
     * @param convertView
     * @param ftInfo
     * @param position
     * @param inflater
     */
    private void drawMmsBodyParts(View convertView, final FileTransferInfo ftInfo, int position,
                                  LayoutInflater inflater) {
        // Get MMS Body
        ViewGroup mmsBody = (ViewGroup) ViewHolder.get(convertView, R.id.mmsBody);
        // Three gates lead to the failed view: no wrapper or PDU in the cache, no part parser, and
        // a parser whose status is FAILED. Each one returns before the subject or any part is
        // drawn.
        TextView mmsSubject = (TextView) ViewHolder.get(convertView, R.id.mmsSubject);
        // The body is cleared here as well, because the outgoing path calls this method directly
        // without the reset done in drawIncomingMmsBodyParts.
        mmsBody.removeAllViews();
        ViewHolder.get(convertView, R.id.balloonWrapper).setOnClickListener(null);

        MmsParserWrapper mmsParserWrapper = mChatFragment.getMmsFromCache(ftInfo.getId());
        if (mmsParserWrapper == null || mmsParserWrapper.getPdu() == null) {
            setMMSStateFailed(convertView, inflater, ftInfo);
            return;
        }

        // The part parser can be missing even when the PDU exists, for example when only a
        // notification was parsed, so the two checks are separate.
        MmsPartParser mmsPartParser = mmsParserWrapper.getMmsPartParser();
        if (mmsPartParser == null) {
            setMMSStateFailed(convertView, inflater, ftInfo);
            return;
        }

        if (mmsPartParser.getStatus() ==
                MmsPartParser.ParserStatus.FAILED) {
            setMMSStateFailed(convertView, inflater, ftInfo);
            return;
        }

        // Set MMS subject
        String subject = mmsPartParser.getSubject();
        // A subject made only of whitespace is treated as empty. For example, "  " trims to length
        // 0 and hides the subject row.
        if (null == subject || subject.trim().length() == 0) {
            mmsSubject.setVisibility(View.GONE);
        } else {
            mmsSubject.setVisibility(View.VISIBLE);
            mmsSubject.setText(subject);
        }

        // The index counts every entry of getParts in order, including text parts and types not
        // matched below. For parts [text, image, vCard], the image gets index 1 and the vCard 2.
        // It keys the image loads together with the transfer id.
        int mmsPartIndex = 0;
        List<Object> mmsParts = mmsPartParser.getParts();
        // Parts come back as plain Objects. An entry matching none of the four types adds no view,
        // but it still advances mmsPartIndex.
        for (Object part : mmsParts) {
            // Display text
            if (part instanceof MmsPartText) {
                part = ((MmsPartText) part);
                setMMSTextUIComponents(inflater, mmsBody, (MmsPartText) part);
            }
            // Display image or Video
            else if (part instanceof MmsPartImageOrVideo) {
                MmsPartImageOrVideo partImageOrVideo = ((MmsPartImageOrVideo) part);
                // isImage chooses between a plain image view and the video layout, which has a
                // thumbnail and a play overlay.
                if (partImageOrVideo.isImage()) {
                    setMMSImageUIComponents(inflater, mmsBody, ftInfo, partImageOrVideo, mmsPartIndex, position);
                } else {
                    setMMSVideoUIComponents(inflater, mmsBody, ftInfo, partImageOrVideo, mmsPartIndex, position);
                }
            }
            // Display audio or file
            else if (part instanceof MmsPartGenericFile) {
                MmsPartGenericFile partGenericFile = ((MmsPartGenericFile) part);
                // Audio and generic files use different layouts and icons, but both show the file
                // name and open the file on tap.
                if (partGenericFile.isAudio()) {
                    setMMSAudioUIComponents(inflater, mmsBody, partGenericFile, position);
                } else {
                    setMMSFileUIComponents(inflater, mmsBody, partGenericFile, position);
                }
            }
            // Display vCard
            else if (part instanceof MmsPartVCard) {
                setMMSvCardUIComponents(inflater, mmsBody, ftInfo, (MmsPartVCard) part, mmsPartIndex, position);
            }

            mmsPartIndex++;
        }
    }

    /**
     * Set MMS text components
     *
     * @param inflater
     * @param mmsBody
     * @param mmsText
     */
    private void setMMSTextUIComponents(LayoutInflater inflater, ViewGroup mmsBody, MmsPartText mmsText) {
        // Emoticon codes are replaced with images first, and links are added afterwards on the
        // TextView. Linkify.ALL asks for every link kind the platform defines: web addresses,
        // email addresses, phone numbers and map addresses.
        TextView mTvMmsText = (TextView) inflater.inflate(R.layout.chat_mms_text, mmsBody, false);

        mTvMmsText.setText(EmoticonManager.getInstance().replaceEmoticonsWithImages(mChatFragment.getActivity(),
                mmsText.getText(), R.string.real_emoticon_translation));

        WMCLinkify.addLinks(mTvMmsText, Linkify.ALL, null);
        mmsBody.addView(mTvMmsText);
    }

    /**
     * Set MMS image components
     *
     * @param inflater
     * @param mmsBody
     * @param ftInfo
     * @param mmsImage
     * @param mmsPartIndex
     * @param position
     */
    private void setMMSImageUIComponents(LayoutInflater inflater, ViewGroup mmsBody,
                                         FileTransferInfo ftInfo, MmsPartImageOrVideo mmsImage, int mmsPartIndex,
                                         int position) {
        // The image loads asynchronously from the part's file path or from its in-memory bytes,
        // keyed by transfer id and part index. The placeholder shows until the load finishes. A
        // null overlay is passed, because images have no play button.
        ImageView mmsImageView = (ImageView) inflater.inflate(R.layout.chat_mms_image, mmsBody, false);
        // Open image on itemClick
        mmsImageView.setOnClickListener(openFileClickListener(mmsImage.getFilePath()));
        IndexedImageWork work = new IndexedImageWork(mChatFragment.getActivity(), ftInfo.getId())
                .callback(getOperationsCallback(ftInfo, null))
                .placeHolder(BaseActivity.getAttributeId(R.attr.imageSample))
                .errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageSample))
                .filePath(mmsImage.getFilePath())
                .dataByte(mmsImage.getData())
                .mediaType(new MediaType("image/*"))
                .index(mmsPartIndex)
                .view(mmsImageView);
        // The view is attached to the body before the fetch starts, and the fetcher writes the
        // loaded bitmap into it through view().
        mmsBody.addView(mmsImageView);
        ReportManagerAPI.debug(TAG,
                "Starting imageFetcher job... is MmsPartImageOrVideo");
        mChatFragment.getImageFetcher().execute(work);
    }

    /**
     * Set MMS Video components
     *
     * @param inflater
     * @param mmsBody
     * @param ftInfo
     * @param mmsVideo
     * @param mmsPartIndex
     * @param position
     */
    private void setMMSVideoUIComponents(LayoutInflater inflater, ViewGroup mmsBody,
                                         FileTransferInfo ftInfo, MmsPartImageOrVideo mmsVideo,
                                         int mmsPartIndex, int position) {
        // The whole video container opens the file on tap. The thumbnail goes into mini_image, and
        // btnPlayFt is passed as the overlay, so the load callback sets the play icon's
        // visibility.
        RelativeLayout mmsVideoView = (RelativeLayout) inflater.inflate(R.layout.chat_mms_video, mmsBody, false);
        mmsVideoView.setOnClickListener(openFileClickListener(mmsVideo.getFilePath()));
        ImageView mmsVideoImage = (ImageView) mmsVideoView.findViewById(R.id.mini_image);
        IndexedImageWork work = new IndexedImageWork(mChatFragment.getActivity(), ftInfo.getId())
                .callback(getOperationsCallback(ftInfo, mmsVideoView.findViewById(R.id.btnPlayFt)))
                .placeHolder(BaseActivity.getAttributeId(R.attr.imageVideoSample))
                .errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageVideoSample))
                .filePath(mmsVideo.getFilePath())
                .dataByte(mmsVideo.getData())
                .mediaType(new MediaType("video/*"))
                .index(mmsPartIndex)
                .view(mmsVideoImage);
        mmsBody.addView(mmsVideoView);
        ReportManagerAPI.debug(TAG, "Starting imageFetcher job... on drawMmsBodyParts()");
        mChatFragment.getImageFetcher().execute(work);
    }

    /**
     * Set MMS audio components
     *
     * @param inflater
     * @param mmsBody
     * @param mmsAudio
     * @param position
     */
    private void setMMSAudioUIComponents(LayoutInflater inflater, ViewGroup mmsBody, MmsPartGenericFile mmsAudio,
                                         int position) {
        // The label is the text after the last '/': "/a/b/clip.amr" shows "clip.amr". A path
        // without '/' gives lastIndexOf -1, so the whole path is shown.
        RelativeLayout audioContainer = (RelativeLayout) inflater.inflate(R.layout.chat_mms_audio, mmsBody, false);
        ImageView mmsImage = (ImageView) audioContainer.findViewById(R.id.file_image);
        mmsImage.setImageResource(BaseActivity.getAttributeId(R.attr.imageViewAudioIcon));
        TextView audioName = (TextView) audioContainer.findViewById(R.id.file_name);
        audioName.setText(mmsAudio.getFilePath().substring(mmsAudio.getFilePath().lastIndexOf("/") + 1));
        audioContainer.setOnClickListener(openFileClickListener(mmsAudio.getFilePath()));
        mmsBody.addView(audioContainer);
    }

    /**
     * Set MMS file components
     *
     * @param inflater
     * @param mmsBody
     * @param mmsFile
     * @param position
     */
    private void setMMSFileUIComponents(LayoutInflater inflater, ViewGroup mmsBody, MmsPartGenericFile mmsFile,
                                        int position) {
        // Same construction as audio with the generic file layout and icon. The name is taken from
        // the text after the last '/' in the same way.
        RelativeLayout audioContainer = (RelativeLayout) inflater.inflate(R.layout.chat_mms_file, mmsBody, false);
        ImageView mmsImage = (ImageView) audioContainer.findViewById(R.id.file_image);
        mmsImage.setImageResource(BaseActivity.getAttributeId(R.attr.imageViewFileDefaultIcon));
        TextView audioName = (TextView) audioContainer.findViewById(R.id.file_name);
        audioName.setText(mmsFile.getFilePath().substring(mmsFile.getFilePath().lastIndexOf("/") + 1));
        audioContainer.setOnClickListener(openFileClickListener(mmsFile.getFilePath()));
        mmsBody.addView(audioContainer);
    }

    /**
     * Set MMS vCard components
     *
     * @param inflater
     * @param mmsBody
     * @param ftInfo
     * @param mmsVCard
     * @param mmsPartIndex
     * @param position
     */
    private void setMMSvCardUIComponents(LayoutInflater inflater, ViewGroup mmsBody,
                                         FileTransferInfo ftInfo, MmsPartVCard mmsVCard, int mmsPartIndex,
                                         int position) {
        // A null or empty card list adds no view. The caller still advances mmsPartIndex, so later
        // parts keep their positional indices.
        List<VCard> vCards = mChatFragment.getVCardController().getVCardList(mmsVCard.getFilePath());
        if (vCards == null || vCards.isEmpty()) {
            return;
        }

        // Display each vCard receive in the MMS
        for (int i = 0; i < vCards.size(); i++) {
            // One contact row is added per card. A null card shows the empty_vcard label and hides
            // the number and info lines, so no blank rows appear.
            RelativeLayout contactContainer = (RelativeLayout) inflater.inflate(R.layout.chat_mms_vcard, mmsBody,
                    false);
            TextView contactName = (TextView) contactContainer.findViewById(R.id.contact_name);
            TextView contactNumber = (TextView) contactContainer.findViewById(R.id.contact_number);
            TextView contactInfo = (TextView) contactContainer.findViewById(R.id.contact_info);

            VCard card = vCards.get(i);
            if (card != null) {
                contactName.setText(VCardUtils.getName(card));
                contactNumber.setText(VCardUtils.getNumber(card));
                contactInfo.setText(VCardUtils.getEmail(card));
            } else {
                contactName.setText(R.string.empty_vcard);
                contactNumber.setVisibility(View.GONE);
                contactInfo.setVisibility(View.GONE);
            }

            ImageView contactImage = (ImageView) contactContainer.findViewById(R.id.contact_image);

            // Each card's image work uses index mmsPartIndex + i. For two cards in part 2, the
            // indices are 2 and 3. No callback is set, so no overlay logic runs for contact
            // images.
            IndexedImageWork work = new IndexedImageWork(mChatFragment.getActivity(), ftInfo.getId())
                    .placeHolder(BaseActivity.getAttributeId(R.attr.imageViewVCardShareBalloonIcon))
                    .errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageViewVCardShareBalloonIcon))
                    .view(contactImage)
                    .filePath(mmsVCard.getFilePath())
                    .mediaType(new MediaType("text/x-vcard"))
                    .index(mmsPartIndex + i);
            // When the configured avatar style is ROUND, a circle mask is applied. Its size comes
            // from the first two elements of the scaled vCard photo size array.
            AvatarGridBuilder.Shape avatarShape = AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style);
            if (avatarShape == AvatarGridBuilder.Shape.ROUND) {
                int maskID = BaseActivity.getAttributeId(R.attr.drawableCircleMask);
                int[] maskSize = Utils.getScaledVCardPhotoSize();
                work.mask(maskID);
                work.maskSize(maskSize[0], maskSize[1]);
            }
            // The card index i is passed along, so opening the file can target the card that was
            // tapped among several cards in the same vCard file.
            contactImage.setOnClickListener(openVCardFileClickListener(mmsVCard.getFilePath(), i));
            mmsBody.addView(contactContainer);
            ReportManagerAPI
                    .debug(TAG, "Starting imageFetcher job... is MmsPartVCard");
            mChatFragment.getImageFetcher().execute(work);
        }
    }

    /**
     * Set info message if any
     *
     * @param convertView
     * @param ftInfo
     */
    @Override
    protected void setInfoMessage(View convertView, FileTransferInfo ftInfo) {
        // 0 stands for no message. Only incoming transfers in TRANSFER_QUEUE, CONNECTING or
        // TRANSFERRING get one: a downloading message when mobile data is on, otherwise a message
        // inviting the user to tap to retry.
        int messageInfo = 0;

        switch (ftInfo.getState()) {
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                if (ftInfo.isIncoming()) {
                    if (DeviceUtils.isMobileDataEnable()) {
                        // ongoing transfer
                        messageInfo = R.string.dialog_downloading_image;
                    } else {
                        // there is no mobile data connection
                        messageInfo = R.string.dialog_retry_download_image;
                    }
                }
            default:
                break;
        }

        // The view is hidden when no message applies, so a recycled row does not keep a label from
        // another message.
        final TextView messageInfoTextView = (TextView) ViewHolder.get(convertView, R.id.message_info);
        if (messageInfo != 0) {
            messageInfoTextView.setVisibility(View.VISIBLE);
            messageInfoTextView.setText(messageInfo);
        } else {
            messageInfoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Used to listen the click on the balloon in case of no mobile connection so
     * the user can try to download the file
     *
     * @param convertView
     * @param ftInfo
     */
    private void setupRetryDownloadMmsClickListener(final View convertView, final FileTransferInfo ftInfo) {
        // The tap does something only if mobile data is now enabled. It then shows the downloading
        // label at once, without waiting for a state change, and calls acceptFileTransfer with the
        // transfer id and path. The next rebind recomputes the label through setInfoMessage.
        ViewHolder.get(convertView, R.id.balloonWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtils.isMobileDataEnable()) {
                    // show the "Downloading" label
                    final TextView messageInfoTextView = (TextView) ViewHolder.get(convertView, R.id.message_info);
                    messageInfoTextView.setVisibility(View.VISIBLE);
                    messageInfoTextView.setText(R.string.dialog_downloading_image);

                    ReportManagerAPI.debug(TAG,
                            "retryFileTransfer id=" + ftInfo.getId() + ";path=" + ftInfo.getFilePath());
                    FileTransferAPI.acceptFileTransfer(ftInfo.getId(), ftInfo.getFilePath());
                }
            }
        });
    }

    /**
     * Prefix the message status with the highlighted MMS indicator
     *
     * @param ftMessageStatus
     * @return Indicator + " " + ftMessageStatus
     */
    private SpannableStringBuilder getMmsMessageStatus(CharSequence ftMessageStatus) {
        // The indicator comes from a theme attribute and is colored from index 0 to its length.
        // With an indicator of length 3, characters 0–2 are colored. SPAN_EXCLUSIVE_INCLUSIVE
        // means text inserted at the span's end would take the color and text inserted at its
        // start would not.
        SpannableStringBuilder finalText = new SpannableStringBuilder();
        String mmsText = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.mmsTextIndicator));

        finalText.append(mmsText);
        finalText.append(" ");
        finalText.append(ftMessageStatus);

        int mmsTextHighlight = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.mmsTextHighlight));
        finalText.setSpan(new ForegroundColorSpan(mmsTextHighlight), 0, mmsText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return finalText;
    }

    /**
     * Get listener to open file
     *
     * @param filePath
     */
    private View.OnClickListener openFileClickListener(final String filePath) {
        // The path is captured when the row is bound and wrapped as the ORIGINAL view of a
        // FileStorePath when tapped.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openFile(mChatFragment.getActivity(), mChatFragment,
                        new FileStorePath(filePath, FileStorePath.View.ORIGINAL), null);
            }
        };
    }

    /**
     * Listener used to open vCard file
     *
     * @param filePath
     * @param vCardIndex
     */
    private View.OnClickListener openVCardFileClickListener(final String filePath, final int vCardIndex) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is the text after the last '/'. With no '/', index is -1 and the
                // whole path is used.
                int index = filePath.lastIndexOf("/");
                String fileName = filePath.substring(index + 1, filePath.length());

                Utils.openVCardFile(mChatFragment.getActivity(), mChatFragment, filePath, fileName, vCardIndex);
            }
        };
    }

    /**
     * Set default image place holder
     *
     * @param inflater
     * @param ftInfo
     * @param mmsBody
     */
    private void setDefaultImagePlaceHolder(LayoutInflater inflater, FileTransferInfo ftInfo, ViewGroup mmsBody) {
        // Same image as the failed view, but without forcing the failed status or hiding the
        // subject.
        ImageView mmsImage = (ImageView) inflater.inflate(R.layout.chat_mms_image, mmsBody, false);
        mmsImage.setImageResource(getPlaceHolder(ftInfo));
        mmsImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mmsBody.addView(mmsImage);
    }

    /**
     * Get the correspondent place holder
     *
     * @param ftInfo
     */
    private int getPlaceHolder(FileTransferInfo ftInfo) {
        // XMS transfers always get the default file icon. Non-XMS transfers get it only in the
        // listed states and get 0 otherwise. For example, a non-XMS TRANSFERRING message gets 0,
        // while an XMS one in the same state gets the icon.
        int imageResourceId = 0;
        if (!TechUtils.isXms(ftInfo.getTech())) {
            switch (ftInfo.getState()) {
                case FT_STATE_PENDING_RESUME:
                case FT_STATE_DISPLAYED:
                case FT_STATE_DELIVERED:
                case FT_STATE_TRANSFERRED:
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_EXPIRED:
                case FT_STATE_FAILED:
                    break;
                default:
                    return imageResourceId;
            }
        }
        imageResourceId = BaseActivity.getAttributeId(R.attr.imageViewFileDefaultIcon);
        return imageResourceId;
    }

    /**
     * All four callbacks apply one rule: the overlay is visible only when FileTransferUtils
     * reports the transfer as transferred, and gone otherwise. A null overlay, as for images,
     * makes each callback do nothing. The success callbacks post the change to the view's queue;
     * the failure callbacks set it directly.
     */
    private IImageWorkerOperationsCallback getOperationsCallback(final FileTransferInfo ftInfo, final View overlay) {
        return new IImageWorkerOperationsCallback() {
            @Override
            public void onImageLoadFailed(String filePath) {
                if (overlay != null) {
                    overlay.setVisibility(FileTransferUtils.isTransferred(ftInfo) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onImageLoaded(View view) {
                // With no view there is nothing to post through, so the overlay is left as it is.
                if (view == null) {
                    return;
                }
                // Posting runs the visibility change on the UI thread after the view's pending
                // work.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (overlay != null) {
                            overlay.setVisibility(FileTransferUtils.isTransferred(ftInfo) ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onImageMaskLoadFailed(String filePath) {
                if (overlay != null) {
                    overlay.setVisibility(FileTransferUtils.isTransferred(ftInfo) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onImageMaskLoaded(View view) {
                if (view == null) {
                    return;
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (overlay != null) {
                            overlay.setVisibility(FileTransferUtils.isTransferred(ftInfo) ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        };
    }

    /**
     * Long click opens the background selection dialog, click on empty space is forwarded
     *
     * @param convertView
     */
    protected void setClickListeners(View convertView) {
        // Returning true consumes the long click, so no ordinary click fires after the background
        // selection dialog opens.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });
        // Taps on the root that no child consumed are passed to emptySpaceClicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
    }

    @Override
    public int getViewType() {
        // The ordinals give the adapter separate view types for incoming and outgoing rows, which
        // keeps left and right layouts from being recycled into each other.
        final int msgType;
        if (getIncoming()) {
            msgType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_MMS_INCOMING.ordinal();
        } else {
            msgType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_MMS_OUTGOING.ordinal();
        }
        return msgType;
    }

    @Override
    public CharSequence getMessageStatus(FileTransferInfo ftInfo) {
        // The sms indicator and a space are added only for XMS messages whose peer uses the sms
        // scheme. The time follows: for incoming messages a module flag chooses the history
        // timestamp or the plain timestamp, and outgoing messages always use the history
        // timestamp.
        SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();

        if (TechUtils.isXms(ftInfo.getTech())
                && URIUtils.Schema.SCHEMA_SMS.equals(URIUtils.Schema.fromString(ftInfo.getPeer().getScheme()))) {
            String smsText = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
            int highlightColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
            ftMessageStatus.append(StringFormatter.colorize(smsText, highlightColor));
            ftMessageStatus.append(" ");
        }

        if (ftInfo.isIncoming()) {
            ftMessageStatus.append(Utils.getSimpleFormatedTime(
                    ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat") ? ftInfo.getHistoryTimestamp() : ftInfo.getTimestamp(),
                    mAlwaysDisplayTime));
        } else {
            ftMessageStatus.append(Utils.getSimpleFormatedTime(ftInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
        }
        return ftMessageStatus;
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        // Uses the single-chat timestamp rule, so MMS rows order and label time like other
        // single-chat entries.
        return getSingleChatTimestampAccordingToConfig();
    }

    @Override
    public void doOnEntryDisappeared(boolean isScrollState) {
        // Off-screen rows stop getting progress events. A later rebind subscribes again if the
        // state still shows progress.
        super.doOnEntryDisappeared(isScrollState);
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
    }

// ****************** FILE TRANSFER Progress LISTENERS ******************
// ***********************************************************************

    @Override
    public void onEventFileTransferProgress(int id, final long transferred, final long total,
                                            FileTransferDefinitions.FileTransferProgressStep currentStep,
                                            final Pair<Long, Long> stepsInfo) {
        // Events for other ids are not expected, because subscriptions are filtered by this
        // transfer's id. The callback may arrive off the UI thread, so the redraw is posted to the
        // activity's UI thread.
        ReportManagerAPI.debug(TAG,
                "onEventFileTransferProgress. id=" + id + "; transferred=" + transferred + "; total=" + total);

        // Events are dropped when the row has no view, when the fragment is gone, or when the
        // activity is missing or finishing. Posting to a closing activity would touch views that
        // are being torn down.
        if (mView != null) {
            if (mChatFragment == null) {
                return;
            }

            Activity activity = mChatFragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mView is checked again inside the runnable, because it can change between
                    // posting and running. The percentage is computed from transferred, total and
                    // the step info, so a multi-step transfer shows overall progress.
                    if (mView != null) {
                        int progress = FileTransferUtils.calculateFileTransferProgress(transferred, total, stepsInfo);
                        showProgressBar(mView, progress);
                    }
                }
            });
        }
    }
}
