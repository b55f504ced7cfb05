package com.calmetra.wmc.store.tasks;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.store.RequestHeaderProvider;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.Catalog;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.CatalogParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Merges bundled, installed and catalog packages into one set. Catalog entries replace equal local
 * ones.
 */
public class LoadCatalogTask extends BasePackageTask {

    public static interface ILoadCatalogTaskCallback {
        void onDownloadFinished(Set<BasePackage> aPackages);
    }

    private String mStoreUrl;
    private ILoadCatalogTaskCallback mCallback;

    public LoadCatalogTask(String aStoreUrl, ILoadCatalogTaskCallback aCallback) {
        mStoreUrl = aStoreUrl;
        mCallback = aCallback;
    }

    @Override
    public Type getType() {
        return Type.LOAD_CATALOG;
    }

    @Override
    public void execute() {
        Set<BasePackage> packages;

        // Reset the last update value
        Preferences.setStoreLastUpdate(-1L);

        // Load the bundled packages
        packages = loadBundledPackages();

        // HashSet.add never replaces an equal element, so a bundled package takes precedence over
        // its installed copy.
        Set<BasePackage> installedPackages = loadPackagesInstalled();
        for (BasePackage aPackage : installedPackages) {
            if (!packages.contains(aPackage)) {
                packages.add(aPackage);
            }
        }

        // Load the catalog
        Catalog lCatalog;
        // A DownloadException falls back to the cached catalog. Parse or IO errors from either
        // path, including that fallback, leave lCatalog null and the local packages only.
        try {
            try {
                // With an empty URL or no network, the cached catalog is used.
                boolean download = !TextUtils.isEmpty(mStoreUrl) && PlatformService.isIPNetworkConnected();

                if (download) {
                    // Download catalog and store it
                    lCatalog = downloadCatalog();
                } else {
                    // Load the existing one.
                    lCatalog = getExistingCatalog();
                }
            } catch (DownloadException ex) {
                ReportManagerAPI.warn("LoadCatalogTask",
                        "Failed downloading the file: " + ex.getMessage());

                // Load the existing one.
                lCatalog = getExistingCatalog();
            }
        } catch (XmlPullParserException ex) {
            ReportManagerAPI.warn("LoadCatalogTask",
                    "Failed parsing the catalog file. Reason: " + ex.getMessage());

            lCatalog = null;
        } catch (IOException ex) {
            ReportManagerAPI.warn("LoadCatalogTask",
                    "Failed obtaining the catalog file. Reason: " + ex.getMessage());

            lCatalog = null;
        }

        // Add the catalog packages to the set
        if (lCatalog != null) {
            // Override the packages data with the information we obtained from the Server
            for (BasePackage catalogPackage : lCatalog.getPackages()) {
                // Remove the duplicated package if it was already included
                if (packages.contains(catalogPackage)) {
                    // Removing first is required. add() alone would keep the existing local
                    // instance instead of the server data.
                    packages.remove(catalogPackage);
                }

                packages.add(catalogPackage);
            }
        }

        ReportManagerAPI.debug("LoadCatalogTask", "Catalog is ready. Number of packages obtained: " + packages.size());

        // Store the download timestamp
        Preferences.setStoreLastUpdate(System.currentTimeMillis());

        // Call the callback
        mCallback.onDownloadFinished(packages);
    }

    /**
     * Loads all the local packages The structure of the local packages folder must be folder per
     * package. Each folder must have the package.xml file
     *
     * @return The local packages or an empty HashSet
     */
    private Set<BasePackage> loadBundledPackages() {
        String[] files = null;
        Set<BasePackage> packages;

        ReportManagerAPI.debug("LoadCatalogTask", "loadBundledPackages. Loading bundled packages");

        // List all the folders inside the LocalPackages
        try {
            files = WmcApplication.getContext().getAssets()
                    .list("LocalPackages");
        } catch (IOException ex) {
            ReportManagerAPI.error("LoadCatalogTask",
                    "loadBundledPackages. Failed loading the bundled packages");
            packages = new HashSet<BasePackage>();
            return packages;
        }

        // Create the packages set
        packages = new HashSet<BasePackage>();

        // Parse the packages
        for (String file : files) {
            // Paths are relative to the assets root, for example "LocalPackages/<folder>".
            String path = "LocalPackages" + File.separator + file;

            // Check if it is a valid folder. A valid folder must be possible to parse it with one
            // of the available parsers.
            BasePackageParser<?> lParser = PackageParserFactory.makeParser(path);
            if (lParser != null) {
                ReportManagerAPI.debug("LoadCatalogTask",
                        "loadBundledPackages. Bundled package found on folder: " + file);

                try {
                    BasePackage lPackage = lParser.parse(path, "package.xml");
                    if (lPackage == null) {
                        ReportManagerAPI.warn("LoadCatalogTask",
                                "loadBundledPackages. Error parsing package " + file);
                    } else {
                        // Blocked bundled packages are left out of the result entirely.
                        if (lPackage.getBlock()) {
                            ReportManagerAPI.debug("LoadCatalogTask",
                                    "loadBundledPackages. Bundled package is blocked. Skipping it.");
                        } else {
                            packages.add(lPackage);
                        }
                    }
                } catch (XmlPullParserException e) {
                    ReportManagerAPI.warn("LoadCatalogTask",
                            "loadBundledPackages. Error parsing package " + file);
                } catch (IOException e) {
                    ReportManagerAPI.warn("LoadCatalogTask",
                            "loadBundledPackages. Error obtaining package " + file);
                }
            } else {
                ReportManagerAPI.warn("LoadCatalogTask",
                        "loadBundledPackages. Error parsing package " + file);
            }
        }

        ReportManagerAPI.debug("LoadCatalogTask",
                "loadBundledPackages. Bundled packages obtained: " + packages.size());

        return packages;
    }

