/*
 * Renders a chat message whose content is a YouTube link as a balloon showing the video's
 * thumbnail, and opens the video when the thumbnail is tapped. getEntryView takes the ChatMessage
 * of the first wrapped entry, and getYoutubeView inflates a left or right balloon by direction,
 * then fills it through the incoming or outgoing setter. Both setters end in
 * setYoutubeVideoPreview, which queues a thumbnail load on the fragment's image fetcher and links
 * a tap to openYoutubeVideo. Outgoing balloons also show a pending progress bar or a resend button
 * depending on the message state, unless the peer is blocked.
 */
package com.calmetra.wmc.chats.object;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.storage.cache.AbstractImageWork;
import com.calmetra.wmc.storage.cache.IImageWorkerOperationsCallback;
import com.calmetra.wmc.storage.cache.ImageWork;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File transfer youtube message entry, contains all information regarding youtube file transfer
 * type message
 */
public class MessageEntryFileTransferYoutube extends MessageEntry {

    public MessageEntryFileTransferYoutube(BaseChatFragment baseChatFragment, Entry message) {
        super(baseChatFragment, message);
        TAG = "MessageEntryFileTransferYoutube";
    }

    public MessageEntryFileTransferYoutube(BaseChatFragment baseChatFragment, List<Entry> messages) {
        super(baseChatFragment, messages);
        TAG = "MessageEntryFileTransferYoutube";
    }

    @Override
    public View getEntryView(int position, View view, ViewGroup parent, LayoutInflater inflater,
            ChatAdapter chatAdapter) {
        // Only the first wrapped entry is rendered, and it must be a ChatMessageEntry or the cast
        // throws.
        final Entry entry = mMessages.get(0);
        final ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
        return getYoutubeView(position, view, parent, inflater, chatAdapter, chatMessage);
    }

    @Override
    protected View getBalloonWrapperView(View view) {
        final Entry entry = mMessages.get(0);
        // Picks the balloon child by direction, matching the left or right layout that
        // getYoutubeView inflates for the same entry.
        return entry.isIncoming() ? view
                .findViewById(R.id.chat_balloon_left_file_transfer_youtube)
                : view
                        .findViewById(
                                R.id.chat_balloon_right_file_transfer_youtube);
    }

    private View getYoutubeView(int position, View view, ViewGroup parent, LayoutInflater inflater,
            ChatAdapter chatAdapter, ChatMessage chatMessage) {
        // A passed-in recycled view is reused as is; a new one is inflated only when none is
        // given, left layout for incoming and right for outgoing, which getViewType keeps apart by
        // returning different values per direction.
        if (view == null) {
            if (chatMessage.getIncoming())
                view = inflater.inflate(R.layout.chat_balloon_left_file_transfer_youtube, parent,
                        false);
            else
                view = inflater.inflate(R.layout.chat_balloon_right_file_transfer_youtube, parent,
                        false);
        }

        // The components are refilled on every bind, including for recycled views.
        if (chatMessage.getIncoming())
            setIncomingYoutubeViewComponents(view, chatMessage, position);
        else
            setOutgoingYoutubeViewComponents(view, chatMessage, position);

        setClickListeners(view);

        setSelected(mChatFragment, view, position, chatAdapter);

        return view;
    }

    /**
     * Fill view components of youtube file transfer - incoming message
     *
     * @param view View
     * @param chatMessage ChatMessage
     * @param position int
     */
    protected void setIncomingYoutubeViewComponents(View view, ChatMessage chatMessage,
            final int position) {
        // status
        TextView mtvStatus = (TextView) ViewHolder.get(view, R.id.message_status);
        mtvStatus.setText(getMessageStatus(chatMessage));
        // Group chat messages take their displayed state from the group-specific lookup, all
        // others from the one-to-one lookup.
        if (chatMessage instanceof GroupChatMessage) {
            final InstantMessageWrapper.InstantMessageWrapperState gcState =
                    InstantMessageWrapper.getGCMessageState(((GroupChatMessage) chatMessage));
            setMessageStatus(mtvStatus, gcState, TechUtils.isXms(chatMessage.getTech()));
        } else {
            setMessageStatus(mtvStatus, InstantMessageWrapper.getMessageState(chatMessage),
                    TechUtils.isXms(chatMessage.getTech()));
        }

        // date
        setSentAtStatus(mChatFragment.getActivity(), chatMessage, chatMessage.getTimestamp(),
                ViewHolder.get(view, R.id.filetransfer_sent_at));

        // youtube video preview
        setYoutubeVideoPreview(view, position, chatMessage);
    }

