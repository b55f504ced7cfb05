/*
 * Renders a selfie-stickers package as a store list row and keeps it in step with the package
 * state held by the StoreManager singleton. Each bind fills the title, subtitle, preview, an
 * action button and a progress label; the button's text, enablement and click handler follow the
 * current state. While the package is pending install, installing or updating, the entry
 * subscribes itself to progress events, and each event for its package re-renders the progress
 * label on the UI thread. It unsubscribes once the package is installed or idle, or when the row
 * disappears.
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
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.store.ui.StoreFragment;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Entry which represents a {@link SelfieStickersPackage} in the store.
 */
public class SelfieStickerEntry extends BaseEntry<SelfieStickersPackage> implements IPackageInstallProgressListener {

    public SelfieStickerEntry(StoreFragment fragment, SelfieStickersPackage aPackage) {
        super(fragment, aPackage);
    }

    @Override
    protected View getEntryView(View convertView, LayoutInflater layoutInflater, ViewGroup parentViewGroup) {
        // A recycled row is reused as it is; a new one is inflated without attaching it to the
        // parent, since the list attaches the returned view itself.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.store_list_item, parentViewGroup, false);

        // Every widget below is set on each bind, so a recycled row stops showing the previous
        // package's data.
        final TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tvTitle);
        tvTitle.setText(StoreUtils.getTitle(mPackage));

        final TextView tvSubtitle = (TextView) ViewHolder.get(convertView, R.id.tvSubtitle);
        // The subtitle is the fixed label of the selfie-stickers type, not a per-package value.
        tvSubtitle.setText(StoreUtils.getLabel(BasePackage.Type.SELFIE_STICKERS));

        final TextView tvInfo = (TextView) ViewHolder.get(convertView, R.id.tvInfo);
        setInfoView(tvInfo);

        Bitmap iconThumbnail = StoreUtils.getThumbnailStore(mPackage);
        final ImageView ivPreview = (ImageView) ViewHolder.get(convertView, R.id.ivPreview);
        ivPreview.setImageBitmap(iconThumbnail);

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
        // The state is read fresh from StoreManager on every bind rather than kept in the entry,
        // so each rebind reflects the latest state.
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            // During a purchase the button reads cancel but is disabled, so no cancel is offered
            // until installation starts.
            case BUYING:
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.store_action_cancel);
                tvInfo.setEnabled(false);
                break;
            case PENDING_INSTALL:
            case INSTALLING:
                // Lets onProgressUpdated refresh the label; the matching unsubscribe happens in
                // the INSTALLED and IDLE branches and in doOnEntryDisappeared.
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
                // A mandatory update offers no cancel, so the button is hidden entirely rather
                // than disabled.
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
                // Installation is over, so progress events are no longer needed.
                StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
                // An installed package offers an update when one is available, and uninstall
                // otherwise.
                if (StoreManager.getInstance().isUpdateAvailable(mPackage.getId())) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setEnabled(true);
                    tvInfo.setText(R.string.store_action_update);
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This entry is passed as the operation callback for the update.
                            StoreManager.getInstance().updatePackage(mPackage.getId(), SelfieStickerEntry.this);
                        }
                    });
                } else {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setEnabled(true);
                    tvInfo.setText(R.string.store_action_uninstall);
                    tvInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreManager.getInstance().uninstallPackage(mPackage.getId());
                        }
                    });
                }
                break;
            case PENDING_UNINSTALL:
            case UNINSTALLING:
                // The uninstall label stays but is disabled, so no second action can start until
                // the state changes.
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.store_action_uninstall);
                tvInfo.setEnabled(false);
                break;
            case IDLE:
                StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
                tvInfo.setVisibility(View.VISIBLE);
                // Free packages show the localized free label and paid ones the package's price
                // string; getActivity must be non-null here.
                tvInfo.setText(mPackage.isFree() ? mFragment.getActivity().getString(R.string.store_action_free) : mPackage.getPrice());
                tvInfo.setEnabled(true);
                tvInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is made at click time: a free package installs directly,
                        // otherwise a purchase starts through the activity, with this entry as
                        // callback in both cases.
                        if (mPackage.isFree()) {
                            StoreManager.getInstance().installPackage(mPackage.getId(), SelfieStickerEntry.this);
                        } else {
                            StoreManager.getInstance().buyPackage(mFragment.getActivity(), mPackage.getId(), SelfieStickerEntry.this);
                        }
                    }
                });
                break;
            default:
                // A state not handled above hides the button and is logged.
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
                // No progress is known while buying or waiting to install, so a fixed 0% is shown.
                tvProgress.setText("0%");
                break;
            case UPDATING:
            case INSTALLING:
                // The percentage comes from StoreManager; for example, a reported 42 becomes
                // "42%".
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
        // Returns 2, which keeps selfie-sticker rows apart from sticker rows, which return 1.
        return ENTRY_TYPE_SELFIE_STICKERS;
    }

    @Override
    protected void doOnEntryDisappeared() {
        super.doOnEntryDisappeared();
        // Stops progress events once the row is gone; by now mView is already null.
        StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
    }

    @Override
    public void onProgressUpdated(String id, int progress) {
        // Validates that the package installing is the one that this entry represents
        if (mPackage.getId().equals(id)) {
            // Nothing is posted when the fragment is detached or its activity is finishing.
            if (mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
                // View changes must run on the UI thread, whatever thread delivered the event.
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The row may have disappeared between posting and running, so mView is
                        // checked inside the runnable.
                        if (mView != null) {
                            TextView tvProgress = (TextView) ViewHolder.get(mView, R.id.tvProgress);
                            // Only the label is refreshed; the progress argument goes unused
                            // because state and percentage are re-read from StoreManager, and the
                            // action button changes only on the next bind.
                            setProgressStatus(tvProgress);
                        }
                    }
                });
            }
        }
    }
}
