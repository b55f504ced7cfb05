/*
 * Downloads a package's XML description, parses it into a fresh package object, and checks that it
 * is available, unexpired and, if not free, priced by the in-app billing store. It then copies the
 * XML into the package store and hands the parsed package to an installer built by a factory. Each
 * handled outcome ends with either the callback's failed method, given the original package, or
 * its finished method, given the parsed one. The downloaded file sits at a fixed temporary path
 * and is deleted once the download step has been reached, whatever the result.
 */
package com.calmetra.wmc.store.tasks;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.installers.BasePackageInstaller;
import com.calmetra.wmc.store.installers.PackageInstallerFactory;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.store.vending.utils.IabException;
import com.calmetra.wmc.store.vending.utils.Inventory;
import com.calmetra.wmc.store.vending.utils.SkuDetails;
import com.calmetra.wmc.store.vending.utils.StoreIabHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class InstallPackageTask extends BasePackageTask {

    protected static String TAG = "InstallPackageTask";

    /**
     * onInstallationStarted fires only after the network check passes. Failure reports carry the
     * package given to the constructor. Success carries the newly parsed package, with any store
     * price already set on it.
     */
    public static interface IInstallPackageTaskCallback {
        void onInstallationStarted(BasePackage aPackage);

        void onInstallationFinished(int aTaskId, BasePackage aPackage);

        void onInstallationFailed(int aTaskId, BasePackage aPackage);
    }

    private BasePackage mPackage;
    private Map<String, String> mHeaders;
    private IInstallPackageTaskCallback mCallback;
    private IPackageInstallProgressListener mProgressListener;

    /**
     * The headers go with the package download, and the progress listener is passed through to the
     * installer.
     */
    public InstallPackageTask(BasePackage aPackage, Map<String, String> aHeaders,
                              IInstallPackageTaskCallback aCallback, IPackageInstallProgressListener aProgressListener) {
        mPackage = aPackage;
        mHeaders = aHeaders;
        mCallback = aCallback;
        mProgressListener = aProgressListener;
    }

    @Override
    public Type getType() {
        return Type.INSTALL_PACKAGE;
    }

    /**
     * Failure is reported straight away only while isRunning() is false. A task cancelled in the
     * middle of execute() only has its cancelled flag set.
     */
    @Override
    public void cancel() {
        super.cancel();

        if (!isRunning()) {
            mCallback.onInstallationFailed(getId(), mPackage);
        }
    }

    @Override
    public void execute() {
        String tmpPackageFile = null;

        // Without an IP connection the task fails before onInstallationStarted, so a failure can
        // arrive without a matching start.
        if (!PlatformService.isIPNetworkConnected()) {
            mCallback.onInstallationFailed(getId(), mPackage);
            return;
        }

        // Inform that we are starting with it
        mCallback.onInstallationStarted(mPackage);

        // The finally block deletes the temporary file on every exit from this point, including
        // the early returns after a failure callback.
        try {
            ReportManagerAPI.debug(TAG, "Downloading the package data from server");

            // The file name is fixed inside the temporary directory, so each run writes to the
            // same file.
            tmpPackageFile = StorageManager.getInstance().getTemporaryFilesPath() + "/temp_package.xml";

            // Store the temporary package data file
            try {
                StoreUtils.storeXmlFromUrlToFile(mPackage.getUrl(), tmpPackageFile, mHeaders);
            } catch (DownloadException ex) {
                ReportManagerAPI.warn(TAG, "Error downloading package: " + ex.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            } catch (FileNotFoundException e) {
                ReportManagerAPI.warn(TAG, "Error downloading package: " + e.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            }

            // Parse the package
            FileStorePath tmpPackageFileStorePath = new FileStorePath(tmpPackageFile, FileStorePath.View.ORIGINAL);
            // The parser is chosen from the original package's type, not from anything in the
            // downloaded file.
            BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(mPackage.getType());
            BasePackage newPackage;
            try {
                newPackage = parser.parse(tmpPackageFileStorePath);
            } catch (XmlPullParserException e) {
                ReportManagerAPI.warn(TAG, "Error parsing package: " + e.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "Error parsing package: " + e.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            }

            // Both an unavailable package and an expired one end in the failure callback, and
            // nothing is copied or installed.
            if (!newPackage.getAvailability()) {
                ReportManagerAPI.debug(TAG, "Skipping package: " + newPackage.getId());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            } else if (StoreUtils.isPackageExpired(newPackage)) {
                ReportManagerAPI.debug(TAG, "Skipping package: " + newPackage.getId());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            }

            // if the package is not free, please get the package price from the Store
            if (!newPackage.isFree()) {
                // A paid package needs the billing helper to be ready. Otherwise it is discarded
                // instead of being installed without a price.
                if (!StoreIabHelper.isReady()) {
                    ReportManagerAPI.warn(TAG, "IAB components are not ready yet. Discarding package");

                    mCallback.onInstallationFailed(getId(), mPackage);
                    return;
                }

                try {
                    ReportManagerAPI.debug(TAG, "Obtaining packages info from Google Play Store");

                    // prepare the packages identifiers list
                    List<String> packageIds = new ArrayList<String>(1);
                    // The inventory query asks for details of this single product id only.
                    packageIds.add(newPackage.getId());

                    Inventory lInventory = StoreIabHelper.getInstance().queryInventory(true,
                            packageIds);

                    SkuDetails lDetails = lInventory.getSkuDetails(newPackage.getId());
                    // A missing details entry and an empty price string both count as failure, so
                    // on this path a paid package is never installed without a price.
                    if (lDetails == null || TextUtils.isEmpty(lDetails.getPrice())) {
                        ReportManagerAPI.warn(TAG, "Failed obtaining the product data for package: " + newPackage.getId());

                        mCallback.onInstallationFailed(getId(), mPackage);
                        return;
                    }

                    String price = lDetails.getPrice();
                    // The store's price string is set on the parsed package, which is the object
                    // later passed to onInstallationFinished.
                    newPackage.setPrice(price);
                } catch (IabException e) {
                    ReportManagerAPI.error(TAG, "Failed obtaining the packages data from Google Play Store");

                    mCallback.onInstallationFailed(getId(), mPackage);
                    return;
                }
            }

            // The destination is keyed by the original package's id. The downloaded XML is copied
            // there before any contents are installed.
            FileStorePath destPackageFile = StoreUtils.getPackageLocalPath(mPackage.getId(), false);

            try {
                StoreUtils.copyFileToFileStore(destPackageFile, tmpPackageFile);
            } catch (DownloadException ex) {
                ReportManagerAPI.warn(TAG, "Error downloading package: " + ex.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            } catch (FileNotFoundException e) {
                ReportManagerAPI.warn(TAG, "Error downloading package: " + e.getMessage());
                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            }

            // Install the package contents. When finished, report the result through the callback
            BasePackageInstaller packageInstaller = PackageInstallerFactory.makeInstaller(this, newPackage);
            // A null installer from the factory ends the task with the failure callback.
            if (packageInstaller == null) {
                ReportManagerAPI.warn(TAG, "Invalid package downloader");

                mCallback.onInstallationFailed(getId(), mPackage);
                return;
            }

            // If install returns false, uninstall runs on the same parsed package to revert its
            // work, and only then is failure reported.
            boolean result = packageInstaller.install(newPackage, true, mProgressListener);
            if (!result) {
                ReportManagerAPI.warn(TAG, "Failed downloading a package. Reverting");

                packageInstaller.uninstall(newPackage);
                mCallback.onInstallationFailed(getId(), mPackage);
            } else {
                mCallback.onInstallationFinished(getId(), newPackage);
            }
        } finally {
            // Delete temporary package
            if (tmpPackageFile != null) {
                // The temporary file is deleted even after success, because its XML has already
                // been copied into the package store.
                ReportManagerAPI.debug(TAG, "Deleting temporary package file");
                File fTmpPackageFile = new File(tmpPackageFile);
                fTmpPackageFile.delete();
            }
        }
    }

    /**
     * Identity depends only on the package. Two tasks for equal packages hash and compare equal
     * whatever their headers, callbacks or ids, and equals follows the same rule.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPackage == null) ? 0 : mPackage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        InstallPackageTask other = (InstallPackageTask) obj;
        if (mPackage == null) {
            if (other.mPackage != null) return false;
        } else if (!mPackage.equals(other.mPackage)) return false;
        return true;
    }
}
