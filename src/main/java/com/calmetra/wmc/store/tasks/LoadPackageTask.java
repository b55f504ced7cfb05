package com.calmetra.wmc.store.tasks;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.installers.BasePackageInstaller;
import com.calmetra.wmc.store.installers.PackageInstallerFactory;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.store.vending.utils.IabException;
import com.calmetra.wmc.store.vending.utils.Inventory;
import com.calmetra.wmc.store.vending.utils.SkuDetails;
import com.calmetra.wmc.store.vending.utils.StoreIabHelper;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class responsible for obtaining an up-to-date package definition.
 * <p>
 * A package pre-installation may occur in order to get the latest data for the
 * package.
 * <p>
 * If the existing package is valid and the version of both objects
 * is the same, then no job is executed and the existing package is used.
 * <p>
 * If invalid, the preview is installed and the latest package version is used.
 */
public class LoadPackageTask extends BasePackageTask {

    /**
     * Log tag used by every message this task writes.
     */
    private static String TAG = "LoadPackageTask";

    private ILoadPackageTaskCallback mCallback;
    private BasePackage mPackage;
    private boolean mOffline = false;

    public LoadPackageTask(BasePackage aPackage, boolean aOffline, ILoadPackageTaskCallback aCallback) {
        this.mPackage = aPackage;
        this.mOffline = aOffline;
        this.mCallback = aCallback;
    }

    @Override
    public Type getType() {
        return Type.LOAD_PACKAGE;
    }

    /**
     * Bundled packages finish at once with isBundlePackage set to true and are never parsed. In
     * offline mode a missing or invalid local copy is only logged, and neither onLoadFinished nor
     * onLoadFailed is called for it.
     */
    @Override
    public void execute() {
        // Check if it is a bundled package
        if (StoreUtils.isBundled(mPackage)) {
            mCallback.onLoadFinished(mPackage, true);
        } else {
            // Get the package parser
            BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(mPackage.getType());
            if (parser == null) {
                ReportManagerAPI.warn(TAG, "Invalid parser");
                mCallback.onLoadFailed(mPackage);
                return;
            }

            //Check if the current package is already installed
            BasePackage existingPackage = getExistingPackage(parser);
            if (mOffline) {
                ReportManagerAPI.debug(TAG, "Loading package in offline mode: " + mPackage.getId());
                // offline mode. If pre-downloaded contents exist, use them
                if (!isValidExistingPackage(existingPackage)) {
                    ReportManagerAPI.debug(TAG, "Skipping package: " + mPackage.getId());
                }
                // Update the package price
                else if (retrievePackagePrice(existingPackage)) {
                    mCallback.onLoadFinished(existingPackage, false);
                }
            } else { // ONLINE MODE
                if (isValidExistingPackage(existingPackage)) {
                    ReportManagerAPI.debug(TAG, "Existing package is still valid");
                    // Same version as the local copy: the local copy is reused and only its price
                    // is refreshed, with no new install.
                    if (mPackage.getVersion() == existingPackage.getVersion()) {
                        if (retrievePackagePrice(existingPackage)) {
                            mCallback.onLoadFinished(existingPackage, false);
                        }
                    } else {
                        Map<String, Integer> packagesInstalled = Preferences.getInstalledPackages();
                        boolean newUpdateAvailable = false;
                        // Check if the store package is an installed package
                        // If it's not then it has not been installed and therefore there is no update available
                        if (packagesInstalled.containsKey(mPackage.getId()) && mPackage.getVersion() != packagesInstalled.get(mPackage.getId())) {
                            newUpdateAvailable = true;
                        }
                        // Install
                        installPreview(parser, existingPackage, newUpdateAvailable);
                    }
                } else {
                    // No usable local copy, so the preview is installed fresh and no update is
                    // announced.
                    installPreview(parser, existingPackage, false);
                }
            }
        }
    }

    /**
     * Installs the preview, then parses it back from the same local path that getExistingPackage
     * reads. The preloaded flag is carried over from the old copy. onNewUpdateAvailable is only
     * sent after onLoadFinished, and only when the price lookup succeeded.
     */
    private void installPreview(BasePackageParser<? extends BasePackage> parser, BasePackage existingPackage, boolean newUpdateAvailable) {
        // Install the package in preview mode
        if (!installPreview(mPackage)) {
            mCallback.onLoadFailed(mPackage);
        } else {
            // the preview is installed. Retrieve it from the local storage
            FileStorePath packagePath = StoreUtils.getPackageLocalPath(mPackage.getId(), false);
            BasePackage localPackage;
            try {
                localPackage = parser.parse(packagePath);
                if (localPackage != null) {
                    // Check if the existing package is pre-loaded
                    if (existingPackage != null && existingPackage.isPreloaded()) {
                        localPackage.setPreloaded(true);
                    }
                    // Update the package price
                    if (retrievePackagePrice(localPackage)) {
                        mCallback.onLoadFinished(localPackage, false);
                        if (newUpdateAvailable) {
                            mCallback.onNewUpdateAvailable(localPackage);
                        }
                    }
                }
                // The package is invalid (or does not exist locally). Notify the listener about the problem
                else {
                    mCallback.onLoadFailed(mPackage);
                }
            } catch (Exception aE) {
                mCallback.onLoadFailed(mPackage);
            }
        }
    }

