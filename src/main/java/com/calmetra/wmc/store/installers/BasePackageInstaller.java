package com.calmetra.wmc.store.installers;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.store.RequestHeaderProvider;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.tasks.BasePackageTask;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Base class to be used to install/uninstall a new package.
 */
public abstract class BasePackageInstaller
{
    /** The task that started this installer */
    private WeakReference<BasePackageTask> mTask;

    /**
     * Constructor
     * @param task The task that started this installer
     */
    protected BasePackageInstaller(BasePackageTask task)
    {
        // The task is held weakly so the installer does not keep it alive.
        mTask = new WeakReference<BasePackageTask>(task);
    }

    /**
     * Used to install the required files for a specific package.
     * @param pack The package to be loaded
     * @param force Flag that indicates if a forced (no cache) load of the files should be done
     * @return true: If the installation succeeded. false: otherwise
     */
    public abstract boolean install(BasePackage pack, boolean force,
            IPackageInstallProgressListener progressListener) throws NetworkOnMainThreadException;

    /**
     * Used to uninstall the files for a specific package.
     * @param pack The package to be unloaded
     */
    public abstract void uninstall(BasePackage pack) throws NetworkOnMainThreadException;

    /**
     * Used to load the minimum files required to display the package and its information in the store. Used when we want to parse
     * the catalog.
     * @param pack The package to be loaded
     * @param force Flag that indicates if a forced (no cache) load of the files should be done
     * @return true if it succeeded or false otherwise
     */
    public boolean load(BasePackage pack, boolean force) throws NetworkOnMainThreadException
    {
        // All three thumbnails are always attempted, because &= does not short-circuit. Any single
        // failure makes the result false.
        boolean success = true;

        /*
         * For each file
         *      Download the file
         */
        success &= downloadImage(pack, pack.getThumbnailNormal(), force);
        success &= downloadImage(pack, pack.getThumbnailActive(), force);
        success &= downloadImage(pack, pack.getThumbnailStore(), force);

        /* Feature image can fail to download, removes any flag associated */
        if (!downloadImage(pack, pack.getFeaturedImage(), force)) pack.setFeatured(false);

        // The featured image never affects the result. Its failure only clears the featured flag.
        return success;
    }

    /**
     * Downloads a file from the specified remote path and stores it locally.
     * @param rp The remote path
     * @param force Force the download
     * @return true if it succeeded or false otherwise
     */
    private boolean downloadImage(BasePackage pack, FileStorePath rp, boolean force)
    {
        boolean result = true;

        if (rp != null)
        {
            // Download the remote url into the temp folder
            FileStorePath localPath = StoreUtils.getFilePathForUrl(pack.getId(), rp, true);
            // Downloads into the package's temp location. persistLoadFiles later moves the files
            // from there to the final folder.
            result = downloadFromUrl(rp, localPath, force);
        }

        return result;
    }

    /**
     * Unloads all files linked to the package.
     * @param pack The package
     */
    public void unload(BasePackage pack) throws NetworkOnMainThreadException
    {
        ReportManagerAPI.debug("BasePackageInstaller", "unload. basePackage=" + pack); //$NON-NLS-1$ //$NON-NLS-2$

        // Null is rejected before the main-thread check, so it fails the same way on any thread.
        if (pack == null) { throw new IllegalArgumentException("Invalid package: " + pack); } //$NON-NLS-1$

        // Check if we are running on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) { throw new NetworkOnMainThreadException(); }

        // Delete the package dir
        FileStorePath packageLocalPath = StoreUtils.getPackageLocalPath(pack.getId(), false);
        String folderPath = FileStore.fullpath(packageLocalPath);
        // Removes the package's folder and everything in it.
        Utils.deleteDir(folderPath);
    }

