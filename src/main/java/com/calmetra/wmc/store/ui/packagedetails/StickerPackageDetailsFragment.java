/*
 * Shows a sticker package's details screen: a grid previewing its stickers, a progress label, and
 * one action button whose text, look, enabled state and click action follow the package's store
 * state. The three overrides share the inherited mPackage and the adapter field. setUIComponents
 * builds the grid and creates the adapter once a view exists. refreshUIData fills the label and
 * the adapter on the UI thread. refreshButtons reads the state from StoreManager and configures
 * the button. Clicks call back into StoreManager by package id.
 */
package com.calmetra.wmc.store.ui.packagedetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.CustomGridView;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.stickers.ui.StickersPreviewAdapter;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.StickerPackage;

import it.fastweb.tryllo.R;

import java.util.List;

public class StickerPackageDetailsFragment extends BasePackageDetailsFragment<StickerPackage> {

    /**
     * Adapter behind the sticker grid. It stays null until setUIComponents runs, and refreshUIData
     * uses it directly, so setUIComponents must be called first.
     */
    private StickersPreviewAdapter mAdapter;

    public static StickerPackageDetailsFragment newInstance(Intent intent) {
        StickerPackageDetailsFragment fragment = new StickerPackageDetailsFragment();
        // Hands the launching Intent to a setArguments overload that takes an Intent rather than
        // the usual Bundle.
        fragment.setArguments(intent);
        return fragment;
    }

    public StickerPackageDetailsFragment() {
        // TAG is an inherited field; refreshButtons uses it as the log tag for its warning.
        TAG = "StickerPackageDetailsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.store_sticker_package_details, container, false);
    }

    @Override
    protected void setUIComponents() {
        // Returns early, before the super call, when there is no activity or no inflated view,
        // since the grid lookup below needs both.
        if (getActivity() == null || getView() == null) {
            return;
        }

        super.setUIComponents();

        // The pixel size of this dimension resource is passed to the adapter as its size argument.
        int size = getResources().getDimensionPixelSize(2131231246);

        mAdapter = new StickersPreviewAdapter(getActivity(),
                R.layout.store_package_details_sticker_grid_item, size);
        //setup grid view
        CustomGridView gridView = (CustomGridView) getView().findViewById(R.id.grid);
        gridView.setAdapter(mAdapter);
        // With focus off and the grid disabled, it serves as a static preview that takes no focus
        // and reacts to no touches.
        gridView.setFocusable(false);
        gridView.setExpanded(true);
        gridView.setEnabled(false);
    }

