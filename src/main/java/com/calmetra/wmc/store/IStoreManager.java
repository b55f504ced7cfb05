package com.calmetra.wmc.store;

import android.app.Activity;
import android.content.Intent;

import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.cb.IExecutorStateListener;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.cb.IPackageListListener;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.cb.IPackageStateListener;
import com.calmetra.wmc.store.cb.IPackageUpdateListener;
import com.calmetra.wmc.store.cb.IRestorePurchasesStateListener;
import com.calmetra.wmc.store.entities.BasePackage;

import java.util.List;

/**
 * Provides all the capabilities to manage the packages of the store.
 */
public interface IStoreManager {

    /**
     * Return the filtered list of packages
     *
     * @param filter
     *         Package filter
     * @return Package list
     */
    List<BasePackage> getPackages(PackageFilter filter);

    /**
     * Return the state of the specified package.
     *
     * @param packageId ID of the package
     * @return the state of the specified package
     */
    BasePackage.State getPackageState(String packageId);

    /**
     * Return the install progress of the specified package that is currently downloading.
     *
     * @param packageId
     *         ID of the package
     * @return install progress of a package
     */
    int getPackageInstallProgress(String packageId);

    /**
     * Query if <code>packageId</code> has an update
     *
     * @param packageId
     *         ID of the package
     * @return if an update is available for the package
     */
    boolean isUpdateAvailable(String packageId);

    /**
     * Returns a single package with the id or null if it does not exists
     *
     * @param packageId
     *         ID of the package
     * @return the package
     */
    BasePackage getPackageById(String packageId);

    /**
     * Returns the latest loaded sticker's based on a path
     *
     * @param path
     *         The path of the sticker
     * @param type
     *         The path's type
     * @return The sticker by it's preview path
     */
    Sticker getStickerByPreviewPath(BasePackage.Type type, String path);

    /**
     * Starts the install of a package asynchronously. The callback receives
     * the success or error.
     *
     * @param packageId
     *         Package ID
     * @param callback
     *         Package installation callback
     */
    void installPackage(String packageId, IPackageOperationCallback callback);

    /**
     * Cancels the install of the specified package
     *
     * @param packageId
     *         Package ID
     */
    void cancelPackageInstallation(String packageId);

    /**
     * Starts the uninstall of a package
     *
     * @param packageId
     *         Package ID
     */
    void uninstallPackage(String packageId);

    /**
     * Starts the update of a package asynchronously. The callback receives
     * the success or error.
     *
     * @param packageId
     *         Package ID
     * @param callback
     *         Package update callback
     */
    void updatePackage(String packageId, IPackageOperationCallback callback);

    /**
     * Start the loadProducts of packages.
     */
    boolean loadProducts();

    /**
     * Verify if the StoreFront is still loading the list of packages.
     *
     * @return boolean
     */
    boolean isLoading();

    /**
     * Start the purchase of a package
     *
     * @param activity
     *         Activity
     * @param packageId
     *         Package ID
     * @param callback
     *         Package installation callback
     */
    void buyPackage(Activity activity, String packageId, IPackageOperationCallback callback);

    /**
     * Verify if the StoreFront is still restoring packages.
     *
     * @return boolean
     */
    boolean isRestoring();

    /**
     * Start to restore the purchases.
     */
    void restorePurchases(IPackageOperationCallback callback);

    /**
     * Add sticker definition to recently used list.
     *
     * @param sticker Sticker definition to add to the list
     */
    void addRecentSticker(Sticker sticker);

    /**
     * Return a list with the recently used stickers
     *
     * @return List of recent stickers
     */
    List<Sticker> getRecentStickers();

    /**
     * Subscribe the {@link com.calmetra.wmc.store.cb.IRestorePurchasesStateListener} to the restore purchases state changed event.
     *
     * @param listener IRestorePurchasesStateListener listener
     */
    void subscribeRestorePurchasesStateEvents(final IRestorePurchasesStateListener listener);

    /**
     * Unsubscribe the {@link com.calmetra.wmc.store.cb.IRestorePurchasesStateListener} to the restore purchases state changed event.
     *
     * @param listener IRestorePurchasesStateListener listener
     */
    void unsubscribeRestorePurchasesStateEvents(final IRestorePurchasesStateListener listener);

    /**
     * Unsubscribes the {@link IPackageOperationCallback} from the package emitter.
     *
     * @param callback PackageOperationCallback
     */
    void unsubscribePackageOperationCallbacks(final IPackageOperationCallback callback);

    /**
     * Subscribe the {@link com.calmetra.wmc.store.cb.IPackageInstallProgressListener} to the package install progress event.
     *
     * @param listener IPackageInstallProgressListener listener
     */
    void subscribePackageInstallProgressEvents(IPackageInstallProgressListener listener);

    /**
     * Unsubscribe the {@link com.calmetra.wmc.store.cb.IPackageInstallProgressListener} to the package install progress event.
     *
     * @param listener IPackageInstallProgressListener listener
     */
    void unsubscribePackageInstallProgressEvents(IPackageInstallProgressListener listener);

    /**
     * Subscribe the {@link com.calmetra.wmc.store.cb.IPackageListListener} to the package emitter.
     *
     * @param listener PackageListListener
     */
    void subscribePackageListEvents(final IPackageListListener listener);

    /**
     * Unsubscribes the {@link com.calmetra.wmc.store.cb.IPackageListListener} from the package emitter.
     *
     * @param listener PackageListListener
     */
    void unsubscribePackageListEvents(final IPackageListListener listener);

    /**
     * Subscribe the {@link com.calmetra.wmc.store.cb.IPackageStateListener} to the package emitter.
     *
     * @param listener PackageStateListener
     */
    void subscribePackageStateEvents(final IPackageStateListener listener);

    /**
     * Unsubscribes the {@link com.calmetra.wmc.store.cb.IPackageStateListener} from the package emitter.
     *
     * @param listener PackageStateListener
     */
    void unsubscribePackageStateEvents(final IPackageStateListener listener);

    /**
     * Subscribe or update the {@link com.calmetra.wmc.store.cb.IPackageUpdateListener} to the package emitter.
     *
     * @param listener PackageUpdateListener
     */
    void subscribePackageUpdateEvents(final IPackageUpdateListener listener);

    /**
     * Unsubscribes the {@link com.calmetra.wmc.store.cb.IPackageUpdateListener} from the package emitter.
     *
     * @param listener PackageUpdateListener
     */
    void unsubscribePackageUpdateEvents(final IPackageUpdateListener listener);

    /**
     * Subscribe the {@link com.calmetra.wmc.store.cb.IExecutorStateListener} to the package emitter.
     *
     * @param listener ExecutorStateListener
     */
    void subscribeExecutorStatusEvents(final IExecutorStateListener listener);

    /**
     * Unsubscribes the {@link com.calmetra.wmc.store.cb.IExecutorStateListener} from the package emitter.
     *
     * @param listener ExecutorStateListener
     */
    void unsubscribeExecutorStatusEvents(final IExecutorStateListener listener);

    /**
     * On activity result handler to StoreFront.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
