/*
 * Renders a sticker that was sent or received by file transfer as a chat balloon. getEntryView
 * takes the first entry's FileTransferInfo and inflates a layout for its direction when no view is
 * recycled. It then wires the sticker tap, resets the view and fills it according to the transfer
 * state, and finally sets the long-press and tap handlers and the selection state. The state
 * decides whether the real sticker or a placeholder is drawn and whether the resend/resume button
 * shows. The mAnimate flag, set through setAnimate, makes the next transferred bind play the
 * sticker animation once.
 */
package com.calmetra.wmc.chats.object;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

public class MessageEntryFileTransferSticker extends MessageEntry {

    /**
     * One-shot request to animate. A transferred bind that plays the animation sets it back to
     * false, so it plays once per setAnimate(true).
     */
    private boolean mAnimate;

    public MessageEntryFileTransferSticker(BaseChatFragment chatFragment, Entry chatMessage) {
        super(chatFragment, chatMessage);
        TAG = "MessageEntryFileTransferSticker";
    }

    public MessageEntryFileTransferSticker(BaseChatFragment chatFragment, List<Entry> listMessages) {
        super(chatFragment, listMessages);
        TAG = "MessageEntryFileTransferSticker";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent,
                             LayoutInflater inflater, ChatAdapter chatAdapter) {
        Entry chatMessage = mMessages.get(0);
        // Only the first entry is used, and it must be a FileTransferEntry.
        FileTransferInfo ft = ((FileTransferEntry) chatMessage).getData();
        return getFileTransferStickerView(position, convertView, parent, inflater, chatAdapter, ft);
    }

    @Override
    protected View getBalloonWrapperView(View mView) {
        Entry chatMessage = mMessages.get(0);
        // Incoming balloons wrap the timestamp/status view, while outgoing ones wrap
        // messageLayoutOutgoing.
        return (chatMessage.isIncoming()) ?
                mView.findViewById(R.id.fileTransferTimestampSendReceive) :
                mView.findViewById(R.id.messageLayoutOutgoing);
    }

    /**
     * Inflate MessageEntryFileTransferStiker view.<br/>
     * <p/>
     * Convert view is re-used but {@link #setIncomingFileTransferViewComponents(View, FileTransferInfo, int)}
     * and {@link #setOutgoingFileTransferViewComponents(View, FileTransferInfo, int)} restore all view
     * to its default state.
     */
    private View getFileTransferStickerView(int position, View convertView, ViewGroup parent,
                                            LayoutInflater inflater, ChatAdapter chatAdapter, FileTransferInfo ft) {
        if (convertView == null) {
            if (ft.isIncoming()) {
                convertView = inflater.inflate(
                        R.layout.chat_balloon_left_file_transfer_sticker, parent, false);
            } else {
                convertView = inflater.inflate(
                        R.layout.chat_balloon_right_file_transfer_sticker, parent, false);
            }
        }

        // Rebinding replaces the sticker's tap listener, so a recycled view does not keep the
        // listener for an earlier transfer.
        setStickerClickListeners(convertView, ft);

        // Set field data
        if (ft.isIncoming()) {
            setIncomingFileTransferViewComponents(convertView, ft, position);
        } else {
            setOutgoingFileTransferViewComponents(convertView, ft, position);
        }

        // Called after the state setters, because resetView inside them clears the balloon's click
        // and long-click listeners.
        setClickListeners(convertView);
        setSelected(mChatFragment, convertView, position, chatAdapter);

        return convertView;
    }

    protected void setIncomingFileTransferViewComponents(final View convertView, final FileTransferInfo ft,
                                                         int position) {
        // Reset field before apply state
        resetView(convertView);

        // resetView ran first, so the status row is hidden and the listeners are cleared before
        // this transfer's state is applied.
        TextView ftTimeFile = ViewHolder.get(convertView, R.id.messageTime);
        GifView gifView = ViewHolder.get(convertView, R.id.file_transfer_preview_image_view);

        ftTimeFile.setText(getMessageStatus(ft));

        // Show ft {sent,received} status
        ViewHolder.get(convertView, R.id.fileTransferTimestampSendReceive).setVisibility(View.VISIBLE);
        setSentAtStatus(ft, ViewHolder.get(convertView, R.id.imageWithStatus));

        // Show ft message status (if any)
        setMessageStatus(ftTimeFile, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));

