/*
 * Builds and refreshes the chat bubble for a shared contact card sent or received as a file
 * transfer. getEntryView takes the transfer from the first entry, inflates a left or right layout
 * by direction, fills name, phone, email and avatar from the parsed vCard, then sets buttons and
 * progress for the transfer state. While a transfer is in an idle, queued, connecting or
 * transferring state, the entry subscribes itself to progress events for that transfer id;
 * onEventFileTransferProgress then redraws the progress bar on the UI thread. Completed or failed
 * incoming and outgoing states, and the entry disappearing, end that subscription.
 */
package com.calmetra.wmc.chats.object;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.IndexedImageWork;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

/**
 * Message entry representing a VCard
 */
public class MessageEntryVCard extends MessageEntry implements FileTransferAPI.EventFileTransferProgressCallback {

	/**
	 * MessageEntryVCard constructor.
	 *
	 * @param parent The chat fragment
	 * @param entry  The entry associated with this view
	 */
	public MessageEntryVCard(BaseChatFragment parent, Entry entry) {
		super(parent, entry);
		// TAG labels this class's debug output, such as the progress log in
		// onEventFileTransferProgress.
		TAG = "MessageEntryVCard";
	}

	/**
	 * MessageEntryVCard constructor.
	 *
	 * @param parent     The chat fragment
	 * @param entryList  The entries list associated with this view
	 */
	public MessageEntryVCard(BaseChatFragment parent, List<Entry> entryList) {
		super(parent, entryList);
		TAG = "MessageEntryVCard";
	}


	/**
	 * MessageEntryVCard get entry view
	 *
	 * @param mPosition
	 * @param mView
	 * @param mParent
	 * @param mInflater
	 * @param adapter
	 *
	 * @return The view
	 */
	@Override
	public View getEntryView(int mPosition, View mView, ViewGroup mParent, LayoutInflater mInflater, ChatAdapter adapter) {
		// Only the first entry is read, and it must be a FileTransferEntry or the cast throws
		// ClassCastException; further entries in mMessages are ignored for display.
		FileTransferInfo ft = ((FileTransferEntry) mMessages.get(0)).getData(); // vCard is a single file
		return getVCardView(mPosition, mView, mParent, mInflater, adapter, ft);
	}

    @Override
    protected View getBalloonWrapperView(View mView) {
        // Returns the bubble child of the row view, or null if the layout has no view with that
        // id.
        return mView.findViewById(R.id.chat_balloon_bubble);
    }

    /**
	 * Helper method to get/create the vCard bubble view
	 *
	 * @param mPosition
	 * @param mView
	 * @param mParent
	 * @param mInflater
	 * @param adapter
	 * @param ft
	 * @return
	 */
	private View getVCardView(int mPosition, View mView, ViewGroup mParent, LayoutInflater mInflater, ChatAdapter adapter, final FileTransferInfo ft) {
		// A recycled view is reused as is, so this assumes the adapter only passes back views of
		// the same type; getViewType gives incoming and outgoing entries different ordinals.
		if (mView == null) {
			if (ft.isIncoming()) {
				mView = mInflater.inflate(R.layout.chat_balloon_left_vcard, mParent, false);
			} else {
				mView = mInflater.inflate(R.layout.chat_balloon_right_vcard, mParent, false);
			}
		}

		// Runs on every call, not only after inflation, because a recycled view still shows the
		// previous entry's text, visibility and listeners.
		if (ft.isIncoming()) {
			setIncomingVCardShareViewComponents(mView, ft, mPosition);
		} else {
			setOutgoingVCardShareViewComponents(mView, ft, mPosition);
		}

		setClickListeners(mView);
		setSelected(mChatFragment, mView, mPosition, adapter);

		return mView;
	}

	/***************************************************************************
	 * Incoming VCard shared view
	 **************************************************************************/

