/*
 * Base dialog fragment that inflates a shared layout and configures its window, title, background
 * and cancel behaviour from a DialogParams object. Subclasses call its onCreateView first and then
 * fill in the layout it returns, which is kept in mDialogView. Cancel and dismiss events go either
 * to actions held in the params or to DialogManager by dialog id, and a key listener set in
 * onResume handles the menu key. Two flags track lifecycle: mIsDismissed makes a re-attached
 * fragment dismiss itself, and mWillBeShown records whether the dialog is expected to be visible
 * and is cleared on detach.
 */
package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class CustomDialogFragment extends DialogFragment {

    /**
     * Log tag; subclasses overwrite it in their constructors.
     */
    protected String TAG = "CustomDialogFragment";
    /**
     * Set only by setToDismiss and never cleared.
     */
    private boolean mIsDismissed;
    private boolean mWillBeShown;
    /**
     * Null when the fragment comes from the no-argument constructor, which the framework uses when
     * it recreates fragments. onResume dismisses the dialog in that case.
     */
    protected DialogParams mDialogParams = null;
    /**
     * The root that onCreateView returns; setDialogSizeToFitScreen resizes and colours it.
     */
    protected View mDialogView;

    public CustomDialogFragment() {
        mIsDismissed = false;
    }

    public CustomDialogFragment(DialogParams dialogParams) {
        super();
        mDialogParams = dialogParams;
        mIsDismissed = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment marked by setToDismiss is dismissed as soon as it attaches again, and
        // DialogManager is told by dialog id. Allowing state loss lets this run even after the
        // activity has saved its state.
        if (mIsDismissed) {
            if (mDialogParams != null) {
                DialogManager.dismissDialog(mDialogParams.getDialogId());
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWillBeShown = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fit-screen dialogs are resized to the new display dimensions when the configuration
        // changes.
        if (mDialogView != null && mDialogParams != null && mDialogParams.isFitScreenDialog()) {
            setDialogSizeToFitScreen();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // When there is no dialog, or the fragment is marked dismissed, showsDialog is turned off
        // before the base call so that DialogFragment does not try to set up or show a dialog.
        if (getDialog() == null || mIsDismissed) {
            ReportManagerAPI.warn(TAG, "invalid dialog state, set dialog to hide");
            super.setShowsDialog(false);
        }
        // If the base call still throws a NullPointerException, the error is logged, showsDialog
        // is turned off, and the base call is repeated once. A second exception propagates.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (NullPointerException e) {
            ReportManagerAPI.warn(TAG, "invalid dialog state, set dialog to hide");
            super.setShowsDialog(false);
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean cancelable = true;
        if (mDialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" + mDialogParams.getViewType());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | mDialogParams=null");
        }

        mDialogView = inflater.inflate(R.layout.custom_dialog,
                container, false);
        if (mDialogParams == null) {
            return mDialogView;
        }
        // Sizing runs before the window settings; setDialogSizeToFitScreen needs mDialogView,
        // which is assigned just above.
        if (mDialogParams.isFitScreenDialog()) {
            setDialogSizeToFitScreen();
        }
        //windows settings
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dims the content behind the dialog to half intensity, unless fading is off and the
            // dim flag is cleared below.
            getDialog().getWindow().setDimAmount(0.5f);
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
            if (mDialogParams.isFadingOff()) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } else {
            super.setShowsDialog(false);
        }
        // cancelable is always true here, so the result is simply the inverse of isPersistent.
        setCancelable(mDialogParams.isPersistent() ? false : cancelable);
        setDialogTitle(mDialogView);
        setDialogBackground(mDialogView);

        return mDialogView;
    }

    protected void setDialogSizeToFitScreen() {
        if (getActivity() != null) {
            if (mDialogView != null) {
                // The minimum size is set to the full display dimensions; for a 1080x1920 display,
                // the view is at least 1080 wide and 1920 tall.
                Point size = Utils.getDisplayDimensions(getActivity());
                mDialogView.setMinimumWidth(size.x);
                mDialogView.setMinimumHeight(size.y);
                int colorBackId = BaseActivity.getAttributeId(R.attr.customDialogBackgroundColor);
                mDialogView.setBackgroundColor(CompatibilityUtils.getColor(colorBackId));
            }
        }
    }

    /**
     * Set all information of the dialog title
     *
     * @param view dialog custom view
     */
    protected void setDialogTitle(View view) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tvDialogTitle);
        // With no title and an icon id of 0 or less, the two views looked up by fixed numeric id
        // are hidden and nothing else is set.
        if (TextUtils.isEmpty(mDialogParams.getTitle()) && mDialogParams.getIcon() <= 0) {
            view.findViewById(2131624506).setVisibility(View.GONE);
            view.findViewById(2131624509).setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
            tvTitle.setText(mDialogParams.getTitle());
        }

        ImageView tvTitleIcon = (ImageView) view.findViewById(R.id.ivTitleIcon);
        if (tvTitleIcon != null) {
            // Only a positive value is treated as a drawable resource id.
            if (mDialogParams.getIcon() > 0) {
                tvTitleIcon.setVisibility(View.VISIBLE);
                Drawable mainIconDrawable = CompatibilityUtils.getDrawable(mDialogParams.getIcon());
                tvTitleIcon.setImageDrawable(mainIconDrawable);
            } else {
                tvTitleIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set dialog background image
     */
    protected void setDialogBackground(View view) {
        // Only top or bottom placement changes the background of the view with this fixed id, and
        // top wins when both are set; otherwise the layout's own background stays.
        View container = view.findViewById(2131624088);
        if (container != null) {
            if (mDialogParams.isOnTop()) {
                container.setBackgroundResource(BaseActivity.getAttributeId(R.attr.customDialogBackgroundTop));
            } else if (mDialogParams.isOnBottom()) {
                container.setBackgroundResource(BaseActivity.getAttributeId(R.attr.customDialogBackgroundBottom));
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogParams != null) {
            // A cancel action replaces the default handling entirely. Without one, only
            // non-persistent dialogs are removed from DialogManager.
            if (mDialogParams.getCancelAction() != null) {
                mDialogParams.getCancelAction().onSelection(this);
            } else if (!mDialogParams.isPersistent()) {
                DialogManager.dismissDialog(mDialogParams.getDialogId());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialogParams != null) {
            // super.onDismiss runs only in these two branches, so a persistent dialog with no
            // dismiss action does not reach it.
            if (mDialogParams.getDismissAction() != null) {
                super.onDismiss(dialog);
                mDialogParams.getDismissAction().onSelection(this);
            } else if (!mDialogParams.isPersistent()) {
                super.onDismiss(dialog);
                DialogManager.dismissDialog(mDialogParams.getDialogId());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // dismissAllowingStateLoss does not return from this method, so the key listener below is
        // still installed.
        if (mDialogParams == null) {
            // Nothing to display without dialog params
            dismissAllowingStateLoss();
        }
        if (getDialog() != null) {
            getDialog().setOnKeyListener(getKeyEvent());
        }
    }

    /**
     * Get menu key action
     *
     * @return dialog key event
     */
    protected DialogInterface.OnKeyListener getKeyEvent() {
        // Search presses are consumed and ignored. The first menu press goes to the key action,
        // whose return value decides whether the event is consumed, or dismisses the dialog when
        // there is no key action. Repeats and all other keys return false, so the dialog handles
        // them normally.
        DialogInterface.OnKeyListener keyEvent = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean result = true;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                    return result;
                } else if (keyCode == KeyEvent.KEYCODE_MENU && keyEvent.getRepeatCount() == 0) {
                    if (mDialogParams.getKeyAction() != null) {
                        result = mDialogParams.getKeyAction().onKey(CustomDialogFragment.this, keyCode, keyEvent);
                    } else {
                        dialogInterface.dismiss();
                    }
                } else {
                    result = false;
                }
                return result;
            }
        };
        return keyEvent;
    }

    public DialogParams getDialogParams() {
        return this.mDialogParams;
    }

    /**
     * Mark this dialog as dismissed, so that it is dismissed again
     * instead of shown when it is attached to an activity
     */
    public void setToDismiss() {
        mIsDismissed = true;
    }

    /**
     * Only sets the flag; nothing here shows or hides the dialog, and isShown reports this flag
     * rather than the window's actual visibility.
     */
    public void setToShow() {
        mWillBeShown = true;
    }

    public void setToHide() {
        mWillBeShown = false;
    }

    public boolean isShown() {
        return mWillBeShown;
    }

    /**
     * Update dialog params
     *
     * @param dialogParams new dialog params
     */
    public void update(DialogParams dialogParams) {

    }
}