    @Override
    protected void refreshUIData() {
        // Skips the refresh when the fragment has no activity, has no view or is not added.
        // Otherwise the work is posted with runOnUiThread, which runs it at once if already on the
        // UI thread.
        if (getActivity() == null || getView() == null || !isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Set progress
                TextView tvProgress = (TextView) getView().findViewById(R.id.progress);
                setProgressStatus(tvProgress);
                //Set stickers
                List<? extends Sticker> stickersList = mPackage.getStickers();
                // Replaces the adapter's items with the package's current sticker list, then
                // notifies it so the grid redraws with them.
                mAdapter.setItems(stickersList);
                mAdapter.notifyDataSetChanged();
            }
        });

    }
    @Override
    protected void refreshButtons() {
        //Bottom buttons
        TextView tvButtonLeft = (TextView) getView().findViewById(R.id.left);
        View tvButtonRight= getView().findViewById(R.id.right);
        // The state is looked up in StoreManager by package id, not read from mPackage itself.
        BasePackage.State state =
                StoreManager.getInstance().getPackageState(mPackage.getId());
        // Every branch, default included, hides the right button, so only the left button is ever
        // offered. The branches differ in its text, its selected look, whether it is enabled, and
        // what a click does.
        switch (state) {
            /*
             * While buying, show a non clickable cancel tvButton
             */
            case BUYING:
                // BUYING is the only state that calls disableHomeButton; every other branch calls
                // enableHomeButton.
                disableHomeButton();
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                tvButtonLeft.setText(R.string.store_action_cancel);
                // Disabled, so it reads Cancel but cannot be pressed; no listener is set in this
                // branch.
                tvButtonLeft.setEnabled(false);
                tvButtonRight.setVisibility(View.GONE);
                break;

            /*
             * In UI we consider the ANY intermedite state should
             * show a tvButton with text to perform a cancel operation
             */
            case PENDING_INSTALL:
            case INSTALLING:
                enableHomeButton();
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                tvButtonLeft.setText(R.string.store_action_cancel);
                tvButtonLeft.setEnabled(true);
                tvButtonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels by package id, the same call the non-mandatory UPDATING branch
                        // makes.
                        StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                    }
                });
                tvButtonRight.setVisibility(View.GONE);
                break;

            /*
             * While updating, show a tvButton to cancel the update,
             * unless the update is mandatory
             */
            case UPDATING:
                enableHomeButton();

                // For a mandatory update the left button is hidden too, so with both buttons gone
                // no action is offered until the state changes.
                if (mPackage.getMandatoryUpdate()) {
                    tvButtonLeft.setVisibility(View.GONE);
                } else {
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setSelected(true);
                    tvButtonLeft.setText(R.string.store_action_cancel);
                    tvButtonLeft.setEnabled(true);
                    tvButtonLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                        }
                    });
                }

                tvButtonRight.setVisibility(View.GONE);
                break;

            /*
             * In UI we consider the INSTALLED state should
             * show a tvButton to perform an UNINSTALL or UPDATE
             */
            case INSTALLED: {
                enableHomeButton();
                // Checked on each refresh. True shows Update with the selected look; false shows
                // Uninstall with the unselected look.
                boolean isUpdateAvailable =
                        StoreManager.getInstance().isUpdateAvailable(mPackage.getId());

                if (isUpdateAvailable) {
                    //If there is an update available let the user update
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setEnabled(true);
                    tvButtonLeft.setText(R.string.store_action_update);
                    tvButtonLeft.setSelected(true);

                    tvButtonLeft.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // This fragment is passed along with the id, as it also is for install
                            // and buy.
                            StoreManager.getInstance()
                                    .updatePackage(mPackage.getId(), StickerPackageDetailsFragment.this);
                        }
                    });
                    tvButtonRight.setVisibility(View.GONE);
                } else {
                    //If the package is already up to date let the user uninstall
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setEnabled(true);
                    tvButtonLeft.setText(R.string.store_action_uninstall);
                    tvButtonLeft.setSelected(false);

                    tvButtonLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreManager.getInstance().uninstallPackage(mPackage.getId());
                        }
                    });
                    tvButtonRight.setVisibility(View.GONE);
                }
            }
                break;

            /*
             * In UI we consider the ANY intermedite state should
             * show a non clickable tvButton with text grayed out.
             */
            case PENDING_UNINSTALL:
            case UNINSTALLING:
                enableHomeButton();
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(false);
                // While an uninstall is pending or running, the button keeps the Uninstall text
                // but is disabled and unselected.
                tvButtonLeft.setText(R.string.store_action_uninstall);
                tvButtonLeft.setEnabled(false);
                tvButtonRight.setVisibility(View.GONE);
                break;
            /*
             * In UI we consider the IDLE state should
             * show a tvButton to BUY or INSTALL the package depending on the product type.
             */
            case IDLE:
                enableHomeButton();
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                // Free packages show the install text and, on click, call installPackage. Others
                // show Buy and call buyPackage, which also takes the activity. The click rechecks
                // isFree rather than reusing the text choice.
                tvButtonLeft.setText((mPackage.isFree()
                        ? R.string.store_operation_desc_install
                        : R.string.store_action_buy));
                tvButtonLeft.setEnabled(true);
                tvButtonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPackage.isFree()) {
                            StoreManager.getInstance()
                                    .installPackage(mPackage.getId(), StickerPackageDetailsFragment.this);
                        } else {
                            StoreManager.getInstance()
                                    .buyPackage(getActivity(), mPackage.getId(),
                                            StickerPackageDetailsFragment.this);
                        }
                    }
                });
                tvButtonRight.setVisibility(View.GONE);
                break;
            default:
                enableHomeButton();
                // Any state not listed above logs a warning with TAG and hides both buttons.
                ReportManagerAPI.warn(TAG, "Unexpected state: " + state);
                tvButtonLeft.setVisibility(View.GONE);
                tvButtonRight.setVisibility(View.GONE);
                break;
        }
    }

}
