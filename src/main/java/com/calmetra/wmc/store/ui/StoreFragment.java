/*
 * Shows the store's packages as a featured pager above a filtered list, with an action bar that
 * switches between a category spinner and a search field. One PackageFilter, mFilter, drives both
 * lists: spinner choices set its states and types, search text sets its criteria, and
 * refreshPackagesList queries StoreManager with it. While resumed, the fragment subscribes to
 * StoreManager events. Those callbacks post their UI work to the main thread and redraw only if
 * the fragment is still visible. The search flag and filter are saved with the instance state and
 * read back in onActivityCreated before any view is configured.
 */
package com.calmetra.wmc.store.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.components.CirclePageIndicator;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.store.PackageFilter;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IExecutorStateListener;
import com.calmetra.wmc.store.cb.IPackageListListener;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.cb.IPackageStateListener;
import com.calmetra.wmc.store.cb.IPackageUpdateListener;
import com.calmetra.wmc.store.cb.IRestorePurchasesStateListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.ui.entries.BaseEntry;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment that shows a list with store content
 */
public class StoreFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher,
        View.OnClickListener, IExecutorStateListener, IPackageListListener, IPackageOperationCallback,
        IPackageStateListener, IPackageUpdateListener, IRestorePurchasesStateListener {

//============================================================
// ATTRIBUTES
//============================================================

    // Adapter where existing package contents are added
    private StoreAdapter mAdapter;

    // Adapter where featured package contents are added
    private StoreFeaturedPagerAdapter mFeaturedAdapter;

    // Indicates if search is enabled
    private boolean mIsSearchEnabled = false;

    // Package filter
    private PackageFilter mFilter;

//============================================================
// CONSTRUCTOR
//============================================================

    public StoreFragment() {
        // TAG is the log tag used for the restore message in onActivityCreated.
        TAG = "StoreFragment";

        // Initialize the default filter to exclude bundled packages
        mFilter = new PackageFilter().setIncludeBundled(false);
    }

    /**
     * Creates a new instance of StoreFragment
     *
     * @param arguments Arguments to be used when creating the fragment
     * @return StoreFragment instance
     */
    public static StoreFragment newInstance(Intent arguments) {
        StoreFragment storeFragment = new StoreFragment();
        storeFragment.setArguments(arguments);
        return storeFragment;
    }

//============================================================
// OVERRIDE METHODS
//============================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; its children are looked up later, in
        // onActivityCreated, once the view exists.
        return inflater.inflate(R.layout.inappstore_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved values are read before setupUIComponents, so the action bar built there
        // reflects a search mode and filter that were active before recreation. On a fresh start
        // the constructor's filter is kept.
        if (savedInstanceState != null) {
            ReportManagerAPI.debug(TAG, "Restoring a previous instance");
            mIsSearchEnabled = savedInstanceState.getBoolean("IS_SEARCH_ENABLED");
            mFilter = savedInstanceState.getParcelable("FILTER");
        }
        setupUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each subscription here is matched by an unsubscribe in onPause. Restore events are
        // subscribed only while a restore is already running, because the restore button
        // subscribes itself when it starts one.
        StoreManager.getInstance().subscribePackageStateEvents(this);
        StoreManager.getInstance().subscribePackageListEvents(this);
        StoreManager.getInstance().subscribePackageUpdateEvents(this);
        StoreManager.getInstance().subscribeExecutorStatusEvents(this);
        if (StoreManager.getInstance().isRestoring()) {
            StoreManager.getInstance().subscribeRestorePurchasesStateEvents(this);
        }
        // The UI is refreshed at once from whatever packages the manager already holds.
        // onPackageListChanged refreshes it again when the loaded list changes.
        StoreManager.getInstance().loadProducts();
        setActionbar();
        refreshLoadComponents();
        refreshPackagesList();
    }

    @Override
    public void onPause() {
        // Every subscription is dropped, including restore events whether or not they were
        // subscribed, so no callback reaches a paused fragment.
        StoreManager.getInstance().unsubscribePackageStateEvents(this);
        StoreManager.getInstance().unsubscribePackageListEvents(this);
        StoreManager.getInstance().unsubscribeRestorePurchasesStateEvents(this);
        StoreManager.getInstance().unsubscribePackageUpdateEvents(this);
        StoreManager.getInstance().unsubscribeExecutorStatusEvents(this);
        StoreManager.getInstance().unsubscribePackageOperationCallbacks(this);
        // The keyboard is hidden only in search mode, because hideKeyboard works through the
        // action bar's custom view, which is set only by setSearchCustomView.
        if (mIsSearchEnabled) {
            hideKeyboard();
        }
        // mAdapter exists only if setupUIComponents found a view; this line relies on that having
        // happened.
        mAdapter.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read back in onActivityCreated.
        outState.putBoolean("IS_SEARCH_ENABLED", mIsSearchEnabled);
        outState.putParcelable("FILTER", mFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation can change the featured frame's visibility, because isFeaturedVisible hides it
        // in landscape. The null check covers a configuration change that arrives while no view
        // exists.
        if (getView() != null) {
            View flFeatured = getView().findViewById(R.id.store_list_frame_top);
            flFeatured.setVisibility(isFeaturedVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        // Back pressed during search closes the search and returns true, so the key is consumed.
        // Otherwise BaseFragment decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsSearchEnabled) {
            closeSearch();
            return true;
        }
        return super.handleKeyUp(keyCode);
    }

//============================================================
// INNER METHODS
//============================================================

    /**
     * Initialize and configure the features of the view components
     * for first use
     */
    private void setupUIComponents() {
        // Nothing is built unless the fragment is attached, its activity is not finishing and its
        // view exists. If this guard fails, mAdapter and mFeaturedAdapter stay null.
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            // A featured item click opens the details screen for that package's id.
            mFeaturedAdapter = new StoreFeaturedPagerAdapter(getActivity());
            mFeaturedAdapter.setOnItemClickListener(new StoreFeaturedPagerAdapter.IOnItemClickListener() {
                @Override
                public void onItemClick(BasePackage item) {
                    Intent intent = IntentCreator.Store.openPackageDetails(getActivity(), item.getId());
                    startActivity(intent);
                }
            });
            ViewPager pagerView = (ViewPager) getView().findViewById(R.id.store_pager);
            pagerView.setAdapter(mFeaturedAdapter);
            CirclePageIndicator indicator = (CirclePageIndicator) getView().findViewById(R.id.store_indicator);
            // The indicator is bound after the pager has its adapter, so it tracks the featured
            // pages.
            indicator.setViewPager(pagerView);
            TextView tvTopButton = (TextView) getView().findViewById(R.id.store_footer_button);
            tvTopButton.setSelected(true);
            tvTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restore events are subscribed before the restore starts, so no state change
                    // is missed. onRestoreStateChanged unsubscribes once the restore reports it
                    // has stopped.
                    StoreManager.getInstance().subscribeRestorePurchasesStateEvents(StoreFragment.this);
                    StoreManager.getInstance().restorePurchases(StoreFragment.this);
                }
            });

            // Initialize swipe layout to refresh the product info
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.frame_layout);
            swipeLayout.setOnRefreshListener(this);
            // The refresh colour is resolved from a theme attribute, so it follows the active
            // theme.
            swipeLayout.setColorSchemeResources(BaseActivity.getAttributeId(R.attr.storeSwipeRefreshLayoutColor));

            // Initialize list with packages
            ListView mListView = (ListView) getView().findViewById(R.id.store_list);
            mAdapter = new StoreAdapter(this, mListView);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position maps to an adapter entry whose wrapped package id opens
                    // the details screen.
                    BaseEntry<? extends BasePackage> item = mAdapter.getItem(position);
                    final Intent intent = IntentCreator.Store.openPackageDetails(getActivity(), item.getObject().getId());
                    startActivity(intent);
                }
            });

            // Set actionbar with spinner
            setActionbar();
        }
    }

    /**
     * Refresh the list of available packages
     */
    private void refreshPackagesList() {
        // getView() and both adapters are used without checks, so this must only run after
        // setupUIComponents has succeeded with a view present.
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.frame_layout);
        View progressBar = getView().findViewById(R.id.progressBar);
        TextView noPackages = (TextView) getView().findViewById(R.id.no_packages);
        View flFeatured = getView().findViewById(R.id.store_list_frame_top);

        // The featured query starts from mFilter with featured set, so the current states, types
        // and criteria also narrow the featured pager.
        PackageFilter featuredFilter = new PackageFilter(mFilter).setFeatured(true);
        List<BasePackage> featuredList = StoreManager.getInstance().getPackages(featuredFilter);
        mFeaturedAdapter.setItems(featuredList);
        // Visibility is decided after setItems because isFeaturedVisible reads the featured
        // adapter's item count.
        flFeatured.setVisibility(isFeaturedVisible() ? View.VISIBLE : View.GONE);

        List<BasePackage> list = StoreManager.getInstance().getPackages(mFilter);
        mAdapter.setItems(list);
        // There are three outcomes. A non-empty list shows the list. An empty list while the
        // manager is loading shows the progress bar. An empty list when idle shows the no-results
        // text. For example, a search that matches nothing after loading has ended shows only the
        // no-results message.
        if (!list.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            noPackages.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
        } else {
            if (StoreManager.getInstance().isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
                noPackages.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                noPackages.setVisibility(View.VISIBLE);
                noPackages.setText(R.string.no_results_found);
                swipeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates if featured content is visible or not
     *
     * @return boolean that indicates if featured content is visible or not
     */
    private boolean isFeaturedVisible() {
        // Any orientation other than landscape counts as portrait. The featured frame shows only
        // outside search, outside My purchases, with at least one featured item, and in portrait.
        // For example, three featured items in landscape still give false.
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        return !(mIsSearchEnabled
                || isMyPurchases()
                || mFeaturedAdapter.getCount() <= 0
                || !isPortrait);
    }

    /**
     * Refresh the restore purchases button, activity indicator
     * and message for the download status
     */
    private void refreshLoadComponents() {
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            TextView tvTopButton = (TextView) getView().findViewById(R.id.store_footer_button);
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.frame_layout);

            // The restore button appears only in My purchases and outside search. Its enabled
            // state and text below are changed only when it is shown.
            boolean showTopButton = !mIsSearchEnabled && isMyPurchases();
            tvTopButton.setVisibility(showTopButton ? View.VISIBLE : View.GONE);

            // While restoring, pull-to-refresh is disabled and the button reads as restoring.
            // While loading, the button is disabled but swiping stays allowed. When idle, both are
            // enabled and the swipe animation is stopped. That stop happens only in this branch,
            // so the spinner keeps turning for the whole load.
            if (StoreManager.getInstance().isRestoring()) {
                swipeLayout.setEnabled(false);
                if (showTopButton) {
                    tvTopButton.setEnabled(false);
                    tvTopButton.setText(R.string.store_restoring);
                }
            } else {
                if (StoreManager.getInstance().isLoading()) {
                    swipeLayout.setEnabled(true);
                    if (showTopButton) {
                        tvTopButton.setEnabled(false);
                        tvTopButton.setText(R.string.store_restore_my_purchases);
                    }
                } else {
                    swipeLayout.setRefreshing(false);
                    swipeLayout.setEnabled(true);
                    if (showTopButton) {
                        tvTopButton.setEnabled(true);
                        tvTopButton.setText(R.string.store_restore_my_purchases);
                    }
                }
            }
        }
    }

    /**
     * Set actionbar with spinner for the filter options
     */
    private void setActionbar() {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
        // Outside search, a tablet hosted in TabNavActivity gets one set of display options
        // without a back action. Every other case gets a back action.
        if (!mIsSearchEnabled) {
            if (DeviceUtils.isTablet() && (getActivity() instanceof TabNavActivity)) {
                actionBar.setDisplayOptions(34);
            } else {
                actionBar.setDisplayOptions(35);
                actionBar.setBackAction(getBackAction());
            }
            actionBar.setTitle(R.string.store_title);
            // The action list is replaced in one transaction holding only the search action, then
            // the category spinner is rebuilt.
            actionBar.newActionsTransaction()
                    .addAction(getSearchAction())
                    .commit();
            setActionbarSpinner();
        } else {
            setSearchCustomView();
        }
    }

    /**
     * @return back action to display on actionbar
     */
    private Action getBackAction() {
        // Back finishes the whole host activity rather than popping this fragment.
        return new Action("Back").setAction(new Action.IAction() {
            @Override
            public void execute() {
                getActivity().finish();
            }
        });
    }

    /**
     * @return search action to display on actionbar
     */
    private Action getSearchAction() {
        return new Action("Search")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarSearchIconTop))
                .setTitle(R.string.search_term)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // After entering search the load components are refreshed, which hides the
                        // restore button because showTopButton is false while searching.
                        setSearchCustomView();
                        refreshLoadComponents();
                    }
                });
    }

    /**
     * Define actionBar custom view in search mode
     */
    private void setSearchCustomView() {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
        actionBar.setDisplayOptions(64);
        actionBar.setCustomView(R.layout.searchview);
        actionBar.setDisplayShowCustomEnabled(true);

        // Any existing criteria are put back into the field before the text watcher is added, so
        // restoring the text does not fire afterTextChanged and re-filter.
        mIsSearchEnabled = true;
        EditText etSearchText = (EditText) actionBar.getCustomView().findViewById(R.id.searchview_edittext);
        if (!TextUtils.isEmpty(mFilter.getCriteria())) {
            etSearchText.setText(mFilter.getCriteria());
        }
        etSearchText.addTextChangedListener(this);
        View ivSearchCancel = actionBar.getCustomView().findViewById(R.id.searchview_cancel);
        ivSearchCancel.setOnClickListener(this);

        // Hide featured list
        getView().findViewById(R.id.store_list_frame_top).setVisibility(View.GONE);

        Utils.showKeyboard(etSearchText);
    }

    /**
     * Define an actionBar spinner for the filter options
     */
    private void setActionbarSpinner() {
        // indexes and labels are parallel lists, so indexes[i] is the filter code for labels[i].
        // -2 selects My purchases, -1 selects all categories, and any other value is a
        // BasePackage.Type ordinal.
        final List<Integer> indexes = new LinkedList<>();
        final List<String> labels = new LinkedList<>();
        indexes.add(-2);
        labels.add(getString(R.string.store_my_purchases));
        indexes.add(-1);
        labels.add(getString(R.string.store_all_categories));

        // The category entries come from a query with a null filter instead of mFilter, so they do
        // not follow the current selection.
        List<BasePackage> availableProducts = StoreManager.getInstance().getPackages(null);
        for (BasePackage aPackage : availableProducts) {
            BasePackage.Type category = aPackage.getType();
            // Each type is added once, in order of first appearance. For example, packages with
            // type ordinals 3, 0 and 3 give indexes [-2, -1, 3, 0].
            if (!indexes.contains(category.ordinal())) {
                indexes.add(category.ordinal());
                labels.add(getString(StoreUtils.getLabel(aPackage.getType())));
            }
        }

        final ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
        BaseAdapter spAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.store_list_spinner_item,
                R.id.action_bar_text,
                labels);
        // The subtitle shows the current filter's label.
        actionBar.setSubtitle(getFilterLabel());
        actionBar.setNavigationMode(1);
        actionBar.setListNavigationCallbacks(spAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public void onNavigationItemSelected(int itemPosition) {
                // Each selection rebuilds both states and types from scratch. My purchases sets
                // INSTALLED, INSTALLING and UPDATING with no types. All categories clears both. A
                // category clears the states and sets that one type. For example, position 2 with
                // indexes [-2, -1, 3, 0] selects Type.values()[3].
                int filterType = indexes.get(itemPosition);

                // Get only installed packages
                List<BasePackage.State> states = new ArrayList<>();
                if (filterType == -2) {
                    states.add(BasePackage.State.INSTALLED);
                    states.add(BasePackage.State.INSTALLING);
                    states.add(BasePackage.State.UPDATING);
                }
                mFilter.setStates(states);

                // Get packages by type
                List<BasePackage.Type> types = new ArrayList<>();
                if ((filterType != -1) && (filterType != -2)) {
                    // Turning the ordinal back into an enum through values() is valid because
                    // every non-negative index came from getType().ordinal().
                    BasePackage.Type selectedType = BasePackage.Type.values()[filterType];
                    types.add(selectedType);
                }
                mFilter.setTypes(types);

                actionBar.setSubtitle(getFilterLabel());
                refreshLoadComponents();
                refreshPackagesList();
                // Any running swipe animation is stopped after a selection. getView() is used here
                // without a check.
                SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.frame_layout);
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * @return Current filter selected on actionbar
     */
    private int getFilterLabel() {
        // My purchases is checked first: in that mode the types list is empty and would otherwise
        // read as all categories. Only the first type is used for the label.
        if (isMyPurchases()) {
            return R.string.store_my_purchases;
        } else {
            if (mFilter.getTypes().isEmpty()) {
                return R.string.store_all_categories;
            } else {
                BasePackage.Type type = mFilter.getTypes().get(0);
                return StoreUtils.getLabel(type);
            }
        }
    }

    /**
     * Verify if the mode "My purchases" is selected to display installed packages
     *
     * @return boolean that indicates if mode "My purchases" is selected
     */
    private boolean isMyPurchases() {
        // Only INSTALLED is tested, since the spinner's My purchases choice is the one that adds
        // it.
        return mFilter.getStates().contains(BasePackage.State.INSTALLED);
    }

    /**
     * Hide fragment's keyboard
     */
    private void hideKeyboard() {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
        // The keyboard is hidden through the action bar's custom view, which in search mode is the
        // search field.
        Utils.hideKeyboard(actionBar.getCustomView());
    }

//============================================================
// CALLBACKS
//============================================================

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);

        // The filter follows the text only while the search view is shown. Each edit then
        // re-filters the whole list.
        if (actionBar.isCustomViewVisible()) {
            mFilter.setCriteria(s.toString());
            refreshPackagesList();
        }
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the search cancel view, so any click closes the
        // search.
        closeSearch();
    }

    /**
     * Method called when search mode is closed
     */
    private void closeSearch() {
        // Criteria and flag are cleared first, so setActionbar rebuilds the normal bar and
        // spinner, the restore button can return and the list is no longer narrowed by text.
        // hideKeyboard comes last and still reaches the now-hidden custom view.
        mFilter.setCriteria("");
        mIsSearchEnabled = false;
        if (getActivity() != null) {
            ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
            }
        }
        setActionbar();
        refreshLoadComponents();
        refreshPackagesList();
        hideKeyboard();
    }

    @Override
    public void onPackageListChanged() {
        // The callback can arrive off the UI thread, so the work is posted to it. isVisible is
        // checked again inside the runnable because the fragment may be hidden by the time it
        // runs. The action bar is rebuilt because the spinner's categories come from the package
        // list.
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        setActionbar();
                        refreshPackagesList();
                    }
                }
            });
        }
    }

    @Override
    public void onRestoreStateChanged(final boolean isStarted) {
        // The unsubscribe runs even if the fragment is detached, so a finished restore stops
        // calling it in every case.
        if (!isStarted) {
            StoreManager.getInstance().unsubscribeRestorePurchasesStateEvents(this);
        }

        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        refreshLoadComponents();
                        refreshPackagesList();
                    }
                }
            });
        }
    }

    @Override
    public void onStateChanged(String packageId, BasePackage.State state) {
        // A single package's state change refreshes the whole list, because filters such as My
        // purchases depend on package states.
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        refreshPackagesList();
                    }
                }
            });
        }
    }

    @Override
    public void onNewUpdate(String packageId) {
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        // An update does not change which packages match, so only the existing
                        // rows are redrawn.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onExecutorStateChanged() {
        if (isAdded() && !getActivity().isFinishing()
                && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        // Executor changes affect only the loading controls, not the list
                        // contents.
                        refreshLoadComponents();
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // When loadProducts returns false the swipe animation stops at once. Otherwise it keeps
        // running until refreshLoadComponents finds the manager idle.
        if (!StoreManager.getInstance().loadProducts()) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.frame_layout);
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onOperationFinished() {
        // Empty
    }

    @Override
    public void onOperationCanceled() {
        // Empty
    }

    @Override
    public void onOperationFailed() {
        // Only a failed operation is reported to the user; finished and canceled operations are
        // ignored.
        StoreUtils.showInstallationErrorDialog();
    }

}
