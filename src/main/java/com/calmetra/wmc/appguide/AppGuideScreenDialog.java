package com.calmetra.wmc.appguide;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog screen to display the appguides
 */
public class AppGuideScreenDialog extends DialogFragment {

    /**
     * The item list travels in the fragment arguments under this key and is restored from there in
     * onCreate.
     */
    private static final String ARG_APP_GUIDE_LIST = "it.fastweb.tryllo.intent.extra.EXTRA_APP_GUIDES_LIST";

    private View mDialogView;
    private List<AppGuideItem> mAppGuideItems;

    /**
     * Factory method that creates a new screen dialog instance
     *
     * @param appGuideItems: the list of app guides
     * @return the new fragment instance
     */
    public static AppGuideScreenDialog newInstance(ArrayList<AppGuideItem> appGuideItems) {
        ReportManagerAPI.debug("AppGuideScreenDialog", "newInstance. instantiate new AppGuideScreenDialog");
        AppGuideScreenDialog fragment = new AppGuideScreenDialog();
        // Supply app guide list argument
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_APP_GUIDE_LIST, appGuideItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is restored on every creation. Lists passed to updateAppGuide are not written back
        // to the arguments, so a recreated fragment shows the original list.
        mAppGuideItems = getArguments().getParcelableArrayList(ARG_APP_GUIDE_LIST);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, the fragment is shown embedded. Turning off showsDialog stops
        // DialogFragment from setting content on a null dialog.
        if (getDialog() == null)
            super.setShowsDialog(false);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.app_guide_screen, container, false);

        // Set the newly created dialog to fit the whole screen
        setDialogSizeToFitScreen();

        if (getDialog() != null) {
            // This must run before the content view is attached, which DialogFragment does after
            // onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getDialog().getWindow().setDimAmount(0.6F);
            getDialog().setCanceledOnTouchOutside(false);
        }
        // Back-press dismissal is blocked until the delayed runnable below enables it after 2000
        // ms.
        setCancelable(false);

        RelativeLayout screenContainer = (RelativeLayout) mDialogView.findViewById(R.id.app_guide_screen_container);
        setGuidesInPosition(screenContainer);