	/**
	 * Set incoming VCard share view components.
	 * 
	 * @param convertView
	 * @param ft
	 * @param position
	 */
	protected void setIncomingVCardShareViewComponents(View convertView, final FileTransferInfo ft, int position) {
		TextView txtVCardContactName = ViewHolder.get(convertView, R.id.txtVCardContactName);
		TextView txtVCardPhone = ViewHolder.get(convertView, R.id.txtVCardPhone);
		TextView txtVCardEmail = ViewHolder.get(convertView, R.id.txtVCardEmail);
		TextView txtMessageStatus = ViewHolder.get(convertView, R.id.txtMessageStatus);
		View vcardMessageContainer = ViewHolder.get(convertView, R.id.vcardMessageContainer);
		ImageView imgVCardPhoto = ViewHolder.get(convertView, R.id.imgVCardPhoto);

		// When no parsed card is returned, the default name and placeholder are shown; if the
		// controller later calls back with a card, setVCardUI overwrites these views.
		VCard vCard = getVCardFile(convertView, ft);
		if (vCard == null) {
			// Display the default contact name and image
			txtVCardContactName.setVisibility(View.VISIBLE);
			txtVCardContactName.setText(mChatFragment.getString(R.string.vcard_default_contact_name));
			txtVCardPhone.setVisibility(View.GONE);
			txtVCardEmail.setVisibility(View.GONE);

			setImageHolder(convertView, ft);
		} else {
			setVCardUI(convertView, vCard, ft);
		}

		// Incoming bubbles show a sent-at line, while outgoing ones use the read-at view instead.
		setSentAtStatus(ft, ViewHolder.get(convertView, R.id.sentAt));
		setMessageStatus(txtMessageStatus, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
		setInfoMessage(convertView, ft);

		// Set after setMessageStatus, so the view ends with the timestamp text built by
		// getMessageStatus, prefixed by the SMS marker for SMS peers.
		txtMessageStatus.setText(getMessageStatus(ft));

		// States not listed reach the default branch and change no buttons or progress bar, so the
		// view keeps whatever a previous bind left there.
		switch (ft.getState()) {
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY:
				setFtStateIncomingFailed(convertView, ft, position);
				break;
			case FT_STATE_IDLE:
			case FT_STATE_TRANSFER_QUEUE:
				setFtStateIncomingIdle(convertView, ft);
				break;
			case FT_STATE_PENDING_ACCEPT:
				setFtStateIncomingPendingAccept(convertView, ft);
				break;
			case FT_STATE_TRANSFERRING:
				setFtStateIncomingTransferring(convertView, ft);
				break;
			case FT_STATE_CONNECTING:
				setFtStateIncomingConnecting(convertView, ft);
				break;
			case FT_STATE_TRANSFERRED:
			case FT_STATE_DELIVERED:
			case FT_STATE_DISPLAYED:
				setFtStateIncomingTransferred(convertView, ft);
				break;
			default:
				break;
		}

		// Two separate listener instances are created; each opens the transfer's file path through
		// Utils.openFile.
		imgVCardPhoto.setOnClickListener(openVCardClickListener(ft));
		vcardMessageContainer.setOnClickListener(openVCardClickListener(ft));
	}

	/***************************************************************************
	 * Outgoing VCard shared view
	 **************************************************************************/

	/**
	 * Set outgoing VCard shared view components.
	 * 
	 * @param convertView
	 * @param ft
	 * @param position
	 */
	protected void setOutgoingVCardShareViewComponents(View convertView, final FileTransferInfo ft, int position) {
		TextView txtVCardContactName = ViewHolder.get(convertView, R.id.txtVCardContactName);
		TextView txtVCardPhone = ViewHolder.get(convertView, R.id.txtVCardPhone);
		TextView txtVCardEmail = ViewHolder.get(convertView, R.id.txtVCardEmail);
		TextView txtMessageStatus = ViewHolder.get(convertView, R.id.txtMessageStatus);
		View vcardMessageContainer = ViewHolder.get(convertView, R.id.vcardMessageContainer);
		ImageView imgVCardPhoto = ViewHolder.get(convertView, R.id.imgVCardPhoto);

		// Same card lookup and default fallback as the incoming path; only the status line and
		// state handling differ.
		VCard vCard = getVCardFile(convertView, ft);
		if (vCard == null) {
			// Display the default contact name and image
			txtVCardContactName.setVisibility(View.VISIBLE);
			txtVCardContactName.setText(mChatFragment.getString(R.string.vcard_default_contact_name));
			txtVCardPhone.setVisibility(View.GONE);
			txtVCardEmail.setVisibility(View.GONE);

			setImageHolder(convertView, ft);
		} else {
			setVCardUI(convertView, vCard, ft);
		}

		// Uses the application context rather than the fragment, so it does not depend on an
		// attached activity.
		setReadAtStatus(WmcApplication.getContext(), ft, ViewHolder.get(convertView, R.id.txtReadAt));
		setMessageStatus(txtMessageStatus, InstantMessageWrapper.getFTState(ft), TechUtils.isXms(ft.getTech()));
		setInfoMessage(convertView, ft);

		txtMessageStatus.setText(getMessageStatus(ft));

		// Unlike the incoming path, transferred, delivered and displayed each have their own
		// method, and no accept button is handled because outgoing bubbles never offer one.
		switch (ft.getState()) {
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY:
				setFtStateOutgoingFailed(convertView, ft, position);
				break;
			case FT_STATE_IDLE:
			case FT_STATE_TRANSFER_QUEUE:
				setFtStateOutgoingIdle(convertView, ft);
				break;
			case FT_STATE_CONNECTING:
				setFtStateOutgoingConnecting(convertView, ft);
				break;
			case FT_STATE_PENDING_ACCEPT:
				setFtStateOutgoingPendingAccept(convertView, ft);
				break;
			case FT_STATE_TRANSFERRING:
				setFtStateOutgoingTransferring(convertView, ft);
				break;
			case FT_STATE_TRANSFERRED:
				setFtStateOutgoingTransferred(convertView);
				break;
			case FT_STATE_DELIVERED:
				setFtStateOutgoingDelivered(convertView);
				break;
			case FT_STATE_DISPLAYED:
				setFtStateOutgoingDisplayed(convertView);
				break;
			default:
				break;
		}

		imgVCardPhoto.setOnClickListener(openVCardClickListener(ft));
		vcardMessageContainer.setOnClickListener(openVCardClickListener(ft));
	}

	/***************************************************************************
	 * File transfer state methods
	 **************************************************************************/

	private void setFtStateIncomingIdle(View convertView, FileTransferInfo ft) {
		// The subscription is filtered by this transfer's id, so progress events for other
		// transfers do not reach this entry.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		// The first value comes from the stored transfer info; later values come from progress
		// events.
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		hideAcceptButton(convertView);
		removeVCardClickListeners(convertView);
		hideVCardPhoneAndEmail(convertView);
	}

	/**
	 * No subscription here: nothing is moving until the user accepts, so only the accept button is
	 * offered.
	 */
	private void setFtStateIncomingPendingAccept(View convertView, FileTransferInfo ft) {
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
		showAcceptButton(convertView, ft);
		removeVCardClickListeners(convertView);
		hideVCardPhoneAndEmail(convertView);
	}

	private void setFtStateIncomingConnecting(View convertView, FileTransferInfo ft) {
		// Connecting is treated like transferring: progress bar plus a cancel button, with the
		// card details hidden until the file arrives.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		showCancelButton(convertView, ft);
		removeVCardClickListeners(convertView);
		hideVCardPhoneAndEmail(convertView);
	}

	private void setFtStateIncomingTransferring(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		showCancelButton(convertView, ft);
		removeVCardClickListeners(convertView);
		hideVCardPhoneAndEmail(convertView);
	}

	private void setFtStateIncomingTransferred(View convertView, FileTransferInfo ft) {
		// The transfer is finished, so progress events stop; phone and email are left as
		// setVCardUI set them and the card becomes tappable.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideAcceptButton(convertView);
		hideCancelButton(convertView);
		setVCardClickListeners(convertView, ft);
	}

	private void setFtStateIncomingFailed(View convertView, FileTransferInfo ft, int position) {
		// Unsubscribes because no more progress will arrive for a failed, expired or cancelled
		// transfer.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideAcceptButton(convertView);
		hideCancelButton(convertView);
		removeVCardClickListeners(convertView);
		hideVCardPhoneAndEmail(convertView);

		// When the resend/resume button is shown the photo is made INVISIBLE, which keeps its
		// layout space; otherwise the static vCard icon is shown in its place.
		if (showResendResumeButton(convertView, ft, position)) {
			ViewHolder.get(convertView, R.id.imgVCardPhoto).setVisibility(View.INVISIBLE);
		} else {
			setImageHolder(convertView, ft);
		}
	}

	private void setFtStateOutgoingIdle(View convertView, FileTransferInfo ft) {
		// Outgoing idle or queued transfers can still be cancelled, so the cancel button is shown
		// along with progress.
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
	}

	private void setFtStateOutgoingPendingAccept(View convertView, FileTransferInfo ft) {
		// The receiver has not accepted yet, so there is no progress to show, only the option to
		// cancel.
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
	}

	private void setFtStateOutgoingConnecting(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
	}

	private void setFtStateOutgoingTransferring(View convertView, FileTransferInfo ft) {
		FileTransferAPI.subscribeFilteredFileTransferProgressEvent(this, ft.getId());
		int progress = FileTransferUtils.calculateFileTransferProgress(ft);
		showProgressBar(convertView, progress);
		hideResendResumeButton(convertView);
		showCancelButton(convertView, ft);
	}

	private void setFtStateOutgoingTransferred(View convertView) {
		// Ends progress updates once the file has been sent; delivered and displayed only hide the
		// controls.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressPendingBar(convertView);
		hideProgressBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
	}

	private void setFtStateOutgoingDelivered(View convertView) {
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
	}

	private void setFtStateOutgoingDisplayed(View convertView) {
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideResendResumeButton(convertView);
		hideCancelButton(convertView);
	}

	private void setFtStateOutgoingFailed(View convertView, FileTransferInfo ft, int position) {
		// Progress events stop; the photo is hidden only when a resend/resume button takes its
		// place.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
		hideProgressBar(convertView);
		hideProgressPendingBar(convertView);
		hideCancelButton(convertView);

		if (showResendResumeButton(convertView, ft, position)) {
			ViewHolder.get(convertView, R.id.imgVCardPhoto).setVisibility(View.INVISIBLE);
		}
	}

	/***************************************************************************
	 * Helper methods
	 **************************************************************************/

	/**
	 * Removes clicking listeners associated with the VCard's view
	 * 
	 * @param convertView
	 */
	private void removeVCardClickListeners(View convertView) {
		// Passing null drops any open-file listener from a previous bind, so taps on the card do
		// nothing in these states.
		ViewHolder.get(convertView, R.id.vcardMessageContainer).setOnClickListener(null);
		ViewHolder.get(convertView, R.id.imgVCardPhoto).setOnClickListener(null);
	}

	/**
	 * Configures VCard's clicking listeners.
	 * 
	 * @param convertView
	 * @param ft
	 */
	private void setVCardClickListeners(View convertView, final FileTransferInfo ft) {
		ViewHolder.get(convertView, R.id.vcardMessageContainer).setOnClickListener(openVCardClickListener(ft));
		ViewHolder.get(convertView, R.id.imgVCardPhoto).setOnClickListener(openVCardClickListener(ft));
	}

	/**
	 * Hides the vCard's phone and email views
	 * @param convertView
	 */
	private void hideVCardPhoneAndEmail(View convertView) {
		// GONE removes the views from layout, so the bubble shrinks to the name line while the
		// file is not available.
		ViewHolder.get(convertView, R.id.txtVCardPhone).setVisibility(View.GONE);
		ViewHolder.get(convertView, R.id.txtVCardEmail).setVisibility(View.GONE);
	}

	/**
	 * Obtain the vCard file by parsing the vCard document, requesting this operation
	 * to the VCardController.
	 * 
	 * @param convertView
	 * @param ft
	 * @return
	 */
	private VCard getVCardFile(View convertView, final FileTransferInfo ft) {
		// The controller is asked for the card at the full store path; the callback first checks
		// that the view field and a live, non-finishing activity still exist, and ignores a null
		// card so the defaults stay in place.
		return mChatFragment.getVCardController().getVCard(FileStore.fullpath(ft.getFilePath()), new VCardController.IVCardLoadCallback() {
			@Override
			public void onVCardLoaded(final VCard vCard) {
				// mView here is the inherited field, not a parameter, since this anonymous
				// callback has no variable of that name in scope.
				if (mView != null && mChatFragment != null && mChatFragment.getActivity() != null && !mChatFragment.getActivity().isFinishing()) {
					if (vCard != null) {
						setVCardUI(convertView, vCard, ft);
					}
				}
			}
		});
	}

	/**
	 * Handles all the UI configurations related with the VCard elements,
	 * like the avatar photo, name, phone and email.
	 * 
	 * @param convertView
	 * @param vCard
	 */
	private void setVCardUI(View convertView, VCard vCard, FileTransferInfo ft) {
		TextView txtVCardContactName = ViewHolder.get(convertView, R.id.txtVCardContactName);
		ImageView imgVCardPhoto = ViewHolder.get(convertView, R.id.imgVCardPhoto);
		TextView txtVCardPhone = ViewHolder.get(convertView, R.id.txtVCardPhone);
		TextView txtVCardEmail = ViewHolder.get(convertView, R.id.txtVCardEmail);

		// Avatar loading depends only on the transfer state and runs before the text fields are
		// filled.
		loadVCardAvatarImage(FileStore.fullpath(ft.getFilePath()), ft, imgVCardPhoto);

		CharSequence name = VCardUtils.getName(vCard);
		final CharSequence number = VCardUtils.getNumber(vCard);
		final CharSequence email = VCardUtils.getEmail(vCard);

		// Only a card with no name, number and email falls back to the default name; for example,
		// name empty, number "123" and email null hides the name line, shows "123" and hides the
		// email line.
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number) && TextUtils.isEmpty(email)) {
			// vCard is empty, display the default
			txtVCardContactName.setText(mChatFragment.getString(R.string.vcard_default_contact_name));
			txtVCardContactName.setVisibility(View.VISIBLE);
			txtVCardPhone.setVisibility(View.GONE);
			txtVCardEmail.setVisibility(View.GONE);
		} else {
			if (TextUtils.isEmpty(name)) {
				txtVCardContactName.setVisibility(View.GONE);
			} else {
				txtVCardContactName.setVisibility(View.VISIBLE);
				txtVCardContactName.setText(name);
			}
			if (TextUtils.isEmpty(number)) {
				txtVCardPhone.setVisibility(View.GONE);
			} else {
				txtVCardPhone.setVisibility(View.VISIBLE);
				txtVCardPhone.setText(number);
			}
			if (TextUtils.isEmpty(email)) {
				txtVCardEmail.setVisibility(View.GONE);
			} else {
				txtVCardEmail.setVisibility(View.VISIBLE);
				txtVCardEmail.setText(email);
			}
		}
	}

	/**
	 * Loads the VCard avatar thumbnail by using the image fetcher. It detects if
	 * the operation should be performed.
	 *
	 * @param fullpath The VCard's local filepath
	 * @param ft       The FileTransferInfo object
	 * @param ivAvatar The imageView where to place the fetched image
	 */
	private void loadVCardAvatarImage(String fullpath, FileTransferInfo ft, ImageView ivAvatar) {
		// Chooses between loading the card's image and hiding the avatar from the transfer state
		// alone; idle, queued, connecting, transferring and pending-accept states reach the
		// default branch.
		switch (ft.getState()) {
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY:
				// if the file is failed to be send, or received by HTTP,
				// we don't have any File Transfer ID nor File Path
				if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
					ivAvatar.setVisibility(View.INVISIBLE);
					break;
				}
				// otherwise fall through and load the image
			case FT_STATE_TRANSFERRED:
			case FT_STATE_DELIVERED:
			case FT_STATE_DISPLAYED:
			case FT_STATE_CANCELLED_LOCALLY: {

				// The work is keyed by the transfer id, and the vCard icon serves both while
				// loading and when loading fails.
				IndexedImageWork work = new IndexedImageWork(mChatFragment.getActivity(), ft.getId())
						.placeHolder(BaseActivity.getAttributeId(R.attr.imageViewVCardShareBalloonIcon))
						.errorPlaceHolder(BaseActivity.getAttributeId(R.attr.imageViewVCardShareBalloonIcon))
						.view(ivAvatar)
						.filePath(fullpath)
						.mediaType(ft.getFileType());

				// The circle mask is applied only for round avatars; its size comes from the first
				// two elements of the scaled vCard photo size.
				AvatarGridBuilder.Shape avatarShape = AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style);
				if (avatarShape == AvatarGridBuilder.Shape.ROUND) {
					int maskRes = BaseActivity.getAttributeId(R.attr.drawableCircleMask);
					int[] scaledVCardPhotoSize = Utils.getScaledVCardPhotoSize();

					work.mask(maskRes);
					work.maskSize(scaledVCardPhotoSize[0], scaledVCardPhotoSize[1]);
				}

				// The view is made visible right away, so the placeholder shows until the fetcher
				// delivers the image.
				mChatFragment.getImageFetcher().execute(work);
				ivAvatar.setVisibility(View.VISIBLE);
				break;
			}
			default:
				ivAvatar.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Set the image holder for the vCard avatar thumbnail
	 * @param convertView
	 * @param ft
	 */
	private void setImageHolder(View convertView, FileTransferInfo ft) {
		ImageView ivAvatar = ViewHolder.get(convertView, R.id.imgVCardPhoto);
		// Shows the static vCard icon for finished or failed states; pending resume is not in this
		// list, so it hides the avatar.
		switch (ft.getState()) {
			case FT_STATE_TRANSFERRED:
			case FT_STATE_DELIVERED:
			case FT_STATE_DISPLAYED:
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:
			case FT_STATE_CANCELLED_REMOTELY: {
				ivAvatar.setVisibility(View.VISIBLE);
				ivAvatar.setImageResource(BaseActivity.getAttributeId(R.attr.imageViewVCardShareBalloonIcon));
				break;
			}
			default:
				ivAvatar.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Click listener called when a file in this view is clicked.
	 *
	 * @param ft FileTransferInfo object related with the clicked view
	 * @return View.OnClickListener callback
	 */
	private View.OnClickListener openVCardClickListener(final FileTransferInfo ft) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the stored file path as held by the transfer, without FileStore.fullpath.
				Utils.openFile(mChatFragment.getActivity(), mChatFragment, ft.getFilePath(), null);
			}
		};
	}

	/**
	 * Set clickable listeners on the view container
	 *
	 * @param convertView View which must have the clickable listeners
	 */
	protected void setClickListeners(View convertView) {
		// On long click
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the plain click listener below does
				// not also run.
				mChatFragment.showBackgroundSelectionDialog();
				return true;
			}
		});
		// On click
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row outside the card container reaches this listener, since the
				// container and photo have their own.
				emptySpaceClicked();
			}
		});
	}

	/***************************************************************************
	 * Entry methods
	 **************************************************************************/

	@Override
	public int getViewType() {
        // Direction picks between two view types, so incoming and outgoing bubbles are never
        // recycled into each other.
        MESSAGE_ENTRY_TYPE type = getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_OUTGOING;
		return type.ordinal();
	}

	@Override
	public CharSequence getMessageStatus(FileTransferInfo ft) {
        SpannableStringBuilder ftMessageStatus = new SpannableStringBuilder();
        // SMS peers get a colored SMS marker and a space before the time; all other schemes get
        // the time alone.
        if (URIUtils.Schema.SCHEMA_SMS.equals(URIUtils.Schema.fromString(ft.getPeer().getScheme()))) {
            String sms = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
            int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
            ftMessageStatus.append(StringFormatter.colorize(sms, color)).append(" ");
        }
		if (ft.isIncoming()) {
			// For incoming transfers a module flag selects the history timestamp; otherwise the
			// transfer timestamp is used, while outgoing transfers always use the history
			// timestamp.
			Date incomingTimestamp = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_single_chat")
					? ft.getHistoryTimestamp() : ft.getTimestamp();
			ftMessageStatus.append(Utils.getSimpleFormatedTime(incomingTimestamp, mAlwaysDisplayTime));
		} else {
			ftMessageStatus.append(Utils.getSimpleFormatedTime(ft.getHistoryTimestamp(), mAlwaysDisplayTime));
		}
        return ftMessageStatus;
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return getSingleChatTimestampAccordingToConfig();
	}

	@Override
	public void doOnEntryDisappeared(boolean viewDestroyed) {
		super.doOnEntryDisappeared(viewDestroyed);
		// Removes this entry's progress subscription once its row is gone, so later events do not
		// target a view that is no longer shown.
		FileTransferAPI.unsubscribeFilteredFileTransferProgressEvent(this);
	}

	/***************************************************************************
	 * SDK events handler
	 **************************************************************************/

	@Override
	public void onEventFileTransferProgress(final int id, final long transferred, final long total, FileTransferDefinitions.FileTransferProgressStep step, final Pair<Long, Long> stepsInfo) {
		ReportManagerAPI.debug(TAG, "onEventFileTransferProgress. id=" + id + "; transferred=" + transferred + "; total=" + total);
		// Events can arrive after the view or activity is gone; dropping them here avoids posting
		// work to a finishing activity.
		if (mView == null || mChatFragment == null || mChatFragment.getActivity() == null || mChatFragment.getActivity().isFinishing()) {
			return;
		}

		// The view is updated through runOnUiThread, and mView is checked again inside the
		// runnable because it can be cleared before the runnable runs.
		mChatFragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mView != null) {
					// Progress is computed from the transferred and total counts plus the step
					// info carried by the event, not from the stored transfer info.
					int progress = FileTransferUtils.calculateFileTransferProgress(transferred, total, stepsInfo);
					showProgressBar(mView, progress);
				}
			}
		});
	}
}
