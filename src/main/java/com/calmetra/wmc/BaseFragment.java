package com.calmetra.wmc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dortatra.wcl.ReportManagerAPI;

import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DialogFragment that also works as a plain fragment, and routes activity results to nested
 * fragments through their parent by tag.
 */
public class BaseFragment extends DialogFragment {

    private static final String EXTRA_CALLER_FRAGMENT_TAG = "caller_fragment_tag";

    private static final Field sChildFragmentManagerField;

    private boolean mIsVisible = false;
    private boolean mIsStarted = false;

    /**
     * Copy-on-write lists let listeners subscribe or unsubscribe from inside a callback without
     * disturbing the loop in progress.
     */
    private CopyOnWriteArrayList<IMenuVisibilityListener> mMenuVisibilityListeners = new CopyOnWriteArrayList<IMenuVisibilityListener>();
    private CopyOnWriteArrayList<IFragmentStateListener> mFragmentStateListeners = new CopyOnWriteArrayList<IFragmentStateListener>();

    private String mCallerFragmentTag = null;

    protected String TAG = BaseFragment.class.getSimpleName();

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated()
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // No dialog means the fragment is embedded in a layout; turning showsDialog off before
        // super stops DialogFragment from treating it as a dialog.
        if (getDialog() == null) {
            super.setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CALLER_FRAGMENT_TAG)) {
            mCallerFragmentTag = savedInstanceState.getString(EXTRA_CALLER_FRAGMENT_TAG);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        mIsStarted = true;
        for (IFragmentStateListener listener : mFragmentStateListeners) {
            listener.onStart();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        mIsStarted = false;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // The field is null when the static lookup failed, and the reset is then skipped; a
        // failing set is only logged.
        super.onDetach();
        // Reset the child fragment manager after detaching
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BaseFragment", "Error setting mChildFragmentManager field");
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports the menu hidden with lifecycle true when the view goes away; onResume reports it
        // visible the same way.
        for (IMenuVisibilityListener listener : mMenuVisibilityListeners) {
            listener.onMenuVisibilityChanged(false, true);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        ReportManagerAPI.info(TAG, "onResume");
        mIsVisible = true;

        for (IMenuVisibilityListener listener : mMenuVisibilityListeners) {
            listener.onMenuVisibilityChanged(true, true);
        }

    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        ReportManagerAPI.info(TAG, "onPause");
        mIsVisible = false;
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved so routing survives this fragment being recreated while the started activity is in
        // front.
        if (mCallerFragmentTag != null) {
            outState.putString(EXTRA_CALLER_FRAGMENT_TAG, mCallerFragmentTag);
        }
        super.onSaveInstanceState(outState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#startActivityForResult(android.content.Intent, int)
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // Save caller fragment tag if present
        if (intent.hasExtra(EXTRA_CALLER_FRAGMENT_TAG)) {
            mCallerFragmentTag = intent.getStringExtra(EXTRA_CALLER_FRAGMENT_TAG);
            intent.removeExtra(EXTRA_CALLER_FRAGMENT_TAG);
        }

        // A nested fragment hands the request to its parent with its own tag; the parent removes
        // the tag, remembers it, and adds its own if it is nested too. Example: child "B" inside
        // parent "A": B sends the tag "B", A keeps "B" and starts the activity, and the result
        // later reaches A, which looks up "B" among its children.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            intent.putExtra(EXTRA_CALLER_FRAGMENT_TAG, getTag());
            parentFragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tag is cleared before delivery, so it routes one result only. If the caller is gone,
        // detached or being removed, the result is dropped and this fragment does not handle it
        // either.
        if (mCallerFragmentTag != null) {
            String callerFragmentTag = mCallerFragmentTag;
            mCallerFragmentTag = null;
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager == null) {
                ReportManagerAPI.warn(TAG, "onActivityResult. Child fragment manager is null. The activity result won't be delivered.");
                return;
            }
            Fragment callerFragment = fragmentManager.findFragmentByTag(callerFragmentTag);
            if (callerFragment == null || callerFragment.isDetached() || callerFragment.isRemoving()) {
                ReportManagerAPI.warn(TAG, "onActivityResult. Caller fragment is not available. The activity result won't be delivered.");
                return;
            }
            callerFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The default reports the key as not handled.
     */
    public boolean handleKeyUp(int keyCode) {

        return false;
    }

    /**
     * On external event received handler
     *
     * @param action The action
     * @param data The data
     */
    public void handleExternalActions(String action, Bundle data) {
        // To be overriden
    }

    /**
     * Set the fragment data based on intent
     *
     * @param intent The intent data
     */
    public void setArguments(Intent intent) {

        if (intent != null) {
            setArguments(intent.getAction(), intent.getExtras());
        }
    }

    /**
     * Set the arguments
     * 
     * @param data The data
     */
    public void setArguments(String action, Bundle data) {

        // A null bundle becomes an empty one. The action is stored in the same bundle under a
        // fixed key, so a null action is stored as null.
        if (data == null) {
            data = new Bundle();
        }

        data.putString("it.fastweb.tryllo.intent.extra.ACTION", action);
        setArguments(data);
    }

    /***********************************************************
     * Subscribe to menu visibility status
     **********************************************************/

    /**
     * Menu visibility changed listener interface
     */
    public interface IMenuVisibilityListener {
        /**
         * Menu visibility changed callback
         * 
         * @param visible Menu is now visible
         * @param lifecycle Called from fragment state change
         */
        public void onMenuVisibilityChanged(boolean visible, boolean lifecycle);
    }

    /**
     * Add the listener for menu visibility changed callback
     *
     * @param listener The subscription listener object
     */
    public void subscribeMenuVisibilityEvents(IMenuVisibilityListener listener) {
        ReportManagerAPI.debug(TAG, "Subscribing menu visibility events. listener=" + listener);
        // Duplicates are ignored. When already resumed, every listener, not only the new one, is
        // told the menu is visible, with lifecycle false.
        if (!mMenuVisibilityListeners.contains(listener)) {
            mMenuVisibilityListeners.add(listener);
        }

        // If already visible notify the menu visibility
        if (mIsVisible) {
            for (IMenuVisibilityListener menuListeners : mMenuVisibilityListeners) {
                menuListeners.onMenuVisibilityChanged(true, false);
            }
        }
    }

    /**
     * Remove the listener for menu visibility changed callback
     *
     * @param listener The subscription listener object
     */
    public void unsubscribeMenuVisibilityEvents(IMenuVisibilityListener listener) {
        ReportManagerAPI.debug(TAG, "Unsubscribing menu visibility events. listener=" + listener);
        if (mMenuVisibilityListeners.contains(listener)) {
            mMenuVisibilityListeners.remove(listener);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        for (IMenuVisibilityListener menuListeners : mMenuVisibilityListeners) {
            menuListeners.onMenuVisibilityChanged(menuVisible, false);
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Fragment state listener interface
     */
    public static interface IFragmentStateListener {
        /**
         * Called when the fragment becomes visible. At this point there are
         * no guarantees that the menu visibility is true.
         */
        void onStart();
    }

    /**
     * Add a fragment state listener
     *
     * @param listener The subscription listener object
     */
    public void subscribeFragmentStateEvents(IFragmentStateListener listener) {
        ReportManagerAPI.debug(TAG, "Subscribing fragment state events. listener=" + listener);
        // Unlike menu listeners, only the new listener receives onStart when the fragment is
        // already started.
        if (!mFragmentStateListeners.contains(listener)) {
            mFragmentStateListeners.add(listener);
        }
        if (mIsStarted) {
            listener.onStart();
        }
    }

    /**
     * Remove a fragment state listener
     *
     * @param listener The subscription listener object
     */
    public void unsubscribeFragmentStateEvents(IFragmentStateListener listener) {
        ReportManagerAPI.debug(TAG, "Unsubscribing fragment state events. listener=" + listener);
        if (mFragmentStateListeners.contains(listener)) {
            mFragmentStateListeners.remove(listener);
        }
    }

    protected void executePendingTransactions(FragmentManager fragmentManager) {

        // Requires the fragment to be attached to a BaseActivity; going through the activity
        // applies its shared guard against nested execution.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.executePendingTransactions(fragmentManager);
    }

    // This static block will try to get the mChildFragmentManager field in
    // the Fragment class only once to prevent calling getDeclaredField at
    // every onDetach method call.
    static {
        // Looked up once for all instances; a missing field leaves sChildFragmentManagerField
        // null.
        Field tmpChildFragmentManagerField = null;
        try {
            tmpChildFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            tmpChildFragmentManagerField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BaseFragment", "Error setting mChildFragmentManager field");
        }
        sChildFragmentManagerField = tmpChildFragmentManagerField;
    }
}
