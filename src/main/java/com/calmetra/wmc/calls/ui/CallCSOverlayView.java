/*
 * Runs a movable floating bar over the screen for the current call from CallsCSManager, with chat,
 * video-share and image-share buttons and a card showing call composer data for the call's peer.
 * onCreated inflates the layout, disables the buttons and subscribes to incoming composer data and
 * to capability updates for the peer; those updates later enable each button. show restores the
 * saved vertical position and, on the first show only, runs the expand or collapse animation and
 * fills the composer card. A show-more button flips an open flag stored in Preferences, and
 * showContentShareActions animates the buttons and card in or out and resizes the window to match.
 * Drags move the bar only vertically, the final Y is saved, and onDestroy unsubscribes and stores
 * the open flag as true.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerAPI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.composer.ComposerUtils;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils;
import com.calmetra.wmc.overlayengine.OverlayView;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.Serializable;
import java.util.List;

/**
 * Receives composer data pushed for any call and capability updates for one peer; both callbacks
 * redraw or re-enable parts of the bar.
 */
public class CallCSOverlayView extends OverlayView
        implements CallComposerAPI.IncomingDataCallback, ISpecificCapabilitiesListener {

    private ImageView mOpenChat;
    private ImageView mShowMore;
    private ImageView mShareVideo;
    private ImageView mShareImage;
    private CardView mCallComposerWrapper;

    /**
     * Set true after the first show so later show calls do not replay the expand animation or
     * rebuild the composer card.
     */
    private boolean mShowFirstTime;
    /**
     * Peer of the call read in onCreated; it keys the composer data lookup, the capability
     * subscription and every share or chat action. It stays null if there was no current call.
     */
    private URI mPeer;

    public CallCSOverlayView(Context context) {
        super(context);
        mShowFirstTime = false;
        // Movement is allowed here, but dispatchMove keeps the horizontal position fixed, so drags
        // only change Y.
        setIsMovable(true);
        create();
        // Called last because it changes mLayoutParams.
        this.disableAnimations();
    }

    /**
     * Disables the default window move animations.
     */
    private void disableAnimations() {
        try {
            // privateFlags is not reachable through a public API, so it is read by reflection on
            // the layout params' runtime class.
            int currentPrivateFlags = (int) mLayoutParams.getClass().getField("privateFlags").get(mLayoutParams);
            final int flagNoMoveAnimation = 0x00000040;
            currentPrivateFlags |= flagNoMoveAnimation;
            // The updated value is written back through reflection as well. If the field is
            // missing or not accessible, the catch below ignores the failure and the window keeps
            // its default flags.
            mLayoutParams.getClass().getField("privateFlags").set(mLayoutParams, currentPrivateFlags);
        } catch (Exception exception) {
        }
    }

    /**
     * Left empty: nothing passed here changes the bar.
     */
    @Override
    public void update(Serializable data) {
    }

    @Override
    public void onCreated() {
        super.onCreated();
        final WmcCall call = CallsCSManager.getInstance().getCurrentCSCall();
        // Without a current call there is no peer, so the overlay destroys itself before any
        // layout or subscription is set up.
        if (call == null) {
            ReportManagerAPI.warn("CallCSOverlayView", "Call is null");
            super.destroy();
        } else {
            mPeer = call.getPeer();
            // Content view and UI setup come before the subscriptions, because their callbacks use
            // the button fields set in setUIComponents.
            setContentView(R.layout.call_cs_call_dialog);
            setUIComponents();
            CallComposerAPI.subscribeIncomingDataEvent(this);
            CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(mPeer, this);
            // Fetching right after subscribing means the resulting onCapabilitiesUpdate can enable
            // the buttons that setUIComponents left disabled.
            CapabilitiesManager.getInstance().fetchCapabilities(mPeer);
        }
    }

    @Override
    public void onDestroy() {
        // Stores the bar as open, so the next overlay starts expanded whatever state this one
        // closed in.
        Preferences.setCsCallsBarOpen(true);
        CallComposerAPI.unsubscribeIncomingDataEvent(this);
        // mPeer must still hold the same peer used in onCreated for this unsubscription to match.
        CapabilitiesManager.getInstance().unsubscribeSpecificCapabilitiesUpdatedEvent(mPeer, this);
        super.onDestroy();
    }

    @Override
    public void show() {
        // Loaded before super.show so the window appears at the Y saved by endMove.
        mPositionY = Preferences.getCsCallsBarPosition();
        super.show();
        // The expand or collapse animation and the composer card are run once per overlay
        // instance. After that, onIncomingData and the show-more button keep them current.
        if (!mShowFirstTime) {
            showContentShareActions();
            showCallComposerArea();
            mShowFirstTime = true;
        }

        // On every show while closed, the window shrinks to the show-more button so the hidden
        // actions take no screen space.
        if (!Preferences.isCsCallsBarOpen()) {
            setOverlayWidthWhenClosed();
        }
    }

    private void setUIComponents() {
        ReportManagerAPI.debug("CallCSOverlayView", "setUIComponents");
        // One read of the stored open flag decides both the initial button visibility and the
        // show-more button's rotation.
        final boolean isOpen = Preferences.isCsCallsBarOpen();

        mCallComposerWrapper = (CardView) findViewById(R.id.call_composer_wrapper);

        mOpenChat = (ImageView) findViewById(R.id.chat);
        // Each button starts disabled, and onCapabilitiesUpdate enables it once the peer is known
        // to support that feature. A feature this device lacks gets no listener and stays hidden.
        mOpenChat.setEnabled(false);
        if (SelfCapabilities.isChatOnCSCallAvailable()) {
            setChatClickListener();
            // An available feature is still hidden while the bar is closed.
            // showContentShareActions makes it visible when the bar opens.
            if (!isOpen) {
                mOpenChat.setVisibility(View.GONE);
            }
        } else {
            mOpenChat.setVisibility(View.GONE);
        }

        mShareVideo = (ImageView) findViewById(R.id.video_share);
        mShareVideo.setEnabled(false);
        if (SelfCapabilities.isVideoShareOnCSCallAvailable()) {
            setVideoClickListener();
            if (!isOpen) {
                mShareVideo.setVisibility(View.GONE);
            }
        } else {
            mShareVideo.setVisibility(View.GONE);
        }

        mShareImage = (ImageView) findViewById(R.id.image_share);
        mShareImage.setEnabled(false);
        if (SelfCapabilities.isImageShareOnCSCallAvailable()) {
            setShareClickListener();
            if (!isOpen) {
                mShareImage.setVisibility(View.GONE);
            }
        } else {
            mShareImage.setVisibility(View.GONE);
        }

        // Only onSingleTapUp is overridden to return true, so onTouchEvent reports true just for a
        // completed tap and not for presses, scrolls or flings.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        mShowMore = (ImageView) findViewById(R.id.show_more);
        mShowMore.setSelected(isOpen);
        // 45 degrees marks the open state and 0 the closed one. The tap handler below animates
        // between the same two angles.
        mShowMore.setRotation(isOpen ? 45f : 0f);
        mShowMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true for every event, so the button's own click handling is
                // bypassed and only a detected tap toggles the bar.
                if (gestureDetector.onTouchEvent(event)) {
                    boolean selected = v.isSelected();
                    // The new state is stored before showContentShareActions runs, because that
                    // method reads it from Preferences to choose between expanding and collapsing.
                    Preferences.setCsCallsBarOpen(!selected);
                    v.setSelected(!selected);
                    v.animate()
                            .rotation(selected ? 0f : 45f)
                            .setDuration(100)
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                    showContentShareActions();
                }
                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation can change the display size, so the actions and
        // window size are laid out again, which also re-checks the bar against the display bottom.
        showContentShareActions();
    }

    private void showCallComposerArea() {
        ReportManagerAPI.debug("CallCSOverlayView", "showCallComposerArea");
        // The card is shown only when stored composer data exists for this peer and hasData is
        // true. Otherwise the whole wrapper is hidden.
        final LocalCallComposerData localData = CallsManager.getInstance().getCallComposerManager().getCallComposerData(mPeer);

        if (localData != null && localData.hasData()) {
            mCallComposerWrapper.setVisibility(View.VISIBLE);
            CallComposerData data = localData.getData();

            // contact photo
            ContactPhotoView ivContactPhoto = (ContactPhotoView) getView().findViewById(R.id.call_composer_contact_photo);
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
                    .setDefaultPlaceholder(BaseActivity.getAttributeId(R.attr.avatarDefaultPlaceholderCalls))
                    .addPeer(mPeer);
            // Draws the peer's avatar into the card, using the avatar shape and placeholder taken
            // from the calls avatar style attributes.
            AvatarGridBuilder.start(params, ivContactPhoto);

            // contact name
            ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(mPeer);
            CharSequence contactName = ContactNameFormatter.start(nameParams);
            TextView tvContactName = (TextView) getView().findViewById(R.id.call_composer_contact_name);
            tvContactName.setText(contactName);

            View vUrgent = findViewById(R.id.call_composer_urgent_icon);
            // The urgent icon appears only for IMPORTANT importance. Any other importance value
            // hides it.
            if (data.getImportance() == CallComposerData.CallImportance.IMPORTANT) {
                vUrgent.setVisibility(View.VISIBLE);
            } else {
                vUrgent.setVisibility(View.GONE);
            }

            // message
            TextView tvSubject = (TextView) findViewById(R.id.call_composer_subject);
            if (data.hasSubject()) {
                tvSubject.setText(data.getSubject());
                tvSubject.setVisibility(View.VISIBLE);
            } else {
                tvSubject.setVisibility(View.GONE);
            }

            // background image
            final ImageView ivPhoto = (ImageView) findViewById(R.id.call_composer_photo);
            // The image view is made visible at once, while the download and loading of the file
            // happen through callbacks that fill it in later.
            if (data.hasBackgroundFileId()) {
                ComposerUtils.downloadImage(localData.getFtInfo(), new ComposerUtils.ImageComposerCallback() {
                    @Override
                    public void onImageLoaded(final FileTransferInfo ftInfo) {
                        // The loaded picture comes from the stored file path of the transfer info
                        // handed back by the download callback.
                        final FileStorePath ftPath = ftInfo.getFilePath();
                        ComposerUtils.loadCallComposerPhoto(ivPhoto, FileStore.fullpath(ftPath),
                                true, true);
                    }
                });
                ivPhoto.setVisibility(View.VISIBLE);
            } else {
                ivPhoto.setVisibility(View.GONE);
            }

            // map location
            final View rlWrapper = findViewById(R.id.call_composer_location_wrapper);
            final TextView tvLocation = (TextView) findViewById(R.id.call_composer_location);
            final ImageView ivLocation = (ImageView) findViewById(R.id.call_composer_location_photo);
            if (data.hasLocation()) {
                rlWrapper.setVisibility(View.VISIBLE);
                ivLocation.setVisibility(View.VISIBLE);

                final GeoURI locationURI = data.getLocation();

                // update location address
                Location location = new Location("");
                location.setLatitude(locationURI.getLatitude());
                location.setLongitude(locationURI.getLongitude());
                LocationController locationController = new LocationController();
                locationController.reverseGeocodingLocation(getContext(), location, new LocationReverseGeocodingLocationCallback() {
                    @Override
                    public void onReverseGeocodingLocation(String address) {
                        // The address text view stays as it was until geocoding returns a
                        // non-empty address. A null or empty result leaves it unchanged.
                        if (tvLocation != null && !TextUtils.isEmpty(address)) {
                            tvLocation.setVisibility(View.VISIBLE);
                            tvLocation.setText(address);
                        }
                    }
                });

                // clear the last image before load a new one
                ivLocation.setImageResource(0);

                // update map image
                ivLocation.post(new Runnable() {
                    @Override
                    public void run() {
                        ivLocation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ComposerUtils.loadCallComposerLocation(ivLocation,
                                locationURI.getLatitude(),
                                locationURI.getLongitude(),
                                true, new ComposerUtils.LocationComposerCallback() {
                                    @Override
                                    public void onLocationLoaded(boolean success) {
                                    }
                                });
                    }
                });
            } else {
                rlWrapper.setVisibility(View.GONE);
                tvLocation.setVisibility(View.GONE);
                ivLocation.setVisibility(View.GONE);
            }
        } else {
            mCallComposerWrapper.setVisibility(View.GONE);
        }
    }

    private void showContentShareActions() {
        ReportManagerAPI.debug("CallCSOverlayView", "showContentShareActions");
        // Reads the open flag from Preferences, so callers must store the new state first. true
        // expands the bar and false collapses it.
        boolean show = Preferences.isCsCallsBarOpen();
        final boolean onCallChatAvailable = SelfCapabilities.isChatOnCSCallAvailable();
        final boolean videoShareAvailable = SelfCapabilities.isVideoShareOnCSCallAvailable();
        final boolean imageShareAvailable = SelfCapabilities.isImageShareOnCSCallAvailable();

        final LocalCallComposerData localData = CallsManager.getInstance().getCallComposerManager().getCallComposerData(mPeer);
        // Captured as final because the collapse listener below reads it after the animation ends.
        final boolean composerAvailable = (localData != null && localData.hasData());
        if (show) {
            Animation bubble1Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_1_in);
            Animation bubble2Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_2_in);
            Animation bubble3Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_3_in);
            if (onCallChatAvailable) {
                mOpenChat.startAnimation(bubble1Out);
                mOpenChat.setVisibility(View.VISIBLE);
            }
            if (videoShareAvailable) {
                // Visible buttons take the staggered animations in order. With chat unavailable
                // but video and image available, video gets the first animation and image the
                // second.
                mShareVideo.startAnimation(onCallChatAvailable ? bubble2Out : bubble1Out);
                mShareVideo.setVisibility(View.VISIBLE);
            }
            if (imageShareAvailable) {
                // Image share takes the third animation only when both other buttons are shown,
                // the first when neither is shown, and the second otherwise.
                mShareImage.startAnimation(
                        (onCallChatAvailable && videoShareAvailable) ? bubble3Out :
                                ((!onCallChatAvailable && !videoShareAvailable) ? bubble1Out : bubble2Out));
                mShareImage.setVisibility(View.VISIBLE);
            }
            if (composerAvailable) {
                final Animation callComposerBubble = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
                mCallComposerWrapper.startAnimation(callComposerBubble);
                mCallComposerWrapper.setVisibility(View.VISIBLE);
            }
            // Expanded, the window spans the full width and wraps its content's height.
            mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The height is the show-more button plus the composer card when present, and
            // repositionView uses it to keep the bar on screen.
            mHeightMeasured = mShowMore.getHeight();
            if (composerAvailable) {
                mHeightMeasured += mCallComposerWrapper.getHeight();
            }
            ReportManagerAPI.debug("CallCSOverlayView", "showContentShareActions | mWidthMeasured: " + mWidthMeasured + " | mWidthMeasured: " + mHeightMeasured);
            repositionView(mHeightMeasured);
            updateLayout();
        } else {
            Animation bubble1Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_1_out);
            Animation bubble2Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_2_out);
            Animation bubble3Out = AnimationUtils.loadAnimation(getContext(), R.anim.floatheads_bubble_3_out);
            // Hiding the views and shrinking the window wait for the end of the first animation,
            // so the exit animations play before the views disappear. This animation is only
            // started when at least one button is available.
            bubble1Out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each view is hidden only if it was animated, using the availability flags
                    // taken when the collapse began.
                    if (onCallChatAvailable) {
                        mOpenChat.setVisibility(View.GONE);
                    }
                    if (videoShareAvailable) {
                        mShareVideo.setVisibility(View.GONE);
                    }
                    if (imageShareAvailable) {
                        mShareImage.setVisibility(View.GONE);
                    }
                    if (composerAvailable) {
                        mCallComposerWrapper.setVisibility(View.GONE);
                    }
                    // The window shrinks only after the views are gone, so they are not clipped
                    // during the animation.
                    setOverlayWidthWhenClosed();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (onCallChatAvailable) {
                mOpenChat.startAnimation(bubble1Out);
            }
            if (videoShareAvailable) {
                mShareVideo.startAnimation(onCallChatAvailable ? bubble2Out : bubble1Out);
            }
            if (imageShareAvailable) {
                mShareImage.startAnimation(
                        (onCallChatAvailable && videoShareAvailable) ? bubble3Out :
                                ((!onCallChatAvailable && !videoShareAvailable) ? bubble1Out : bubble2Out));
            }
            if (composerAvailable) {
                final Animation callComposerBubble = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
                mCallComposerWrapper.startAnimation(callComposerBubble);
            }
        }
    }

    private void setOverlayWidthWhenClosed() {
        // In the closed state the window is as wide as the show-more button and as tall as that
        // button's parent.
        mLayoutParams.width = mShowMore.getWidth();
        mLayoutParams.height = ((View) mShowMore.getParent()).getHeight();
        mHeightMeasured = ((View) mShowMore.getParent()).getHeight();
        updateLayout();
    }

    /**
     * Set the listener on click events for chat button.
     */
    private void setChatClickListener() {
        if (mOpenChat != null) {
            mOpenChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentShareUtils.GeneralUtils.openChatFromCall(COMLib.getContext(), mPeer);
                }
            });
        }
    }

    /**
     * Set the listener on click events for video share button.
     */
    private void setVideoClickListener() {
        if (mShareVideo != null) {
            mShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COMLib.getContext().startActivity(
                            IntentCreator.Calls.startOutgoingVideoShare(
                                    COMLib.getContext(), mPeer));
                }
            });
        }
    }

    /**
     * Set the listener on click events for image share button.
     */
    private void setShareClickListener() {
        if (mShareImage != null) {
            mShareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COMLib.getContext().startActivity(
                            IntentCreator.Calls.startOutgoingImageShare(
                                    COMLib.getContext(), mPeer));
                }
            });
        }
    }

    /**
     * Handle the availability of Chat On CS calls.
     */
    private boolean isChatEnabled() {
        // mPeer is wrapped in a one-element list. A non-empty result means the peer supports chat
        // during the call, and a null result counts as unsupported.
        List<URI> peersWithChat = FeaturesAvailability.getPeersWithChatOnCsCall(Utils.toArrayList(new URI[]{mPeer}));
        return (peersWithChat != null && !peersWithChat.isEmpty());
    }

    /**
     * Handle the availability of Video Share On CS calls.
     */
    private boolean isVideoShareEnabled() {
        // Same one-peer check as isChatEnabled, for video share.
        List<URI> peersWithVideoShare = FeaturesAvailability.getPeersWithVideoShareOnCsCall(Utils.toArrayList(new URI[]{mPeer}));
        return (peersWithVideoShare != null && !peersWithVideoShare.isEmpty());
    }

    /**
     * Handle the availability of Image Share On CS calls.
     */
    private boolean isImageShareEnabled() {
        // Same one-peer check as isChatEnabled, for image share.
        List<URI> peersWithImageShare = FeaturesAvailability.getPeersWithImageShareOnCsCall(Utils.toArrayList(new URI[]{mPeer}));
        return (peersWithImageShare != null && !peersWithImageShare.isEmpty());
    }

    /**
     * Verify if the view is inside visible area and if it is not relocate it.
     *
     * @param height Call bar height
     */
    private void repositionView(int height) {
        Point displayDimensions = Utils.getDisplayDimensions(getContext());
        // Only overflow past the bottom is corrected. With a display height of 1920, mPositionY
        // 1800 and height 300, 2100 exceeds 1920, so mPositionY becomes 1620 and the window moves.
        if (mPositionY + height > displayDimensions.y) {
            mPositionY = displayDimensions.y - height;
            performMove();
        }
    }

    @Override
    public void dispatchMove(int x, int y) {
        // The incoming x is replaced by the current mPositionX, which locks horizontal position
        // during a drag.
        super.dispatchMove(mPositionX, y);
    }

    @Override
    public void endMove() {
        int lastY = mTouchManager.getLastY();
        // The last Y of the drag is saved so the next show places the bar at the same height.
        Preferences.setCsCallsBarPosition(lastY);
    }

    // IncomingDataCallback
    @Override
    public void onIncomingData(final CallComposerData callComposerData, final FileTransferInfo ftInfo) {
        // The callback's arguments are not used. Both refreshes re-read stored composer data for
        // mPeer and are posted to run on the view's thread.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // Runs before showCallComposerArea, which rebuilds the card's contents.
                showContentShareActions();
                showCallComposerArea();
            }
        });
    }

    // ISpecificCapabilitiesListener
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        // This device's feature flags are read on the calling thread, and the view changes are
        // posted to the main thread. The Capabilities argument is not read, because the per-peer
        // checks query FeaturesAvailability directly.
        final boolean onCallChatAvailable = SelfCapabilities.isChatOnCSCallAvailable();
        final boolean videoShareAvailable = SelfCapabilities.isVideoShareOnCSCallAvailable();
        final boolean imageShareAvailable = SelfCapabilities.isImageShareOnCSCallAvailable();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCallChatAvailable) {
                    // Only buttons for features this device supports are touched. The others stay
                    // disabled and hidden from setUIComponents.
                    mOpenChat.setEnabled(isChatEnabled());
                }
                if (videoShareAvailable) {
                    mShareVideo.setEnabled(isVideoShareEnabled());

                }
                if (imageShareAvailable) {
                    mShareImage.setEnabled(isImageShareEnabled());
                }
            }
        });
    }
}
