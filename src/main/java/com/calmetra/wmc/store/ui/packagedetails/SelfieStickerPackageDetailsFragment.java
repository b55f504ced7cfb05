/*
 * Details screen for selfie sticker packages. On top of the shared fields it shows a preview grid
 * of the package's stickers, refreshes the progress text and grid, and maps the package state onto
 * the left action button; the right button is hidden in every state. The button clicks call
 * StoreManager to cancel, update, uninstall, install or buy. Install, update and buy pass this
 * fragment as the operation callback, so failures reach onOperationFailed in the base class.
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
import com.calmetra.wmc.store.entities.SelfieStickersPackage;

import it.fastweb.tryllo.R;

import java.util.List;

public class SelfieStickerPackageDetailsFragment
        extends BasePackageDetailsFragment<SelfieStickersPackage>
{

    /**
     * The base class later reads the package ID from getArguments(), so the Intent handed in must
     * carry that extra.
     */
    public static SelfieStickerPackageDetailsFragment newInstance(final Intent intent)
    {
        // Store package id
        SelfieStickerPackageDetailsFragment fragment = new SelfieStickerPackageDetailsFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private StickersPreviewAdapter mAdapter;

    public SelfieStickerPackageDetailsFragment()
    {
        // Set in the constructor so the base-class logs name this subclass.
        TAG = "SelfieStickerPackageDetailsFragment";
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.store_sticker_package_details, container, false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Override Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setUIComponents()
    {
        // Checked here as well as in the base class, so the adapter is never built when there is
        // no view to hold the grid.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // Call super's method to set common UI components
        super.setUIComponents();

        // Set sticker box size
        int itemSize = getResources().getDimensionPixelSize(R.dimen.selfie_sticker_item_size);
        // The adapter is created empty here. refreshUIData fills it, and it relies on this having
        // run first: onActivityCreated precedes onResume.
        mAdapter = new StickersPreviewAdapter(getActivity(),
                                              R.layout.store_package_details_sticker_grid_item,
                                              itemSize);
        CustomGridView gridView = (CustomGridView)getView().findViewById(R.id.stickers_grid);
        gridView.setAdapter(mAdapter);
        // Not focusable and disabled, so the grid acts only as a preview and never takes input.
        gridView.setFocusable(false);
        gridView.setExpanded(true);
        gridView.setEnabled(false);
    }

    @Override
    protected void refreshUIData()
    {
        // Skips the refresh while the fragment is detached or has no view, because the runnable
        // reads both.
        if (getActivity() == null || getView() == null || !isAdded()) {
            return;
        }

        // When already on the UI thread, runOnUiThread runs this at once instead of posting it.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Update progress
                TextView tvProgress = (TextView)getView().findViewById(R.id.progress);
                setProgressStatus(tvProgress);

                // Add stickers to adapter
                List<? extends Sticker> stickersList = mPackage.getSelfieStickers();
                mAdapter.setItems(stickersList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows one action per state on the left button and hides the right one. The view is read
     * without a null check, so callers must have a view; onResume and the base-class runnables do.
     */
    @Override
    protected void refreshButtons()
    {
        TextView tvButtonLeft = (TextView)getView().findViewById(R.id.button_left);
        View tvButtonRight = getView().findViewById(R.id.button_right);

        // Update the buttons according to the package's state
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            // While buying, Cancel is shown but disabled, so a purchase in progress cannot be
            // canceled from here.
            case BUYING:
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                tvButtonLeft.setText(R.string.store_action_cancel);
                tvButtonLeft.setEnabled(false);

                tvButtonRight.setVisibility(View.GONE);
                break;

            // Pending or running installs can be canceled through StoreManager.
            case PENDING_INSTALL:
            case INSTALLING:
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                tvButtonLeft.setText(R.string.store_action_cancel);
                tvButtonLeft.setEnabled(true);
                tvButtonLeft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                    }
                });

                tvButtonRight.setVisibility(View.GONE);
                break;

            case UPDATING:
                // A mandatory update has no Cancel option; an optional one can be canceled the
                // same way as an install.
                if (mPackage.getMandatoryUpdate()) {
                    // Hide
                    tvButtonLeft.setVisibility(View.GONE);
                } else {
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setSelected(true);
                    tvButtonLeft.setText(R.string.store_action_cancel);
                    tvButtonLeft.setEnabled(true);
                    // Set click listener
                    tvButtonLeft.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                        }
                    });
                }

                tvButtonRight.setVisibility(View.GONE);
                break;

            case INSTALLED:
                // An available update replaces Uninstall with Update. Update is drawn selected and
                // Uninstall unselected.
                if (StoreManager.getInstance().isUpdateAvailable(mPackage.getId())) {
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setEnabled(true);
                    tvButtonLeft.setText(R.string.store_action_update);
                    tvButtonLeft.setSelected(true);
                    tvButtonLeft.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            StoreManager.getInstance().updatePackage(mPackage.getId(), SelfieStickerPackageDetailsFragment.this);
                        }
                    });

                    tvButtonRight.setVisibility(View.GONE);
                } else {
                    tvButtonLeft.setVisibility(View.VISIBLE);
                    tvButtonLeft.setEnabled(true);
                    tvButtonLeft.setText(R.string.store_action_uninstall);
                    tvButtonLeft.setSelected(false);
                    tvButtonLeft.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            StoreManager.getInstance().uninstallPackage(mPackage.getId());
                        }
                    });

                    tvButtonRight.setVisibility(View.GONE);
                }
                break;

            // While uninstalling, the Uninstall label stays visible but disabled.
            case PENDING_UNINSTALL:
            case UNINSTALLING:
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(false);
                tvButtonLeft.setText(R.string.store_action_uninstall);
                tvButtonLeft.setEnabled(false);

                tvButtonRight.setVisibility(View.GONE);
                break;

            case IDLE:
                tvButtonLeft.setVisibility(View.VISIBLE);
                tvButtonLeft.setSelected(true);
                // Free packages show the install label and paid ones the buy label. The click
                // handler checks isFree again when pressed to choose between installing and
                // buying.
                tvButtonLeft.setText(mPackage.isFree() ?
                                     R.string.store_operation_desc_install :
                                     R.string.store_action_buy);
                tvButtonLeft.setEnabled(true);
                // Set click listener
                tvButtonLeft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mPackage.isFree()) {
                            StoreManager.getInstance()
                                        .installPackage(mPackage.getId(), SelfieStickerPackageDetailsFragment.this);
                        } else {
                            // Buying needs the activity as well as the package ID, unlike install.
                            StoreManager.getInstance()
                                        .buyPackage(getActivity(),
                                                    mPackage.getId(),
                                                    SelfieStickerPackageDetailsFragment.this);
                        }
                    }
                });

                tvButtonRight.setVisibility(View.GONE);
                break;

            // Any state not listed hides both buttons and logs a warning.
            default:
                ReportManagerAPI.warn(TAG, "Unexpected state: " + state);
                tvButtonLeft.setVisibility(View.GONE);
                tvButtonRight.setVisibility(View.GONE);
                break;
        }
    }
}
