package com.calmetra.wmc.chats.object;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.social.SocialValues;
import com.calmetra.wmc.storage.cache.AbstractImageWork;
import com.calmetra.wmc.storage.cache.IImageWorkerOperationsCallback;
import com.calmetra.wmc.storage.cache.ImageWork;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * {@link MessageEntry} representing a file transfer
 */
public class MessageEntryFileTransfer extends MessageEntry implements FileTransferAPI.EventFileTransferProgressCallback {

    protected String mFilePath;
    protected boolean mFileExists;
    /**
     * Shared by every entry and keyed by transfer id, not by view. An entry exists only while a
     * share-success animation is running and is removed in onAnimationEnd.
     */
    protected static HashMap<Integer, AnimatorSet> sLatestViewSocialShareId = new HashMap<Integer, AnimatorSet>();

    public MessageEntryFileTransfer(BaseChatFragment chatFragment, Entry chatMessage) {
        super(chatFragment, chatMessage);

        TAG = "MessageEntryFileTransfer";
    }

    public MessageEntryFileTransfer(BaseChatFragment chatFragment, List<Entry> messages) {
        super(chatFragment, messages);

        TAG = "MessageEntryFileTransfer";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        // Only the first entry of mMessages is rendered, and it must be a FileTransferEntry or the
        // cast fails.
        FileTransferInfo ft = ((FileTransferEntry) mMessages.get(0)).getData();
        FileStorePath ftPath = ft.getFilePath();
        // mFilePath and mFileExists are cached per bind and read later by setFileNameLabel,
        // setOutgoingFileTransferViewComponents and setImage. They must be set before
        // getFileTransferView runs.
        mFilePath = FileStore.fullpath(ftPath);
        mFileExists = FileStore.exists(ftPath);
        return getFileTransferView(position, convertView, parent, inflater, chatAdapter, ft);
    }

    @Override
    protected View getBalloonWrapperView(View mView) {
        return mView.findViewById(R.id.ft_left_content);
    }