    /**
     * Downloads a file from the specified URL
     * @param url URL to download the file
     * @param localPath Local FileStorePath to store the downloaded file
     * @param force Force the download
     * @return true if it succeeded or false otherwise
     */
    protected boolean downloadFromUrl(FileStorePath url, FileStorePath localPath, boolean force)
    {
        ReportManagerAPI.debug("BasePackageInstaller", "downloadFromUrl. url=" + ObjectPrinter.toString(url) + "; " + //$NON-NLS-1$ //$NON-NLS-2$
                " destination=" + ObjectPrinter.toString(localPath) + //$NON-NLS-1$
                "; force=" + force); //$NON-NLS-1$

        // If installer is cancelled, we do not need to continue
        if (isCancelled()) return false;

        // Check if file needs to be downloaded for real
        boolean shouldDownload = false;

        // Cancellation is checked before anything else, so a cancelled task gets false even for a
        // null or empty path.
        if (url == null)
        {
            // Nothing to download
            return true;
        }
        else
        {
            String path = url.getPath();
            // Each early exit below counts as success, so callers cannot tell a skipped file from
            // a downloaded one.
            if (TextUtils.isEmpty(path))
            {
                // Path is empty
                return true;
            }
            else if (StoreUtils.isAsset(url))
            {
                // The file is an asset. Nothing to do here.
                return true;
            }
            else if (FileStore.exists(url) && !force)
            {
                // The file is already downloaded and doesn't need to force download
                return true;
            }
            // Since it didn't pass any of the previous checks, it must be downloaded
            else
            {
                shouldDownload = true;
            }
        }

        if (shouldDownload)
        {
            // Only DownloadException and FileNotFoundException are caught. Either one is logged
            // and yields false, while other exceptions propagate.
            try
            {
                // Download the file
                StoreUtils.storeFileFromURL(url.getPath(), localPath, RequestHeaderProvider.getRequestHeaders());
                return true;
            }
            catch (DownloadException e)
            {
                ReportManagerAPI.error("BasePackageInstaller", "error downloading a file: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (FileNotFoundException e)
            {
                ReportManagerAPI.error("BasePackageInstaller", "error downloading a file: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return false;
    }

    /**
     * Moves all package files to its final location overwriting any existing ones.
     * @param pack The package
     * @return true if is succeeded or false otherwise
     */
    protected boolean persistLoadFiles(BasePackage pack)
    {
        boolean result = false;

        String tempFolder = StoreUtils.getPackageFolderPath(pack.getId(), true);
        String destinationFolder = StoreUtils.getPackageFolderPath(pack.getId(), false);

        ReportManagerAPI.debug("BasePackageInstaller", "persistLoadFiles. Moving files. " + //$NON-NLS-1$ //$NON-NLS-2$
                "tempFolder=" + tempFolder + //$NON-NLS-1$
                "; destinationFolder=" + destinationFolder); //$NON-NLS-1$

        String[] fileNames = Utils.listFiles(tempFolder);
        File src, dest;

        // Files are moved one at a time. On the first failed rename the method returns false,
        // leaving already moved files in the destination, the rest in the temp folder, and the
        // temp folder undeleted.
        for (String name : fileNames)
        {
            src = new File(tempFolder + File.separator + name);
            dest = new File(destinationFolder + File.separator + name);

            // renameTo reports failure by returning false rather than by throwing.
            if (!src.renameTo(dest))
            {
                ReportManagerAPI.error("BasePackageInstaller", "persistLoadFiles. Failed moving file. src=" + src + "; dest=" + dest); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return result;
            }
        }

        // Delete the parent dir
        Utils.deleteDir(tempFolder);

        result = true;

        return result;
    }
    
    /**
     * Calculates the progress percentage of a download.
     * @param totalFiles Total number of files
     * @param downloadedFiles Total number of files downloaded so far
     * @return The progress percentage.
     */
    protected int getProgress(int totalFiles, int downloadedFiles)
    {
        // Integer division truncates, so 3 of 8 files gives 37. Once downloadedFiles reaches
        // totalFiles the result is 100, so a total of 0 never divides.
        return (downloadedFiles < totalFiles) ? downloadedFiles * 100 / totalFiles : 100;
    }

    /**
     * If the current PackageInstaller installer is/was cancelled.
     * @return true if the task that started this installer was cancelled, false otherwise
     */
    protected boolean isCancelled()
    {
        // A null or garbage-collected task counts as not cancelled.
        return (mTask != null && mTask.get() != null && mTask.get().isCancelled());
    }
}
