/*
 * Downloads, installs and removes sticker packages in two phases. load must run off the main
 * thread: it clears the package's temporary folder, downloads the package file, parses it when the
 * given package lists no stickers, then runs the base load, fetches each sticker's preview and
 * persists the loaded files. install later downloads each sticker's main file in list order and
 * reports progress after each one. Both phases check isCancelled before each sticker, and a
 * failure in either phase undoes its work through unload or uninstall.
 */
package com.calmetra.wmc.store.installers;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.store.tasks.BasePackageTask;
import com.calmetra.wmc.utils.Utils;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Package installer for {@link Sticker}.
 */
public class StickerPackageInstaller extends BasePackageInstaller {

    private static final String TAG = "StickerPackageInstaller";

    /**
     * Default constructor
     *
     * @param task Running task
     */
    protected StickerPackageInstaller(BasePackageTask task) {
        super(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean load(BasePackage basePackage, boolean override) {
        ReportManagerAPI.debug(TAG, "load. basePackage=" + basePackage + "; force=" + override);

        // Throws NetworkOnMainThreadException when called on the main looper's thread, because
        // load downloads over the network.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        if (basePackage == null) {
            ReportManagerAPI.error(TAG, "load. Invalid package");
            return false;
        }

        // Deletes the package's temporary folder first, so the download starts from an empty
        // folder.
        String packageTempFolder = StoreUtils.getPackageFolderPath(basePackage.getId(), true);
        Utils.deleteDir(packageTempFolder);
        // try to download package from URL
        FileStorePath packageUrl = new FileStorePath(basePackage.getUrl(), FileStorePath.View.ORIGINAL);
        final FileStorePath temporaryPackagePath = StoreUtils.getPackageLocalPath(basePackage.getId(), true);
        // A failed download returns false at once, without calling unload.
        if (!downloadFromUrl(packageUrl, temporaryPackagePath, override)) {
            return false;
        }

        // if the package is empty, try to parse it
        if (((StickerPackage) basePackage).getStickers().isEmpty()) {
            // A package with no stickers is parsed from the downloaded file, and the parsed result
            // replaces basePackage for the rest of load. Any exception from parsing returns false.
            BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(basePackage.getType());
            if (parser == null) {
                ReportManagerAPI.error(TAG, "load. Invalid parser");
                return false;
            }

            try {
                basePackage = parser.parse(temporaryPackagePath);
            } catch (Exception e) {
                return false;
            }
        }

        // The parser may return null, so the result is checked again before use.
        if (basePackage == null) {
            ReportManagerAPI.error(TAG, "load. Invalid package");
            return false;
        }

        // default impl
        boolean ret = super.load(basePackage, override);

        // A false result from the base load does not stop this loop. Previews are still fetched,
        // but persisting is then skipped and unload runs.
        StickerPackage stickerPackage = ((StickerPackage) basePackage);
        List<Sticker> stickers = stickerPackage.getStickers();
        // Stops at the first cancelled check or failed preview, so any later previews are not
        // fetched.
        for (Sticker sticker : stickers) {
            if (isCancelled()) {
                ret = false;
                break;
            }

            if (!installStickerPreview(sticker, override)) {
                ret = false;
                break;
            }
        }

        // Files are persisted only when the base load and every preview succeeded.
        if (ret) {
            // persist the loaded files
            ret = persistLoadFiles(basePackage);
        }

        // if the load was not successful, undo all loaded urls
        if (!ret) {
            // Runs for any failure after the base load, but not for the early returns above.
            unload(basePackage);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean install(BasePackage basePackage, boolean override, IPackageInstallProgressListener progressListener)
            throws NetworkOnMainThreadException {
        ReportManagerAPI.debug(TAG, "install. basePackage=" + basePackage + "; force=" + override + "; callback=" + progressListener);

        boolean ret = true;
        StickerPackage stickerPackage = ((StickerPackage) basePackage);
        List<Sticker> stickers = stickerPackage.getStickers();

        // After each sticker succeeds, getProgress receives the total and the number done. For
        // example, with four stickers the second success passes (4, 2).
        for (int i = 0; i < stickers.size(); ++i) {

            // return false if is cancelled
            if (isCancelled()) {
                ret = false;
                break;
            }

            Sticker sticker = stickers.get(i);
            if (!installSticker(sticker, override)) {
                ret = false;
                break;
            }

            // progressListener can be null
            if (progressListener != null) {
                int progress = getProgress(stickers.size(), i + 1);
                progressListener.onProgressUpdated(basePackage.getId(), progress);
            }
        }

        // if the install was not successful, undo all files
        if (!ret) {
            // Uninstalls every sticker in the package, including those not yet downloaded. For
            // those, uninstallSticker returns false because the file is missing, and that result
            // is ignored.
            uninstall(basePackage);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall(BasePackage basePackage) throws NetworkOnMainThreadException {
        ReportManagerAPI.debug(TAG, "uninstall. basePackage=" + basePackage);
        List<Sticker> stickers = ((StickerPackage) basePackage).getStickers();
        // Each result from uninstallSticker is discarded. An asset sticker throws
        // UnsupportedOperationException, which ends the loop and leaves later stickers in place.
        for (Sticker sticker : stickers) {
            uninstallSticker(sticker);
        }
    }

    //--------------------------------------------------
    // private methods
    //--------------------------------------------------

    /**
     * Installs a sticker preview
     *
     * @param sticker  Sticker
     * @param override Flag that indicates if we must override the file destination
     * @return {@code true} case the sticker preview was installed with success; {@code false} otherwise
     */
    private boolean installStickerPreview(Sticker sticker, boolean override) {
        boolean ret = true;

        if (sticker.getPreviewUrl() != null) {
            String url = sticker.getPreviewUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                // Downloads only when the preview is not an asset and either override is set or no
                // file exists yet at the preview's path. The third argument here is true, while
                // installSticker passes false.
                if (!StoreUtils.isAsset(sticker.getPreviewUrl()) && (override || !FileStore.exists(sticker.getPreviewUrl()))) {
                    try {
                        FileStorePath destination = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), true);
                        StoreUtils.storeFileFromURL(url, destination);
                    } catch (DownloadException e) {
                        // Download and missing-file errors are logged and reported as false
                        // instead of being thrown, so load can stop and unload.
                        ReportManagerAPI.error(TAG, "error downloading sticker: " + e.getMessage());
                        ret = false;
                    } catch (FileNotFoundException e) {
                        ReportManagerAPI.error(TAG, "error downloading sticker: " + e.getMessage());
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Installs a sticker
     *
     * @param sticker  Sticker
     * @param override Flag that indicates if we must override the file destination
     * @return {@code true} case the sticker was installed with success; {@code false} otherwise
     */
    private boolean installSticker(Sticker sticker, boolean override) {
        boolean ret = true;
        // A sticker with a null URL or an empty path counts as installed, and nothing is
        // downloaded for it.
        if (sticker.getUrl() != null) {
            String url = sticker.getUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                // Same skip rule as for previews: assets are never downloaded, and an existing
                // file is kept unless override is set.
                if (!StoreUtils.isAsset(sticker.getUrl()) && (override || !FileStore.exists(sticker.getUrl()))) {
                    try {
                        FileStorePath destination = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getUrl(), false);
                        StoreUtils.storeFileFromURL(url, destination);
                    } catch (DownloadException e) {
                        ReportManagerAPI.error(TAG, "error downloading sticker: " + e.getMessage());
                        ret = false;
                    } catch (FileNotFoundException e) {
                        ReportManagerAPI.error(TAG, "error downloading sticker: " + e.getMessage());
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Uninstalls a sticker
     *
     * @param sticker Sticker
     * @return {@code true} if the sticker was uninstalled; {@code false} otherwise
     */
    private boolean uninstallSticker(Sticker sticker) {
        boolean ret = true;
        if (sticker.getUrl() != null) {
            String url = sticker.getUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                // The asset check comes before the existence check, so an asset sticker always
                // throws, whether or not a file exists.
                if (StoreUtils.isAsset(sticker.getUrl())) {
                    throw new UnsupportedOperationException("Local stickers cannot be uninstalled");
                }

                // Existence is checked on the sticker's URL, but the file deleted is the path
                // built by getFilePathForUrl. A missing file returns false.
                if (FileStore.exists(sticker.getUrl())) {
                    FileStorePath destination = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getUrl(), false);
                    ret = FileStore.delete(destination);
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }
}
