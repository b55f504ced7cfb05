/*
 * Renders a sticker package as a store list row, driven by the package state that the StoreManager
 * singleton reports. Each bind sets the title, the type label, the preview, a state-dependent
 * action button and a progress label. While the package is pending install, installing or
 * updating, the entry listens for progress events and redraws only the percentage on the UI
 * thread. Purchase, install and update requests pass the fragment as their operation callback.
 * Listening stops when the package is installed or idle, or when the row disappears.
 */
package com.calmetra.wmc.store.ui.entries;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.store.ui.StoreFragment;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Entry which represents a {@link StickerPackage} in the store.
 */
public class StickerEntry extends BaseEntry<StickerPackage> implements IPackageInstallProgressListener {

    public StickerEntry(StoreFragment fragment, StickerPackage aPackage) {
        super(fragment, aPackage);
    }

    @Override
    protected View getEntryView(View convertView, LayoutInflater layoutInflater, ViewGroup parentViewGroup) {
        // Reuses the recycled row when given one; otherwise inflates a fresh row unattached,
        // leaving attachment to the list.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.store_list_item, parentViewGroup, false);

        // Title
        final TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tvTitle);
        // Each widget is rewritten on every bind, so nothing from a previously bound package
        // survives recycling.
        tvTitle.setText(StoreUtils.getTitle(mPackage));

        // Subtitle label
        final TextView tvSubtitle = (TextView) ViewHolder.get(convertView, R.id.tvSubtitle);
        tvSubtitle.setText(StoreUtils.getLabel(BasePackage.Type.STICKERS));

        // Details
        final TextView tvInfo = (TextView) ViewHolder.get(convertView, R.id.tvInfo);
        setInfoView(tvInfo);

        // Preview image
        Bitmap iconThumbnail = StoreUtils.getThumbnailStore(mPackage);
        final ImageView ivPreview = (ImageView) ViewHolder.get(convertView, R.id.ivPreview);
        // The thumbnail is looked up per bind rather than cached in the entry.
        ivPreview.setImageBitmap(iconThumbnail);

        // Progress
        TextView tvProgress = (TextView) ViewHolder.get(convertView, R.id.tvProgress);
        setProgressStatus(tvProgress);

        return convertView;
    }

    /**
     * Configures the information view according to the package install state.
     *
     * @param tvInfo view to configure
     */
    private void setInfoView(TextView tvInfo) {
        // State is not cached; each bind asks StoreManager, so the button matches the state at
        // bind time.
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            case BUYING:
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.store_action_cancel);
                // While buying, cancel is shown but not clickable.
                tvInfo.setEnabled(false);
                break;
            case PENDING_INSTALL:
            case INSTALLING:
                // Progress events are needed only in this branch and UPDATING; INSTALLED, IDLE and
                // row disappearance unsubscribe again.
                StoreManager.getInstance().subscribePackageInstallProgressEvents(this);
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.store_action_cancel);
                tvInfo.setEnabled(true);
                tvInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                    }
                });
                break;
            case UPDATING:
                StoreManager.getInstance().subscribePackageInstallProgressEvents(this);
                // A mandatory update cannot be cancelled from here, so the button is hidden.
                if (mPackage.getMandatoryUpdate()) {
                    tvInfo.setVisibility(View.GONE);
                } else {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(R.string.store_action_cancel);
                    tvInfo.setEnabled(true);
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreManager.getInstance().cancelPackageInstallation(mPackage.getId());
                        }
                    });
                }
                break;
            case INSTALLED:
                // Installation has finished, so progress listening ends.
                StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
                if (StoreManager.getInstance().isUpdateAvailable(mPackage.getId())) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setEnabled(true);
                    tvInfo.setText(R.string.store_action_update);
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The fragment, not this entry, is passed as the operation callback
                            // for the update.
                            StoreManager.getInstance().updatePackage(mPackage.getId(), mFragment);
                        }
                    });
                } else {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setEnabled(true);
                    tvInfo.setText(R.string.store_action_uninstall);
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uninstall takes only the id; no callback is passed.
                            StoreManager.getInstance().uninstallPackage(mPackage.getId());
                        }
                    });
                }
                break;
            case PENDING_UNINSTALL:
            case UNINSTALLING:
                // The label stays visible but is disabled until uninstalling finishes.
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.store_action_uninstall);
                tvInfo.setEnabled(false);
                break;
            case IDLE:
                StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
                tvInfo.setVisibility(View.VISIBLE);
                // Free packages show the localized free label, paid ones the price string; this
                // dereferences getActivity, which must be non-null.
                tvInfo.setText(mPackage.isFree() ? mFragment.getActivity().getString(R.string.store_action_free) : mPackage.getPrice());
                tvInfo.setEnabled(true);
                tvInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Free is checked again at click time: free installs directly, paid starts
                        // a purchase through the activity; the fragment is the callback either
                        // way.
                        if (mPackage.isFree()) {
                            StoreManager.getInstance().installPackage(mPackage.getId(), mFragment);
                        } else {
                            StoreManager.getInstance().buyPackage(mFragment.getActivity(), mPackage.getId(), mFragment);
                        }
                    }
                });
                break;
            default:
                // A state not listed above hides the button and is logged.
                ReportManagerAPI.warn("StickerEntry", "Unexpected state: " + state);
                tvInfo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Configures the view which presents the package progress status according to its current install state.
     *
     * @param tvProgress view to configure
     */
    private void setProgressStatus(TextView tvProgress) {
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            case BUYING:
            case PENDING_INSTALL:
                tvProgress.setVisibility(View.VISIBLE);
                // Before installation begins the label shows a fixed 0%.
                tvProgress.setText("0%");
                break;
            case UPDATING:
            case INSTALLING:
                // The percentage is re-queried from StoreManager; for example, 75 is shown as
                // "75%".
                int progress = StoreManager.getInstance().getPackageInstallProgress(mPackage.getId());
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(progress + "%");
                break;
            case INSTALLED:
            case PENDING_UNINSTALL:
            case UNINSTALLING:
            case IDLE:
                // States without a transfer in progress hide the label.
                tvProgress.setVisibility(View.GONE);
                break;
            default:
                ReportManagerAPI.warn("StickerEntry", "Unexpected state: " + state);
                tvProgress.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getViewType() {
        // Returns 1, distinct from the selfie-sticker type 2.
        return ENTRY_TYPE_STICKER;
    }

    @Override
    protected void doOnEntryDisappeared() {
        super.doOnEntryDisappeared();
        // Stops progress events for a row that is no longer shown; onEntryDisappeared has already
        // cleared mView.
        StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
    }

    @Override
    public void onProgressUpdated(String id, int progress) {
        // Validates that the package installing is the one that this entry represents
        if (mPackage.getId().equals(id)) {
            // No refresh is posted when the fragment is detached or its activity is finishing.
            if (mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
                // View updates must run on the UI thread regardless of the thread that delivered
                // the event.
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The entry may have disappeared before the runnable runs, so mView is
                        // checked again here.
                        if (mView != null) {
                            // Looks the label up directly in the stored row view.
                            TextView tvProgress = (TextView) mView.findViewById(R.id.tvProgress);
                            // Only the percentage is redrawn, and the progress argument is not
                            // used because state and progress are re-read from StoreManager.
                            setProgressStatus(tvProgress);
                        }
                    }
                });
            }
        }
    }
}
