/*
 * Renders a chat balloon for an audio file transfer whose controls follow the transfer's state,
 * and keeps that balloon in step with two event sources: file transfer progress and the shared
 * media player. getEntryView takes the FileTransferInfo of the first message and inflates a left
 * or right layout by direction when no view is recycled. A switch on the transfer state then picks
 * a helper that shows or hides the progress, cancel, accept, resend and play/pause controls.
 * States that are still moving subscribe this entry to progress events filtered by transfer id,
 * while finished or failed states unsubscribe it. Playback goes through the MediaManager
 * singleton: pressing play subscribes this entry to audio events, and the audio callbacks update
 * the play/pause selection, time text and progress bar on mView when it is non-null. When the
 * entry disappears it drops progress events and either stops playback or only unsubscribes from
 * audio events.
 */
package com.calmetra.wmc.chats.object;

import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.media.AudioMetadataRetriever;
import com.calmetra.wmc.media.IAudioEventsListener;
import com.calmetra.wmc.media.MediaManager;
import com.calmetra.wmc.media.MediaUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

public class MessageEntryAudio extends MessageEntry implements FileTransferAPI.EventFileTransferProgressCallback, IAudioEventsListener {

	/**
	 * Constructor.
	 *
	 * @param chatFragment Chat fragment associated with the entry
	 * @param chatMessage  Chat message associated with the entry
	 */
	public MessageEntryAudio(BaseChatFragment chatFragment, Entry chatMessage) {
		super(chatFragment, chatMessage);
		// TAG is assigned after the base constructor returns, and it is the tag used when
		// onEventFileTransferProgress logs.
		TAG = "MessageEntryAudio";
	}

	/**
	 * Constructor.
	 *
	 * @param chatFragment Chat fragment associated with the entry
	 * @param messages     Chat messages associated with the entry
	 */
	public MessageEntryAudio(BaseChatFragment chatFragment, List<Entry> messages) {
		super(chatFragment, messages);
		TAG = "MessageEntryAudio";
	}