    /**
     * Reads the locally stored package XML, if any. A file is only trusted when it was modified at
     * or after the first-run timestamp.
     */
    private BasePackage getExistingPackage(BasePackageParser<? extends BasePackage> parser) {
        BasePackage existingPackage = null;
        FileStorePath existingXmlFile = StoreUtils.getPackageLocalPath(mPackage.getId(), false);
        ReportManagerAPI.debug(TAG, "Loading the existing package. File: " + FileStore.fullpath(existingXmlFile));
        if (FileStore.exists(existingXmlFile)) {
            // Get the package file last modification date from the XML file
            File existingFile = new File(FileStore.fullpath(existingXmlFile));
            long existingLastModified = existingFile.lastModified();
            long appInstallationTimestamp = Preferences.getFirstRunTimestamp();
            // If the first run flag has been set and the package file is more recent
            // than the app first run, then the data in the preview is ok.
            // Parse it and retrieve its package entity
            if (appInstallationTimestamp != 0 && existingLastModified >= appInstallationTimestamp) {
                try {
                    existingPackage = parser.parse(existingXmlFile);
                } catch (XmlPullParserException aE) {
                    ReportManagerAPI.warn(TAG, "Error parsing package: " + aE.getMessage());
                    mCallback.onLoadFailed(mPackage);
                } catch (IOException aE) {
                    ReportManagerAPI.warn(TAG, "Error parsing package: " + aE.getMessage());
                    mCallback.onLoadFailed(mPackage);
                }
            }
            // The existing files are deprecated. Remove them from the internal storage
            else {
                ReportManagerAPI.warn(TAG, "The existing package is deprecated. Removing it.");
                String folder = StoreUtils.getPackageFolderPath(mPackage.getId(), false);
                Utils.deleteDir(folder);
            }
        } else {
            ReportManagerAPI.debug(TAG, "Package file does not exist on the local storage");
        }
        return existingPackage;
    }

    /**
     * Usable only when the copy parsed and the local file for its normal thumbnail exists.
     */
    private boolean isValidExistingPackage(BasePackage existingPackage) {
        return existingPackage != null && FileStore.exists(StoreUtils.getFilePathForUrl(existingPackage.getId(), existingPackage.getThumbnailNormal(), false));
    }

    /**
     * Performs the preview installation (and download, if necessary)
     *
     * @param LocalPackage The reference to the package to download and install
     * @return True if the operation completed successfully. False otherwise.
     */
    private boolean installPreview(BasePackage LocalPackage) {
        BasePackageInstaller downloader = PackageInstallerFactory.makeInstaller(this, LocalPackage);
        boolean result;
        // No installer for this package type is reported as a failed install.
        if (downloader == null) {
            ReportManagerAPI.warn(TAG, "Invalid package downloader");
            return false;
        } else {
            result = downloader.load(LocalPackage, true);
        }
        return result;
    }

    /**
     * Updates the package price (if not free)
     * <p>
     * Any error during the package price retrieval will cause
     * callback::onLoadFailed to be called.
     *
     * @param aPackage The reference to the package to retrieve the price from
     * @return True if the price was obtained successfully. False otherwise.
     */
    private boolean retrievePackagePrice(BasePackage aPackage) {
        // Download the packet price if it is not free
        if (!aPackage.isFree()) {
            // Check if the IAB components are ready
            if (!StoreIabHelper.isReady()) {
                ReportManagerAPI.warn(TAG, "IAB components are not ready yet. Discarding package");
                mCallback.onLoadFailed(mPackage);
                return false;
            } else {
                try {
                    ReportManagerAPI.debug(TAG, "Obtaining packages info from Google Play Store");
                    List<String> packagesList = new ArrayList<>(1);
                    packagesList.add(aPackage.getId());
                    Inventory inventory = StoreIabHelper.getInstance().queryInventory(true, packagesList);
                    SkuDetails skuDetails = inventory.getSkuDetails(aPackage.getId());
                    // A missing product entry or an empty price string both count as failure.
                    if (skuDetails == null || TextUtils.isEmpty(skuDetails.getPrice())) {
                        ReportManagerAPI.warn(TAG, "Failed obtaining the product data for package: " + aPackage.getId());
                        mCallback.onLoadFailed(mPackage);
                        return false;
                    } else {
                        String packagePrice = skuDetails.getPrice();
                        aPackage.setPrice(packagePrice);
                    }
                } catch (IabException aE) {
                    ReportManagerAPI.error(TAG, "Failed obtaining the packages data from Google Play Store");
                    mCallback.onLoadFailed(mPackage);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tasks are equal when they hold an equal package; the callback and the offline flag are
     * ignored. StoreTaskExecutor relies on this to replace a queued duplicate and to find tasks to
     * remove.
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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LoadPackageTask other = (LoadPackageTask) obj;
        if (mPackage == null) {
            if (other.mPackage != null)
                return false;
        } else if (!mPackage.equals(other.mPackage))
            return false;
        return true;
    }

    public interface ILoadPackageTaskCallback {

        /**
         * isBundlePackage is true only on the bundled-package path.
         */
        void onLoadFinished(BasePackage aPackage, boolean isBundlePackage);

        void onLoadFailed(BasePackage aPackage);

        void onNewUpdateAvailable(BasePackage aPackage);
    }

}
