package com.calmetra.wmc.calls.ui.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Dialog that shows an inner fragment positioned next to an anchor view.
 *
 */
public class CallsDialog extends BaseFragment {

    /**
     * Held only in this field and not in the arguments bundle. An instance the framework recreates
     * through the no-argument constructor therefore has it null, and onCreateView then adds no
     * inner content.
     */
    private BaseFragment mFragment;
    private ICustomDialogAction mDialogAction;

    /**
     * Constructor.
     */
    public CallsDialog() {
        TAG = "CallsDialog";
    }

    /**
     * Instantiates a new {@link CallsDialog}.
     *
     * @param anchor  View used to define the anchor to show this dialog
     * @param fragment  Content of the dialog
     *
     * @return new instance of {@link CallsDialog}
     */
    public static CallsDialog newInstance(Activity activity, View anchor, BaseFragment fragment, int[] location) {
        // A title of -1 hides the title view, because setTitle shows only resource ids above zero.
        return newInstance(activity, anchor, -1, fragment, location);
    }

    public static CallsDialog newInstance(Activity activity, View anchor, int title, BaseFragment fragment,
                                          int[] location) {
        CallsDialog callsDialog = new CallsDialog();
        Bundle args = new Bundle();

        // With no anchor, no VIEW_ANCHOR rect is stored. setDialogPosition reads that rect when it
        // lays the dialog out.
        if (anchor != null) {
            int statusBarHeight = Utils.getStatusBarHeight(activity);
            // Converts screen coordinates to window coordinates below the status bar. For example,
            // location (100, 300), status bar 24 and an 80x40 anchor give Rect(100, 276, 180,
            // 316).
            args.putParcelable("it.fastweb.tryllo.intent.extra.VIEW_ANCHOR",
                    new Rect(location[0], location[1] - statusBarHeight, location[0] + anchor.getWidth(),
                            location[1] + anchor.getHeight() - statusBarHeight));
        }
        args.putInt("it.fastweb.tryllo.intent.extra.TITLE", title);
        callsDialog.setArguments(args);
        callsDialog.setInnerFragment(fragment);
        return callsDialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The anchor rect in the arguments is reused as it is and not measured again after the
        // configuration change.
        DialogManager.dismissDialog("Action bar actions");
        setDialogPosition(getView(), getDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_dialog, container, false);
        final Dialog dialog = getDialog();
        // Window features have to be requested before the dialog content is set, so this runs
        // here, before the view is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the layout's own shape visible, and the 0.5
        // dim darkens what is behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setOnKeyListener(getKeyEvent());
        setTitle(view, getArguments().getInt("it.fastweb.tryllo.intent.extra.TITLE"));
        if (mFragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.content, mFragment).commit();
        }
        setDialogPosition(view, dialog);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, so the dismiss action fires before the superclass cleanup.
        if (mDialogAction != null && this != null) {
            mDialogAction.onSelection(this);
        }
        super.onDestroyView();
    }

    /**
     * Method used to set the current position of the dialog.
     *
     * @param view  Current view of the dialog
     * @param dialog  Dialog to be positioned
     */
    private void setDialogPosition(final View view, final Dialog dialog) {
        if (view == null || dialog == null) {
            return;
        }
        // Positioning waits for a layout pass because view.getHeight() is still 0 before the view
        // is measured.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed here too, so it never runs against a finishing or
                // detached activity.
                if (getActivity() == null || getActivity().isFinishing()) {
                    CompatibilityUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                    return;
                }
                int windowRealHeight = Utils.getDisplayDimensions(getActivity()).y;
                int windowHeight = windowRealHeight - Utils.getStatusBarHeight(getActivity());
                dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

                WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
                Rect anchor = (Rect) getArguments().getParcelable("it.fastweb.tryllo.intent.extra.VIEW_ANCHOR");
                if (anchor == null) {
                    CompatibilityUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                    return;
                }

                // The dialog's left edge sits at the anchor's right edge, and the dialog is
                // centred on the anchor vertically. For example, an anchor of 276..316 and a 200
                // px view give a centre of 296 and y = 196.
                int anchorCenter = (anchor.top + anchor.bottom) / 2;
                dialogParams.x = anchor.right;
                dialogParams.y = anchorCenter - view.getHeight() / 2;
                // Only the bottom edge is clamped, so y can still go negative. The arrow
                // calculation below treats a negative y as 0.
                if ((dialogParams.y + view.getHeight()) > windowHeight) {
                    dialogParams.y = windowHeight - view.getHeight();
                }
                dialog.getWindow().setAttributes(dialogParams);
                View contentView = view.findViewById(R.id.dialog_content);
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                contentParams.topMargin = 1;

                View ivArrow = view.findViewById(R.id.arrow);
                ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) ivArrow.getLayoutParams();
                // The arrow centre is aligned with the anchor centre, measured from the dialog top
                // and minus the title offset. For example, 296 - 196 - 0 - 12 = 88 for a 24 px
                // arrow.
                arrowParams.topMargin = anchorCenter - (dialogParams.y > 0 ? dialogParams.y : 0)
                        - getContentMargin(view) - ivArrow.getHeight() / 2;
                view.requestLayout();
                // One-shot listener: without this removal, the requestLayout above would run the
                // positioning again on every layout pass.
                CompatibilityUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
            }
        });
    }

    /**
     * Method used to add a key listener to the dialog.
     *
     * @return DialogInterface.OnKeyListener associated to the dialog
     */
    private DialogInterface.OnKeyListener getKeyEvent() {
        return new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                BaseFragment fragment = getInnerFragment();
                // Receives both key-down and key-up events, but only key-up events are passed on.
                // Keys are consumed only when the inner fragment handles them.
                return (keyEvent.getAction() == KeyEvent.ACTION_UP && fragment != null
                        && fragment.handleKeyUp(keyCode));
            }
        };
    }

    /**
     * Method used to get the margin of the dialog.
     *
     * @param view  Current view of the dialog
     *
     * @return The result of the margin
     */
    private int getContentMargin(View view) {
        View titleLayout = view.findViewById(R.id.title_layout);
        int[] layoutLocation = new int[2];
        titleLayout.getLocationOnScreen(layoutLocation);

        View topView = view.findViewById(R.id.dialog_top);
        int[] topLocation = new int[2];
        topView.getLocationOnScreen(topLocation);

        // Vertical distance in pixels from the title layout to dialog_top. It is positive when
        // dialog_top lies below the title.
        return topLocation[1] - layoutLocation[1];
    }

    /**
     * Updates the dialog inner fragment.
     *
     * @param fragment  Fragment to be shown
     */
    private void setInnerFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Returns the dialog inner fragment.
     *
     * @return Fragment shown
     */
    private BaseFragment getInnerFragment() {
        return mFragment;
    }

    /**
     * Method used to updated view title.
     *
     * @param view View in which the title is located
     * @param title Id of the title to be shown
     */
    private void setTitle(View view, int title) {
        if (view != null) {
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            // Zero and negative ids hide the title instead of loading a resource.
            if (title > 0) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the dialog dismissal action.
     *
     * @param dialogAction The new action
     */
    public void setDialogDismissAction(ICustomDialogAction dialogAction) {
        this.mDialogAction = dialogAction;
    }
}