    /**
     * Fill view components of youtube file transfer - outgoing message
     *
     * @param view View
     * @param chatMessage ChatMessage
     * @param position int
     */
    protected void setOutgoingYoutubeViewComponents(View view, ChatMessage chatMessage,
            final int position) {
        // hold the view components
        TextView mtvStatus = (TextView) ViewHolder.get(view, R.id.message_status);

        // status message
        mtvStatus.setText(getMessageStatus(chatMessage));
        InstantMessageWrapper.InstantMessageWrapperState state = chatMessage instanceof GroupChatMessage
                ? InstantMessageWrapper.getGCMessageState((GroupChatMessage) chatMessage)
                : InstantMessageWrapper.getMessageState(chatMessage);

        // Pending, sending and none are shown as undefined in the status text, since the progress
        // bar set in the switch below already covers these three states.
        if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_PENDING
                || state == InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING
                || state == InstantMessageWrapper.InstantMessageWrapperState.STATE_NONE) {
            state = InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED;
        }
        setMessageStatus(mtvStatus, state, TechUtils.isXms(chatMessage.getTech()));

        setReadAtStatus(mChatFragment.getActivity(), chatMessage, 0,
                ViewHolder.get(view, R.id.filetransfer_read_at));

        // youtube video preview
        setYoutubeVideoPreview(view, position, chatMessage);

        // For a blocked peer the pending bar, resend button and progress layout are all hidden and
        // the state switch is skipped, so even a failed message offers no resend.
        if (BlackListManager.getInstance().isBlocked(chatMessage.getPeer())) {
            hideProgressPendingBar(view);
            hideResendResumeButton(view);
            ViewHolder.get(view, R.id.progress_layout).setVisibility(View.GONE);
            return;
        }

        // Uses the raw message state, not the remapped one above, so pending, sending and none
        // still show the progress bar.
        switch (chatMessage.getState()) {
            case STATE_PENDING:
            case STATE_SENDING:
            case STATE_NONE:
                showProgressPendingBar(view);
                hideResendResumeButton(view);
                ViewHolder.get(view, R.id.progress_layout).setVisibility(View.VISIBLE);
                break;
            case STATE_FAILED:
                hideProgressPendingBar(view);
                // Only a failed message gets a resend button.
                setResendResumeButton(view, position, chatMessage);
                ViewHolder.get(view, R.id.progress_layout).setVisibility(View.GONE);
                break;
            case STATE_DELIVERED:
            case STATE_DISPLAYED:
            case STATE_RECEIVED:
            case STATE_SENT:
                hideProgressPendingBar(view);
                hideResendResumeButton(view);
                ViewHolder.get(view, R.id.progress_layout).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Load the youtube video thumbnail and set the listener that opens the video
     *
     * @param view View
     * @param position int
     * @param message ChatMessage
     */
    protected void setYoutubeVideoPreview(View view, final int position,
            final ChatMessage message) {
        // get image view
        ImageView thumbnail = (ImageView) ViewHolder
                .get(view, R.id.preview_filetransfer_youtube_picture);
        // Clears the old drawable first so a recycled view does not show the previous message's
        // thumbnail while the new one loads.
        thumbnail.setImageDrawable(null);

        // The video id is extracted from the message text and turned into a thumbnail address by
        // YoutubeClient.
        String videoId = YoutubeClient.getYoutubeVideoId(message.getContent());
        String thumbnailUrl = YoutubeClient.getThumbnailUrl(videoId);

        // The load is keyed by the message id, shows the video sample image both while loading and
        // on error, and reports back through the callback that reveals the play overlay.
        AbstractImageWork abstrImageWork = new ImageWork(mChatFragment.getActivity()
                .getApplicationContext(), message.getId()).callback(getOperationsCallback(view,
                message))
                .placeHolder(BaseActivity.getAttributeId(R.attr.imageVideoSample))
                .errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageVideoSample))
                .view(thumbnail)
                .filePath(thumbnailUrl);

        mChatFragment.getImageFetcher().execute(abstrImageWork);

