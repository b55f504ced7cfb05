package com.calmetra.wmc.components.actionbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomDialogKeyAction;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class displays an application logo and title of the current activity, back button, action
 * overflow button and, near to this one, a menu with overflowed actions.
 */
public class ActionBar extends FrameLayout implements View.OnTouchListener,
                                                       BaseActivity.IKeyListener {

    private static final String TAG = "ActionBar";

    // Dialog ID for the overflow dialog
    private static final String OVERFLOW_MENU_DIALOG_ID = "Action bar actions";

    // Dialog ID for list type action bar dialog
    private static final String BAR_LIST_MENU_DIALOG_ID = "Action bar list";

    /**
     * Interface used to notify the view pager fragment state.
     */
    public interface IViewPagerFragmentStateListener {

        /**
         * Returns if the view pager fragment is visible or not.
         *
         * @return true if the view pager fragment is visible
         */
        boolean isPageVisible();
    }

    public interface OnNavigationListener{

        /**
         * This method is called when a item on the list menu is clicked.
         *
         * @param itemPosition Position of the selected item.
         */
        void onNavigationItemSelected(int itemPosition);
    }

    /**
     * Collects pending adds and removes and hands them to the ICommitAction in one call. Within
     * one transaction an action id never sits in both lists: adding cancels an earlier remove of
     * the same id, and removing cancels an earlier add.
     */
    public static class ActionsTransaction {

        public interface ICommitAction {
            void commit(boolean removeAll, List<Action> actionsAdded, List<String> actionsRemoved);
        }

        private ICommitAction mCommitAction;

        private boolean mRemoveAllActions = false;
        private List<Action> mActionsAdded = new LinkedList<>();
        private List<String> mActionsRemoved = new ArrayList<>();

        public ActionsTransaction(ICommitAction commitAction) {
            this.mCommitAction = commitAction;
        }

        /**
         * An action already queued (by equals) is ignored. Otherwise any pending remove with the
         * same id is dropped, so remove-then-add ends with the action added.
         */
        public synchronized ActionsTransaction addAction(Action action) {
            if (mActionsAdded.contains(action)) {
                return this;
            }

            for (Iterator<String> it = mActionsRemoved.iterator(); it.hasNext(); ) {
                String actionId = it.next();
                if (actionId.equals(action.getId())) {
                    it.remove();
                    break;
                }
            }

            mActionsAdded.add(action);

            return this;
        }

        /**
         * A repeated remove of the same id is ignored. Any pending add with that id is dropped, so
         * add-then-remove ends with the id only in the removed list.
         */
        public synchronized ActionsTransaction removeAction(String actionId) {
            if (mActionsRemoved.contains(actionId)) {
                return this;
            }

            for (Iterator<Action> it = mActionsAdded.iterator(); it.hasNext(); ) {
                Action action = it.next();
                if (actionId.equals(action.getId())) {
                    it.remove();
                    break;
                }
            }

            mActionsRemoved.add(actionId);

            return this;
        }

        /**
         * Clears the queued changes as well as flagging the clear. Removes queued before this
         * point are therefore lost, and only adds made after it survive to commit.
         */
        public synchronized ActionsTransaction removeAllActions() {
            mRemoveAllActions = true;
            mActionsAdded.clear();
            mActionsRemoved.clear();

            return this;
        }

        /**
         * Passes the transaction's own lists to the commit action rather than copies.
         */
        public void commit() {
            mCommitAction.commit(mRemoveAllActions, mActionsAdded, mActionsRemoved);
        }
    }

    private Set<IOverflowActionEvent> mOverflowActionsCallback;
    private Comparator<Action> mOverflowActionsComparator;

    // Private variables
    private LayoutInflater mInflater;
    private ActionBarPolicy mPolicy;
    private ActionSet mActionsLeft;
    private ActionSet mActionsCenter;
    private ActionSet mActionsRight;
    private int mOverflowIconResourceId;

    // Attributes
    private AttributeSet mAttrs;

    // No initializer: the flag may already be set by the super constructor
    private boolean mHasPendingSetBackground;
    private boolean mIgnoreClickEvents;
    private int mDisplayOptions = 0;
    private boolean mIsMainActionBar = false;
    private boolean mIsPausedInViewPager = false;
    private View mCustomView;

    public ActionBar(Context context) {
        super(context);
        init(null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mAttrs = attrs;
        mPolicy = new ActionBarPolicy(this);
        mActionsLeft = new ActionSet(mPolicy);
        mActionsCenter = new ActionSet(mPolicy);
        mActionsRight = new ActionSet(mPolicy);
        // Backed by a ConcurrentHashMap so showContextDialog can iterate while callbacks subscribe
        // or unsubscribe. Such a map rejects null keys, so subscribing null throws.
        mOverflowActionsCallback = Collections.newSetFromMap(
                new ConcurrentHashMap<IOverflowActionEvent, Boolean>());

        setUIComponents();
        setCustomStyledAttributes();
    }

    /**
     * The child must be added before setBackgroundFromAttrs runs. Only then does
     * setBackgroundColor/setBackgroundDrawable reach the child instead of just setting the pending
     * flag again.
     */
    private void setUIComponents() {
        mInflater = LayoutInflater.from(getContext());
        View actionBarView = mInflater.inflate(R.layout.actionbar, this, false);
        addView(actionBarView, -1, (int) getResources().getDimension(2131230737));

        setBackgroundFromAttrs();

        // Set back action as disabled in order to disable events
        View backContainer = findViewById(R.id.actionbar_back);
        backContainer.setEnabled(false);
    }

    private void setBackgroundFromAttrs() {
        // Set only when the super constructor tried to apply a background before the child
        // existed. The android:background attribute is then re-read and applied to the inflated
        // child.
        if (mHasPendingSetBackground) {
            TypedArray a = getContext().obtainStyledAttributes(
                    mAttrs, new int[] { android.R.attr.background });
            TypedValue typedValue = new TypedValue();
            a.getValue(0, typedValue);
            // Color literals carry the color in data. Anything else is treated as a drawable
            // resource id.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                setBackgroundColor(typedValue.data);
            } else {
                Drawable drawable = CompatibilityUtils.getDrawable(typedValue.resourceId);
                setBackgroundDrawable(drawable);
            }
            a.recycle();
        }
    }

    private void setCustomStyledAttributes() {
        setOverflowIconResourceId();
    }

    private void setOverflowIconResourceId() {
        TypedArray ta = getContext().obtainStyledAttributes(mAttrs, R.styleable
                .com_calmetra_wmc_components_actionbar_ActionBar);
        // Index 0 of the styleable. When the attribute is absent, the icon comes from the theme's
        // actionBarMoreIcon attribute.
        mOverflowIconResourceId = ta.getResourceId(0,
                                                   BaseActivity.getAttributeId(
                                                           R.attr.actionBarMoreIcon));
        ta.recycle();
    }

    /**
     * Sets this ActionBar instance as main.
     *
     * @param fragment The fragment used with this action bar.
     */
    public void setAsMainActionBar(final BaseFragment fragment) {
        setAsMainActionBar(fragment, null);
    }

    /**
     * Sets this ActionBar instance as main.
     * <p/>
     * If device doesn't have a menu key, this method has no effect.
     *
     * @param fragment                         Fragment this bar is linked to.
     * @param viewPagerFragmentStateListener   Optional view pager fragment state listener, used to
     *                                         check whether the ViewPager fragment is visible.
     */
    public void setAsMainActionBar(final BaseFragment fragment,
                                   final IViewPagerFragmentStateListener viewPagerFragmentStateListener) {
        ReportManagerAPI.debug(TAG, "Setting ActionBar as main: " + this);

        // The fragment must be attached, because the activity is needed to subscribe key events.
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null) {
            ReportManagerAPI.warn(TAG, "The UI is not fully initialized. This ActionBar won't be set as main.");
            return;
        }

        // Make sure this device has a menu key in order to set this ActionBar as main
        if (Utils.hasPermanentMenuKey()) {
            // Without a ViewPager listener the bar becomes main immediately. With one, it waits
            // for the first menu visibility change so a hidden page does not claim the menu key.
            if (viewPagerFragmentStateListener == null) {
                final BaseActivity activity = (BaseActivity) fragment.getActivity();
                ReportManagerAPI.debug(TAG, "setAsMainActionBar. fragment=" + fragment);

                mIsMainActionBar = true;
                mIsPausedInViewPager = false;
                activity.subscribeKeyEvents(KeyEvent.KEYCODE_MENU, ActionBar.this);

                // Recalculate the actions on displayed on the action bar
                invalidateActionsViewRight();
            }

            // Follow menu visibility changes to subscribe to or release the menu key events
            fragment.subscribeMenuVisibilityEvents(new BaseFragment.IMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isMenuVisible, boolean isPermanent) {
                    ReportManagerAPI.debug(TAG, "onMenuVisibilityChanged. isMenuVisible=" + isMenuVisible + "; isPermanent=" + isPermanent + "; fragment=" + fragment + "; getActivity=" + fragment.getActivity());
                    // Main status follows menu visibility on every change, including for pages
                    // that are not shown.
                    mIsMainActionBar = isMenuVisible;

                    if (viewPagerFragmentStateListener != null) {
                        mIsPausedInViewPager = !viewPagerFragmentStateListener.isPageVisible();

                        // If the ViewPager fragment is not visible right now don't setup main's menu
                        if (isMenuVisible && !viewPagerFragmentStateListener.isPageVisible()) {
                            ReportManagerAPI.debug(TAG, "onMenuVisibilityChanged. ViewPager fragment state listener was used. ViewPager fragment is not visible right now");
                            return;
                        }
                    }

                    // Checked after the early return above, so in a ViewPager this subscribes only
                    // for the visible page; without one, every shown menu takes the menu key again.
                    if (mIsMainActionBar) {
                        if (fragment.getActivity() == null) {
                            return;
                        }
                        final BaseActivity activity = (BaseActivity) fragment.getActivity();
                        activity.subscribeKeyEvents(KeyEvent.KEYCODE_MENU, ActionBar.this);

                        // Recalculate the actions on displayed on the action bar
                        invalidateActionsViewRight();
                    }

                    // When the menu is no longer visible, stop listening to the menu key
                    if (!mIsMainActionBar) {
                        // Delete previous menu callback
                        if (isPermanent) {
                            fragment.unsubscribeMenuVisibilityEvents(this);
                        }
                        if (fragment.getActivity() != null) {
                            final BaseActivity activity = (BaseActivity) fragment.getActivity();
                            activity.unsubscribeKeyEvents(ActionBar.this);
                        }
                    }
                }
            });
        } else {
            ReportManagerAPI.debug(TAG, "The device has no permanent Menu key. No need to set the ActionBar as main.");
        }
    }

    /**
     * @return True if this ActionBar is set as "main", false otherwise.
     */
    public boolean isMainActionBar() {
        return mIsMainActionBar;
    }

    /**
     * @return True if this ActionBar in view pager is on paused, false otherwise.
     */
    public boolean isPausedInViewPager() {
        return mIsPausedInViewPager;
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public void setBackground(Drawable background) {
        // The background may be set before the action bar layout has been inflated
        // (e.g. by the super constructor). In that case, only flag it so that the
        // background is applied from the attributes once the layout is available.
        if (getChildCount() > 0) {
            CompatibilityUtils.setBackgroundDrawable(getChildAt(0), background);
        } else {
            mHasPendingSetBackground = true;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        // Same logic as above
        if (getChildCount() > 0) {
            CompatibilityUtils.setBackgroundDrawable(getChildAt(0), d);
        } else {
            mHasPendingSetBackground = true;
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Same logic as above
        if (getChildCount() > 0) {
            getChildAt(0).setBackgroundResource(resid);
        } else {
            mHasPendingSetBackground = true;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Same logic as above
        if (getChildCount() > 0) {
            getChildAt(0).setBackgroundColor(color);
        } else {
            mHasPendingSetBackground = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The position of the overflow menu may no longer be valid, so dismiss it
        DialogManager.dismissDialog(OVERFLOW_MENU_DIALOG_ID);

        // This specific code (post) executes after the layout hierarchy is done measuring itself.
        // As a consequence, calculating the actions is done only when the measuring is
        // complete and the real width of the container is known.
        if (!mActionsRight.isEmpty()) {
            mActionsRight.invalidate();
            ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_right_stub);
            final View actionsRightContainer;

            // The actions container is set only when we try to access to its view.
            if (actionStub != null) {
                actionsRightContainer = actionStub.inflate();
            } else {
                actionsRightContainer = findViewById(R.id.actionbar_actions_right);
            }
            actionsRightContainer.post(new Runnable() {
                @Override
                public void run() {
                    invalidateActionsViewRight();
                }
            });
        }

        // Skipped on the first layout (old height 0). On later size changes, the bar and its child
        // are reset to the same dimension used at inflation.
        if (oldh != 0) {
            // Restore the action bar height once the size change has been handled
            post(new Runnable() {
                @Override
                public void run() {
                    ActionBar.this.getLayoutParams().height = (int) getResources().getDimension(2131230737);
                    ActionBar.this.getChildAt(0).getLayoutParams().height = (int) getResources().getDimension(2131230737);
                }
            });
        }
    }

    /**
     * @return true if this ActionBar is located in the upper half of its root view
     */
    public boolean isAlignedTop() {
        // Compares vertical midpoints. For example, a root spanning 0..1920 has middle 960, and a
        // bar spanning 0..112 has middle 56, so the bar counts as top-aligned.
        int rootviewMiddle = (getRootView().getBottom() + getRootView().getTop()) / 2;
        int actionbarMiddle = (getBottom() + getTop()) / 2;
        return actionbarMiddle < rootviewMiddle;
    }

    /**
     * Set the Comparator for the actions that will be part of overflow menu.
     *
     * @param comparator Comparator for the actions that will be part of overflow menu.
     */
    public void setOverflowActionsComparator(Comparator<Action> comparator) {
        mOverflowActionsComparator = comparator;
    }

    /**
     * Shows or hides the back action specifying the state of the Back component.
     *
     * @param showBack true to show the Back item.
     */
    public void setDisplayShowBackEnabled(boolean showBack) {
        // The back container also holds the app icon, so its visibility depends on both the back
        // bit (1) and the icon bit (4).
        final View backContainer = findViewById(R.id.actionbar_back);
        final View backIcon = backContainer.findViewById(R.id.actionbar_back_icon);

        // Sets mDisplayOptions accordingly
        setDisplayOptions(1, showBack);

        // Set visibility on back icon
        backIcon.setVisibility(showBack ? View.VISIBLE : View.GONE);

        // Set visibility on back container
        // The Back container must be shown only if the Back icon or
        // the Application icon is displayed (or both)
        boolean hideBackView = !showBack
                && !BitFieldUtils.isEnabled(mDisplayOptions, 4L);

        backContainer.setVisibility(hideBackView ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows or hides the title action specifying the state of the Title component.
     *
     * @param showTitle true to show the Title item.
     */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        // Sets mDisplayOptions accordingly
        setDisplayOptions(2, showTitle);

        // Set visibility on title container
        final View titleContainer = getTitleContainer();
        titleContainer.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the icon action specifying the state of the Icon component.
     *
     * @param showIcon true to show the Icon item.
     */
    public void setDisplayShowIconEnabled(boolean showIcon) {
        // Shares the back container with the back icon. The container is hidden only when both bit
        // 1 and bit 4 are clear.
        final View iconContainer = findViewById(R.id.actionbar_back);
        final View icon = iconContainer.findViewById(R.id.actionbar_icon);

        // Sets mDisplayOptions accordingly
        setDisplayOptions(4, showIcon);

        // Set visibility on app icon
        icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);

        // Set visibility on icon container
        // The Icon container must be shown only if the Back icon or
        // the Application icon is displayed (or both)
        boolean hideBackView = !showIcon
                && !BitFieldUtils.isEnabled(mDisplayOptions, 1L);

        iconContainer.setVisibility(hideBackView ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows or hides the custom action specifying the state of the Custom component.
     *
     * @param showCustom true to show the Custom item.
     */
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        // Before a custom view exists, the call is dropped and bit 64 keeps its old value.
        // setDisplayOptions(64) alone therefore leaves the bit unset until a custom view is given.
        if (mCustomView == null) {
            ReportManagerAPI.warn(TAG, "Custom view was not set yet. Discarding.");
            return;
        }

        // Sets mDisplayOptions accordingly
        setDisplayOptions(64, showCustom);

        // Set visibility on custom view
        mCustomView.setVisibility(showCustom ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the actions on the left side specifying the state of the Actions left
     * component.
     *
     * @param showActions true to show the Actions left items.
     */
    public void setDisplayShowActionsLeftEnabled(boolean showActions) {
        // Sets mDisplayOptions accordingly
        setDisplayOptions(8, showActions);

        // Showing or hiding the container inflates its stub the first time, even when hiding.
        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_left_stub);
        final View actionsContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsContainer = actionStub.inflate();
        } else {
            actionsContainer = findViewById(R.id.actionbar_actions_left);
        }
        actionsContainer.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the actions on the center specifying the state of the Actions center component.
     *
     * @param showActions true to show the Actions center items.
     */
    public void setDisplayShowActionsCenterEnabled(boolean showActions) {
        // Sets mDisplayOptions accordingly
        setDisplayOptions(16, showActions);

        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_center_stub);
        final View actionsContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsContainer = actionStub.inflate();
        } else {
            actionsContainer = findViewById(R.id.actionbar_actions_center);
        }
        actionsContainer.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the actions on the right side specifying the state of the Actions right
     * component.
     *
     * @param showActions true to show the Actions right items.
     */
    public void setDisplayShowActionsRightEnabled(boolean showActions) {
        // Sets mDisplayOptions accordingly
        setDisplayOptions(32, showActions);

        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_right_stub);
        final View actionsContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsContainer = actionStub.inflate();
        } else {
            actionsContainer = findViewById(R.id.actionbar_actions_right);
        }
        actionsContainer.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the display options of this action bar for a better control of all its components.
     *
     * @param options A combination of the bits 1 (back), 2 (title), 4 (icon), 8 (actions left),
     *                16 (actions center), 32 (actions right) and 64 (custom view)
     */
    public void setDisplayOptions(int options) {
        // Calculate all options with different state with respect to
        // those which were already set before
        int diff = BitFieldUtils.diff(mDisplayOptions, options);

        // Proceed with each display option
        if (BitFieldUtils.isEnabled(diff, 1L)) {
            setDisplayShowBackEnabled(BitFieldUtils.isEnabled(options, 1L));
        }
        if (BitFieldUtils.isEnabled(diff, 2L)) {
            setDisplayShowTitleEnabled(BitFieldUtils.isEnabled(options, 2L));
        }
        if (BitFieldUtils.isEnabled(diff, 4L)) {
            setDisplayShowIconEnabled(BitFieldUtils.isEnabled(options, 4L));
        }
        if (BitFieldUtils.isEnabled(diff, 8L)) {
            setDisplayShowActionsLeftEnabled(BitFieldUtils.isEnabled(options, 8L));
        }
        if (BitFieldUtils.isEnabled(diff, 16L)) {
            setDisplayShowActionsCenterEnabled(BitFieldUtils.isEnabled(options, 16L));
        }
        if (BitFieldUtils.isEnabled(diff, 32L)) {
            setDisplayShowActionsRightEnabled(BitFieldUtils.isEnabled(options, 32L));
        }
        if (BitFieldUtils.isEnabled(diff, 64L)) {
            setDisplayShowCustomEnabled(BitFieldUtils.isEnabled(options, 64L));
        }
    }

    /**
     * Changes the value of the requested option to a new one.
     *
     * @param option The option which is going to be changed.
     * @param value  The new value of the option, true or false.
     */
    private void setDisplayOptions(int option, boolean value) {
        if (value) {
            mDisplayOptions = BitFieldUtils.enable(mDisplayOptions, option);
        } else {
            mDisplayOptions = BitFieldUtils.disable(mDisplayOptions, option);
        }
    }

    /**
     * Returns the actual options of this action bar.
     *
     * @return An integer value with the display option bits set in a bit field.
     */
    public int getDisplayOptions() {
        return mDisplayOptions;
    }

    /**
     * Sets the title of this action bar.
     *
     * @param resId A string resource for the title.
     */
    public void setTitle(int resId) {
        getTitle().setText(resId);
    }

    /**
     * Sets the title of this action bar.
     *
     * @param title A string for the title.
     */
    public void setTitle(CharSequence title) {
        getTitle().setText(title);
    }

    /**
     * Sets the subtitle of this action bar.
     *
     * @param resId A string resource for the subtitle.
     */
    public void setSubtitle(int resId) {
        TextView tvSubtitle = getSubitle();
        tvSubtitle.setText(resId);
        // Visibility depends only on resId > 0, so a resource id of 0 hides the subtitle.
        tvSubtitle.setVisibility(resId > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the subtitle of this action bar.
     *
     * @param title A string for the subtitle.
     */
    public void setSubtitle(CharSequence title) {
        TextView tvSubtitle = getSubitle();
        tvSubtitle.setText(title);
        // A null or empty subtitle hides the view, so the title is not offset by an empty line.
        tvSubtitle.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the title text color of this action bar.
     *
     * @param color The color (0xAARRGGBB) to be set to the text.
     */
    public void setTitleColor(int color) {
        getTitle().setTextColor(color);
    }

    /**
     * Sets the subtitle text color of this action bar.
     *
     * @param color The color (0xAARRGGBB) to be set to the text.
     */
    public void setSubtitleColor(int color) {
        getSubitle().setTextColor(color);
    }

    /**
     * Set horizontal alignment of the title displayed at the action bar. This action modifies the
     * alignment flags in the {@link LayoutParams}.
     *
     * @param titleGravity 0 for left, 1 for center and 2 for right alignment.
     */
    public void setTitleAlignment(int titleGravity) {
        final LinearLayout titleContainer = (LinearLayout) getTitleContainer();

        // Sets both the gravity of the content inside the container and the container's gravity
        // within its FrameLayout parent. Values other than 0, 1 and 2 change nothing.
        switch (titleGravity) {
            case 0:
                titleContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                ((FrameLayout.LayoutParams) titleContainer.getLayoutParams()).gravity = Gravity
                        .LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 1:
                titleContainer.setGravity(Gravity.CENTER);
                ((FrameLayout.LayoutParams) titleContainer.getLayoutParams()).gravity = Gravity
                        .CENTER;
                break;
            case 2:
                titleContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                ((FrameLayout.LayoutParams) titleContainer.getLayoutParams()).gravity =
                        Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
        }
    }

    /**
     * Sets the padding around the title of this action bar.
     *
     * @param pixelsLeft   The number of pixels to be used for padding on the left
     * @param pixelsTop    The number of pixels to be used for padding on the top
     * @param pixelsRight  The number of pixels to be used for padding on the right
     * @param pixelsBottom The number of pixels to be used for padding on the bottom
     */
    public void setTitlePadding(int pixelsLeft, int pixelsTop, int pixelsRight, int pixelsBottom) {
        TextView tvTitle = getTitle();
        tvTitle.setPadding(pixelsLeft, pixelsTop, pixelsRight, pixelsBottom);
    }

    private View getTitleContainer() {
        ViewStub titleStub = (ViewStub) findViewById(R.id.actionbar_title_stub);

        // The title container is set only when we try to access to its view.
        if (titleStub != null) {
            titleStub.inflate();
        }

        return findViewById(R.id.actionbar_title_container);
    }

    private TextView getTitle() {
        ViewStub titleStub = (ViewStub) findViewById(R.id.actionbar_title_stub);

        // The title element is set only when we try to access to its view.
        if (titleStub != null) {
            titleStub.inflate();
        }

        return (TextView) findViewById(R.id.actionbar_title);
    }

    private TextView getSubitle() {
        // The subtitle lives in the title stub, so accessing it also inflates the title.
        ViewStub subtitleStub = (ViewStub) findViewById(R.id.actionbar_title_stub);

        // The subtitle element is set only when we try to access to its view.
        if (subtitleStub != null) {
            subtitleStub.inflate();
        }

        return (TextView) findViewById(R.id.actionbar_subtitle);
    }

    /**
     * Sets the left icon of this action bar.
     *
     * @param resId Resource containing the icon drawable.
     */
    public void setIcon(int resId) {
        getTitleIconView().setImageResource(resId);
    }

    /**
     * Enables or disables this icon.
     *
     * @param enabled true to enable the icon, false to disable it.
     */
    public void setIconEnabled(boolean enabled) {
        getTitleIconView().setEnabled(enabled);
    }

    /**
     * Sets the margin of this action bar.
     *
     * @param pixelsLeft   The number of pixels to be used for margin on the left
     * @param pixelsTop    The number of pixels to be used for margin on the top
     * @param pixelsRight  The number of pixels to be used for margin on the right
     * @param pixelsBottom The number of pixels to be used for margin on the bottom
     */
    public void setIconMargin(int pixelsLeft, int pixelsTop, int pixelsRight, int pixelsBottom) {
        // Assumes the icon's parent supplies margin-capable layout params.
        MarginLayoutParams layoutParams = (MarginLayoutParams) getTitleIconView().getLayoutParams();
        layoutParams.setMargins(pixelsLeft, pixelsTop, pixelsRight, pixelsBottom);
        getTitleIconView().requestLayout();
    }

    /**
     * Returns the icon view of this action bar.
     *
     * @return The ContactPhotoView used by this action bar.
     */
    public ContactPhotoView getTitleIconView() {
        return (ContactPhotoView) findViewById(R.id.actionbar_icon);
    }

    /**
     * Sets the action virtual back of this action bar.
     *
     * @param action The action to be executed when the back is clicked.
     */
    public void setBackAction(final Action action) {
        View backContainer = findViewById(R.id.actionbar_back);
        // A null action only disables the container. The previous click listener and the previous
        // icon, title and subtitle stay in place.
        if (action == null) {
            backContainer.setEnabled(false);
        } else {
            backContainer.setEnabled(action.isEnabled());
            backContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.getAction().execute();
                }
            });

            // Only the parts the action provides are updated. Parts the action lacks keep whatever
            // a previous call set.
            if (action.hasIcon()) {
                ImageView ivBackIcon =
                        (ImageView) backContainer.findViewById(R.id.actionbar_back_icon);
                if (ivBackIcon != null) {
                    ivBackIcon.setImageDrawable(action.getIcon());
                    ivBackIcon.setEnabled(action.isEnabled());
                }
            }

            if (action.hasTitle()) {
                TextView tvBackTitle =
                        (TextView) backContainer.findViewById(R.id.actionbar_back_title);
                if (tvBackTitle != null) {
                    tvBackTitle.setText(action.getTitle());
                    tvBackTitle.setEnabled(action.isEnabled());
                }
            }

            // The subtitle is made visible here but is never hidden by a later call.
            if (action.hasSubtitle()) {
                TextView tvBackSubtitle =
                        (TextView) backContainer.findViewById(R.id.actionbar_back_subtitle);
                if (tvBackSubtitle != null) {
                    tvBackSubtitle.setText(action.getSubtitle());
                    tvBackSubtitle.setVisibility(View.VISIBLE);
                    tvBackSubtitle.setEnabled(action.isEnabled());
                }
            }
        }
    }

    /**
     * Changes the text color of this action bar.
     *
     * @param color The color (0xAARRGGBB) to be set to the text.
     */
    public void setBackTextColor(int color) {
        View backContainer = findViewById(R.id.actionbar_back);

        TextView tvBackTitle =
                (TextView) backContainer.findViewById(R.id.actionbar_back_title);
        if (tvBackTitle != null) {
            tvBackTitle.setTextColor(color);
        }

        TextView tvBackSubtitle =
                (TextView) backContainer.findViewById(R.id.actionbar_back_subtitle);
        if (tvBackSubtitle != null) {
            tvBackSubtitle.setTextColor(color);
        }
    }

    /**
     * Sets the title action of this action bar.
     *
     * @param action The action to be executed with the title clicked.
     */
    public void setTitleAction(final Action.IAction action) {
        final View titleContainer = getTitleContainer();

        // A null action both disables the title and clears its click listener.
        titleContainer.setEnabled(action != null);
        titleContainer.setOnClickListener(action == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.execute();
            }
        });
    }

    /**
     * Sets an image drawable on the right side of the title.
     *
     * @param drawableRight Resource containing the icon drawable.
     * @param paddingLeft   The number of pixels to be used for padding on the left between the title
     *                      and the drawable.
     */
    public void setTitleIconRight(int drawableRight, int paddingLeft) {
        getTitle().setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
        getTitle().setCompoundDrawablePadding(paddingLeft);
    }

    /**
     * Returns a new transaction to add or remove the actions on the left side of this action bar.
     *
     * @return A new ActionsTransaction instance.
     */
    public ActionsTransaction newActionsLeftTransaction() {
        return new ActionsTransaction(new ActionsTransaction.ICommitAction() {
            @Override
            public void commit(boolean removeAll, List<Action> actionsAdded,
                               List<String> actionsRemoved) {
                // Removes are applied before adds, so a removeAll followed by adds leaves exactly
                // the added actions. Every listed remove forces a redraw, even if the id was not
                // present.
                boolean mustInvalidate = false;

                if (removeAll) {
                    // clear returns the number removed. Clearing an already empty set does not by
                    // itself trigger a redraw.
                    mustInvalidate |= mActionsLeft.clear() > 0;
                } else {
                    for (String actionId : actionsRemoved) {
                        mActionsLeft.remove(actionId);
                        mustInvalidate = true;
                    }
                }

                for (Action action : actionsAdded) {
                    mActionsLeft.add(action);
                    mustInvalidate = true;
                }

                // The view rebuild is posted, so commit may be called off the UI thread. The view
                // updates after the current message, not synchronously.
                if (mustInvalidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateActionsViewLeft();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns a new transaction to add or remove the actions on the center of this action bar.
     *
     * @return A new ActionsTransaction instance.
     */
    public ActionsTransaction newActionsCenterTransaction() {
        return new ActionsTransaction(new ActionsTransaction.ICommitAction() {
            @Override
            public void commit(boolean removeAll, List<Action> actionsAdded,
                               List<String> actionsRemoved) {
                boolean mustInvalidate = false;

                if (removeAll) {
                    mustInvalidate |= mActionsCenter.clear() > 0;
                } else {
                    for (String actionId : actionsRemoved) {
                        mActionsCenter.remove(actionId);
                        mustInvalidate = true;
                    }
                }

                for (Action action : actionsAdded) {
                    mActionsCenter.add(action);
                    mustInvalidate = true;
                }

                if (mustInvalidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateActionsViewCenter();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns a new transaction to add or remove the actions on the right side of this action bar.
     *
     * @return A new ActionsTransaction instance.
     */
    public ActionsTransaction newActionsTransaction() {
        return new ActionsTransaction(new ActionsTransaction.ICommitAction() {
            @Override
            public void commit(boolean removeAll, List<Action> actionsAdded,
                               List<String> actionsRemoved) {
                // Same flow as the left and center transactions, applied to the right set. The
                // rebuild also recomputes the overflow icon.
                boolean mustInvalidate = false;

                if (removeAll) {
                    mustInvalidate |= mActionsRight.clear() > 0;
                } else {
                    for (String actionId : actionsRemoved) {
                        mActionsRight.remove(actionId);
                        mustInvalidate = true;
                    }
                }

                for (Action action : actionsAdded) {
                    mActionsRight.add(action);
                    mustInvalidate = true;
                }

                if (mustInvalidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateActionsViewRight();
                        }
                    });
                }
            }
        });
    }

    /**
     * View.post runs the runnable on the UI thread once the view is attached.
     */
    private void runOnUiThread(Runnable runnable) {
        post(runnable);
    }

    private void invalidateActionsViewLeft() {
        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_left_stub);
        final ViewGroup actionsLeftContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsLeftContainer = (ViewGroup) actionStub.inflate();
        } else {
            actionsLeftContainer = (ViewGroup) findViewById(R.id.actionbar_actions_left);
        }

        // The container is rebuilt from scratch each time. Only actions the set reports as visible
        // get a view.
        actionsLeftContainer.removeAllViews();

        for (final Action action : mActionsLeft.getVisible()) {
            View view = inflateAction(action, actionsLeftContainer);
            actionsLeftContainer.addView(view);
        }
    }

    private void invalidateActionsViewCenter() {
        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_center_stub);
        final ViewGroup actionsCenterContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsCenterContainer = (ViewGroup) actionStub.inflate();
        } else {
            actionsCenterContainer = (ViewGroup) findViewById(R.id.actionbar_actions_center);
        }

        actionsCenterContainer.removeAllViews();

        for (final Action action : mActionsCenter.getVisible()) {
            View view = inflateAction(action, actionsCenterContainer);
            actionsCenterContainer.addView(view);
        }
    }

    private void invalidateActionsViewRight() {
        ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_right_stub);
        final ViewGroup actionsRightContainer;

        // The actions container is set only when we try to access to its view.
        if (actionStub != null) {
            actionsRightContainer = (ViewGroup) actionStub.inflate();
        } else {
            actionsRightContainer = (ViewGroup) findViewById(R.id.actionbar_actions_right);
        }

        // Same full rebuild as the left side. The overflow item, when present, is always the last
        // child.
        actionsRightContainer.removeAllViews();

        for (final Action action : mActionsRight.getVisible()) {
            View view = inflateAction(action, actionsRightContainer);
            actionsRightContainer.addView(view);
        }

        // When needed, the overflow item forces the right container visible, even if display
        // option 32 was off, unless a custom view is currently visible.
        if (needsOverflowIcon()) {
            View view = inflateAction(getOverflowMenuAction(), actionsRightContainer);
            actionsRightContainer.addView(view);

            // If a custom view was set previously, then don't make the actions
            // container visible, that should be handled by the user.
            if (!isCustomViewVisible()) {
                setDisplayShowActionsRightEnabled(true);
            }
        }
    }

    private boolean needsOverflowIcon() {
        // The overflow icon needs both actions that do not fit and a policy that allows the icon.
        return !mActionsRight.getOverflow().isEmpty() && mPolicy.isOverflowIconEnabled();
    }

    private View inflateAction(final Action action, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.actionbar_item, parent, false);
        view.setVisibility(action.isVisible() ? View.VISIBLE : View.GONE);
        view.setEnabled(action.isEnabled());
        view.setSelected(action.isSelected());
        // The action id is stored as the tag. getActionView finds views by comparing
        // tag.toString() with the id.
        view.setTag(action.getId());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.getAction().execute();
            }
        });

        // If the action has a title that is not displayed, show it as a toast on long click.
        if (action.hasTitle() && !action.showWithText()) {
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), action.getTitle(),
                                           Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                }
            });
        }

        ImageView ivAction = (ImageView) view.findViewById(R.id.actionbar_item_icon);
        // An action without an icon collapses its image, leaving only text (if any).
        if (action.getIcon() == null) {
            ivAction.setVisibility(View.GONE);
        } else {
            ivAction.setImageDrawable(action.getIcon());
        }
        ivAction.setEnabled(action.isEnabled());
        ivAction.setSelected(action.isSelected());

        if (action.showWithText()) {
            ViewStub actionTextStub = (ViewStub) view.findViewById(R.id.actionbar_item_text_stub);
            TextView tvAction;

            // The action's text element is set only when we try to access to its view.
            if (actionTextStub != null) {
                tvAction = (TextView) actionTextStub.inflate();
            } else {
                tvAction = (TextView) view.findViewById(R.id.actionbar_item_text);
            }

            tvAction.setVisibility(View.VISIBLE);
            tvAction.setText(action.getTitle());
        }

        return view;
    }

    /**
     * @return The number of all actions actually found on the action bar.
     */
    public int getActionsCount() {
        // Counts visible actions only. The overflow item is not one of the sets' actions and is
        // not counted.
        return mActionsLeft.getVisibleCount() + mActionsCenter.getVisibleCount() + mActionsRight
                .getVisibleCount();
    }

    private Action getOverflowMenuAction() {
        // Build the overflow menu
        Action overflowAction = new Action("Overflow").setIcon(mOverflowIconResourceId).setAction(
                new Action.IAction() {
                    @Override
                    public void execute() {
                        // A tap while any managed dialog is shown does nothing, so the menu is not
                        // stacked over another dialog.
                        if (DialogManager.isAnyDialogVisible()) {
                            return;
                        }

                        showContextDialog();
                    }
                });

        // The overflow item is enabled only if at least one overflowed action is enabled.
        boolean enabled = false;
        for (Action action : mActionsRight.getOverflow()) {
            if (action.isEnabled()) {
                enabled = true;
                break;
            }
        }

        overflowAction.setEnabled(enabled);
        return overflowAction;
    }

    /**
     * Returns false when there is nothing to show. onKeyUp then reports the menu key as not
     * consumed.
     */
    private boolean showContextDialog() {

        // Retrieve the params for the overflow menu dialog
        DialogParams params = getContextDialogParams();
        if (params == null) {

            // Return false as we were unable to create a
            // valid dialog using the current parameters
            return false;
        }

        DialogManager.createDialog(params);
        // Callbacks fire only after the dialog has been requested.
        if (mOverflowActionsCallback != null && !mOverflowActionsCallback.isEmpty()) {
            for (IOverflowActionEvent callback : mOverflowActionsCallback) {
                callback.onOverflowMenuShow();
            }
        }

        return true;
    }

    /**
     * Returns the params for the overflow menu dialog.
     *
     * @return A {@link DialogParams} instance with the parameters that will be
     * used during the creation of the respective dialog.
     */
    private DialogParams getContextDialogParams() {

        // User doesn't have any overflowable action
        if (mActionsRight.getOverflow().isEmpty()) {
            return null;
        }

        // Width of the overflow menu dialog
        final float dialogWidth = mPolicy.getOverflowDialogWidth();

        // Search if this device has a permanent menu key in order to set the
        // overflow menu in one position or other
        boolean hasPermanentMenu = ViewConfiguration.get(getContext()).hasPermanentMenuKey();

        // Build the overflow menu dialog
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_SUBMENU,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(OVERFLOW_MENU_DIALOG_ID)
                .persistent(false)
                .setChoiceMode(3)
                .setWidth(dialogWidth)
                .setDialogOnLeft(!isMainActionBar())
                .setDialogOnMiddle(isMainActionBar())
                .setDialogOnBottom(isMainActionBar() ? true : !isAlignedTop())
                .setDialogOnTop(isMainActionBar() ? false : isAlignedTop())
                .setKeyAction(new ICustomDialogKeyAction() {

                    @Override
                    public boolean onKey(DialogFragment fragment, int keyCode, KeyEvent event) {

                        boolean consumed = true;

                        // Menu key up closes the menu, so the key toggles it. Other keys are not
                        // consumed and pass to the dialog.
                        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent
                                .ACTION_UP) {
                            if (DialogManager.isDialogVisible(OVERFLOW_MENU_DIALOG_ID)) {
                                DialogManager.dismissDialog(OVERFLOW_MENU_DIALOG_ID);
                            } else {
                                fragment.dismiss();
                            }
                        } else {
                            consumed = false;
                        }

                        return consumed;
                    }
                });

        // Starts calculating the correct offset on screen
        View overflowActionView = getActionView("Overflow");

        // If the view is visible, then can retrieve its valid coordinates
        if (overflowActionView != null) {

            // Retrieve the screen size in pixels
            Point screenSize = Utils.getDisplayDimensions(getContext());

            // Array for use in location computing
            int[] referenceLocation = new int[2];
            overflowActionView.getLocationOnScreen(referenceLocation);

            // Apply a valid left offset if the device doesn't have
            // permanent menu key and neither it is the current main action bar
            if (!hasPermanentMenu && !isMainActionBar()) {
                builder.setOffsetLeft(
                        referenceLocation[0] + overflowActionView.getWidth() - (int) dialogWidth);
            }

            if (!isMainActionBar()) {

                // Apply a valid top offset, below the status bar, if the action bar is aligned to top
                if (isAlignedTop()) {
                    builder.setOffsetTop(referenceLocation[1] + overflowActionView.getHeight() - Utils
                            .getStatusBarHeight(BaseActivity.getCurrentActivity()));
                }
            }

            // Apply a valid right offset if the device
            // doesn't have permanent menu key
            if (!hasPermanentMenu && isMainActionBar()) {
                builder.setOffsetRight(screenSize.x - (referenceLocation[0] + overflowActionView
                        .getWidth()));
            }

            // Apply a valid bottom offset if this is the main action bar or it is not aligned top
            if (isMainActionBar() || !isAlignedTop()) {
                builder.setOffsetBottom(screenSize.y - referenceLocation[1]);
            }
        }

        Collection<Action> actions;
        // Sorts a copy, so the order kept by mActionsRight is not changed.
        if (null != mOverflowActionsComparator) {
            actions = new ArrayList<>(mActionsRight.getOverflow());
            Collections.sort((ArrayList) actions, mOverflowActionsComparator);
        } else {
            actions = mActionsRight.getOverflow();
        }

        for (final Action action : actions) {
            // Enabled rows dismiss the dialog before running the action. Disabled rows are still
            // listed but have no callback and are shown with status OFF.
            if (action.isEnabled()) {
                builder.addItem(action.getTitle(), null, 0,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        action.getAction().execute();
                                    }
                                }, action.isLoading());
            } else {
                builder.addItem(action.getTitle(), null, -1,
                                null, CustomDialogMenuAdapter.RowTypes.ROW_ITEM,
                                CustomDialogMenuItem.RowStatus.OFF, action.isLoading());
            }
        }

        return builder.build();
    }

    /**
     * Retrieves the action with the specified id.
     *
     * @param actionId The id of the action which is going to be retrieved.
     * @return The action if contained in this Actionbar, null otherwise.
     */
    public Action getAction(String actionId) {
        // Search order is left, center, right. With duplicate ids across sets, the first match
        // wins.
        Action action = mActionsLeft.get(actionId);
        if (action == null) {
            action = mActionsCenter.get(actionId);
            if (action == null) {
                action = mActionsRight.get(actionId);
                action = action != null ? action : null;
            }
        }

        return action;
    }

    /**
     * Retrieves the view of the action with the specified id.
     * @param actionId The id of the action which view is going to be retrieved.
     * @return The action view if contained in this ActionBar, null otherwise.
     */
    public View getActionView(String actionId) {
        View view = null;

        // Search order here is right, left, center. Looking into a non-empty set inflates its stub
        // if that has not happened yet.
        if (!mActionsRight.isEmpty()) {
            ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_right_stub);
            final ViewGroup actionsRightContainer = actionStub != null ? (ViewGroup) actionStub
                    .inflate() : (ViewGroup) findViewById(R.id.actionbar_actions_right);
            view = getActionView(actionId, actionsRightContainer);
            if (view != null) {
                return view;
            }
        }

        if (!mActionsLeft.isEmpty()) {
            ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_left_stub);
            final ViewGroup actionsLeftContainer = actionStub != null ? (ViewGroup) actionStub
                    .inflate() : (ViewGroup) findViewById(R.id.actionbar_actions_left);
            view = getActionView(actionId, actionsLeftContainer);
            if (view != null) {
                return view;
            }

        }

        if (!mActionsCenter.isEmpty()) {
            ViewStub actionStub = (ViewStub) findViewById(R.id.actionbar_actions_center_stub);
            final ViewGroup actionsCenterContainer = actionStub != null ? (ViewGroup) actionStub
                    .inflate() : (ViewGroup) findViewById(R.id.actionbar_actions_center);
            view = getActionView(actionId, actionsCenterContainer);
        }

        return view;
    }

    /**
     * Returns the action view with the specified id in the container.
     *
     * @param actionId The action id which view is going to be retrieved.
     * @param container The container in which the the view must be searched.
     * @return The view if found, null otherwise
     */
    private View getActionView(String actionId, ViewGroup container) {
        // Only direct children are checked. A matching child may still be GONE.
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view.getTag() != null && view.getTag().toString().equals(actionId)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Specifies a resource layout for a custom view.
     *
     * @param resId A layout resource.
     */
    public void setCustomView(int resId) {
        // The first child is passed as parent only to resolve layout params. The view is not
        // attached there.
        setCustomView(mInflater.inflate(resId, (ViewGroup) getChildAt(0), false));
    }

    /**
     * Specifies a custom view to be used instead of the common title items.
     *
     * @param view The view to show in this action bar instead of the common title items.
     */
    public void setCustomView(View view) {
        // The new view shares the placeholder's LayoutParams object. It is added to this
        // FrameLayout after the bar layout, so it is drawn over it. A previous custom view is
        // removed first.
        View placeholderForCustom = findViewById(R.id.actionbar_customview);

        // Get the correct layout params from the
        // placeholder layout in the action bar
        ViewGroup.LayoutParams params = placeholderForCustom.getLayoutParams();
        view.setLayoutParams(params);

        if (mCustomView != null) {
            removeView(mCustomView);
        }

        // Add new content instead
        addView(view);
        mCustomView = view;
    }

    /**
     * Returns the current custom view.
     *
     * @return The display's current custom view.
     */
    public View getCustomView() {
        return mCustomView;
    }

    /**
     * Returns true if the custom view is visible.
     * NOTE: The visibility of the ActionBar is also take into consideration
     *
     * @return true if the custom view is visible.
     */
    public boolean isCustomViewVisible() {
        // All three must hold: bit 64 set, the bar itself VISIBLE, and a custom view present.
        return BitFieldUtils.isEnabled(mDisplayOptions, 64L) &&
                getVisibility() == View.VISIBLE && getCustomView() != null;
    }

    /**
     * Sets the action bar navigation mode.
     *
     * @param navigationMode Type of the mode to set.
     *                       Valid values are:
     *                       - 0: plain title
     *                       - 1: title opening a list
     */
    public void setNavigationMode(final int navigationMode) {

        final View titleContainer = getTitleContainer();

        // Saves the original padding because it
        // will be lost as soon as we replace the
        // image resource
        int[] padding = new int[] {
                titleContainer.getPaddingLeft(), titleContainer.getPaddingTop(),
                titleContainer.getPaddingRight(), titleContainer.getPaddingBottom()
        };

        // Bind the corresponding actions to the
        // user interaction with the title
        if (navigationMode == 0) {
            titleContainer.setBackgroundResource(
                    BaseActivity.getAttributeId(R.attr.actionBarTitleBackground));
            titleContainer.setEnabled(false);

        } else if (navigationMode == 1) {
            titleContainer.setBackgroundResource(
                    BaseActivity.getAttributeId(R.attr.actionBarSpinnerBackground));
            titleContainer.setEnabled(true);
        }

        // Bind the previously saved padding
        titleContainer.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Sets the callbacks for the navigation list items.
     *
     * @param adapter  Adapter that provides the views to be displayed on the list.
     * @param callback Callback for notifying about item selection from the list.
     */
    public void setListNavigationCallbacks(BaseAdapter adapter, final OnNavigationListener callback){

        final View titleContainer = getTitleContainer();

        // Build the list menu dialog
        final DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_SUBMENU,
                DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId(BAR_LIST_MENU_DIALOG_ID)
                .setWidth(getResources().getDimension(2131230885))
                .setDialogOnLeft(true)
                .setDialogOnTop(true)
                .setAdapter(adapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DialogManager.dismissDialog(BAR_LIST_MENU_DIALOG_ID);
                        // The dialog is dismissed before the callback runs, so the callback may
                        // open another dialog.
                        callback.onNavigationItemSelected(position);
                    }
                });

        titleContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Update the left margin of the dialog, this
                // is necessary as the view size can be dynamic
                int[] referenceLocation = new int[2];
                titleContainer.getLocationOnScreen(referenceLocation);
                builder.setOffsetLeft(referenceLocation[0]);

                DialogManager.createDialog(builder.build());
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode) {

        boolean consumed = false;

        ReportManagerAPI.debug(TAG, "onKeyUp. keyCode=" + keyCode);

        // The menu key toggles the overflow menu. When a custom view is set, the key is left
        // unconsumed and no menu is built.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (DialogManager.isDialogVisible(OVERFLOW_MENU_DIALOG_ID)) {
                DialogManager.dismissDialog(OVERFLOW_MENU_DIALOG_ID);
                consumed = true;

            } else if (mCustomView != null) {

                // Don't create a overflow menu if a custom view is set
                ReportManagerAPI.debug(TAG, "custom view is visible, skip overflow creation");

            } else {
                consumed = showContextDialog();
            }
        }

        return consumed;
    }

    // ------------------------------------------------------------------
    // Disable all Click Events on the action bar
    // ------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so children never see clicks while click events are
        // ignored.
        return mIgnoreClickEvents;
    }

    public void disableClickEvents() {
        mIgnoreClickEvents = true;

        // Only views present now get the listener. Views added later, such as rebuilt action
        // items, are not blocked.
        enableDisableView(this);
    }

    public void enableClickEvents() {
        // The listeners stay attached. They simply return false, so touches pass through again.
        mIgnoreClickEvents = false;
    }

    private void enableDisableView(View view) {
        view.setOnTouchListener(this);

        if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enableDisableView(vg.getChildAt(i));
            }
        }
    }


    /**
     * Subscribe to overflow menu events.
     * Notifies whenever the overflow menu is shown.
     *
     * @param callback Callback to be notified when the overflow menu is shown.
     */
    public void subscribeOverflowActionCallback(IOverflowActionEvent callback) {
        if (mOverflowActionsCallback != null) {
            mOverflowActionsCallback.add(callback);
        }
    }

    /**
     * Unsubscribe a menu callbacks.
     *
     * @param callback callback to unsubscribe
     */
    public void unsubscribeOverflowActionCallback(IOverflowActionEvent callback) {
        if (mOverflowActionsCallback != null) {
            mOverflowActionsCallback.remove(callback);
        }
    }

    /**
     * Notifies the overflow menu that the data that backs it has changed and that it should
     * redraw itself.
     */
    public void notifyOverflowDataSetChanged() {
        // Only an overflow menu that is already shown is refreshed. If no overflow actions remain,
        // the dialog is left as it is.
        CustomDialogFragment dialog = DialogManager.getDialog(OVERFLOW_MENU_DIALOG_ID);
        if (dialog == null) {
            return;
        }

        DialogParams dialogParams = getContextDialogParams();
        if (dialogParams == null) {
            return;
        }

        dialog.update(dialogParams);
    }
}
