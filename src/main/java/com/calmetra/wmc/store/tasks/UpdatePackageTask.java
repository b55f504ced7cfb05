/*
 * Updates one installed package in place. It first checks the network, the parser for the package
 * type and the in-app billing helper, then queries the billing inventory for this package id to
 * pick request headers and a price. Next it downloads the package XML to a temporary file and
 * parses it into a new package. It then moves the current package folder aside as a backup, copies
 * the XML into place, and runs the installer's load and install. Success deletes the backup and
 * reports the new package; each handled failure after the move restores the backup and reports the
 * original package.
 */
package com.calmetra.wmc.store.tasks;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.store.RequestHeaderProvider;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.installers.BasePackageInstaller;
import com.calmetra.wmc.store.installers.PackageInstallerFactory;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.store.vending.utils.IabException;
import com.calmetra.wmc.store.vending.utils.Inventory;
import com.calmetra.wmc.store.vending.utils.Purchase;
import com.calmetra.wmc.store.vending.utils.StoreIabHelper;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class UpdatePackageTask extends BasePackageTask {

    private static String TAG = "UpdatePackageTask";
    private IUpdatePackageTaskCallback mCallback;
    private BasePackage mPackage;
    private IPackageInstallProgressListener mProgressListener;

    /**
     * Callbacks for a single update run. Failures carry the package as it was before the update,
     * while a finish carries the newly parsed package.
     */
    public interface IUpdatePackageTaskCallback {
        /**
         * Notifies that an update has started.
         *
         * @param aPackage Package to be updated.
         */
        void onUpdateStarted(BasePackage aPackage);

        /**
         * Notifies that an update has failed.
         *
         * @param aPackage Package that failed to be updated.
         */
        void onUpdateFailed(int taskId, BasePackage aPackage);

        /**
         * Notifies that an update has finished.
         *
         * @param aNewPackage Newest version of the package.
         */
        void onUpdateFinished(int taskId, BasePackage aNewPackage);
    }

    /**
     * Constructor.
     *
     * @param aPackage         Package to be updated.
     * @param aCallback        Class that implements the Callback interface to notify when this task
     *                         completes the call to {@link BasePackageTask#execute()}
     * @param aProgressListner Listener notified of the install progress.
     */
    public UpdatePackageTask(BasePackage aPackage, IUpdatePackageTaskCallback aCallback, IPackageInstallProgressListener aProgressListner) {
        mPackage = aPackage;
        mCallback = aCallback;
        mProgressListener = aProgressListner;
    }

    @Override
    public Type getType() {
        return Type.UPDATE_PACKAGE;
    }

    @Override
    public void cancel() {
        super.cancel();
        // The callback is told of a failure here only when isRunning() returns false after the
        // cancel; a running task does not call it from this method.
        if (!isRunning()) {
            mCallback.onUpdateFailed(getId(), mPackage);
        }
    }

    @Override
    public void execute() {
        // With no IP network the task fails before onUpdateStarted, so a failure can arrive with
        // no matching start.
        if (!PlatformService.isIPNetworkConnected()) {
            mCallback.onUpdateFailed(getId(), mPackage);
            return;
        }

        mCallback.onUpdateStarted(mPackage);
        String tmpFilePath = null;

        try {
            @SuppressWarnings("unchecked")
            BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(mPackage.getType());
            // A package type with no parser fails before anything is downloaded or touched on
            // disk.
            if (parser == null) {
                ReportManagerAPI.warn(TAG, "Invalid parser");
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            // Check if IAB components are ready
            if (!StoreIabHelper.isReady()) {
                ReportManagerAPI.warn(TAG, "IAB components are not ready yet. Discarding package");
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            String price = null;
            Map<String, String> requestHeaders = null;

            try {

                ReportManagerAPI.debug(TAG, "Obtaining package info from Google Play Store");

                // The inventory query asks about this package's id only.
                List<String> skus = new ArrayList<String>(1);
                skus.add(mPackage.getId());
                Inventory aInventory;
                aInventory = StoreIabHelper.getInstance().queryInventory(true, skus);

                List<Purchase> aPurchasable = aInventory.getAllPurchases();
                // Only a purchase whose SKU equals the package id supplies the purchase token and
                // the price; if several match, the last one wins.
                for (Purchase aPurchase : aPurchasable) {
                    if (TextUtils.equals(mPackage.getId(), aPurchase.getSku())) {
                        requestHeaders = RequestHeaderProvider.getRequestHeaders(mPackage.getId(), aPurchase.getToken());
                        price = aInventory.getSkuDetails(mPackage.getId()).getPrice();
                    }
                }
                // With no matching purchase the default headers are used and price stays null,
                // which later fails the update only for paid packages.
                if (requestHeaders == null) {
                    requestHeaders = RequestHeaderProvider.getRequestHeaders();
                }
            } catch (IabException e) {
                ReportManagerAPI.error(TAG, "Failed obtaining the packages data from Google Play Store");
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            ReportManagerAPI.debug(TAG, "Downloading the package data from server");

            // The download goes to a fixed file name in the temporary folder; the finally block
            // removes it on every path from here on.
            tmpFilePath = StorageManager.getInstance().getTemporaryFilesPath() + "/temp_package.xml";
            try {

                // Only DownloadException and FileNotFoundException are caught here; the current
                // package is still untouched when this fails.
                StoreUtils.storeXmlFromUrlToFile(mPackage.getUrl(), tmpFilePath, requestHeaders);

            } catch (DownloadException e) {
                ReportManagerAPI.error(TAG, "Error downloading package: " + e.getMessage());
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            } catch (FileNotFoundException e) {
                ReportManagerAPI.error(TAG, "Error downloading package: " + e.getMessage());
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            FileStorePath tmpPackageFileStorePath = new FileStorePath(tmpFilePath,
                    FileStorePath.View.ORIGINAL);
            BasePackage newPackage;

            try {
                // Retrieve the details available in the XML
                newPackage = parser.parse(tmpPackageFileStorePath);
            } catch (XmlPullParserException e) {
                ReportManagerAPI.warn(TAG, "Error parsing package: " + e.getMessage());
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "Error parsing package: " + e.getMessage());
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            //skip price check for free packages
            if (!newPackage.isFree()) {
                if (TextUtils.isEmpty(price)) {
                    ReportManagerAPI.warn(TAG, "Price is not available");
                    mCallback.onUpdateFailed(getId(), mPackage);
                    return;
                }

                newPackage.setPrice(price);
            }

            ReportManagerAPI.trace(TAG, "Creating a backup of the current package files");

            // Get a path and the current package folder
            String curPackageFolderStr = StoreUtils.getPackageFolderPath(mPackage.getId(), false);
            FileStorePath curPackageFolder = new FileStorePath(curPackageFolderStr,
                    FileStorePath.View.ORIGINAL);

            // Create a backup of the full package before saving this new version
            String curPackageBackupFolderStr = StoreUtils.getPackageFolderPath(mPackage.getId() + ".backup", false);
            FileStorePath curPackageBackupFolder = new FileStorePath(curPackageBackupFolderStr,
                    FileStorePath.View.ORIGINAL);
            // From this rename on, every handled failure renames the backup folder back to the
            // package folder.
            FileStore.rename(curPackageFolder, curPackageBackupFolder);

            // Now store the new package file
            FileStorePath curPackageFile = StoreUtils.getPackageLocalPath(mPackage.getId(), false);
            try {
                // The downloaded XML is copied into the package's local path after the old folder
                // has been moved aside.
                StoreUtils.copyFileToFileStore(curPackageFile, tmpFilePath);
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "Error saving the package file: " + e.getMessage());

                // Revert back the previous package folder
                FileStore.rename(curPackageBackupFolder, curPackageFolder);
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            // Use the installer to save the package
            BasePackageInstaller packageInstaller = PackageInstallerFactory.makeInstaller(this, newPackage);
            if (packageInstaller == null) {
                ReportManagerAPI.warn(TAG, "Invalid package downloader. Reverting");

                // Revert back the previous package folder
                FileStore.rename(curPackageBackupFolder, curPackageFolder);
                mCallback.onUpdateFailed(getId(), mPackage);
                return;
            }

            // Install the updated package
            if (packageInstaller.load(newPackage, true) && packageInstaller.install(newPackage, true, mProgressListener)) {
                // Delete the full package backup
                Utils.deleteDir(FileStore.fullpath(curPackageBackupFolder));

                // The backup is deleted before the finish callback, so a listener never sees it.
                mCallback.onUpdateFinished(getId(), newPackage);
            } else {
                ReportManagerAPI.warn(TAG, "Failed downloading the package. Reverting");

                // Revert
                packageInstaller.uninstall(newPackage);
                FileStore.rename(curPackageBackupFolder, curPackageFolder);
                mCallback.onUpdateFailed(getId(), mPackage);
            }
        } finally {
            // Also runs on the early returns and on uncaught exceptions, but only once the
            // temporary path has been set.
            if (tmpFilePath != null) {
                new File(tmpFilePath).delete();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality and hashing depend only on the package, so two update tasks for equal packages
        // count as the same task; a null package hashes to 31 * 1 + 0 = 31.
        result = prime * result + ((mPackage == null) ? 0 : mPackage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UpdatePackageTask other = (UpdatePackageTask) obj;
        // Two tasks that both hold a null package are equal.
        if (mPackage == null) {
            if (other.mPackage != null)
                return false;
        } else if (!mPackage.equals(other.mPackage))
            return false;
        return true;
    }
}
