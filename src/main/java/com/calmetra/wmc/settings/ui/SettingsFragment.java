/*
 * Hosts the settings screen inside a tab. Once SettingsManager reports ready, it places the root
 * SettingsListFragment (empty parent id) and opens the sliding pane. If the manager is not ready,
 * it records a pending flag and subscribes, and the ready callback rebuilds the UI on the UI
 * thread. The static setSettingsFragment is the shared way to show any settings screen: on tablets
 * it works in the fullscreen SettingsFragment's child manager and fills the detail container, and
 * on phones it uses the activity's manager. Back handling and canGoBack defer to the fragment on
 * screen, and onPause asks a showing ProfileEditorFragment to save its data.
 */
package com.calmetra.wmc.settings.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ITabFragment;
import com.calmetra.wmc.components.CustomSlidingPaneLayout;
import com.calmetra.wmc.presence.ui.ProfileEditorFragment;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

public class SettingsFragment extends BaseFragment implements ITabFragment, SettingsManager.ISettingsStateListener {

    private CustomSlidingPaneLayout mSlidingPaneLayout;

    /**
     * Set when setUiComponents ran before the manager was ready; onResume retries the build while
     * it is true, and a successful build clears it.
     */
    private boolean mSettingsUiPending;

    public SettingsFragment() {
        // TAG is a field inherited from BaseFragment, given this class's simple name.
        TAG = SettingsFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clear any orientation previously requested on the activity
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Builds on first creation, or on recreation when onSaveInstanceState stored the refresh
        // flag; otherwise nothing is rebuilt here.
        if(savedInstanceState == null || savedInstanceState.getBoolean("should_refresh_settings_ui")) {
            setUiComponents();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag forces setUiComponents after recreation; on tablets it is always stored, so the
        // list and pane are rebuilt every time.
        if (!isAdded() || isDetached() || DeviceUtils.isTablet()) {
            outState.putBoolean("should_refresh_settings_ui", true);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause always unsubscribes, so each resume must subscribe again while the manager is
        // not ready; if it is ready and a build was deferred, the build runs now.
        if ( !SettingsManager.getInstance().isReady() ) {
            SettingsManager.getInstance().subscribeSettingsReady(this);
        } else if (mSettingsUiPending) {
            setUiComponents();
        }
    }

    @Override
    public void onPause() {
        // Unsubscribing first stops ready callbacks from arriving while paused.
        SettingsManager.getInstance().unsubscribeSettingsReady(this);
        /*
            Save the current state while changing screen
        */
        if(DeviceUtils.isTablet()) {

            // On tablets the profile editor sits in this fragment's child detail container; on
            // phones it sits in the activity's main container.
            final Fragment rightFragment = getChildFragmentManager().findFragmentById(R.id.content);

            if(rightFragment != null && rightFragment instanceof ProfileEditorFragment) {
                ((ProfileEditorFragment)rightFragment).saveProfileData();
            }
        } else {

            final Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment);

            if(mainFragment != null && mainFragment instanceof ProfileEditorFragment) {
                ((ProfileEditorFragment)mainFragment).saveProfileData();
            }
        }

        super.onPause();
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (DeviceUtils.isTablet()) {
                FragmentManager manager = getChildFragmentManager();
                Fragment fragment = manager.findFragmentById(R.id.content);
                // Let the detail fragment handle the key first
                if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).handleKeyUp(keyCode)) {
                    return true;

                } else {
                    // Counts fragments in the child manager that belong to the detail container.
                    // When a second one is found, one back stack entry is popped and executed at
                    // once, and the key is consumed. Example: two detail fragments registered
                    // means one pop.
                    int contentFragmentsCount = 0;
                    for (Fragment f : manager.getFragments()) {
                        if (f != null && f.getId() == R.id.content) {
                            contentFragmentsCount++;
                            if (contentFragmentsCount > 1) {
                                manager.popBackStack();
                                manager.executePendingTransactions();
                                return true;
                            }
                        }
                    }

                    // Only a detail showing a top-level list (by SettingsManager.isTopSetting on
                    // its parent id) lets back reopen a closed, slideable pane; otherwise the key
                    // falls through.
                    if (fragment != null && fragment instanceof SettingsListFragment && SettingsManager.getInstance()
                            .isTopSetting(((SettingsListFragment) fragment).getParentSettingId())) {

                        // Open the sliding pane if it is slideable and closed
                        if (openSlidingPane())
                            return true;
                    }
                }
            } else {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
                // Let the current settings fragment handle the key first
                if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).handleKeyUp(keyCode)) {
                    return true;
                }
            }
        }
        // Reached for any key other than back, or when no branch above consumed it.
        return super.handleKeyUp(keyCode);
    }

    @Override
    public boolean canGoBack() {
        // On phones going back is possible unless the main container holds the root
        // SettingsListFragment, which has an empty parent id. An empty container gives false.
        // Tablets always give false.
        if (!DeviceUtils.isTablet()) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment);
            // Not in top setting menu
            return fragment != null && !(fragment instanceof SettingsListFragment && TextUtils.isEmpty(((SettingsListFragment)fragment).getParentSettingId()));
        }
        return false;
    }

    /**
     * The root list is tagged with the class simple name, so setSettingsFragment reuses an
     * instance already registered under that tag instead of creating one.
     */
    private void setUiComponents() {

        if (SettingsManager.getInstance().isReady()) {

            setSettingsFragment(this, SettingsListFragment.class.getSimpleName(), new IFragmentProvider() {
                @Override
                public Fragment obtainFragment() {
                    return SettingsListFragment.newInstance("");
                }
            });

            // Setup sliding pane
            setupSlidingPane();
            // Cleared only after a successful build, so onResume does not build again.
            mSettingsUiPending = false;

        } else {
            mSettingsUiPending = true;
            SettingsManager.getInstance().subscribeSettingsReady(this);
        }
    }

    private void setupSlidingPane() {

        // Can't proceed running with activity state as finishing/finished or fragment view not yet created
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Find the sliding pane layout
        mSlidingPaneLayout = (CustomSlidingPaneLayout) getView().findViewById(R.id.sliding_pane_layout);
        if (mSlidingPaneLayout != null) {
            // Disable the fade over the sliding pane
            mSlidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);
            // Open sliding pane
            mSlidingPaneLayout.openPane();
        }
    }

    /**
     * Reuses the fragment found by tag in the activity manager, or creates one from the provider.
     * If the main container shows nothing visible, the fragment replaces it untagged and without a
     * back stack entry. Otherwise the target is the main container on phones or the detail
     * container on tablets: the fragment is faded in, tagged and pushed on the back stack, unless
     * the same fragment is already visible there. A null or detached caller does nothing.
     */
    public static void setSettingsFragment(final Fragment callerFragment, final String fragmentTag, final IFragmentProvider fragmentProvider) {

        int containerId = R.id.fragment;

        if (callerFragment != null && callerFragment.getActivity() != null) {

            // Check if the user opened a different setting
            FragmentManager fm = callerFragment.getActivity().getSupportFragmentManager();
            // The tag lookup always uses the activity's manager, even on tablets, where the
            // transactions later run in a child manager.
            Fragment the_fragment = fm.findFragmentByTag(fragmentTag);

            if (null == the_fragment) {
                // Fragment does not exist. Create it
                the_fragment = fragmentProvider.obtainFragment();
            }

            Fragment settingsFullscreenFragment = null;

            if (DeviceUtils.isTablet()) {
                // On tablets, transactions occur on the settings fullscreen fragment
                settingsFullscreenFragment = fm.findFragmentById(R.id.settings_fullscreen);
                // On tablets a fragment must already be in the fullscreen container; its child
                // manager owns both the main and detail containers, and later code casts it to
                // SettingsFragment.
                fm = settingsFullscreenFragment.getChildFragmentManager();
            }

            // Determine visible settings fragment
            final Fragment mainFragment = fm.findFragmentById(R.id.fragment);
            boolean isSettingsInitialized = mainFragment != null && mainFragment.isVisible();

            if (!isSettingsInitialized) {
                // Init settings fragment
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment, the_fragment);
                ft.commit();

            } else {
                if (DeviceUtils.isTablet()) {
                    containerId = R.id.content;
                }

                final Fragment fragmentDetail = fm.findFragmentById(containerId);
                boolean isDetailVisible = fragmentDetail != null && fragmentDetail.isVisible();

                // Choosing a setting on a tablet closes an open, slideable pane after a delay,
                // leaving the detail in view.
                if (DeviceUtils.isTablet() && settingsFullscreenFragment != null) {
                    ((SettingsFragment) settingsFullscreenFragment).closeSlidingPaneWithDelayed();
                }

                // Replace only if selected fragment is other than already being displayed
                if (!isDetailVisible || !sameFragment(the_fragment, fragmentDetail)) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(containerId, the_fragment, fragmentTag);
                    ft.addToBackStack(fragmentTag);
                    ft.commit();
                }
            }
        }
    }

    /**
     * This function will determine if two fragments are the same.
     * - First it verifies if objects are equal
     * - Then veriy if they are both null
     * - After the two above validations the only comparisons to do are the SettingsListFragments
     *
     * @param v1: Fragment
     * @param v2: Fragment
     * @return true if are the same fragment and false otherwise
     */
    private static boolean sameFragment(Fragment v1, Fragment v2) {

        boolean isSame = true;

        if (v1 == v2) {
            return isSame;
        }

        // The test is true when both are null or both non-null; both-null already returned above,
        // so inside only non-null pairs remain, and one null with one non-null gives false.
        if (null == v1 ? v2 == null : v2 != null) {
            if (!v1.getClass().equals(v2.getClass())) {
                isSame = false;

            } else {
                // The class are equal so compare now the two SettingsListFragments
                if (v1 instanceof SettingsListFragment) {
                    // Non-list fragments of the same class count as equal; lists compare parent
                    // ids with null-aware TextUtils.equals.
                    final String setting1 = ((SettingsListFragment)v1).getParentSettingId();
                    final String setting2 = ((SettingsListFragment)v2).getParentSettingId();
                    isSame = TextUtils.equals(setting1, setting2);
                }
            }
        } else {
            isSame = false;
        }

        return isSame;
    }

    /**
     * Removes the detail fragment without a state check, so it works after state is saved, then
     * applies the pending removal right away through BaseActivity. The host activity must be a
     * BaseActivity.
     */
    public void removeRightFragmentTablet() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment fm_detail = fm.findFragmentById(R.id.content);
        if (null != fm_detail) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm_detail);
            ft.commitAllowingStateLoss();
        }
        BaseActivity activity = (BaseActivity) getActivity();
        activity.executePendingTransactions(fm);
    }

    /**
     * Returns true only when it actually opened the pane, so handleKeyUp consumes back only then.
     */
    private boolean openSlidingPane() {
        if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable() && !mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.openPane();
            return true;
        }
        return false;
    }

    private void closePanel() {
        if(mSlidingPaneLayout != null) {
            mSlidingPaneLayout.closePane();
        }
    }

    /**
     * The close runs 500 ms later on the layout's thread; closePanel checks the layout for null
     * again when it runs.
     */
    public void closeSlidingPaneWithDelayed() {

        if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable() && mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closePanel();
                }
            }, 500);
        }
    }

    /**
     * Unsubscribes first, so each subscription gets one callback. isReady is not read:
     * setUiComponents checks the manager itself and subscribes again if still not ready. The
     * rebuild is posted with runOnUiThread, so it runs on the UI thread whatever thread delivers
     * the callback.
     */
    @Override
    public void onSettingsStateChanged(boolean isReady) {

        SettingsManager.getInstance().unsubscribeSettingsReady(this);

        // Can't proceed running with activity state as finishing/finished
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUiComponents();
            }
        });
    }
}