	@Override
	public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
		// Only the first message is used, and it must be a FileTransferEntry or the cast throws
		// ClassCastException.
		FileTransferInfo ft = ((FileTransferEntry) mMessages.get(0)).getData();
		return getAudioView(position, convertView, parent, inflater, chatAdapter, ft);
	}

	@Override
	protected View getBalloonWrapperView(View v) {
		return v.findViewById(R.id.textEntry_balloonWrapperLayout);
	}

	/**
	 * Get audio view with media player
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 * @return audio view with media player
	 */
	private View getAudioView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter, FileTransferInfo ft) {
		// A recycled view is reused without re-inflating; getViewType gives incoming and outgoing
		// entries separate types, so the side of a recycled layout matches the direction checked
		// here.
		if (convertView == null) {
			if (ft.isIncoming()) {
				convertView = inflater.inflate(R.layout.chat_balloon_left_audio, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_audio, parent, false);
			}
		}

		if (ft.isIncoming()) {
			setIncomingAudioShareViewComponents(convertView, ft, position);
		} else {
			setOutgoingAudioShareViewComponents(convertView, ft, position);
		}

		// Runs after the state-specific setup, on the finished view.
		setSelected(mChatFragment, convertView, position, chatAdapter);
		return convertView;
	}

	/**
	 * Set incoming view components for a received audio take
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 * @param position    message position in chat adapter
	 */
	protected void setIncomingAudioShareViewComponents(View convertView, FileTransferInfo ft, int position) {
		final ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
		final TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.audio_share_ft_timeStamp_textView);

		// A recycled view may carry a disabled button or a listener from another message, so the
		// button is reset to enabled, hidden and inert; only the states that need it show it
		// again.
		audioPlayPause.setEnabled(true);
		audioPlayPause.setVisibility(View.INVISIBLE);
		audioPlayPause.setOnClickListener(null);

		setSentAtStatus(ft, ViewHolder.get(convertView, R.id.audio_share_sentAt_indicator));
		setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
		setInfoMessage(convertView, ft);

		ftTime.setText(getMessageStatus(ft));

		// Any state not listed here leaves the play/pause button hidden, as reset above.
		switch (ft.getState()) {
			case FT_STATE_IDLE:
			case FT_STATE_TRANSFER_QUEUE:
				setFtStateIncomingIdle(convertView, ft);
				break;
			case FT_STATE_PENDING_ACCEPT:
				setFtStateIncomingPendingAccept(convertView, ft);
				break;
			case FT_STATE_CONNECTING:
				setFtStateIncomingConnecting(convertView, ft);
				break;
			case FT_STATE_TRANSFERRING:
				setFtStateIncomingTransferring(convertView, ft);
				break;
			case FT_STATE_TRANSFERRED:
			case FT_STATE_DELIVERED:
			case FT_STATE_DISPLAYED:
				setFtStateIncomingTransferred(convertView, ft);
				break;
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY:
				setFtStateIncomingFailed(convertView, ft, position);
				break;
		}
	}

	/**
	 * Set outgoing view components for your own audio take
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 * @param position    message position in chat adapter
	 */
	protected void setOutgoingAudioShareViewComponents(View convertView, FileTransferInfo ft, int position) {
		final TextView ftTime = (TextView) ViewHolder.get(convertView, R.id.audio_share_ft_timeStamp_textView);

		// If this file is the one loaded in the player, a rebound view subscribes again so it
		// keeps receiving playback updates.
		if(MediaManager.getInstance().isAudioFileInMediaPlayer(ft.getId())) {
			MediaManager.getInstance().subscribeAudioEvents(this);
		}
		setAudioPlayerCurrentState(convertView);
		setReadAtStatus(WmcApplication.getContext(), ft, ViewHolder.get(convertView, R.id.audio_share_readAt_indicator));
		setMessageStatus(ftTime, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
		setInfoMessage(convertView, ft);
		// Runs after setAudioPlayerCurrentState, so the time text it wrote is replaced by the
		// file's full duration; the play/pause selection and the progress bar set there are kept.
		setAudioPlayerTime(convertView, ft);

		ftTime.setText(getMessageStatus(ft));

		// PENDING_ACCEPT uses the transfer-queue helper, which shows the pending bar and not a
		// percentage.
		switch (ft.getState()) {
			case FT_STATE_IDLE:
			case FT_STATE_TRANSFER_QUEUE:
				setFtStateOutgoingIdle(convertView, ft);
				break;
			case FT_STATE_PENDING_ACCEPT:
				setFtStateOutgoingTransferQueue(convertView, ft);
				break;
			case FT_STATE_CONNECTING:
				setFtStateOutgoingConnecting(convertView, ft);
				break;
			case FT_STATE_TRANSFERRING:
				setFtStateOutgoingTransferring(convertView, ft);
				break;
			case FT_STATE_TRANSFERRED:
				setFtStateOutgoingTransferred(convertView, ft);
				break;
			case FT_STATE_DELIVERED:
			case FT_STATE_DISPLAYED:
				setFtStateOutgoingDelivered(convertView, ft);
				break;
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY:
				setFtStateOutgoingFailed(convertView, ft, position);
				break;
		}
	}

	/**
	 * Set incoming idle state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateIncomingIdle(View convertView, FileTransferInfo ft) {
		// The subscription is filtered by this transfer's id, so onEventFileTransferProgress
		// receives only this file's progress.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		// Seeds the bar from the counts already known; later progress events move it on.
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		hideAcceptButton(convertView);
		setUndefinedAudioPlayerTime(convertView);
	}

	/**
	 * Set incoming pending accept state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateIncomingPendingAccept(View convertView, FileTransferInfo ft) {
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		setUndefinedAudioPlayerTime(convertView);
		// showAcceptButton reports whether it showed the accept button; if not, a visible but
		// disabled play/pause button fills its place.
		if (!showAcceptButton(convertView, ft)) {
			ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
			audioPlayPause.setVisibility(View.VISIBLE);
			audioPlayPause.setEnabled(false);
		}
	}

	/**
	 * Set incoming connecting state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateIncomingConnecting(View convertView, FileTransferInfo ft) {
		// Same control layout as the transferring state, with a cancel button available while
		// connecting.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		showCancelButton(convertView, ft);
		setUndefinedAudioPlayerTime(convertView);
	}

	/**
	 * Set incoming transferring state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateIncomingTransferring(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		showCancelButton(convertView, ft);
		setUndefinedAudioPlayerTime(convertView);
	}

	/**
	 * Set incoming transferred state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateIncomingTransferred(View convertView, FileTransferInfo ft) {
		// No more progress is expected once the file is here, so the entry drops its progress
		// subscription, which is removed by listener alone.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		hideCancelButton(convertView);
		showAudioPlayPauseButton(convertView, ft);
		setAudioPlayerTime(convertView, ft);
		// When this file is already loaded in the player, the balloon re-attaches to audio events
		// and restores the selection and progress bar, while the time text written just before it
		// is replaced with the remaining time.
		if(MediaManager.getInstance().isAudioFileInMediaPlayer(ft.getId())) {
			MediaManager.getInstance().subscribeAudioEvents(this);
			setAudioPlayerCurrentState(convertView);
		}
	}

	/**
	 * Set incoming failed state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 * @param position    message position in chat adapter
	 */
	private void setFtStateIncomingFailed(View convertView, FileTransferInfo ft, int position) {
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideAcceptButton(convertView);
		hideCancelButton(convertView);
		setUndefinedAudioPlayerTime(convertView);
		// If a resend or resume button is shown, the play/pause button is hidden; otherwise it
		// stays visible but disabled.
		if (showResendResumeButton(convertView, ft, position)) {
			hideAudioPlayPauseButton(convertView);
		} else {
			disableAudioPlayPauseButton(convertView);
		}
	}

	/**
	 * Set outgoing idle state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingIdle(View convertView, FileTransferInfo ft) {
		// An outgoing file waiting to start can still be cancelled, and it cannot be played.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
		hideAudioPlayPauseButton(convertView);
	}

	/**
	 * Set outgoing transfer queue state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingTransferQueue(View convertView, FileTransferInfo ft) {
		// The pending bar replaces the percentage bar while the transfer waits in the queue.
		hideProgressBar(convertView);
		hideResendResumeButton(convertView);
		showProgressPendingBar(convertView);
		showCancelButton(convertView, ft);
		showCancelButton(convertView, ft);
		hideAudioPlayPauseButton(convertView);
	}

	/**
	 * Set outgoing connecting view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingConnecting(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
		showCancelButton(convertView, ft);
		hideAudioPlayPauseButton(convertView);
	}

	/**
	 * Set outgoing transferring state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingTransferring(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		showProgressBar(convertView, FileTransferUtils.calculateFileTransferProgress(ft));
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
		hideAudioPlayPauseButton(convertView);
	}

	/**
	 * Set outgoing transferred state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingTransferred(View convertView, FileTransferInfo ft) {
		// Once sent, the entry stops listening for progress and offers playback of the local file.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		showAudioPlayPauseButton(convertView, ft);
	}

	/**
	 * Set outgoing delivered state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setFtStateOutgoingDelivered(View convertView, FileTransferInfo ft) {
		// Delivered or displayed files show the same controls as a transferred one.
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		showAudioPlayPauseButton(convertView, ft);
	}

	/**
	 * Set outgoing failed state view components
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 * @param position    message position in chat adapter
	 */
	private void setFtStateOutgoingFailed(View convertView, FileTransferInfo ft, int position) {
		// A failed or cancelled send offers resend or resume instead of playback.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideCancelButton(convertView);
		showResendResumeButton(convertView, ft, position);
		hideAudioPlayPauseButton(convertView);
	}

	/**
	 * Show audio play/pause button and set click listener
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void showAudioPlayPauseButton(View convertView, final FileTransferInfo ft) {
		final ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
		audioPlayPause.setVisibility(View.VISIBLE);
		// The icon comes from a theme attribute, with a different one for each balloon side.
		audioPlayPause.setImageResource(ft.isIncoming() ?
				BaseActivity.getAttributeId(R.attr.iconPlayPauseLeft)
				: BaseActivity.getAttributeId(R.attr.iconPlayPauseRight));
		// The selected flag mirrors whether this file is playing: onAudioPlayStart sets it and
		// onAudioPlayPause and onAudioPlayFinish clear it, and the click handler reads it to
		// choose between play and pause.
		audioPlayPause.setSelected(false);
		audioPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subscribes before starting playback so onAudioPlayStart and the time updates for
				// this file reach this entry.
				if (!audioPlayPause.isSelected()) {
					MediaManager.getInstance().subscribeAudioEvents(MessageEntryAudio.this);
					MediaManager.getInstance().playAudio(FileStore.fullpath(ft.getFilePath()), ft.getId());
				} else {
					MediaManager.getInstance().pauseAudio();
				}
			}
		});
	}

	/**
	 * Disable audio play/pause button and remove click listener
	 *
	 * @param convertView view
	 */
	private void disableAudioPlayPauseButton(View convertView) {
		final ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
		audioPlayPause.setVisibility(View.VISIBLE);
		audioPlayPause.setEnabled(false);
		audioPlayPause.setOnClickListener(null);
	}

	/**
	 * Hide audio play/pause button and remove click listener
	 *
	 * @param convertView view
	 */
	private void hideAudioPlayPauseButton(View convertView) {
		// INVISIBLE keeps the button's space in the layout, so the balloon does not change size
		// between states.
		final ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
		audioPlayPause.setVisibility(View.INVISIBLE);
		audioPlayPause.setOnClickListener(null);
	}

	/**
	 * Set player time as undefined
	 *
	 * @param convertView view
	 */
	private void setUndefinedAudioPlayerTime(View convertView) {
		// Used by every incoming state in which the file is not yet playable, passing no path
		// instead of a file that may not exist yet.
		final TextView audioPlayerTime = (TextView) ViewHolder.get(convertView, R.id.audio_share_current_time_textView);
		audioPlayerTime.setText(AudioMetadataRetriever.INSTANCE.getAudioDuration(null));
	}

	/**
	 * Set player duration
	 *
	 * @param convertView view
	 * @param ft          file transfer info
	 */
	private void setAudioPlayerTime(View convertView, FileTransferInfo ft) {
		final TextView audioPlayerTime = (TextView) ViewHolder.get(convertView, R.id.audio_share_current_time_textView);
		// The path goes through FileStore.fullpath, as in the play click handler, so the duration
		// shown and the audio played come from the same file.
		String path = FileStore.fullpath(ft.getFilePath());
		audioPlayerTime.setText(AudioMetadataRetriever.INSTANCE.getAudioDuration(path));
	}

	/**
	 * Set player current state
	 *
	 * @param convertView view
	 */
	private void setAudioPlayerCurrentState(View convertView) {
		// Reads duration and position from the player's loaded file; the same progress bar that
		// shows transfer progress shows playback position here.
		int duration = MediaManager.getInstance().getFileDuration();
		int miliseconds = MediaManager.getInstance().getFileCurrentPosition();
		ImageView audioPlayPause = (ImageView) ViewHolder.get(convertView, R.id.audio_share_playPause_button);
		ProgressBar audioProgress = (ProgressBar) ViewHolder.get(convertView, R.id.audio_share_messageTransfer_progressBar);
		TextView audioPlayerTime = (TextView) ViewHolder.get(convertView, R.id.audio_share_current_time_textView);
		audioPlayPause.setSelected(MediaManager.getInstance().isAudioFilePlaying());
		// Shows remaining time: a 30000 ms file at 7500 ms displays the text for 22500 ms.
		audioPlayerTime.setText(MediaUtils.getPlayBackTime(duration - miliseconds));
		// A zero duration, as before a file is loaded, would divide by zero, so the bar is set to
		// 0 instead.
		if (duration == 0) {
			audioProgress.setProgress(0);
		} else {
			// Integer percentage: 7500 * 100 / 30000 gives 25; the product stays within int for
			// positions up to about 21.4 million ms.
			audioProgress.setProgress((miliseconds * 100) / duration);
		}
	}

	/**
	 * A tap anywhere on the balloon view is handed to emptySpaceClicked.
	 */
	protected void setClickListeners(final View convertView) {
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emptySpaceClicked();
			}
		});
	}

	@Override
	public int getViewType() {
		// Incoming and outgoing audio entries get distinct view types, so the adapter never
		// recycles a left balloon for a right one.
		return getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_AUDIO_INCOMING.ordinal() : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_AUDIO_OUTGOING.ordinal();
	}

	@Override
	public CharSequence getMessageStatus(final FileTransferInfo fileTransferInfo) {
		final SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();

		// Messages whose peer uses the SMS scheme get a colored indicator from the theme, then a
		// space, before the time.
		if (URIUtils.Schema.SCHEMA_SMS.equals(URIUtils.Schema.fromString(fileTransferInfo.getPeer().getScheme()))) {
			String sms = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
			int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
			ftMessageStatus.append(StringFormatter.colorize(sms, color));
			ftMessageStatus.append(" ");
		}

		// For incoming files a module flag picks the history timestamp over the message timestamp;
		// outgoing files use the history timestamp in every case.
		if (fileTransferInfo.isIncoming()) {
			ftMessageStatus.append(Utils.getSimpleFormatedTime(ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat") ? fileTransferInfo.getHistoryTimestamp() : fileTransferInfo.getTimestamp(), mAlwaysDisplayTime));
		} else {
			ftMessageStatus.append(Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(), mAlwaysDisplayTime));
		}

		return ftMessageStatus;
	}

	@Override
	public void doOnEntryDisappeared(final boolean pause) {
		super.doOnEntryDisappeared(pause);

		// Progress events are dropped whether or not playback is paused.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);

		// With pause set, playback is stopped; otherwise playback is left alone and only this
		// entry stops receiving audio events.
		if(pause) {
			MediaManager.getInstance().stopAudio();
		} else {
			MediaManager.getInstance().unsubscribeAudioEvents(this);
		}
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return getSingleChatTimestampAccordingToConfig();
	}

	@Override
	public void onEventFileTransferProgress(final int id, final long transferred, final long total, final FileTransferDefinitions.FileTransferProgressStep currentStep, final Pair<Long, Long> stepsInfo) {
		// Logs every progress event for this transfer, including its id and byte counts.
		ReportManagerAPI.debug(TAG, "onEventFileTransferProgress. id=" + id + "; transferred=" + transferred + "; total=" + total);
		// Progress may arrive off the UI thread, so the update is posted to it, and only while a
		// view is bound and the activity is not finishing.
		if (mView != null && mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {
			mChatFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// mView is checked again because it can be cleared between posting and running
					// the task.
					if (mView != null) {
						// Progress is recomputed from the byte counts and the step info of this
						// event.
						int progress = FileTransferUtils.calculateFileTransferProgress(transferred, total, stepsInfo);
						showProgressBar(mView, progress);
					}
				}
			});
		}
	}

	@Override
	public void onAudioPlayStart() {
		// No id check is made: while subscribed, any start event marks this button as playing.
		if (mView != null) {
			ImageView audio = (ImageView) ViewHolder.get(mView, R.id.audio_share_playPause_button);
			audio.setSelected(true);
		}
	}

	@Override
	public void onAudioPlayPause() {
		if (mView != null) {
			ImageView audio = (ImageView) ViewHolder.get(mView, R.id.audio_share_playPause_button);
			audio.setSelected(false);
		}
	}

	@Override
	public void onAudioPlayFinish(int maxTime, int id) {
		if (mView != null) {
			// The finish event carries the id of the file that ended, and only a match resets this
			// balloon.
			Entry chatMessage = mMessages.get(0);
			FileTransferInfo vsInfo = ((FileTransferEntry) chatMessage).getData();
			if(vsInfo.getId() == id) {
				ProgressBar audio = (ProgressBar) ViewHolder.get(mView, R.id.audio_share_messageTransfer_progressBar);
				TextView audioPlayerTime = (TextView) ViewHolder.get(mView, R.id.audio_share_current_time_textView);
				ImageView audioPlayPause = (ImageView) ViewHolder.get(mView, R.id.audio_share_playPause_button);
				audioPlayPause.setSelected(false);
				// Shows the full length again, the bar returns to 0 and the entry unsubscribes
				// until play is pressed again.
				audioPlayerTime.setText(MediaUtils.getPlayBackTime(maxTime));
				audio.setProgress(0);
				MediaManager.getInstance().unsubscribeAudioEvents(this);
			}
		}
	}

	@Override
	public void onAudioPlayTimeUpdated(int maxTime, int currentTime) {
		if (mView != null) {
			ProgressBar audio = (ProgressBar) ViewHolder.get(mView, R.id.audio_share_messageTransfer_progressBar);
			TextView audioPlayerTime = (TextView) ViewHolder.get(mView, R.id.audio_share_current_time_textView);
			// Unlike setAudioPlayerCurrentState, this shows elapsed time; at 10000 ms of a 40000
			// ms file the bar shows 10000 * 100 / 40000 = 25.
			audioPlayerTime.setText(MediaUtils.getPlayBackTime(currentTime));
			// Guards the division when the player reports a zero length.
			if (maxTime == 0) {
				audio.setProgress(0);
			} else {
				audio.setProgress((currentTime * 100) / maxTime);
			}
		}
	}

	@Override
	public void onAudioPlayErrorOccur() {
		// A playback error is shown briefly to the user, and the entry stops listening so further
		// audio events no longer update it.
		Toast.makeText(mChatFragment.getActivity(), R.string.audio_play_error_occur, Toast.LENGTH_SHORT).show();
		MediaManager.getInstance().unsubscribeAudioEvents(this);
	}
}