        // For incoming transfers, in-progress and cancelled states show the placeholder with no
        // button. Only delivered states load the real sticker. Failed, expired and pending-resume
        // show the resend/resume button.
        switch (ft.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_PENDING_ACCEPT:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
                setFtStateIncomingIdle(convertView, gifView);
                break;
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                setFtStateIncomingTransferred(convertView, ft, gifView);
                break;
            case FT_STATE_FAILED:
            case FT_STATE_EXPIRED:
            case FT_STATE_PENDING_RESUME:
                setFtStateIncomingFailed(convertView, ft, position, gifView);
                break;
        }

    }

    protected void setOutgoingFileTransferViewComponents(final View convertView, final FileTransferInfo ft,
                                                         int position) {
        // Reset field before apply state
        resetView(convertView);

        TextView ftTimeFile = ViewHolder.get(convertView, R.id.messageTime);
        GifView gifView = ViewHolder.get(convertView, R.id.file_transfer_preview_image_view);

        ftTimeFile.setText(getMessageStatus(ft));

        // Show ft {sent,received} status
        ViewHolder.get(convertView, R.id.fileTransferTimestampSendReceive).setVisibility(View.VISIBLE);

        // Outgoing stickers are drawn from the local file in every state. Only the button and the
        // animation depend on the state below.
        setStickerImage(gifView, ft);
        setReadAtStatus(WmcApplication.getContext(), ft, ViewHolder.get(convertView, R.id.readStatus));

        // Show ft message status (if any)
        setMessageStatus(ftTimeFile, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));

        // For outgoing transfers, pending-resume counts as in progress and cancellation counts as
        // failure. This is the reverse of the incoming grouping above.
        switch (ft.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_PENDING_ACCEPT:
            case FT_STATE_PENDING_RESUME:
                setFtStateOutgoingIdle(convertView);
                break;
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_FAILED:
            case FT_STATE_EXPIRED:
                setFtStateOutgoingFailed(convertView, ft, position);
                break;
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                setFtStateOutgoingTransferred(convertView, gifView);
                break;
        }

    }

    private void setFtStateIncomingIdle(View convertView, GifView gifView) {
        setDefaultStickerImage(gifView);
        hideResendResumeButton(convertView);
    }

    private void setFtStateIncomingTransferred(View convertView, FileTransferInfo ft, GifView gifView) {
        setStickerImage(gifView, ft);
        hideResendResumeButton(convertView);

        // An incoming sticker animates when one was requested, or on every bind while the transfer
        // is not yet marked displayed. Only the request flag is cleared here.
        if (mAnimate || !ft.isDisplayed()) {
            mAnimate = false;
            animateSticker(gifView, false);
        }
    }

    private void setFtStateIncomingFailed(View convertView, FileTransferInfo info,
                                          int position, GifView gifView) {
        setDefaultStickerImage(gifView);
        showResendResumeButton(convertView, info, position);
    }

    private void setFtStateOutgoingIdle(View convertView) {
        hideResendResumeButton(convertView);
    }

    private void setFtStateOutgoingTransferred(View convertView, GifView imageViewSticker) {
        hideResendResumeButton(convertView);

        // Outgoing stickers animate only on an explicit request, never just because they are new.
        if (mAnimate) {
            mAnimate = false;
            animateSticker(imageViewSticker, false);
        }
    }

    private void setFtStateOutgoingFailed(View convertView, FileTransferInfo info, int position) {
        showResendResumeButton(convertView, info, position);
    }

    protected void setAnimate(boolean animate) {
        // Debug-logs each change to the flag.
        ReportManagerAPI.debug(TAG, "set animate: " + animate);
        mAnimate = animate;
    }

    /**
     * Hide the sent/received status and clear the click listeners of convertView
     */
    private void resetView(View convertView) {
        // Starts from a neutral state, so a recycled view does not keep the status row or the
        // listeners of another entry.
        ViewHolder.get(convertView, R.id.fileTransferTimestampSendReceive).setVisibility(View.GONE);
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
    }

    protected void setStickerClickListeners(View view, final FileTransferInfo ft) {
        final GifView gifView = ViewHolder.get(view, R.id.file_transfer_preview_image_view);

        // Loop only 3x
        gifView.setMaxRepeat(3);

        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ft.getFileType().getSubtype().equals("selfie-sticker")) {
                    Utils.openFile(mChatFragment.getActivity(), mChatFragment, ft.getFilePath(), "image/*");

                } else {
                    animateSticker(gifView, true);
                }
            }
        });

    }

    protected void setClickListeners(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
    }

    private void animateSticker(final GifView gifView, boolean onClick) {
        // Stop any animation
        if (gifView.getAnimation() != null) {
            // The listener is removed before clearing, so a delay still pending from an earlier
            // call cannot start the movie when it ends.
            gifView.getAnimation().setAnimationListener(null);
            gifView.clearAnimation();
        }

        // Restart movie
        if (gifView.isGif()) {
            // Stops the current playback so it restarts from the start. If the GIF is still
            // loading, it plays as soon as loading finishes.
            gifView.stopAnimation();

            if (gifView.isGifLoading()) {
                gifView.animateAfterLoading();
            } else if (gifView.isGif()) {
                gifView.startAnimation();
            }
        }

        // Non-tap calls, such as on bind, also start a one-second animation with a constant alpha
        // of 1.0 to 1.0. Nothing changes visually, and its end callback starts the movie again.
        if (!onClick) {
            // Constant alpha animation used as a delay before starting the movie
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
            // 1000 ms is the delay before the movie starts on a non-tap call.
            alphaAnimation.setDuration(1000);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Start movie
                    if (gifView.isGifLoading()) {
                        gifView.animateAfterLoading();
                    } else if (gifView.isGif()) {
                        gifView.startAnimation();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            gifView.startAnimation(alphaAnimation);

        } else {

            // Start movie
            if (gifView.isGif()) {
                // On a tap the movie starts right away, with no delay.
                gifView.startAnimation();
            }
        }
    }

    /**
     * Draw and resize sticker
     */
    private void setStickerImage(GifView gifView, FileTransferInfo ft) {
        // hasImage stays false unless a setter reports a successful load. This drives the fallback
        // chain: the file, then the thumbnail, then the placeholder.
        boolean hasImage = false;

        // Both the file and the thumbnail are decoded to the sticker size taken from the dimension
        // resources.
        int targetWidth = mChatFragment.getResources().getDimensionPixelSize(R.dimen.sticker_width);
        int targetHeight = mChatFragment.getResources().getDimensionPixelSize(R.dimen.sticker_height);

        // Set sticker
        if (FileStore.exists(ft.getFilePath())) {
            if (StoreUtils.isAsset(ft.getFilePath())) {

                // Build path to asset
                String path = ft.getFilePath().getPath().replace("asset://", "");
                hasImage = gifView.setImageAssetsPath(path, ft.getFileType(), targetWidth, targetHeight);

            } else {
                // Other files are loaded from their full store path. A false return falls through
                // to the thumbnail.
                hasImage = gifView.setImagePath(FileStore.fullpath(ft.getFilePath()),
                        ft.getFileType(), targetWidth, targetHeight);
            }
        }

        // Set thumbnail or default avatar
        if (!hasImage) {
            // The thumbnail is tried only when the main file is missing or failed to load.
            if (FileStore.exists(ft.getThumbnailPath())) {
                hasImage = gifView.setImagePath(FileStore.fullpath(ft.getThumbnailPath()),
                        ft.getThumbnailType(), targetWidth, targetHeight);
            }

            // If both loads fail, or neither file exists, the placeholder drawable is shown.
            if (!hasImage) {
                setDefaultStickerImage(gifView);
            }
        }
    }

    private void setDefaultStickerImage(GifView gifView) {
        ReportManagerAPI.debug(TAG, "set default avatar");

        gifView.setHeight(mChatFragment.getResources().getDimensionPixelSize(R.dimen.sticker_width));
        gifView.setWidth(mChatFragment.getResources().getDimensionPixelSize(R.dimen.sticker_height));
        gifView.setImageResource(R.drawable.joyn_wit_white_sticker_placeholder);
    }

    @Override
    public int getViewType() {
        // Gives incoming and outgoing stickers separate view types, so each direction only
        // recycles its own layout.
        return (getIncoming())
                ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_STICKER_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_STICKER_OUTGOING.ordinal();
    }

    @Override
    public CharSequence getMessageStatus(FileTransferInfo fileTransferInfo) {
        SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();

        URIUtils.Schema schema = URIUtils.Schema.fromString(fileTransferInfo.getPeer().getScheme());
        // Messages whose peer uses the SMS scheme get a coloured SMS indicator and a space before
        // the time, for example "SMS 10:42".
        if (URIUtils.Schema.SCHEMA_SMS.equals(schema)) {
            String sms = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
            int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
            ftMessageStatus.append(StringFormatter.colorize(sms, color));
            ftMessageStatus.append(" ");
        }

        if (fileTransferInfo.isIncoming()) {
            // For incoming stickers, the module flag chooses the history timestamp instead of the
            // transfer timestamp. Outgoing stickers always use the history timestamp.
            boolean showSentAt = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat");
            // mAlwaysDisplayTime is passed through to decide how the time is formatted.
            ftMessageStatus.append(Utils.getSimpleFormatedTime(showSentAt ? fileTransferInfo.getHistoryTimestamp() : fileTransferInfo.getTimestamp(), mAlwaysDisplayTime));
        } else {
            ftMessageStatus.append(Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
        }

        return ftMessageStatus;
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getSingleChatTimestampAccordingToConfig();
    }
}
