/*
 * Shows the details of one store package, looked up by an ID from the fragment arguments, and
 * keeps its buttons and progress text in step with StoreManager events while the fragment is
 * resumed. onActivityCreated resolves the package and fills the shared views once. onResume
 * subscribes to state events, plus either install-progress or update events depending on the
 * current state, then asks the subclass to refresh. State, update and progress callbacks adjust
 * those subscriptions and post view work through runOnUiThread. onPause drops all four kinds of
 * subscription. Subclasses supply the layout, refreshUIData and refreshButtons.
 */
package com.calmetra.wmc.store.ui.packagedetails;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.cb.IPackageStateListener;
import com.calmetra.wmc.store.cb.IPackageUpdateListener;
import com.calmetra.wmc.store.entities.BasePackage;

import it.fastweb.tryllo.R;

/**
 * T narrows mPackage to the concrete package type the subclass works with, such as
 * SelfieStickersPackage.
 */
public abstract class BasePackageDetailsFragment<T extends BasePackage>
        extends BaseFragment
        implements IPackageInstallProgressListener, IPackageOperationCallback, IPackageStateListener,
        IPackageUpdateListener
{

    /**
     * Set once in onActivityCreated from StoreManager. It stays null when the ID is empty or the
     * lookup fails, and in both of those cases the activity is finished.
     */
    protected T mPackage;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Reads the same extra key that PackageDetailsActivity reads from its Intent, so the
        // arguments must carry the launching Intent's extras.
        String packageId = getArguments().getString("it.fastweb.tryllo.intent.extra.PACKAGE_ID");
        if (TextUtils.isEmpty(packageId)) {
            ReportManagerAPI.error(TAG,
                                   "onActivityCreated. " + "Invalid package ID. packageId=" + packageId);
            getActivity().finish();
        } else {
            // Type erasure makes this cast unchecked, so nothing verifies here that the package
            // really is a T. The activity picks the fragment subclass from the package type to
            // keep the two matched.
            mPackage = (T)StoreManager.getInstance().getPackageById(packageId);
            if (mPackage == null) {
                ReportManagerAPI
                        .error(TAG, "makeFragment. " + "Invalid package. mPackage=" + mPackage);
                getActivity().finish();
            } else {
                ReportManagerAPI.debug(TAG, "Showing package details: " + mPackage);
                // View fields are filled only after the package has been found, because every
                // lookup below dereferences mPackage.
                setUIComponents();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // State events are subscribed on every resume. onStateChanged then adds or drops the
        // narrower subscriptions as the package moves between states.
        StoreManager.getInstance().subscribePackageStateEvents(this);

        // Picks the extra subscription from the current state. INSTALLING or UPDATING listens for
        // progress, INSTALLED listens for new updates, and any other state adds nothing.
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            case INSTALLING:
            case UPDATING:
                StoreManager.getInstance().subscribePackageInstallProgressEvents(this);
                break;

            case INSTALLED:
                StoreManager.getInstance().subscribePackageUpdateEvents(this);
                break;
        }

        // The refresh runs after subscribing, so the screen shows the current state even if no
        // event arrives.
        refreshUIData();
        refreshButtons();
    }

    @Override
    public void onPause()
    {
        // Unsubscribes all four unconditionally, whichever were actually added. The
        // operation-callback removal covers the fragment that the subclass buttons hand to
        // StoreManager's install, update and buy calls.
        StoreManager.getInstance().unsubscribePackageStateEvents(this);
        StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
        StoreManager.getInstance().unsubscribePackageUpdateEvents(this);
        StoreManager.getInstance().unsubscribePackageOperationCallbacks(this);

        super.onPause();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Abstract Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    abstract protected void refreshUIData();

    /**
     * Called from onResume and, through runOnUiThread, from onStateChanged and onNewUpdate. It
     * must reflect StoreManager's current state for mPackage.
     */
    abstract protected void refreshButtons();

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setUIComponents()
    {
        // Returns early while there is no activity or view, because the action bar and every text
        // view below come from them.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // Add action bar
        addActionbar();

        // The thumbnail, title and description come through StoreUtils rather than directly from
        // the package fields.
        Bitmap bitmap = StoreUtils.getThumbnailStore(mPackage);
        ImageView ivPreview = (ImageView)getView().findViewById(R.id.preview);
        ivPreview.setImageBitmap(bitmap);

        TextView tvTitle = (TextView)getView().findViewById(R.id.title);
        tvTitle.setText(StoreUtils.getTitle(mPackage));

        TextView tvVendor = (TextView)getView().findViewById(R.id.vendor);
        // The vendor line is hidden entirely when there is no vendor name, instead of showing only
        // the prefix.
        if (!TextUtils.isEmpty(mPackage.getVendorName())) {
            tvVendor.setText(getString(R.string.store_vendor_prefix, mPackage.getVendorName()));
        } else {
            tvVendor.setVisibility(View.GONE);
        }

        TextView tvPrice = (TextView)getView().findViewById(R.id.price);
        tvPrice.setText(getPrice());
        // Preloaded packages show their price label disabled.
        tvPrice.setEnabled(!mPackage.isPreloaded());

        TextView tvDescription = (TextView)getView().findViewById(R.id.description);
        // The description is hidden when the package has no descriptions at all.
        if (!mPackage.getDescriptions().isEmpty()) {
            tvDescription.setText(StoreUtils.getDescription(mPackage));
        } else {
            tvDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Paid packages return their own price string. Free preloaded ones return "", and free ones
     * that are not preloaded return the localized free label. For example, isFree false gives
     * getPrice(), while isFree true with isPreloaded true gives an empty label.
     */
    private String getPrice()
    {
        return !mPackage.isFree() ? mPackage.getPrice() : mPackage.isPreloaded() ? "" :
                                                          WmcApplication.getContext()
                                                                  .getString(R.string.store_action_free);
    }

    /**
     * Sets the given progress view from StoreManager's current state. A percentage is shown only
     * while buying, pending install, installing or updating, and the view is hidden otherwise.
     */
    protected void setProgressStatus(TextView tvProgress)
    {
        BasePackage.State state = StoreManager.getInstance().getPackageState(mPackage.getId());
        switch (state) {
            case INSTALLING:
            case UPDATING:
                // The percentage comes from StoreManager, so a value of 42 shows as "42%".
                int progress = StoreManager.getInstance().getPackageInstallProgress(mPackage.getId());
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(progress + "%");
                break;

            case INSTALLED:
            case PENDING_UNINSTALL:
            case UNINSTALLING:
            case IDLE:
                tvProgress.setVisibility(View.GONE);
                break;

            // No install progress exists yet in these states, so a fixed 0% is shown.
            case BUYING:
            case PENDING_INSTALL:
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText("0%");
                break;

            // Any state not listed hides the view and logs a warning.
            default:
                ReportManagerAPI.warn(TAG, "Unexpected state: " + state);
                tvProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The back action closes the whole host activity rather than popping a fragment.
     */
    private Action getBackAction()
    {
        return new Action("Back").setTitle(R.string.store_package_details_title)
                                 .setAction(new Action.IAction()
                                 {
                                     @Override
                                     public void execute()
                                     {
                                         getActivity().finish();
                                     }
                                 });
    }

    /**
     * Clears the action bar's back action; enableHomeButton restores it. These are for subclasses
     * that need to block leaving the screen.
     */
    protected void disableHomeButton()
    {
        ActionBar actionbar = (ActionBar)getActivity().findViewById(R.id.actionbar);
        actionbar.setBackAction(null);
    }

    protected void enableHomeButton()
    {
        ActionBar actionbar = (ActionBar)getActivity().findViewById(R.id.actionbar);
        actionbar.setBackAction(getBackAction());
    }

    /**
     * Runs once from setUIComponents and installs the back action that closes the activity.
     */
    private void addActionbar()
    {
        // Get current actionbar
        ActionBar actionbar = (ActionBar)getActivity().findViewById(R.id.actionbar);
        // Set display options
        actionbar.setDisplayOptions(33);
        // Set home action
        actionbar.setBackAction(getBackAction());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface Implementation
    /////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////
    // IPackageStateListener
    ///////////////////////////////////////////////////

    @Override
    public void onStateChanged(final String id, final BasePackage.State state)
    {
        ReportManagerAPI.debug(TAG, "onStateChanged. id=" + id + "; state=" + state);

        // Events arrive for every package, so only those for mPackage are handled.
        if (!id.equals(mPackage.getId())) {
            return;
        }

        // Subscriptions follow the new state: progress while installing or updating, update events
        // once installed, and neither of them in any other state.
        switch (state) {
            case INSTALLING:
            case UPDATING:
                StoreManager.getInstance().subscribePackageInstallProgressEvents(this);
                break;

            case INSTALLED:
                StoreManager.getInstance().subscribePackageUpdateEvents(this);
                break;

            default:
                StoreManager.getInstance().unsubscribePackageInstallProgressEvents(this);
                StoreManager.getInstance().unsubscribePackageUpdateEvents(this);
                break;
        }

        // The subscriptions above are still adjusted when the activity is gone or finishing; only
        // the view refresh is skipped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The view can be destroyed between posting and running, so it is checked again
                // inside the runnable.
                if (getView() == null) {
                    return;
                }
                refreshButtons();
                TextView tvProgress = (TextView)getView().findViewById(R.id.progress);
                setProgressStatus(tvProgress);
            }
        });
    }

    ///////////////////////////////////////////////////
    // IPackageUpdateListener
    ///////////////////////////////////////////////////

    @Override
    public void onNewUpdate(String id)
    {
        ReportManagerAPI.debug(TAG, "onNewUpdate");
        // Update notices for other packages are ignored. A matching one only redraws the buttons,
        // so INSTALLED can switch to the update action.
        if (!id.equals(mPackage.getId())) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getView() == null) {
                    return;
                }
                refreshButtons();
            }
        });
    }

    ///////////////////////////////////////////////////
    // IPackageInstallProgressListener
    ///////////////////////////////////////////////////

    @Override
    public void onProgressUpdated(String id, int progress)
    {
        ReportManagerAPI.debug(TAG, "onProgressUpdated. id=" + id + "; progress=" + progress);
        if (!id.equals(mPackage.getId())) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The runnable reads progress from StoreManager again instead of capturing the parameter,
        // so it shows the latest value when it runs.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getView() == null) {
                    return;
                }
                TextView tvProgress = (TextView)getView().findViewById(R.id.progress);
                int progress = StoreManager.getInstance().getPackageInstallProgress(mPackage.getId());
                tvProgress.setVisibility(View.VISIBLE);
                tvProgress.setText(progress + "%");
            }
        });
    }

    ///////////////////////////////////////////////////
    // IPackageOperationCallback
    ///////////////////////////////////////////////////

    @Override
    public void onOperationFinished()
    {
    }

    @Override
    public void onOperationFailed()
    {
        // The error dialog is shown only while the fragment is attached and resumed with a live,
        // non-finishing activity; otherwise the failure is dropped.
        if (!isAdded() || !isResumed() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        StoreUtils.showInstallationErrorDialog();
    }

    /**
     * Finished and canceled operations need no handling here, because the matching state events
     * already refresh the screen.
     */
    @Override
    public void onOperationCanceled()
    {
    }
}