        // set content click listener
        thumbnail.setOnClickListener(openYoutubeVideoListener(message.getContent()));
    }

    /**
     * Open youtube video listener
     *
     * @param videoUri String
     * @return OnClickListener
     */
    private OnClickListener openYoutubeVideoListener(final String videoUri) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while any dialog is open or while the fragment has clicks
                // disabled.
                if (!DialogManager.isAnyDialogVisible()
                        && mChatFragment.areClicksEnabled()) {
                    openYoutubeVideo(videoUri);
                }
            }
        };
    }

    /**
     * Set resend/resume button
     *
     * @param view View
     * @param position int
     * @param chatMessage ChatMessage
     * @return boolean True if resend is visible, false otherwise
     */
    private boolean setResendResumeButton(View view, final int position,
            final ChatMessage chatMessage) {
        View resendResumeButton;
        ViewStub viewStub = (ViewStub) view
                .findViewById(R.id.filetransfer_resend_button_stub);
        // The resend button sits in a ViewStub that is inflated on first use; once inflated the
        // stub leaves the hierarchy, so later binds of the same view find it null and look the
        // button up by its own id instead.
        if (viewStub != null) {
            resendResumeButton = viewStub.inflate();
        } else {
            resendResumeButton = ViewHolder.get(view,
                    R.id.filetransfer_resend_button);
        }
        resendResumeButton.setVisibility(View.VISIBLE);
        // The listener is replaced on every bind so it always captures the current position and
        // message tech.
        resendResumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatFragment.resendYoutube(position, chatMessage.getTech());
            }
        });
        // Always returns true.
        return true;
    }

    /**
     * Set ui listeners
     *
     * @param view View
     */
    protected void setClickListeners(View view) {
        // set long press listener
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no single tap is delivered after it.
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // set single tap listener
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
    }

    //
    // Private
    //

    /**
     * Callback for {@link AbstractImageWork}
     *
     * @param view View
     * @param message ChatMessage
     * @return ImageWorkerOperationsCallback
     */
    private IImageWorkerOperationsCallback getOperationsCallback(final View view,
            final ChatMessage message) {
        return new IImageWorkerOperationsCallback() {
            @Override
            public void onImageMaskLoaded(View v) {
                // Both the mask and the full image callbacks post the overlay change with
                // View.post, which runs it on the UI thread whichever thread calls back; nothing
                // happens when the loader passes a null view.
                if (v != null) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            // Acts on the captured balloon view, not on the view the loader passes
                            // in.
                            setVideoOverlayVisibility(view);
                        }
                    });
                }
            }

            // Load failures leave the overlay unchanged, so only a loaded image or mask reveals
            // it.
            @Override
            public void onImageMaskLoadFailed(String filePath) {
            }

            @Override
            public void onImageLoaded(View v) {
                if (v != null) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            setVideoOverlayVisibility(view);
                        }
                    });
                }
            }

            @Override
            public void onImageLoadFailed(String filePath) {
            }
        };
    }

    /**
     * Make visible the video overlay
     *
     * @param view View
     */
    private void setVideoOverlayVisibility(View view) {
        ViewHolder.get(view, R.id.video_overlay).setVisibility(View.VISIBLE);
    }

    /**
     * Open youtube video
     *
     * @param uri String
     */
    private void openYoutubeVideo(String uri) {
        try {
            if (mChatFragment != null) {
                String youtubeVideoId = null;
                // first case => URI that already contains the youtube video id
                Pattern ytPattern = Pattern
                        .compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
                // The first pattern takes the text after watch?v=, /videos/ or embed/ up to the
                // first #, & or ?; for example .../watch?v=abcdefghijk&t=5 yields abcdefghijk. A
                // match is kept only when it is exactly 11 characters long.
                Matcher matcher = ytPattern.matcher(uri);
                if (matcher.find()) {
                    String finds = matcher.group();
                    if (finds.length() == 11) {
                        youtubeVideoId = finds;
                    }
                }

                // second case => URI with youtube short form => https://youtu.be/<videoId>
                ytPattern = Pattern.compile(".*(?:youtu.be\\/)([^#\\&\\?]*).*");
                matcher = ytPattern.matcher(uri);
                if (matcher.find()) {
                    String finds = matcher.group(1);
                    if (!TextUtils.isEmpty(finds) && finds.length() == 11) {
                        youtubeVideoId = finds;
                    }
                }

                // When neither form matched, the error is only logged and no player is opened.
                if (youtubeVideoId == null) {
                    ReportManagerAPI.error(TAG,
                            "invalid youtube id, impossibel to open player for uri: "
                                    + uri);
                } else {
                    // concatenate the standard youtube url with youtube video id
                    String youtubeVideoUrl = "https://www.youtube.com/watch?v=" + youtubeVideoId;
                    ReportManagerAPI.debug(TAG,
                            "request open youtube player for uri: " + youtubeVideoUrl);
                    // The URL is rebuilt in watch form from the id alone, dropping any other
                    // parameters of the original link, and handed to whichever app handles
                    // ACTION_VIEW.
                    Intent youtubeIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(youtubeVideoUrl));
                    mChatFragment.startActivity(youtubeIntent);
                }
            }
        } catch (ActivityNotFoundException e) {
            // startActivity throws this when no app can view the URL; it is logged and the tap
            // does nothing.
            ReportManagerAPI.error(TAG,
                    "youtube player activity not found, impossible to play video",
                    e);
        }
    }

    /*
     * Entry Methods
     */

    @Override
    public int getViewType() {
        // Incoming and outgoing entries report distinct MESSAGE_ENTRY_TYPE ordinals.
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_YOUTUBE_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_YOUTUBE_OUTGOING).ordinal();
    }

    @Override
    public boolean canConcatenate(Entry entry) {
        // Each YouTube message stays in its own balloon and is never merged with an adjacent
        // entry.
        return false;
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getSingleChatTimestampAccordingToConfig();
    }
}
