/*
 * Shows installed sticker and selfie-sticker packages next to a horizontal strip of recently used
 * stickers, and returns the chosen sticker to the calling activity as its result. Views are wired
 * once in onActivityCreated. Between onResume and onPause the fragment listens to StoreManager
 * list and state events, and each relevant event reruns refreshUIData on the UI thread. Tapping a
 * package opens its details screen with request code 22, and an OK result from it is forwarded
 * unchanged to the caller. Tapping a recent sticker records it as recent and finishes with
 * file-path extras.
 */
package com.calmetra.wmc.stickers.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.PackageFilter;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageListListener;
import com.calmetra.wmc.store.cb.IPackageStateListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Screen for visualizing all the installed stickers packages
 */
public class StickerPackagesListFragment extends BaseFragment implements IPackageListListener,
                                                                         IPackageStateListener {

    // Adapter for the list
    private StickersRecentAdapter mRecentStickersAdapter;
    // Adapter for the stickers packages
    private StickerPackagesListAdapter mAdapter;

    /**
     * Default constructor
     */
    public StickerPackagesListFragment() {
        TAG = "StickerPackagesListFragment";
    }

    /**
     * 获取 StickerPackagesListFragment 实例
     *
     * @param intent Intent
     * @return StickerPackagesListFragment 实例
     */
    public static StickerPackagesListFragment newInstance(Intent intent) {
        StickerPackagesListFragment fragment = new StickerPackagesListFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stickers_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Setup runs here rather than in onCreateView because it looks up the action bar and the
        // recent strip in the activity's layout, which exists only once the activity is created.
        setupUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These subscriptions pair with the unsubscriptions in onPause, so store events arrive
        // only while the fragment is resumed; the refresh that follows picks up any change made
        // while it was paused.
        StoreManager.getInstance().subscribePackageListEvents(this);
        StoreManager.getInstance().subscribePackageStateEvents(this);

        refreshUIData();
    }

    @Override
    public void onPause() {
        StoreManager.getInstance().unsubscribePackageStateEvents(this);
        StoreManager.getInstance().unsubscribePackageListEvents(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.debug("StickerListFragment", "onActivityResult. requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);

        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and only while still attached; any other result
        // leaves this screen open.
        if (resultCode == Activity.RESULT_OK && getActivity() != null) {
            switch (requestCode) {
                // Sticker details request
                case 22:
                    // The details screen's data is passed straight through to this activity's
                    // caller, and the activity then closes.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                    break;
            }
        }
    }

    /**
     * Setup the UI components
     */
    private void setupUIComponents() {
        // With no view or activity nothing is wired, and the two adapters that refreshUIData
        // relies on are not created.
        if (getView() == null || getActivity() == null) {
            return;
        }

        addActionbar();

        mAdapter = new StickerPackagesListAdapter(getActivity());

        ListView listView = (ListView) getView().findViewById(R.id.lv_stickers);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                BasePackage item = mAdapter.getItem(position);
                Intent intent = IntentCreator.Store.openStickerDetails(getActivity(), item.getId());
                // Request code 22 links this launch to the case handled in onActivityResult.
                startActivityForResult(intent, 22);
            }
        });

        mRecentStickersAdapter = new StickersRecentAdapter(getActivity());

        // List with the Recent Stickers
        HorizontalListView recentStickersListView = (HorizontalListView) getActivity().findViewById(R.id.listViewRecentStickers);
        recentStickersListView.setAdapter(mRecentStickersAdapter);
        recentStickersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sticker sticker = mRecentStickersAdapter.getItem(position);
                // Picking a recent sticker ends the screen at once, with no details screen in
                // between.
                setResult(sticker);
            }
        });
    }

    /**
     * Sets the ActionBar
     */
    private void addActionbar() {
        ActionBar actionbar = (ActionBar) getActivity().findViewById(R.id.actionBar);
        actionbar.setDisplayOptions(35);

        actionbar.setBackAction(new Action("Back").setTitle(R.string.stickers).setAction(new Action.IAction() {

            @Override
            public void execute() {
                // Back finishes without calling setResult, so the caller does not receive
                // RESULT_OK from this path.
                getActivity().finish();
            }
        }));

        // The action is added only when hasGetMoreButton holds; otherwise the bar shows just the
        // back action.
        if (hasGetMoreButton()) {
            actionbar.newActionsTransaction().addAction(getActionGetMore()).commit();
        }
    }

    /**
     * Button to show the Store Activity
     */
    private Action getActionGetMore() {
        return new Action("Get more").setTitle(R.string
                .stickers_get_more).setShowWithText(true).setAction(new Action.IAction() {
            @Override
            public void execute() {
                startActivity(IntentCreator.Store.openStore(getActivity()));
            }
        });
    }

    /**
     * Defines if the "Get more" button should be shown or not
     *
     * @return True if the "Get more" button should be shown, false otherwise
     */
    private boolean hasGetMoreButton() {
        // All three checks must pass: the Store module is enabled, the store catalogue URL is
        // non-empty, and the Store flag show_get_more_stickers is on. For example, an empty URL
        // hides the button even when both flags are set.
        return ModuleManager.getInstance().isModuleEnabled("Store") && !TextUtils.isEmpty(ConfigurationCache.INSTANCE.getStoreCatalogueUrl()) && ModuleManager.getInstance().isBoolArgumentEnabled("Store", "show_get_more_stickers");
    }

    /**
     * Defines the result to be returned by the Activity
     *
     * @param sticker Selected sticker
     */
    private void setResult(Sticker sticker) {
        // The sticker is recorded as recent with StoreManager before the result intent is built.
        StoreManager.getInstance().addRecentSticker(sticker);

        Intent result = new Intent();

        // The selfie flag is added only for SelfieSticker instances; for any other sticker the
        // extra is absent rather than false.
        if (sticker instanceof SelfieSticker) {
            result.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", true);
        }

        // When the sticker has no preview URL, the preview extra is left out entirely.
        if (sticker.getPreviewUrl() != null) {
            result.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW",
                    StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false).getPath());
        }

        // The installed file of the sticker's URL is preferred; when no URL is set, the Emoticon
        // path is sent under the same extra.
        if (sticker.getUrl() != null) {
            result.putExtra("it.fastweb.tryllo.intent.extra.STICKER",
                    StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getUrl(), false).getPath());
        } else {
            result.putExtra("it.fastweb.tryllo.intent.extra.STICKER", sticker.getPath());
        }

        // The result is set before finish so the caller receives RESULT_OK with these extras.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    /**
     * Refreshes the data shown on the UI
     */
    private void refreshUIData() {
        // Without a view there is nothing to update; this also covers posted refreshes that run
        // after the view is gone.
        if (getView() == null) {
            return;
        }
        // Only installed packages of the two sticker types are requested, which are exactly the
        // types StickerPackagesListAdapter draws without throwing.
        PackageFilter filter = new PackageFilter().addState(BasePackage.State.INSTALLED)
                                                  .addType(BasePackage.Type.STICKERS)
                                                  .addType(BasePackage.Type.SELFIE_STICKERS);

        List<BasePackage> stickers = StoreManager.getInstance().getPackages(filter);
        mAdapter.setItems(stickers);
        mAdapter.notifyDataSetChanged();

        View progressBar = getView().findViewById(R.id.progressBar);
        View noStickers = getView().findViewById(R.id.tv_stickers_empty);
        View listView = getView().findViewById(R.id.lv_stickers);

        // There are three display states. Packages present show the list. No packages while the
        // store is loading show the progress bar. No packages with no load running show the empty
        // text and ask StoreManager to loadProducts.
        if (!stickers.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            noStickers.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else if (StoreManager.getInstance().isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
            noStickers.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            noStickers.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            StoreManager.getInstance().loadProducts();
        }

        // The recent strip is refreshed in every branch, whatever the package list state.
        refreshRecentStickers();
    }

    /**
     * Refreshes the Recent Stickers UI list
     */
    private void refreshRecentStickers() {
        List<Sticker> stickers = StoreManager.getInstance().getRecentStickers();
        mRecentStickersAdapter.setItems(stickers);

        TextView tvStickersEmpty = (TextView) getActivity().findViewById(R.id.tv_recent_stickers_empty);
        // With no recent stickers the placeholder text is set and shown; otherwise it is hidden.
        if (stickers.isEmpty()) {
            tvStickersEmpty.setText(R.string.style_no_recent_stickers);
            tvStickersEmpty.setVisibility(View.VISIBLE);
        } else {
            tvStickersEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPackageListChanged() {
        if (getActivity() != null && getView() != null && isAdded()) {
            // The refresh is posted with runOnUiThread because StickerPackagesListAdapter.setItems
            // throws when it is not called on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUIData();
                }
            });
        }
    }

    @Override
    public void onStateChanged(String productId, BasePackage.State state) {
        // Only moves to INSTALLED matter, since only installed packages are listed, and the
        // activity must not be finishing. These checks run when the event arrives; refreshUIData
        // checks getView again when the posted runnable runs.
        if (state == BasePackage.State.INSTALLED && getActivity() != null && !getActivity()
                .isFinishing() && getView() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUIData();
                }
            });
        }
    }
}