    /**
     * Loads the packages currently installed so they are included in the catalog
     *
     * @return The installed packages or an empty HashSet
     */
    private Set<BasePackage> loadPackagesInstalled() {
        Set<BasePackage> packages = new HashSet<BasePackage>();

        // Load the existing installed packages
        Map<String, Integer> installedPackages = Preferences.getInstalledPackages();
        // Ids whose descriptor is missing, stale or unparsable are dropped silently.
        for (String id : installedPackages.keySet()) {
            BasePackage lPackage = getExistingPackage(id);
            if (lPackage != null) {
                // Marks these entries as coming from local storage; a matching catalog entry
                // replaces them later.
                lPackage.setLocalOnly(true);
                packages.add(lPackage);
            }
        }

        return packages;
    }

    /**
     * The download overwrites the cached catalog file before parsing. A bad download therefore
     * also loses the previous cache.
     */
    private Catalog downloadCatalog() throws IOException, XmlPullParserException {
        ReportManagerAPI.debug("LoadCatalogTask", "Downloading catalog. URL: " + mStoreUrl);
        FileStorePath catalogFilePath = StoreUtils.getCatalogLocalPath();
        StoreUtils.storeFileFromURL(mStoreUrl, catalogFilePath, RequestHeaderProvider.getRequestHeaders());

        return CatalogParser.parse(catalogFilePath);
    }

    /**
     * Loads the existing catalog
     *
     * @return The existing catalog, null otherwise
     * @throws IOException
     * @throws XmlPullParserException
     */
    private Catalog getExistingCatalog() throws IOException, XmlPullParserException {
        Catalog catalog = null;

        ReportManagerAPI.debug("LoadCatalogTask", "Loading the existing catalog");

        // Obtain the catalog path
        FileStorePath catalogFilePath = StoreUtils.getCatalogLocalPath();

        // Parse the catalog and get all the available packages
        if (FileStore.exists(catalogFilePath)) {
            File file = new File(FileStore.fullpath(catalogFilePath));
            long lastModifiedTs = file.lastModified();

            /*
             * Check if the catalog is from this version. If it was last modified before the new
             * application installation, it should be a catalog installed with a previous version.
             */
            long installationTimestamp = Preferences.getFirstRunTimestamp();
            // A timestamp of 0 or less disables the check. For example, first run at 2000 and file
            // modified at 1500 means the file is deleted and null is returned.
            if (installationTimestamp > 0 && lastModifiedTs < installationTimestamp) {
                ReportManagerAPI.warn("LoadCatalogTask",
                        "The existing catalog is deprecated. Removing it.");

                // The deleted catalog is not parsed, so this call returns null.
                FileStore.delete(catalogFilePath);
            } else {
                catalog = CatalogParser.parse(catalogFilePath);
            }
        }

        return catalog;
    }

    private BasePackage getExistingPackage(String aPackageId) {
        BasePackage aPackage = null;

        ReportManagerAPI.debug("LoadCatalogTask",
                "Loading the existing package for ID: " + aPackageId);

        // Obtain the package path
        FileStorePath packagePath = StoreUtils.getPackageLocalPath(aPackageId, false);

        // Parse the existing package file
        if (FileStore.exists(packagePath)) {
            File file = new File(FileStore.fullpath(packagePath));
            long lastModifiedTs = file.lastModified();

            /*
             * Check if the package is from this version. If it was last modified before the new
             * application installation, it should be a package installed with a previous version.
             */
            long installationTimestamp = Preferences.getFirstRunTimestamp();
            // Same staleness rule as for the catalog. Here the package's whole parent folder is
            // deleted and null is returned.
            if (installationTimestamp > 0 && lastModifiedTs < installationTimestamp) {
                ReportManagerAPI.warn("LoadCatalogTask",
                        "The existing package is deprecated. Removing it.");

                Utils.deleteDir(file.getParent());
            } else {
                // Check the parser to use based on the package Type
                BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(packagePath);
                if (parser == null) {
                    ReportManagerAPI.warn("LoadCatalogTask", "Invalid parser");
                } else {
                    try {
                        aPackage = parser.parse(packagePath);
                    } catch (XmlPullParserException e) {
                        ReportManagerAPI.warn("LoadCatalogTask",
                                "Error parsing package: " + e.getMessage());
                        aPackage = null;
                    } catch (IOException e) {
                        ReportManagerAPI.warn("LoadCatalogTask",
                                "Error obtaining package: " + e.getMessage());
                        aPackage = null;
                    }
                }
            }
        }

        return aPackage;
    }

    /**
     * Equality and hash depend only on the store URL.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mStoreUrl == null) ? 0 : mStoreUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LoadCatalogTask other = (LoadCatalogTask) obj;
        if (mStoreUrl == null) {
            if (other.mStoreUrl != null) return false;
        } else if (!mStoreUrl.equals(other.mStoreUrl)) return false;
        return true;
    }

}