    /**
     * Method that returns the file transfer view itself
     *
     * @param convertView Reference view to fill with file transfer
     * @param parent      Parent view
     * @param inflater    Inflater
     * @param ft          The file transfer
     * @return The converted view
     */
    private View getFileTransferView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter, FileTransferInfo ft) {
        // If there is no convert view, create one
        if (convertView == null) {
            // Check if the file transfer is incoming or outgoing
            if (ft.isIncoming()) {
                // attachToRoot is false because the adapter adds the row to the list itself.
                convertView = inflater.inflate(R.layout.chat_balloon_left_file_transfer, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer, parent, false);
            }
        } else {
            // A recycled view carries in this tag the id of the transfer whose share overlay it is
            // still animating. If the view is now bound to a different transfer, ending that set
            // runs onAnimationEnd, which hides the overlay, clears the tag and drops the map
            // entry, so the old overlay does not show on the new row.
            Integer convertViewID = (Integer) convertView.getTag(R.id.ft_social_share_overlay);
            ReportManagerAPI.debug(TAG, "ConvertViewId = " + convertViewID + " | ftID = " + ft.getId());
            // convertViewID is unboxed here, so this compares the numeric ids rather than Integer
            // references.
            if (convertViewID != null && convertViewID != ft.getId()) {
                AnimatorSet set = sLatestViewSocialShareId.get(convertViewID);
                if (set != null) set.end();
            }
        }

        // Set file transfer preview icon, filename and message status
        setFileNameLabel(convertView, ft);
        if (ft.isIncoming()) {
            setIncomingFileTransferViewComponents(convertView, ft, position);
        } else {
            setOutgoingFileTransferViewComponents(convertView, ft, position);
        }

        // Set listeners
        setClickListeners(convertView);

        // Update selected background
        setSelected(mChatFragment, convertView, position, chatAdapter);

        return convertView;
    }

    /**
     * Set components of an incoming file transfer view
     *
     * @param convertView  Reference view
     * @param ft           The incoming file transfer object
     */
    protected void setIncomingFileTransferViewComponents(final View convertView, FileTransferInfo ft, final int position) {
        TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.ft_time);
        setSentAtStatus(ft, ViewHolder.get(convertView, R.id.ft_sent_date_time));
        setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
        setInfoMessage(convertView, ft);
        ftTime.setText(getMessageStatus(ft));
        switch (ft.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
                setFtStateIncomingIdle(convertView, ft, position);
                break;
            case FT_STATE_PENDING_ACCEPT:
                setFtStateIncomingPendingAccept(convertView, ft, position);
                break;
            case FT_STATE_PENDING_RESUME:
                setFtStateIncomingPendingResume(convertView, ft, position);
                break;
            case FT_STATE_CONNECTING:
                setFtStateIncomingConnecting(convertView, ft, position);
                break;
            case FT_STATE_TRANSFERRING:
                setFtStateIncomingTransferring(convertView, ft, position);
                break;
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
            case FT_STATE_TRANSFERRED:
                setFtStateIncomingTransferred(convertView, ft, position);
                // The share overlay is checked only for completed incoming transfers.
                checkShareStatus(convertView, ft);
                break;
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                setFtStateIncomingFailed(convertView, ft, position);
                break;
            default:
                break;
        }
    }

    /**
     * The share result is read from the global SocialUtils.sLastShareState and consumed once. Only
     * the entry whose id matches clears it. Any non-NONE state is cleared, but only
     * SHARE_STATE_SUCCESS plays the overlay.
     */
    private void checkShareStatus(final View convertView, FileTransferInfo ft) {
        final int myFtId = ft.getId();
        boolean shareComplete = SocialUtils.sLastShareState.id == myFtId && SocialUtils.sLastShareState.state != SocialValues.ShareState.SHARE_STATE_NONE;
        if (shareComplete) {
            ReportManagerAPI.debug(TAG, "checkShareStatus. Current state in cache: " + SocialUtils.sLastShareState.state + " | ftId: " + myFtId);
            switch (SocialUtils.sLastShareState.state) {
                case SHARE_STATE_SUCCESS: {
                    // show overlay

                    final View socialOverlay = ViewHolder.get(convertView, R.id.ft_social_share_overlay);
                    ObjectAnimator begin = ObjectAnimator.ofFloat(socialOverlay, "alpha", 0f, 1f).setDuration(300);

                    ObjectAnimator end = ObjectAnimator.ofFloat(socialOverlay, "alpha", 1f, 0f).setDuration(300);

                    AnimatorSet set = new AnimatorSet();

                    if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        View videoOverlay = ViewHolder.get(convertView, R.id.ft_video_overlay);
                        ObjectAnimator preBegin = ObjectAnimator.ofFloat(videoOverlay, "alpha", 0f).setDuration(300);
                        ObjectAnimator posEnd = ObjectAnimator.ofFloat(videoOverlay, "alpha", 0f, 1f).setDuration(300);

                        set.play(posEnd).after(end).after(2000).after(begin).after(preBegin);
                    } else {
                        // The fade-in runs from 0 to 300 ms and the 2000 ms delay runs from 0 to
                        // 2000 ms. The fade-out starts after both and ends at about 2300 ms.
                        set.play(end).after(2000).after(begin);
                    }

                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            socialOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            socialOverlay.setVisibility(View.GONE);
                            // Clearing the tag marks the view as no longer animating, so a later
                            // rebind skips the end() call.
                            convertView.setTag(R.id.ft_social_share_overlay, null);
                            sLatestViewSocialShareId.remove(myFtId);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            socialOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // Each viewId has an animatorSet bound to it (Makes it easier to end the animation without having to check notifyStateChanged to see if the animationEnd is called)
                    sLatestViewSocialShareId.put(myFtId, set);

                    // this viewID (holds fileId) is being animated (Reason: RecycleBin)
                    convertView.setTag(R.id.ft_social_share_overlay, myFtId);

                    set.start();

                    break;
                }
            }

            // Resetting to -1/NONE means that rebinding this row later does not replay the success
            // overlay.
            SocialUtils.sLastShareState.id = -1;
            SocialUtils.sLastShareState.state = SocialValues.ShareState.SHARE_STATE_NONE;
        }
    }

    /**
     * Set components of an outgoing file transfer view
     *
     * @param convertView  Reference view
     * @param ft           The outgoing file transfer object
     */
    protected void setOutgoingFileTransferViewComponents(View convertView, FileTransferInfo ft, int position) {
        TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.ft_time);
        ImageView fileTransferPreviewView = (ImageView) ViewHolder.get(convertView, R.id.ft_preview);

        setReadAtStatus(WmcApplication.getContext(), ft, ViewHolder.get(convertView, R.id.ft_read_date_time));
        setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
        setInfoMessage(convertView, ft);
        ftTime.setText(getMessageStatus(ft));
        fileTransferPreviewView.setOnClickListener(openFileClickListener(ft));
        // Clearing first keeps a recycled view from showing the previous row's image while the
        // fetch runs.
        fileTransferPreviewView.setImageDrawable(null);

        String tempPath = mFilePath;
        MediaType tempMediaType = ft.getFileType();
        // The thumbnail replaces the full file when it exists and either the original is not on
        // disk or the file is a video. For example, an outgoing video with both files present
        // still previews its thumbnail.
        if (FileStore.exists(ft.getThumbnailPath()) && (!mFileExists || MimeTypeUtils.isVideoMediaType(ft.getFileType()))) {
            tempPath = FileStore.fullpath(ft.getThumbnailPath());
            tempMediaType = ft.getThumbnailType();
        }
        // getPlaceHolder returns 0 for idle, queued, pending-accept, connecting and transferring
        // states. Only ended or resumable transfers get a type icon.
        final int placeHolder = getPlaceHolder(ft);
        final AbstractImageWork work = new ImageWork(mChatFragment.getActivity().getApplicationContext(), ft.getId()).callback(getOperationsCallback(convertView, ft)).placeHolder(placeHolder).errorPlaceHolder(placeHolder).view(fileTransferPreviewView).filePath(tempPath).mediaType(tempMediaType).scaleType(ImageView.ScaleType.CENTER_CROP);

        ReportManagerAPI.debug(TAG, "Starting imageFetcher job on setOutgoingFileTransferViewComponents()...");
        // The preview fetch starts before the state switch, so it is requested for every outgoing
        // state, including failed ones.
        mChatFragment.getImageFetcher().execute(work);
        switch (ft.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
                setFtStateOutgoingIdle(convertView, ft);
                break;
            case FT_STATE_PENDING_ACCEPT:
                setFtStateOutgoingTransferQueue(convertView, ft);
                break;
            case FT_STATE_PENDING_RESUME:
                setFtStateOutgoingPendingResume(convertView, ft, position);
                break;
            case FT_STATE_CONNECTING:
                setFtStateOutgoingConnecting(convertView, ft);
                break;
            case FT_STATE_TRANSFERRING:
                setFtStateOutgoingTransferring(convertView, ft);
                break;
            case FT_STATE_DISPLAYED:
                // Delivered and displayed only hide the controls. The progress subscription is
                // left until doOnEntryDisappeared or a transferred or failed state.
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
                setFtStateOutgoingFailed(convertView, ft, position);
                break;
            default:
                break;
        }
    }

    /*
     * *************************************************************************
     * ************ Incoming states ********************************************
     * *************************************************************************
     */

    /**
     * Incoming {@code FT_STATE_IDLE} or {@code FT_STATE_TRANSFER_QUEUE}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateIncomingIdle(View convertView, FileTransferInfo ft, int position) {
        // The subscription is filtered to this transfer's id. The unsubscribe calls take only this
        // entry and drop whatever it subscribed.
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ft);
        hideAcceptButton(convertView);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_PENDING_ACCEPT}.<br>
     * Shows accept button
     */
    private void setFtStateIncomingPendingAccept(View convertView, FileTransferInfo ft, int position) {
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
        hideCancelButton(convertView);
        showAcceptButton(convertView, ft);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_PENDING_RESUME}.<br>
     * Shows resume button
     */
    private void setFtStateIncomingPendingResume(View convertView, FileTransferInfo ft, int position) {
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        showResendResumeButton(convertView, ft, position);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_CONNECTING}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateIncomingConnecting(View convertView, FileTransferInfo ft, int position) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        showCancelButton(convertView, ft);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_TRANSFERRING}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateIncomingTransferring(View convertView, FileTransferInfo ft, int position) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        showCancelButton(convertView, ft);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_DISPLAYED},
     * {@code FT_STATE_DELIVERED} or
     * {@code FT_STATE_TRANSFERRED}.<br>
     * Unsubscribes from {@link FileTransferAPI.EventFileTransferProgressCallback}, hides progress bar and buttons
     * and loads image/video preview
     */
    private void setFtStateIncomingTransferred(View convertView, FileTransferInfo ft, int position) {
        // Once the transfer has arrived no more progress is expected, so the subscription is
        // dropped before the final preview is loaded.
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);

        // Set image on image view
        setImage(convertView, ft, position);
    }

    /**
     * Incoming {@code FT_STATE_CANCELLED_LOCALLY},
     * {@code FT_STATE_CANCELLED_REMOTELY},
     * {@code FT_STATE_EXPIRED} or {@code FT_STATE_FAILED}.<br>
     * Unsubscribes from {@link FileTransferAPI.EventFileTransferProgressCallback}, hides progress bar and buttons,
     * shows resume button
     */
    private void setFtStateIncomingFailed(View convertView, FileTransferInfo ft, int position) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideAcceptButton(convertView);
        hideCancelButton(convertView);

        // Set image place holder on image view
        setImagePlaceHolder(convertView, ft, position);

        // Set the visibility of resend/resume button. If it's showing, hide video overlay
        if (showResendResumeButton(convertView, ft, position)) {
            ViewHolder.get(convertView, R.id.ft_video_overlay).setVisibility(View.GONE);
        }
    }

    /*
     * *************************************************************************
     * ************ Outgoing states ********************************************
     * *************************************************************************
     */

    /**
     * Outgoing {@code FT_STATE_IDLE} or {@code FT_STATE_TRANSFER_QUEUE}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateOutgoingIdle(View convertView, FileTransferInfo ft) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ft);
    }

    /**
     * Outgoing {@code FT_STATE_PENDING_ACCEPT}.<br>
     * Shows pending progress bar and cancel button
     */
    private void setFtStateOutgoingTransferQueue(View convertView, FileTransferInfo ft) {
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        showProgressPendingBar(convertView);
        showCancelButton(convertView, ft);
    }

    /**
     * Outgoing {@code FT_STATE_PENDING_RESUME}.<br>
     * Shows resume button
     */
    private void setFtStateOutgoingPendingResume(View convertView, FileTransferInfo ft, int position) {
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
        showResendResumeButton(convertView, ft, position);
    }

    /**
     * Outgoing {@code FT_STATE_CONNECTING}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateOutgoingConnecting(View convertView, FileTransferInfo ft) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ft);
    }

    /**
     * Outgoing {@code FT_STATE_TRANSFERRING}.<br>
     * Subscribes to {@link FileTransferAPI.EventFileTransferProgressCallback}, sets progress bar visible and shows
     * cancel button
     */
    private void setFtStateOutgoingTransferring(View convertView, FileTransferInfo ft) {
        FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
        showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
        hideResendResumeButton(convertView);
        showCancelButton(convertView, ft);
    }

    /**
     * Outgoing {@code FT_STATE_TRANSFERRED}.<br>
     * Unsubscribes from {@link FileTransferAPI.EventFileTransferProgressCallback} and hides progress bar and buttons
     */
    private void setFtStateOutgoingTransferred(View convertView) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideResendResumeButton(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Outgoing {@code FT_STATE_DELIVERED}.<br>
     * Hides progress bar and buttons
     */
    private void setFtStateOutgoingDelivered(View convertView) {
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Outgoing {@code FT_STATE_DISPLAYED}.<br>
     * Hides progress bar and buttons
     */
    private void setFtStateOutgoingDisplayed(View convertView) {
        hideProgressBar(convertView);
        hideResendResumeButton(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
    }

    /**
     * Outgoing {@code FT_STATE_CANCELLED_LOCALLY},
     * {@code FT_STATE_CANCELLED_REMOTELY},
     * {@code FT_STATE_EXPIRED} or {@code FT_STATE_FAILED}.<br>
     * Unsubscribes from {@link FileTransferAPI.EventFileTransferProgressCallback}, hides progress bar and cancel
     * button, shows resume button
     */
    private void setFtStateOutgoingFailed(View convertView, FileTransferInfo ft, int position) {
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
        hideProgressBar(convertView);
        hideProgressPendingBar(convertView);
        hideCancelButton(convertView);
        showResendResumeButton(convertView, ft, position);
    }

    /*
     * **********************************************************************
     * ************** Auxiliar methods **************************************
     * **********************************************************************
     */

    /**
     * Set image place holder.<br>
     * If thumbnail exists, set thumbnail as place holder, otherwise set a generic file type icon as
     * a place holder
     *
     * @param ft The file transfer
     */
    private void setImagePlaceHolder(View convertView, FileTransferInfo ft, int position) {
        ImageView fileTransferPreviewView = (ImageView) ViewHolder.get(convertView, R.id.ft_preview);
        final int placeHolder = getPlaceHolder(ft);
        AbstractImageWork work;

        // If thumbnail exists, load thumbnail. Otherwise use generic file type icon
        if (FileStore.exists(ft.getThumbnailPath())) {
            // Clear the current image so that, when the image fetcher starts the job to replace placeholder
            // by the image, there's no gap between them
            // This is useful when we keep the placeholder blurred
            fileTransferPreviewView.setImageDrawable(null);

            work = new ImageWork(mChatFragment.getActivity().getApplicationContext(), ft.getId()).callback(getOperationsCallback(convertView, ft)).placeHolder(placeHolder).errorPlaceHolder(placeHolder).filePath(FileStore.fullpath(ft.getThumbnailPath())).view(fileTransferPreviewView).blurImage(true).mediaType(ft.getThumbnailType());
            ReportManagerAPI.debug(TAG, "Starting imageFetcher job... on setImagePlaceHolder");
            mChatFragment.getImageFetcher().execute(work);
        } else {
            // File transfer does not have thumbnail
            fileTransferPreviewView.setImageDrawable(null);
            if (placeHolder != 0) {
                // CENTER_INSIDE keeps the generic icon whole, whereas outgoing previews are
                // cropped to fill.
                fileTransferPreviewView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                fileTransferPreviewView.setImageDrawable(CompatibilityUtils.getDrawable(placeHolder));
            }
        }
        // Reset in order to not open the file when clicked
        fileTransferPreviewView.setOnClickListener(null);
    }

    /**
     * Method that load and shows the image/video preview
     *
     * @param ft The file transfer
     */
    private void setImage(View convertView, FileTransferInfo ft, int position) {
        ImageView fileTransferPreviewView = (ImageView) ViewHolder.get(convertView, R.id.ft_preview);
        fileTransferPreviewView.setImageDrawable(null);

        // This loads the full received file at mFilePath. The thumbnail, when present, is only the
        // placeholder.
        AbstractImageWork work = new ImageWork(mChatFragment.getActivity().getApplicationContext(), ft.getId()).callback(getOperationsCallback(convertView, ft)).view(fileTransferPreviewView).filePath(mFilePath).mediaType(ft.getFileType());

        // If thumbnail exists, use it as placeholder. Otherwise use the file type generic image
        if (FileStore.exists(ft.getThumbnailPath())) {
            String placeHolder = FileStore.fullpath(ft.getThumbnailPath());
            work.placeHolderPath(placeHolder);
            work.errorPlaceHolderPath(placeHolder);
        } else {
            final int placeHolder = getPlaceHolder(ft);
            work.placeHolder(placeHolder);
            work.errorPlaceHolder(placeHolder);
        }

        ReportManagerAPI.debug(TAG, "Starting imageFetcher job... on setImage");
        mChatFragment.getImageFetcher().execute(work);
        // Open the file when clicked
        fileTransferPreviewView.setOnClickListener(openFileClickListener(ft));
    }

    /**
     * {@link View.OnClickListener} Method that opens a file transfer
     *
     * @param ft The file transfer
     * @return The on click listener
     */
    private View.OnClickListener openFileClickListener(final FileTransferInfo ft) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open file
                if (DialogManager.isAnyDialogVisible() || !mChatFragment.areClicksEnabled()) {
                    return;
                }
                final FileStorePath filePath = ft.getFilePath();
                ReportManagerAPI.debug(TAG, "openFileTransfer - onClickListener: filePath = " + ObjectPrinter.toString(filePath) + " | view = " + filePath.getView());
                // Outgoing transfers switch the path to its ORIGINAL view before opening. Incoming
                // ones open whatever view the path already has.
                if (!ft.isIncoming()) {
                    // Outgoing transfers open the original file
                    filePath.setView(FileStorePath.View.ORIGINAL);
                }
                Utils.openFile(mChatFragment.getActivity(), mChatFragment, filePath, null);
            }
        };
    }

    /**
     * Get the placeholder vector image according to the FT state and type.
     */
    private int getPlaceHolder(final FileTransferInfo ft) {
        // 0 means no placeholder. Callers skip setting a drawable when they get it.
        int placeHolder = 0;
        switch (ft.getState()) {
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
            case FT_STATE_TRANSFERRED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED: {
                // The type is decided from the file name alone. The first matching check wins, so
                // image and video are tested before the document types.
                final String fileName = ft.getFileName();
                if (MimeTypeUtils.isImageMediaType(fileName)) {
                    // Attribute ids are resolved against the current theme, so the icon follows
                    // the active theme.
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageSample);
                } else if (MimeTypeUtils.isVideoMediaType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageVideoSample);
                } else if (MimeTypeUtils.isCompressedArchiveType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewCompressedIcon);
                } else if (MimeTypeUtils.isPhotoshopFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewPhotoshopIcon);
                } else if (MimeTypeUtils.isXmlBasedFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewXmlIcon);
                } else if (MimeTypeUtils.isCodeFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewCodeIcon);
                } else if (MimeTypeUtils.isFlashFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewFlashIcon);
                } else if (MimeTypeUtils.isExcelFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewExcelIcon);
                } else if (MimeTypeUtils.isPowerpointFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewPowerpointIcon);
                } else if (MimeTypeUtils.isWordFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewWordIcon);
                } else if (MimeTypeUtils.isTextFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewTextIcon);
                } else if (MimeTypeUtils.isVectorFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewVectorIcon);
                } else if (MimeTypeUtils.isPdfFileType(fileName)) {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewPdfIcon);
                } else {
                    placeHolder = BaseActivity.getAttributeId(R.attr.imageViewFileDefaultIcon);
                }
            }
            break;
        }
        return placeHolder;
    }

    /**
     * Get the {@link IImageWorkerOperationsCallback} for the preview image loading
     *
     * @param convertView The view for display in
     * @param ft          The file transfer
     * @return The operation callback
     */
    private IImageWorkerOperationsCallback getOperationsCallback(final View convertView, final FileTransferInfo ft) {
        // The same callback serves both plain and masked loads. On failure the file name is shown
        // as text in place of the preview. On success the name is hidden.
        return new IImageWorkerOperationsCallback() {
            @Override
            public void onImageLoadFailed(String filePath) {
                // Display the filename into the view
                updateMessageFilename(convertView, filePath);
                setVideoOverlayVisibility(convertView, ft);
            }

            @Override
            public void onImageLoaded(View loadedView) {
                if (loadedView != null) {
                    // The view changes are posted to the loaded view's UI queue rather than
                    // applied inline.
                    loadedView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the filename and
                            // show the video overlay (if needed)
                            ViewHolder.get(convertView, R.id.ft_filename).setVisibility(View.GONE);
                            setVideoOverlayVisibility(convertView, ft);
                        }
                    });
                }
            }

            @Override
            public void onImageMaskLoadFailed(String filePath) {
                // Display the filename into the view
                updateMessageFilename(convertView, filePath);
                setVideoOverlayVisibility(convertView, ft);
            }

            @Override
            public void onImageMaskLoaded(View loadedView) {
                if (loadedView != null) {
                    loadedView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide the filename and
                            // show the video overlay (if needed)
                            ViewHolder.get(convertView, R.id.ft_filename).setVisibility(View.GONE);
                            setVideoOverlayVisibility(convertView, ft);
                        }
                    });
                }
            }
        };
    }

    /**
     * Show the overlay video view if the file transfer correspond to a video.
     *
     * @param convertView The balloon wrapper view
     * @param ft          The file transfer
     */
    private void setVideoOverlayVisibility(View convertView, FileTransferInfo ft) {
        final View videoPreviewOverlay = ViewHolder.get(convertView, R.id.ft_video_overlay);
        // Check if the file transfer correspond to a video
        if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && FileTransferUtils.isTransferred(ft)) {
            videoPreviewOverlay.setVisibility(View.VISIBLE);
        } else {
            videoPreviewOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Method that updates the text view of a available message entry
     *
     * @param convertView The balloon wrapper view
     * @param filePath    The file transfer path
     */
    private void updateMessageFilename(View convertView, String filePath) {
        TextView messageFilename = (TextView) ViewHolder.get(convertView, R.id.ft_filename);
        messageFilename.setVisibility(View.VISIBLE);
        // Worked examples: "dir/clip.mp4" gives 3, so the index is 4 and the label is "clip.mp4".
        // With no '/' the result is -1, so the index is 0 and the whole string is used. For "dir/"
        // the index equals the length, so the whole path is kept. filePath must not be null.
        int last = filePath.lastIndexOf("/");
        // Use the part after the last '/' as the filename,
        // otherwise keep the whole path
        final String lastFilePath;
        // lastIndexOf is at least -1, so after the increment the first test always holds. Only the
        // length check can fail.
        if (++last >= 0 && last < filePath.length()) {
            lastFilePath = filePath.substring(last);
        } else {
            lastFilePath = filePath;
        }
        // set filename
        messageFilename.setText(lastFilePath);
    }

    protected void setFileNameLabel(View convertView, FileTransferInfo ft) {
        boolean hasThumbnail = FileStore.exists(ft.getThumbnailPath());
        ReportManagerAPI.debug(TAG, "set preview layout: " + ft.getFileName() + " has thumbnail: " + hasThumbnail + " state: " + ft.getState().toString());
        TextView messageFilename = (TextView) ViewHolder.get(convertView, R.id.ft_filename);
        // Update the visibility
        // Check if we should shown the filename as text: an offer shows it, as its file is not there yet
        if (ft.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT || !hasThumbnail && mFileExists && !MimeTypeUtils.isImageMediaType(ft.getFileName()) && !MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
            messageFilename.setVisibility(View.VISIBLE);
            messageFilename.setText(ft.getFileName());
        } else {
            messageFilename.setVisibility(View.GONE);
        }
    }

    protected void setClickListeners(View convertView) {
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });
        // A tap on the bubble outside the preview is treated as an empty-space click. A long press
        // opens the background selection dialog and consumes the event.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
    }

    /**
     * The ordinal is the adapter view type. Incoming and outgoing use different layouts, so the
     * convertView handed back for reuse always has the layout inflated for the same direction.
     */
    @Override
    public int getViewType() {
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING).ordinal();
    }

    @Override
    public CharSequence getMessageStatus(FileTransferInfo fileTransferInfo) {
        SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();
        // Peers with an SMS scheme get a colored indicator and a space before the time.
        if (URIUtils.Schema.SCHEMA_SMS.equals(URIUtils.Schema.fromString(fileTransferInfo.getPeer().getScheme()))) {
            String sms = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
            int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
            ftMessageStatus.append(StringFormatter.colorize(sms, color));
            ftMessageStatus.append(" ");
        }
        if (fileTransferInfo.isIncoming()) {
            // Incoming rows use the history timestamp when the "show_sent_at_read_at_single_chat"
            // flag is on, otherwise the transfer timestamp. Outgoing rows always use the history
            // timestamp.
            ftMessageStatus.append(Utils.getSimpleFormatedTime(ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat") ? fileTransferInfo.getHistoryTimestamp() : fileTransferInfo.getTimestamp(), mAlwaysDisplayTime));
        } else {
            ftMessageStatus.append(Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
        }
        return ftMessageStatus;
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getSingleChatTimestampAccordingToConfig();
    }

    @Override
    public void doOnEntryDisappeared(boolean flinging) {
        // Leaving the screen drops this entry's progress subscription, so events stop updating a
        // view that may be recycled.
        super.doOnEntryDisappeared(flinging);
        // Unsubscribe event
        FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
    }

    @Override
    public void onEventFileTransferProgress(int id, final long transferred, final long total, FileTransferDefinitions.FileTransferProgressStep currentStep, final Pair<Long, Long> stepsInfo) {
        // id only reaches the log, because the subscription is already filtered to this entry's
        // transfer.
        ReportManagerAPI.debug(TAG, "onEventFileTransferProgress. id=" + id + "; transferred=" + transferred + "; total=" + total);
        // update view holder
        if (mView != null && mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {
            mChatFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mView is checked again because it can change between posting and running on
                    // the UI thread.
                    if (mView != null) {
                        // Calculate the global progress
                        final int progress = FileTransferUtils.calculateFileTransferProgress(transferred, total, stepsInfo);
                        showProgressBar(mView, progress);
                    }
                }
            });
        }
    }
}
