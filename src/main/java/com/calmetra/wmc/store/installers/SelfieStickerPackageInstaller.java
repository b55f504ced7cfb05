package com.calmetra.wmc.store.installers;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.store.parsers.BasePackageParser;
import com.calmetra.wmc.store.parsers.PackageParserFactory;
import com.calmetra.wmc.store.tasks.BasePackageTask;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Package installer for {@link SelfieSticker}.
 */
public class SelfieStickerPackageInstaller extends BasePackageInstaller {

    private static final String TAG = "SelfieStickerPackageInstaller";

    /**
     * Default constructor
     *
     * @param task Running task
     */
    protected SelfieStickerPackageInstaller(BasePackageTask task) {
        super(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean load(BasePackage basePackage, boolean override) {
        ReportManagerAPI.debug(TAG, "load. basePackage=" + basePackage + "; force=" + override);

        // Loading downloads over the network, so a call from the main thread throws instead of
        // returning false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        if (basePackage == null) {
            ReportManagerAPI.error(TAG, "load. Invalid package");
            return false;
        }

        // The temporary package folder is cleared first, so files from an earlier load are not
        // parsed or persisted with this one.
        String packageTempFolder = StoreUtils.getPackageFolderPath(basePackage.getId(), true);
        Utils.deleteDir(packageTempFolder);
        // try to download package from URL
        FileStorePath packageUrl = new FileStorePath(basePackage.getUrl(), FileStorePath.View.ORIGINAL);
        final FileStorePath temporaryPackagePath = StoreUtils.getPackageLocalPath(basePackage.getId(), true);
        if (!downloadFromUrl(packageUrl, temporaryPackagePath, override)) {
            return false;
        }

        // if the package is empty, try to parse it
        if (((SelfieStickersPackage) basePackage).getSelfieStickers().isEmpty()) {
            BasePackageParser<? extends BasePackage> parser = PackageParserFactory.makeParser(basePackage.getType());
            if (parser == null) {
                ReportManagerAPI.error(TAG, "load. Invalid parser");
                return false;
            }

            try {
                // From here on, the parsed package replaces the argument. A parse exception
                // returns false with no log entry and no unload.
                basePackage = parser.parse(temporaryPackagePath);
            } catch (Exception e) {
                return false;
            }
        }

        // Covers a parser that returns null.
        if (basePackage == null) {
            ReportManagerAPI.error(TAG, "load. Invalid package");
            return false;
        }

        // default impl
        boolean ret = super.load(basePackage, override);

        // This loop runs even when super.load returned false, and ret then stays false.
        List<SelfieSticker> selfieStickers = ((SelfieStickersPackage) basePackage).getSelfieStickers();
        for (SelfieSticker selfieSticker : selfieStickers) {
            // Cancellation is checked before each preview. The first failed preview also stops the
            // loop, so later previews are not fetched.
            if (isCancelled()) {
                ret = false;
                break;
            }

            if (!installSelfieStickerPreview(selfieSticker, override)) {
                ret = false;
                break;
            }
        }

        if (ret) {
            // persist the loaded files
            ret = persistLoadFiles(basePackage);
        }

        // if the load was not successful, undo all loaded urls
        if (!ret) {
            // Every failure after the download ends here, cancellation included, so nothing is
            // persisted for a partial load.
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

        // An empty sticker list returns true without calling the listener.
        boolean ret = true;
        List<SelfieSticker> selfieStickers = ((SelfieStickersPackage) basePackage).getSelfieStickers();

        for (int i = 0; i < selfieStickers.size(); ++i) {

            // return false if is cancelled
            if (isCancelled()) {
                ret = false;
                break;
            }

            SelfieSticker selfieSticker = selfieStickers.get(i);
            if (!installSelfieSticker(selfieSticker, override)) {
                ret = false;
                break;
            }

            // progressListener can be null
            if (progressListener != null) {
                // Reported after each sticker installs, counting i + 1 done out of the list size.
                // For example, 2 of 4 passes (4, 2). A failed or cancelled sticker reports
                // nothing.
                int progress = getProgress(selfieStickers.size(), i + 1);
                progressListener.onProgressUpdated(basePackage.getId(), progress);
            }
        }

        // if the install was not successful, undo all files
        if (!ret) {
            // Cancellation and the first failed sticker both roll back through unload with the
            // whole package.
            unload(basePackage);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall(BasePackage basePackage) throws NetworkOnMainThreadException {
        ReportManagerAPI.debug(TAG, "uninstall. basePackage=" + basePackage);
        List<SelfieSticker> selfieStickers = ((SelfieStickersPackage) basePackage).getSelfieStickers();
        for (SelfieSticker selfieSticker : selfieStickers) {
            // Results are ignored, so one failed sticker does not stop the rest. An asset sticker
            // throws UnsupportedOperationException out of this loop, and the stickers after it are
            // left in place.
            uninstallSelfieSticker(selfieSticker);
        }
    }

    //--------------------------------------------------
    // private methods
    //--------------------------------------------------

    /**
     * Installs a selfie sticker preview
     *
     * @param selfieSticker Selfie sticker
     * @param override      Flag that indicates if we must override the file destination
     * @return {@code true} case the selfie sticker preview was installed with success; {@code false} otherwise
     */
    private boolean installSelfieStickerPreview(SelfieSticker selfieSticker, boolean override) {
        boolean ret = true;

        // A missing or empty preview URL, or an asset, counts as success with nothing downloaded.
        if (selfieSticker.getPreviewUrl() != null) {
            String url = selfieSticker.getPreviewUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                if (!StoreUtils.isAsset(selfieSticker.getPreviewUrl()) && (override || !FileStore.exists(selfieSticker.getPreviewUrl()))) {
                    try {
                        FileStorePath destination = StoreUtils.getFilePathForUrl(selfieSticker.getPackageId(), selfieSticker.getPreviewUrl(), true);
                        StoreUtils.storeFileFromURL(url, destination);
                    } catch (DownloadException e) {
                        ReportManagerAPI.error(TAG, "error downloading selfie sticker: " + e.getMessage());
                        ret = false;
                    } catch (FileNotFoundException e) {
                        ReportManagerAPI.error(TAG, "error downloading selfie sticker: " + e.getMessage());
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Installs a selfie sticker
     *
     * @param selfieSticker Selfie sticker
     * @param override      Flag that indicates if we must override the file destination
     * @return {@code true} case the selfie sticker was installed with success; {@code false} otherwise
     */
    private boolean installSelfieSticker(SelfieSticker selfieSticker, boolean override) {
        boolean ret = true;
        // A missing or empty URL, or an asset, counts as success with nothing downloaded or
        // unzipped.
        if (selfieSticker.getUrl() != null) {
            String url = selfieSticker.getUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                if (!StoreUtils.isAsset(selfieSticker.getUrl()) && (override || !FileStore.exists(selfieSticker.getUrl()))) {
                    try {
                        // download the selfie sticker zip
                        FileStorePath destination = StoreUtils.getFilePathForUrl(selfieSticker.getPackageId(), selfieSticker.getUrl(), false);
                        StoreUtils.storeFileFromURL(url, destination);
                        // unzip it into a folder
                        String stickerZipPath = FileStore.fullpath(destination);
                        String folderPath = getSelfieStickerDir(stickerZipPath, selfieSticker.getName());
                        Utils.createDir(folderPath);
                        // The result is that of the unzip. Only download and file-not-found errors
                        // are caught here; any other exception leaves this method.
                        ret = unzip(stickerZipPath, folderPath);
                    } catch (DownloadException e) {
                        ReportManagerAPI.error(TAG, "error downloading selfie sticker: " + e.getMessage());
                        ret = false;
                    } catch (FileNotFoundException e) {
                        ReportManagerAPI.error(TAG, "error downloading selfie sticker: " + e.getMessage());
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Get the dir path where a selfie sticker should be persisted
     *
     * @param stickerZipPath  The sticker zip path
     * @param stickerPackName The sticker's pack name
     * @return The dir path
     */
    private String getSelfieStickerDir(String stickerZipPath, String stickerPackName) {
        String ret;
        File file = new File(stickerZipPath);
        // The folder sits next to the downloaded zip and is named after the sticker. For example,
        // "/x/p/s.zip" with name "Cat" gives "/x/p/Cat". Stickers with the same name share one
        // folder, and a null name yields a folder called "null".
        ret = file.getParent() + "/" + stickerPackName;
        return ret;
    }

    /**
     * Unzip a file into a folder
     *
     * @param zipPath   Path to the file to unzip
     * @param folderPath Path where the file will be unzipped
     * @return {@code true} if the file was unzipped with success; {@code false} otherwise
     */
    private boolean unzip(String zipPath, String folderPath) {

        ReportManagerAPI.trace(TAG, "unzip. zipPath=" + zipPath + "; folderPath=" + folderPath);

        boolean ret = false;
        byte[] buffer = new byte[8192];
        int len;
        try {
            FileInputStream fin = new FileInputStream(zipPath);
            File file = new File(zipPath);
            ZipInputStream zin = new ZipInputStream(fin);
            // Canonical form resolves ".." and links, and the trailing separator makes the prefix
            // check stop at a folder boundary. For folder "/s/p/Cat" the prefix is "/s/p/Cat/", so
            // both an entry "../Dog/a.png" and a path "/s/p/CatX/a.png" fail it.
            String targetDir = new File(folderPath).getCanonicalPath() + File.separator;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                // reject entries that would be written outside the target folder
                if (!new File(folderPath, ze.getName()).getCanonicalPath().startsWith(targetDir)) {
                    // Caught below, so unzip returns false and the zip is not deleted; entries
                    // extracted before this one stay in the folder.
                    throw new IOException("Invalid zip entry: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    Utils.createDir(folderPath + "/" + ze.getName());
                } else {
                    // The parent folder must already exist. A file entry whose folder had no
                    // earlier directory entry makes this throw, and unzip returns false.
                    FileOutputStream fout = new FileOutputStream(folderPath + "/" + ze.getName());
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }

                    fout.close();
                    zin.closeEntry();
                }

            }

            zin.close();

            if (file.exists()) {
                // The zip is deleted only after every entry was extracted; on any exception it
                // stays on disk.
                file.delete();
            }

            ret = true;
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "Failed decompressing a zip file: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Uninstalls a selfie sticker
     *
     * @param selfieSticker Selfie sticker
     * @return {@code true} if the selfie sticker was uninstalled; {@code false} otherwise
     */
    private boolean uninstallSelfieSticker(SelfieSticker selfieSticker) {
        boolean ret = true;
        if (selfieSticker.getUrl() != null) {
            String url = selfieSticker.getUrl().getPath();
            if (!TextUtils.isEmpty(url)) {
                // Asset stickers throw instead of returning false, which also ends the caller's
                // loop.
                if (StoreUtils.isAsset(selfieSticker.getUrl())) {
                    throw new UnsupportedOperationException("Local selfie stickers cannot be uninstalled");
                }

                // Returns false when no file exists for the URL.
                if (FileStore.exists(selfieSticker.getUrl())) {
                    FileStorePath destination = StoreUtils.getFilePathForUrl(selfieSticker.getPackageId(), selfieSticker.getUrl(), false);
                    // The sticker folder is removed only after its zip is deleted; a failed zip
                    // delete leaves the folder.
                    if (FileStore.delete(destination)) {
                        String stickerZipPath = FileStore.fullpath(destination);
                        String folderPath = getSelfieStickerDir(stickerZipPath, selfieSticker.getName());
                        ret = Utils.deleteDir(folderPath);
                    } else {
                        ReportManagerAPI.warn(TAG, "Failed uninstalling a selfie sticker: " + selfieSticker);
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }
}