        // Prevent user from dismissing app guide immediately
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the thread that created the Handler, 2000 ms after the view is
                // built.
                ReportManagerAPI.debug("AppGuideScreenDialog", "User can dismiss app guide");
                enableAppGuideDismiss();
            }
        }, 2000);

        return mDialogView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Change the view layout sizes if activity is re-created on a configuration changed
        if (mDialogView != null) {
            setDialogSizeToFitScreen();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // After the delay a back press cancels the dialog. Marking the guides here covers that
        // path; the touch path marks them itself.
        setAppGuidesAsDisplayed();
        super.onCancel(dialog);
    }

    /**
     * Set the newly created dialog to fit the whole screen size, by
     * assigning the dialog to have the same dimensions as the current display.
     */
    private void setDialogSizeToFitScreen() {
        if (getActivity() != null && mDialogView != null) {
            Point displayDimensions = Utils.getDisplayDimensions(getActivity());
            // This sets only a minimum size, so the window may still be larger.
            mDialogView.setMinimumWidth(displayDimensions.x);
            mDialogView.setMinimumHeight(displayDimensions.y);
        }
    }

    /**
     * Make the dialog cancelable and dismiss it when the screen container is touched.
     */
    private void enableAppGuideDismiss() {
        setCancelable(true);
        RelativeLayout screenContainer = (RelativeLayout) mDialogView.findViewById(R.id.app_guide_screen_container);
        screenContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // dismiss() does not call onCancel, so the guides must be marked here as well.
                setAppGuidesAsDisplayed();
                dismiss();
                return true;
            }
        });
    }

    /**
     * Set all the app guides as displayed, so they don't appear anymore on next time dialog is shown
     */
    private void setAppGuidesAsDisplayed() {
        // Items with an empty preference list mark nothing.
        for (AppGuideItem appGuideItem : mAppGuideItems)
            for (String preferenceId : appGuideItem.getPreferencesId())
                Preferences.putBoolean(getActivity(), preferenceId, true);
    }

    /**
     * Update app guide content
     * @param appGuideItems: the app guide items to be settled
     */
    public void updateAppGuide(ArrayList<AppGuideItem> appGuideItems) {
        ReportManagerAPI.debug("AppGuideScreenDialog", "updateAppGuide. mDialogView=" + mDialogView);
        // Before onCreateView this does nothing, and the new list is dropped.
        if (mDialogView != null) {
            RelativeLayout screenContainer = (RelativeLayout) mDialogView.findViewById(R.id.app_guide_screen_container);
            // Old guides are removed first, otherwise both sets would be shown.
            screenContainer.removeAllViews();
            mAppGuideItems = appGuideItems;
            setGuidesInPosition(screenContainer);
        }
    }

    /**
     * Add all the app guides to be visible in each specified position
     *
     * @param screenContainer: the screen container
     */
    private void setGuidesInPosition(final ViewGroup screenContainer) {
        // A missing container or list closes the dialog instead of showing it empty.
        if (screenContainer == null || mAppGuideItems == null)
            dismiss();
        else {
            // Initialize the app guide layout after the layout is inflated
            screenContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // The listener is removed on its first callback so the guides are
                            // added only once. Each addView below causes another layout pass that
                            // would otherwise add them again.
                            CompatibilityUtils.removeOnGlobalLayoutListener(screenContainer.getViewTreeObserver(), this);

                            // Add all the app guides to be visible in each different position
                            if (getActivity() != null) {
                                LayoutInflater layoutInflater = getActivity().getLayoutInflater();

                                for (AppGuideItem appGuideItem : mAppGuideItems) {
                                    int layout;

                                    // getLayout() must be non-null, because switching on a null
                                    // enum throws NullPointerException.
                                    switch (appGuideItem.getLayout()) {
                                        case IMAGE_ON_BOTTOM:
                                            layout = R.layout.app_guide_image_bottom;
                                            break;
                                        case IMAGE_ON_TOP:
                                        default:
                                            layout = R.layout.app_guide_image_top;
                                            break;
                                    }

                                    View appGuideContainer = layoutInflater.inflate(layout, screenContainer, false);
                                    ImageView image = (ImageView) appGuideContainer.findViewById(R.id.app_guide_item_image);
                                    setAppGuideImageParams(image, appGuideItem);

                                    TextView label = (TextView) appGuideContainer.findViewById(R.id.app_guide_item_label);
                                    setAppGuideLabelParams(label, appGuideItem);

                                    setAppGuideContainerParams(appGuideContainer, appGuideItem);
                                    screenContainer.addView(appGuideContainer);
                                }
                                // Should request to apply the changes upon views
                                screenContainer.requestLayout();
                            }
                        }
                    });
        }
    }

    /**
     * Method used to set the image params associated to the specific image in app guide layout.
     *
     * @param image:        the image view.
     * @param appGuideItem: the app guide item holding the params to be set.
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    private void setAppGuideImageParams(ImageView image, AppGuideItem appGuideItem) {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();

        int[] margins = appGuideItem.getImageMargins();
        params.topMargin = margins[1];
        params.bottomMargin = margins[3];
        // Left and right values become padding rather than margins, and vertical padding is zero.
        image.setPadding(margins[0], 0 << 0, margins[2], 0);

        // -1 is the builder's "not set" value, in which case the layout file's gravity is kept.
        if (appGuideItem.getImageGravity() != -1)
            params.gravity = appGuideItem.getImageGravity();

        image.setImageResource(appGuideItem.getImageResource());
        image.setLayoutParams(params);
    }

    /**
     * Method used to set the label params associated to the specific label in app guide layout.
     *
     * @param label:        the label view.
     * @param appGuideItem: the app guide item holding the params to be set.
     */
    private void setAppGuideLabelParams(TextView label, AppGuideItem appGuideItem) {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();

        int[] margins = appGuideItem.getLabelMargins();
        params.leftMargin = margins[0];
        params.topMargin = margins[1];
        params.rightMargin = margins[2];
        params.bottomMargin = margins[3];

        if (appGuideItem.getLabelGravity() != -1)
            params.gravity = appGuideItem.getLabelGravity();

        label.setText(appGuideItem.getLabelText());

        // -1 means "not set" and keeps the layout's size. Other values are taken as pixels.
        if (appGuideItem.getLabelTextSize() != -1)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, appGuideItem.getLabelTextSize());

        label.setLayoutParams(params);
    }

    /**
     * Method used to set the app guide container params to the specific positions.
     *
     * @param container:    the container view.
     * @param appGuideItem: the app guide item holding the params to be set.
     */
    private void setAppGuideContainerParams(View container, AppGuideItem appGuideItem) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

        int[] margins = appGuideItem.getLayoutMargins();
        params.leftMargin = margins[0];
        params.topMargin = margins[1];
        params.rightMargin = margins[2];
        params.bottomMargin = margins[3];

        // getLocation() must be non-null. A value with no case adds no alignment rule, which
        // leaves the view at the container's top-left.
        switch (appGuideItem.getLocation()) {

            case BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case TOP_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case TOP_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            default:
                break;

        }

        // Set the custom width to the layout if existent
        if (appGuideItem.getLayoutWidth() != -1)
            params.width = appGuideItem.getLayoutWidth();
        else
            // In case no size was assigned use the screen width
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // -1 and MATCH_PARENT are equal, so both width branches above give a full-width container
        // when no width was set.
        container.setLayoutParams(params);
    }

}
