/*
 * Picks which one-time guide overlays a screen still needs and shows them together in a single
 * dialog fragment. The host's IAppGuideCallback supplies the candidate guide types, the activity
 * and an anchor view for each type. Types whose boolean preference is already true are dropped.
 * Each remaining type becomes an AppGuideItem whose arrow image and label margins come from its
 * anchor's size and position. resume and resumeWithDelay start this flow, and both post the work
 * to the watched view's queue. pause dismisses the dialog, and destroy clears the callback, view
 * and dialog references, after which the resume paths and any pending posted task or layout
 * listener do nothing.
 */
package com.calmetra.wmc.appguide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.appguide.AppGuideValues.AppGuideLayout;
import com.calmetra.wmc.appguide.AppGuideValues.AppGuideLocation;
import com.calmetra.wmc.appguide.AppGuideValues.AppGuideType;
import com.calmetra.wmc.components.CenteredImageSpan;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppGuideController {

    private static final String TAG = "AppGuideController";

    /**
     * Keys attached to built items through preferencesId; the combined chat overflow item carries
     * both the switch-tech and add-participants keys, so one item stands for two guides.
     */
    private static final String PREFERENCES_APP_GUIDE_CHAT_SWITCH_TECH = "preferences_app_guide_chat_switch_tech";
    private static final String PREFERENCES_APP_GUIDE_CHAT_ADD_PARTICIPANTS = "preferences_app_guide_chat_add_participants";
    private static final String PREFERENCES_APP_GUIDE_CHAT_SHARE = "preferences_app_guide_chat_share";
    private static final String PREFERENCES_APP_GUIDE_CHAT_QUICK_SHARE = "preferences_app_guide_chat_quick_share";
    private static final String PREFERENCES_APP_GUIDE_CALL_LOG_DIALER_CALL_COMPOSER = "preferences_app_guide_call_log_dialer_call_composer";
    private static final String PREFERENCES_APP_GUIDE_MESSAGE_COMPOSER_ADD_PARTICIPANTS = "preferences_app_guide_message_composer_add_participants";
    private static final String PREFERENCES_APP_GUIDE_BASIC_HOME_SCREEN_CONTACT = "preferences_app_guide_basic_home_screen_contact";

    /**
     * Supplies activity, candidate types and anchors; non-null until destroy, and isDestroyed
     * looks only at this field.
     */
    private IAppGuideCallback mCallback;
    /**
     * Cached dialog: null until showAppGuide finds or creates one, and set back to null by a
     * successful dismissAppGuide or by destroy.
     */
    private AppGuideScreenDialog mAppGuideDialog;
    /**
     * View whose layout changes and message queue decide when the guide is built; cleared by
     * destroy.
     */
    private View mView;

    public AppGuideController(IAppGuideCallback callback, View view) {
        ReportManagerAPI.debug(TAG, "created. View=" + mView + " | Callback=" + mCallback);
        mCallback = callback;
        mView = view;
    }

    /**
     * Like resume, but first waits for a global layout in which the watched view's height differs
     * from its height now. With fixedContainerSize true the reference height is 0, so it waits for
     * the first layout where the view has any height; with false and a current height of 1200, it
     * waits until a layout reports something other than 1200.
     */
    public void resumeWithDelay(boolean fixedContainerSize) {
        ReportManagerAPI.debug(TAG, "resumeWithDelay. View=" + mView + " | Callback=" + mCallback);
        // Everything is gated on the "display_app_guide" flag in the "Configurations" module; with
        // the flag off the controller stays as it is and nothing is shown.
        if (!isControllerDestroyed() &&
                ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                        "display_app_guide")) {
            final List<AppGuideValues.AppGuideType> appGuidesToBeShown = getAppGuidesToBeShown(mCallback.getAvailableAppGuidesTypes());
            // Nothing left to show, so the controller destroys itself and later resume calls
            // return at once.
            if (appGuidesToBeShown.isEmpty()) {
                ReportManagerAPI.debug(TAG, "resumeWithDelay() appGuidesToBeShown is empty! destroing controller...");
                destroy();
            } else {
                final int initialHeight = fixedContainerSize ? 0 : mView.getHeight();
                final ViewTreeObserver viewTreeObserver = mView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ReportManagerAPI.debug(TAG, "resumeWithDelay addOnGlobalLayoutListener(). View=" + mView + " | Callback=" + mCallback + " | mAppGuideDialog=" + mAppGuideDialog);
                        // destroy may run while the listener is still registered; removing it here
                        // stops it from firing on every later layout.
                        if(isControllerDestroyed()){
                            CompatibilityUtils.removeOnGlobalLayoutListener(viewTreeObserver,this);
                        }else if (mView.getHeight() != initialHeight) {
                            CompatibilityUtils.removeOnGlobalLayoutListener(viewTreeObserver,this);
                            showAppGuideWhenViewsAreCreated(appGuidesToBeShown);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same filtering and self-destroy as resumeWithDelay, but the show is posted right away
     * instead of waiting for a height change.
     */
    public void resume(){
        ReportManagerAPI.debug(TAG, "resume. View=" + mView + " | Callback=" + mCallback);
        if (!isControllerDestroyed() &&
                ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                        "display_app_guide")) {
            List<AppGuideValues.AppGuideType> appGuidesToBeShown = getAppGuidesToBeShown(mCallback.getAvailableAppGuidesTypes());
            if (appGuidesToBeShown.isEmpty()) {
                destroy();
            } else {
                showAppGuideWhenViewsAreCreated(appGuidesToBeShown);
            }
        }
    }

    /**
     * Only dismisses the dialog; the callback and view stay set, so a later resume can show the
     * guide again.
     */
    public void pause(){
        ReportManagerAPI.debug(TAG, "pause. App guide controller pause");
        dismissAppGuide();
    }

    /**
     * Drops the references without dismissing a dialog that is still showing. Helpers that read
     * mCallback would throw NullPointerException after this, which is why every deferred path
     * checks isControllerDestroyed first.
     */
    public void destroy(){
        ReportManagerAPI.debug(TAG, "destroy. App guide controller was destroyed");
        mCallback = null;
        mView = null;
        mAppGuideDialog = null;
    }

    /**
     * Public check on the callback alone; after destroy it and isControllerDestroyed both report
     * true, since destroy clears both fields.
     */
    public boolean isDestroyed(){
        return mCallback == null;
    }

    private boolean isControllerDestroyed(){
        return mView == null || mCallback == null;
    }

    /**
     * Posting defers building until the view's queue runs the task, after the current pass, so
     * anchor sizes and locations are available. The check inside is needed because destroy can run
     * between post and run.
     */
    private void showAppGuideWhenViewsAreCreated(final List<AppGuideValues.AppGuideType> appGuidesToBeShown) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "showAppGuideWhenViewsAreCreated. View=" + mView + " | Callback=" + mCallback + " | mAppGuideDialog=" + mAppGuideDialog);
                if(!isControllerDestroyed()) {
                    showAppGuide(appGuidesToBeShown);
                }
            }
        });
    }

    /**
     * No item means every candidate lacked an anchor, so any visible dialog is dismissed.
     * Otherwise an existing dialog is updated in place rather than stacked.
     */
    private void showAppGuide(List<AppGuideValues.AppGuideType> appGuidesToBeShown) {
        ArrayList<AppGuideItem> appGuideItems = setupAppGuides(appGuidesToBeShown);

        ReportManagerAPI.debug(TAG, "showAppGuide. appGuidesToBeShown=" + appGuidesToBeShown.size() + " | appGuideItems=" + appGuideItems.size());
        if (appGuideItems.isEmpty()) {
            dismissAppGuide();
            return;
        }

        // Without a cached dialog, the fragment manager is searched by the class-name tag before a
        // new dialog is created, so a dialog already in the manager is reused. Both the callback's
        // activity and BaseActivity's current activity must exist and not be finishing; if not,
        // nothing is shown and mAppGuideDialog stays null, so the next call tries again.
        if (mAppGuideDialog == null) {
            FragmentActivity activity = mCallback.getActivity();
            if (activity != null && !activity.isFinishing() &&
                    BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity().isFinishing()) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                mAppGuideDialog = (AppGuideScreenDialog) fragmentManager.findFragmentByTag(AppGuideScreenDialog.class.getName());
                if (mAppGuideDialog != null) {
                    mAppGuideDialog.updateAppGuide(appGuideItems);
                } else {
                    mAppGuideDialog = AppGuideScreenDialog.newInstance(appGuideItems);
                    mAppGuideDialog.show(fragmentManager, AppGuideScreenDialog.class.getName());
                }
            }
        } else {
            mAppGuideDialog.updateAppGuide(appGuideItems);
        }
    }

    /**
     * The reference is cleared only when the dialog was added and was dismissed; a dialog not yet
     * added stays cached, so the next showAppGuide updates it instead of creating another.
     */
    private void dismissAppGuide() {
        ReportManagerAPI.debug(TAG, "dismissAppGuide. mAppGuideDialog=" + mAppGuideDialog);
        if (mAppGuideDialog != null) {
            if (mAppGuideDialog.isAdded()) {
                mAppGuideDialog.dismiss();
                mAppGuideDialog = null;
            }
        }
    }

    /**
     * Keeps a type only when its preference reads false, with false as the default, so an unset
     * key counts as not yet seen. Example: [CHAT_SHARE, CHAT_QUICK_SHARE] with CHAT_SHARE's
     * preference true gives [CHAT_QUICK_SHARE]. A null input gives an empty list, which makes the
     * callers destroy the controller.
     */
    private List<AppGuideValues.AppGuideType> getAppGuidesToBeShown(List<AppGuideValues.AppGuideType> appGuideTypes) {
        List<AppGuideValues.AppGuideType> availableAppGuideTypes = new ArrayList<>();
        if (appGuideTypes != null) {
            for (AppGuideValues.AppGuideType appGuideType : appGuideTypes) {
                if (!Preferences.getBoolean(mCallback.getActivity(), appGuideType.getPreferenceId(), false)) {
                    availableAppGuideTypes.add(appGuideType);
                }
            }
        }
        return availableAppGuideTypes;
    }

    /**
     * Builds at most one item per type that has an anchor. CHAT_ADD_PARTICIPANTS and
     * CHAT_SWITCH_TECH have no case in the switch and are handled after the loop, so the chat top
     * item, when present, is always last in the list.
     */
    private ArrayList<AppGuideItem> setupAppGuides(List<AppGuideType> appGuidesToBeShown) {
        ArrayList<AppGuideItem> appGuideItems = new ArrayList<>();
        for (AppGuideType appGuideType : appGuidesToBeShown) {
            View anchorView = mCallback.getAppGuideAnchorView(appGuideType);
            // A type whose anchor is missing is skipped here without an item.
            if (anchorView == null) {
                ReportManagerAPI.debug(TAG, "showAppGuide. anchorView is null. appGuideType=" + appGuideType);
                continue;
            }

            switch (appGuideType) {
                case CHAT_SHARE:
                    appGuideItems.add(makeChatShareGuide(anchorView));
                    break;
                case CHAT_QUICK_SHARE:
                    appGuideItems.add(makeChatQuickShareGuide(anchorView));
                    break;
                case CALL_LOG_DIALER_CALL_COMPOSER:
                    appGuideItems.add(makeCallLogDialerCallComposerGuide(anchorView));
                    break;
                case MESSAGE_COMPOSER_ADD_PARTICIPANTS:
                    appGuideItems.add(makeMessageComposerAddParticipantsGuide(anchorView));
                    break;
                case BASIC_HOME_SCREEN_CONTACT:
                    appGuideItems.add(makeBasicHomeScreenContactGuide(anchorView));
                    break;
            }
        }

        // When both chat top guides are pending they share one overflow item on the
        // add-participants anchor; otherwise whichever one is pending gets its own item, using its
        // own anchor.
        if (appGuidesToBeShown.contains(AppGuideType.CHAT_ADD_PARTICIPANTS)
                && appGuidesToBeShown.contains(AppGuideType.CHAT_SWITCH_TECH)) {
            View anchorView = mCallback.getAppGuideAnchorView(AppGuideType.CHAT_ADD_PARTICIPANTS);
            if (anchorView != null) {
                appGuideItems.add(makeChatOverflowGuide(anchorView));
            }
        } else if (appGuidesToBeShown.contains(AppGuideType.CHAT_ADD_PARTICIPANTS)) {
            View anchorView = mCallback.getAppGuideAnchorView(AppGuideType.CHAT_ADD_PARTICIPANTS);
            if (anchorView != null) {
                appGuideItems.add(makeChatAddParticipantsGuide(anchorView));
            }
        } else if (appGuidesToBeShown.contains(AppGuideType.CHAT_SWITCH_TECH)) {
            View anchorView = mCallback.getAppGuideAnchorView(AppGuideType.CHAT_SWITCH_TECH);
            if (anchorView != null) {
                appGuideItems.add(makeChatSwitchTechGuide(anchorView));
            }
        }
        return appGuideItems;
    }

    private AppGuideItem makeChatOverflowGuide(View view) {
        AppGuideItem.Builder builder = makeChatTopGuide(view);
        // Both keys go on the combined item, one for each guide it stands for.
        builder.preferencesId(Arrays.asList(PREFERENCES_APP_GUIDE_CHAT_SWITCH_TECH,
                PREFERENCES_APP_GUIDE_CHAT_ADD_PARTICIPANTS));
        // The three newlines leave a visible gap between the two guide texts inside one label.
        builder.labelText(getString(R.string.app_guide_chat_group_chat)
                + "\n\n\n"
                + getString(R.string.app_guide_chat_switch_tech));
        return builder.build();
    }

    private AppGuideItem makeChatSwitchTechGuide(View view) {
        // Reuses the shared top-right arrow layout; only the preference key and the label text
        // differ.
        AppGuideItem.Builder builder = makeChatTopGuide(view);
        builder.preferencesId(Utils.toArrayList(
                new String[]{PREFERENCES_APP_GUIDE_CHAT_SWITCH_TECH}));
        builder.labelText(getString(R.string.app_guide_chat_switch_tech));
        return builder.build();
    }

    private AppGuideItem makeChatAddParticipantsGuide(View view) {
        // Same shared layout as the switch-tech guide, with the group chat text.
        AppGuideItem.Builder builder = makeChatTopGuide(view);
        builder.preferencesId(Utils.toArrayList(
                new String[]{PREFERENCES_APP_GUIDE_CHAT_ADD_PARTICIPANTS}));
        builder.labelText(getString(R.string.app_guide_chat_group_chat));
        return builder.build();
    }

    /**
     * Returns an unbuilt builder so each caller adds its own preference keys and label text. The
     * arrow sits below the anchor's height and is offset from the right by half the anchor width
     * plus a configured margin. Example: a 96x112 anchor with an 8px margin gives imageTopMargin
     * 112, imageRightMargin 56 and a label right margin of 48.
     */
    private AppGuideItem.Builder makeChatTopGuide(View anchorView) {
        int[] anchorViewDimensions = getViewDimensions(anchorView);
        int labelTopMargin = getDimensionPixelOffset(R.dimen.app_guide_label_small_horizontal_padding);
        int imageTopMargin = anchorViewDimensions[1];
        int imageRightMargin = anchorViewDimensions[0] / 2
                + getDimensionPixelOffset(R.dimen.app_guide_chat_group_chat_image_horizontal_margin);

        ReportManagerAPI.debug(TAG, "makeChatTopGuide. imageTopMargin=" + imageTopMargin
                + " | imageRightMargin=" + imageRightMargin);
        // The layout's left margin is the app_guide_chat_layout_width dimension; the other three
        // layout margins are 0.
        return new AppGuideItem.Builder()
                .layout(AppGuideLayout.IMAGE_ON_TOP)
                .layoutMargins(getDimensionPixelOffset(R.dimen.app_guide_chat_layout_width), 0, 0, 0)

                .location(AppGuideLocation.TOP_RIGHT)
                .imageMargins(0, imageTopMargin, imageRightMargin, 0)
                .imageResource(R.drawable.joyn_wit_white_tutorial_arrow_02)
                .imageGravity(Gravity.RIGHT)

                .labelMargins(0, labelTopMargin, (anchorViewDimensions[0] / 2), 0)
                .labelGravity(Gravity.RIGHT)
                .labelTextSize(getDimension(R.dimen.app_guide_chat_group_chat_text_size));

    }

    private AppGuideItem makeChatShareGuide(View anchorView) {
        // The location from Utils.getViewLocation sets the layout's left margin, so the guide
        // starts where the anchor starts.
        int[] anchorViewDimensions = getViewDimensions(anchorView);
        int[] anchorViewLocation = Utils.getViewLocation(anchorView);

        int imageBottomMargin = getDimensionPixelOffset(R.dimen.app_guide_chat_share_image_bottom_margin);
        int labelMargin = getDimensionPixelOffset(R.dimen.app_guide_label_small_horizontal_padding);
        ReportManagerAPI.debug(TAG, "makeChatShareGuide. viewLocation in X=" + anchorViewLocation[0]
                + " | viewLocation in Y=" + anchorViewLocation[1]);
        // The arrow's left margin is half the anchor width, and its bottom margin is the anchor
        // height plus a configured gap. Example: anchor at x=40, 80x80, gap 16 gives layout left
        // 40, image left 40, image bottom 96.
        return new AppGuideItem.Builder()
                .preferencesId(Utils.toArrayList(new String[]{PREFERENCES_APP_GUIDE_CHAT_SHARE}))
                .layoutMargins(anchorViewLocation[0], 0, 0, 0)
                .layout(AppGuideLayout.IMAGE_ON_BOTTOM)
                .location(AppGuideLocation.BOTTOM_LEFT)
                .layoutWidth(getDimensionPixelOffset(R.dimen.app_guide_chat_layout_width))

                .imageMargins(anchorViewDimensions[0] / 2, 0, 0, (anchorViewDimensions[1] + imageBottomMargin))
                .imageResource(R.drawable.joyn_wit_white_tutorial_arrow_03)
                .imageGravity(Gravity.LEFT)

                .labelMargins(labelMargin, 0, 0, labelMargin)
                .labelText(getString(R.string.app_guide_chat_share))
                .build();
    }

    private AppGuideItem makeChatQuickShareGuide(View anchorView) {
        int[] anchorViewDimensions = getViewDimensions(anchorView);
        int layoutWidth = getDimensionPixelOffset(R.dimen.app_guide_chat_layout_width);
        int labelMargin = getDimensionPixelOffset(R.dimen.app_guide_label_small_horizontal_padding);
        // Half the gap between anchor width and layout width; abs keeps it non-negative when the
        // anchor is wider than the layout. Example: anchor 80, layout 400 gives 160.
        int imageRightMargin = Math.abs(anchorViewDimensions[0] - layoutWidth) / 2;

        ReportManagerAPI.debug(TAG, "makeChatQuickShareGuide. imageRightMargin=" + imageRightMargin);
        return new AppGuideItem.Builder()
                .preferencesId(Utils.toArrayList(new String[]{PREFERENCES_APP_GUIDE_CHAT_QUICK_SHARE}))
                .layout(AppGuideLayout.IMAGE_ON_BOTTOM)
                .location(AppGuideLocation.BOTTOM_RIGHT)
                .layoutWidth(layoutWidth)

                .imageMargins(0, 0, imageRightMargin, (anchorViewDimensions[1]))
                .imageResource(R.drawable.joyn_wit_white_tutorial_arrow_04)
                .imageGravity(Gravity.RIGHT)

                .labelMargins(0, 0, labelMargin, labelMargin)
                .labelText(getString(R.string.app_guide_chat_quick_share))
                .build();
    }

    private AppGuideItem makeCallLogDialerCallComposerGuide(View anchorView) {
        int[] anchorViewDimensions = getViewDimensions(anchorView);
        int[] anchorViewLocation = Utils.getViewLocation(anchorView);
        // Margins here are measured back from the display edges, so anchor location and display
        // size are assumed to share one coordinate space.
        Point screenSize = Utils.getDisplayDimensions(mCallback.getActivity());
        // Distance from the display's right edge to the anchor's center. Example: 1080 wide
        // display, anchor x=900, width 120 gives 1080-900-60 = 120.
        int imageRightMargin = screenSize.x - anchorViewLocation[0] - (anchorViewDimensions[0] / 2);
        // Distance from the display's bottom to the anchor's top: a 1920 tall display with anchor
        // y=1700 gives 220.
        int imageBottomMargin = screenSize.y - anchorViewLocation[1];
        int labelMargin = getDimensionPixelOffset(R.dimen.app_guide_label_small_horizontal_padding);
        // Keeps the label just left of the anchor: with the numbers above and a 16px padding,
        // 1080-900-16 = 164.
        int labelRightMargin = screenSize.x - anchorViewLocation[0] - labelMargin;

        ReportManagerAPI.debug(TAG, "makeCallLogDialerCallComposerGuide. viewLocation in X="
                + anchorViewLocation[0] + " | viewLocation in Y=" + anchorViewLocation[1]
                + " | labelRightMargin=" + labelRightMargin);
        return new AppGuideItem.Builder()
                .preferencesId(Utils.toArrayList(new String[]{PREFERENCES_APP_GUIDE_CALL_LOG_DIALER_CALL_COMPOSER}))
                .layout(AppGuideLayout.IMAGE_ON_BOTTOM)
                .location(AppGuideLocation.BOTTOM_RIGHT)

                .imageMargins(0, 0, imageRightMargin, imageBottomMargin)
                .imageResource(R.drawable.joyn_wit_white_tutorial_arrow_05)
                .imageGravity(Gravity.RIGHT)

                .labelMargins(labelMargin, 0, labelRightMargin, labelMargin)
                .labelText(getString(R.string.app_guide_dialer_call_composer))
                .labelTextSize(getDimension(R.dimen.app_guide_chat_group_chat_text_size))
                .labelGravity(Gravity.RIGHT)
                .build();
    }

    private AppGuideItem makeMessageComposerAddParticipantsGuide(View anchorView) {
        int[] anchorViewDimensions = getViewDimensions(anchorView);
        int[] anchorViewLocation = Utils.getViewLocation(anchorView);
        int statusBarHeight = getStatusBarHeight(mCallback.getActivity());
        // The status bar is subtracted so the margin counts from below it, and half the anchor
        // height aims at the anchor's middle. Example: y=210, status bar 60, height 100 gives
        // 150+50 = 200.
        int imageTopMargin = (anchorViewLocation[1] - statusBarHeight) + (anchorViewDimensions[1] / 2);
        int labelMargin = getDimensionPixelOffset(R.dimen.app_guide_label_small_horizontal_padding);

        ReportManagerAPI.debug(TAG, "makeMessageComposerAddParticipantsGuide. viewLocation in X="
                + anchorViewLocation[0] + " | viewLocation in Y=" + anchorViewLocation[1]);
        return new AppGuideItem.Builder()
                .preferencesId(Utils.toArrayList(new String[]{PREFERENCES_APP_GUIDE_MESSAGE_COMPOSER_ADD_PARTICIPANTS}))
                .layout(AppGuideLayout.IMAGE_ON_TOP)
                .location(AppGuideLocation.TOP_RIGHT)

                .imageMargins(0, imageTopMargin, anchorViewDimensions[0], 0)
                .imageResource(R.drawable.joyn_wit_white_tutorial_arrow_01)
                .imageGravity(Gravity.RIGHT)

                .labelMargins(0, labelMargin, 0, 0)
                .labelText(createMessageComposerGuideSpan())
                .labelGravity(Gravity.RIGHT)
                .build();
    }

    /**
     * Centers the drag image over the anchor. The image's full intrinsic width is used but only
     * half its intrinsic height; if the drawable is null both are 0 and the anchor's own size sets
     * the offsets.
     */
    private AppGuideItem makeBasicHomeScreenContactGuide(View anchorView) {
        final int[] anchorViewDimensions = getViewDimensions(anchorView);
        final int[] anchorViewLocation = Utils.getViewLocation(anchorView);
        int statusBarHeight = getStatusBarHeight(mCallback.getActivity());
        Drawable dragDrawable = CompatibilityUtils.getDrawable(R.drawable.joyn_wit_white_tutorial_drag);
        int dragHeight = 0;
        int dragWidth = 0;
        if (dragDrawable != null) {
            dragHeight = dragDrawable.getIntrinsicHeight() / 2;
            dragWidth = dragDrawable.getIntrinsicWidth();
        }
        // Example: anchor at (100,500), 200x240, drawable 120x160, status bar 60: dragWidth 120
        // and dragHeight 80, so left = 100 + 80/2 = 140 and top = 500 - 60 + 160/2 = 520.
        int imageLeftMargin = anchorViewLocation[0] + Math.abs(dragWidth - anchorViewDimensions[0]) / 2;
        int imageTopMargin = anchorViewLocation[1] - statusBarHeight + Math.abs(dragHeight - anchorViewDimensions[1]) / 2;

        ReportManagerAPI.debug(TAG, "makeBasicHomeScreenContactGuide. imageLeftMargin=" + imageLeftMargin
                + " | imageTopMargin=" + imageTopMargin);
        return new AppGuideItem.Builder()
                .preferencesId(Utils.toArrayList(new String[]{PREFERENCES_APP_GUIDE_BASIC_HOME_SCREEN_CONTACT}))
                .layout(AppGuideLayout.IMAGE_ON_TOP)
                .location(AppGuideLocation.TOP_LEFT)

                .imageMargins(imageLeftMargin, imageTopMargin, 0, 0)
                .imageResource(R.drawable.joyn_wit_white_tutorial_drag)
                .imageGravity(Gravity.LEFT)

                .labelMargins(getDimensionPixelOffset(R.dimen.app_guide_label_extra_small_horizontal_padding),
                        getDimensionPixelOffset(R.dimen.app_guide_label_large_horizontal_padding),
                        getDimensionPixelOffset(R.dimen.app_guide_label_medium_horizontal_padding),
                        0)
                .labelText(getString(R.string.app_guide_favorites_android))
                .labelTextSize(getDimension(R.dimen.app_guide_chat_group_chat_text_size))
                .labelGravity(Gravity.CENTER_HORIZONTAL)
                .build();
    }

    /**
     * Resource helpers all read through mCallback.getActivity(), so they only work while the
     * controller is not destroyed; getDimension keeps fractional pixels, while
     * getDimensionPixelOffset truncates to an int.
     */
    private float getDimension(int resId) {
        return mCallback.getActivity().getResources().getDimension(resId);
    }

    private int getDimensionPixelOffset(int resId) {
        return mCallback.getActivity().getResources().getDimensionPixelOffset(resId);
    }

    private String getString(int resId) {
        return mCallback.getActivity().getString(resId);
    }

    /**
     * Returns [width, height]. A nonzero height is taken as laid out and its real size is used;
     * otherwise the view is measured with UNSPECIFIED specs and reports the size it asks for. Only
     * the height is tested, so a laid-out view with zero height is always measured.
     */
    private int[] getViewDimensions(View view) {
        int[] dimensions = new int[2];
        if (view.getHeight() != 0) {
            dimensions[0] = view.getWidth();
            dimensions[1] = view.getHeight();
        } else {
            int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(measureSpec, measureSpec);
            dimensions[0] = view.getMeasuredWidth();
            dimensions[1] = view.getMeasuredHeight();
        }
        return dimensions;
    }

    /**
     * Builds the composer label: a large first line, a gap, then two "contacts are" phrases, each
     * followed by its type word drawn as a chip bitmap.
     */
    private SpannableStringBuilder createMessageComposerGuideSpan() {
        int largeTextSize = getDimensionPixelOffset(R.dimen.app_guide_chat_group_chat_text_size);
        int smallTextSize = getDimensionPixelOffset(R.dimen.app_guide_label_text_size_between);
        String selectContacts = getString(R.string.app_guide_chat_composer_select_contacts);
        String rcsAre = getString(R.string.app_guide_chat_composer_contacts_rcs_are);
        String rcsType = getString(R.string.app_guide_chat_composer_contacts_rcs_color);
        String smsAre = getString(R.string.app_guide_chat_composer_contacts_other_are);
        String smsType = getString(R.string.app_guide_chat_composer_contacts_other_color);
        // Spans below find each piece with indexOf, which returns its first occurrence; if a
        // piece's text also appears earlier in the label, its span lands on that earlier text.
        String labelText = selectContacts + "\n\n\n" + rcsAre + " " + rcsType + " " + smsAre + " " + smsType;
        SpannableStringBuilder ssb = new SpannableStringBuilder(labelText);
        // The size from getDimensionPixelOffset is in pixels, which matches AbsoluteSizeSpan's int
        // constructor.
        ssb.setSpan(new AbsoluteSizeSpan(largeTextSize),
                labelText.indexOf(selectContacts),
                labelText.indexOf(selectContacts) + selectContacts.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(smallTextSize),
                labelText.indexOf(rcsAre),
                labelText.indexOf(rcsAre) + rcsAre.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Styled "color"
        Bitmap bitmap = createChip(rcsType, BaseActivity.getAttributeId(R.attr.recipientChipJoynBackground));
        // The image span takes the place of the type word across its whole range, so the word's
        // characters are drawn as the chip instead of as text.
        CenteredImageSpan imageSpan = new CenteredImageSpan(mCallback.getActivity().getApplicationContext(), bitmap);
        ssb.setSpan(imageSpan,
                labelText.indexOf(rcsType),
                labelText.indexOf(rcsType) + rcsType.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(smallTextSize),
                labelText.indexOf(smsAre),
                labelText.indexOf(smsAre) + smsAre.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Styled "color"
        bitmap = createChip(smsType, BaseActivity.getAttributeId(R.attr.recipientChipSmsBackground));
        // Same replacement for the second type word, with the SMS chip background.
        imageSpan = new CenteredImageSpan(mCallback.getActivity().getApplicationContext(), bitmap);
        ssb.setSpan(imageSpan,
                labelText.indexOf(smsType),
                labelText.indexOf(smsType) + smsType.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Renders text as a bitmap chip using the app_guide_label layout's styling. The throwaway
     * LinearLayout parent lets the inflater resolve layout params while attachToRoot false keeps
     * the view unattached.
     */
    private Bitmap createChip(String text, int background) {
        TextView textView = (TextView) LayoutInflater.from(mCallback.getActivity())
                .inflate(R.layout.app_guide_label, new LinearLayout(mCallback.getActivity()), false);
        Paint paint = textView.getPaint();
        float[] spaceWidths = new float[1];
        paint.getTextWidths(" ", spaceWidths);

        int paddingWidth = 0;
        int paddingHeight = 0;

        // Configure padding
        if (background > 0) {
            // A background id of 0 means no chip background, so no padding is added; otherwise the
            // nine-patch's padding widens and heightens the bitmap.
            textView.setBackgroundResource(background);
            NinePatchDrawable ninePatch = (NinePatchDrawable) CompatibilityUtils.getDrawable(background);
            Rect padding = new Rect();
            // A null drawable leaves the Rect at 0 on all sides, so the padding sums stay 0.
            if (ninePatch != null) {
                ninePatch.getPadding(padding);
            }
            paddingWidth = padding.left + padding.right;
            paddingHeight = padding.top + padding.bottom;
        }

        // Textview configuration
        textView.setText(text);

        // Canvas to draw chip container
        int width = (int) Math.floor(paint.measureText(text, 0, text.length())) + (int) Utils.convertDpToPixel(3) + paddingWidth;
        // Height is a fixed 19dp plus vertical padding, independent of the measured text height.
        int height = (int) Utils.convertDpToPixel(19) + paddingHeight;

        // measure must run before layout and draw; layout then forces the view to exactly the
        // computed chip size.
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, widthSpec);
        textView.layout(0, 0, width, height);

        // Draw the bitmap
        Bitmap bmpTextView = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTextView);
        textView.draw(canvas);

        return bmpTextView;
    }

    /**
     * On non-tablets this is always the height from Utils. On tablets it is 0 when the window's
     * visible frame starts at the top edge, so nothing is subtracted when no status bar sits above
     * the content.
     */
    private static int getStatusBarHeight(Activity activity) {
        int statusBarHeight;

        if (!DeviceUtils.isTablet()) {
            statusBarHeight = Utils.getStatusBarHeight(activity);
        } else {
            Rect visibleFrame = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            int contentViewTop = visibleFrame.top;

            if (contentViewTop == 0) {
                statusBarHeight = 0;
            } else {
                statusBarHeight = Utils.getStatusBarHeight(activity);
            }

        }
        return statusBarHeight;
    }
}
