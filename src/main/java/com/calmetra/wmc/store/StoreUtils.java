package com.calmetra.wmc.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.network.DownloadException;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import it.fastweb.tryllo.R;

/**
 * Store helpers: where the catalog and the packages are kept on the device, downloads from the
 * store server, and the texts and images shown for a package.
 * <p>
 * Layout: [files dir]/Store/catalogue.xml, [files dir]/Store/Packages/[id]/package.xml with the
 * package's files beside it, and [files dir]/Store/Temp/[id]/ while a package is being loaded.
 */
public final class StoreUtils {

    private static final String TAG = "StoreUtils";

    private static final String STORE_FOLDER = "Store";
    private static final String PACKAGES_FOLDER = "Packages";
    private static final String TEMP_FOLDER = "Temp";
    private static final String CATALOG_FILENAME = "catalogue.xml";
    private static final String PACKAGE_FILENAME = "package.xml";
    private static final String ASSET_SCHEMA = "asset:";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private StoreUtils() {
    }

    private static String getStoreFolderPath() {
        return WmcApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + STORE_FOLDER;
    }

    /**
     * Returns the local path of the downloaded catalog.
     */
    public static FileStorePath getCatalogLocalPath() {
        return new FileStorePath(getStoreFolderPath() + File.separator + CATALOG_FILENAME, FileStorePath.View.ORIGINAL);
    }

    /**
     * Returns the folder of a package: the installed one, or the temporary one used while loading.
     * The folder is created if missing, so files can be moved into it.
     */
    public static String getPackageFolderPath(String packageId, boolean temporary) {
        File folder = new File(getStoreFolderPath() + File.separator + (temporary ? TEMP_FOLDER : PACKAGES_FOLDER)
                + File.separator + packageId);
        if (!folder.exists() && !folder.mkdirs()) {
            ReportManagerAPI.warn(TAG, "getPackageFolderPath. Cannot create " + folder);
        }
        return folder.getPath();
    }

    /**
     * Returns the path of a package's descriptor (package.xml) in its folder.
     */
    public static FileStorePath getPackageLocalPath(String packageId, boolean temporary) {
        return new FileStorePath(getPackageFolderPath(packageId, temporary) + File.separator + PACKAGE_FILENAME,
                FileStorePath.View.ORIGINAL);
    }

    /**
     * Returns where the file behind a package's url is kept: the file of the same name in the
     * package folder. An asset is its own local copy; a missing url gives an empty path.
     */
    public static FileStorePath getFilePathForUrl(String packageId, FileStorePath url, boolean temporary) {
        if (url == null || TextUtils.isEmpty(url.getPath())) {
            return new FileStorePath("", FileStorePath.View.ORIGINAL);
        }
        if (isAsset(url)) {
            return url;
        }
        String path = url.getPath();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String filename = path.substring(path.lastIndexOf('/') + 1);
        return new FileStorePath(getPackageFolderPath(packageId, temporary) + File.separator + filename,
                FileStorePath.View.ORIGINAL);
    }

    /**
     * True if the path points into the application's assets (asset://...).
     */
    public static boolean isAsset(FileStorePath path) {
        return path != null && isAsset(path.getPath());
    }

    /**
     * True if the path points into the application's assets (asset://...).
     */
    public static boolean isAsset(String path) {
        return path != null && path.toLowerCase(Locale.US).startsWith(ASSET_SCHEMA);
    }

    /**
     * True if the package ships with the application (its files are assets).
     */
    public static boolean isBundled(BasePackage aPackage) {
        return aPackage != null && isAsset(aPackage.getThumbnailNormal());
    }

    /**
     * True if the package has an expiry date that has passed.
     */
    public static boolean isPackageExpired(BasePackage aPackage) {
        return aPackage.getExpiry() > 0 && aPackage.getExpiry() < System.currentTimeMillis();
    }

    /**
     * The package's title in the device language (English, or the first one, otherwise).
     */
    public static String getTitle(BasePackage aPackage) {
        return aPackage.getTitles().getString(Locale.getDefault(), Locale.ENGLISH);
    }

    /**
     * The package's description in the device language (English, or the first one, otherwise).
     */
    public static String getDescription(BasePackage aPackage) {
        return aPackage.getDescriptions().getString(Locale.getDefault(), Locale.ENGLISH);
    }

    /**
     * The label of a package type.
     */
    public static int getLabel(BasePackage.Type type) {
        return type == BasePackage.Type.SELFIE_STICKERS ? R.string.selfie_stickers : R.string.stickers;
    }

    /**
     * The package's normal thumbnail, or null.
     */
    public static Bitmap getThumbnailNormal(BasePackage aPackage) {
        return decode(getFilePathForUrl(aPackage.getId(), aPackage.getThumbnailNormal(), false));
    }

    /**
     * The package's store thumbnail, or null.
     */
    public static Bitmap getThumbnailStore(BasePackage aPackage) {
        return decode(getFilePathForUrl(aPackage.getId(), aPackage.getThumbnailStore(), false));
    }

    private static Bitmap decode(FileStorePath path) {
        if (path == null || TextUtils.isEmpty(path.getPath())) {
            return null;
        }
        if (isAsset(path)) {
            InputStream in = null;
            try {
                in = WmcApplication.getContext().getAssets().open(path.getPath().replace("asset://", ""));
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "decode. Missing asset: " + path.getPath());
                return null;
            } finally {
                Utils.closeQuietly(in);
            }
        }
        return ImageResizer.decodeSampledBitmapFromFile(FileStore.fullpath(path), 0, 0);
    }

    /**
     * Tells the user that the package could not be installed.
     */
    public static void showInstallationErrorDialog() {
        DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Store installation error")
                .title(WmcApplication.getContext().getString(R.string.dialog_error))
                .message(WmcApplication.getContext().getString(R.string.store_installation_error))
                .addButton(WmcApplication.getContext().getString(R.string.dialog_dismiss),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
        DialogManager.createDialog(dialogParams);
    }

    /**
     * Downloads url into the file store path.
     */
    public static void storeFileFromURL(String url, FileStorePath destination) throws DownloadException, FileNotFoundException {
        storeFileFromURL(url, destination, null);
    }

    /**
     * Downloads url, sending the given request headers, into the file store path.
     */
    public static void storeFileFromURL(String url, FileStorePath destination, Map<String, String> headers)
            throws DownloadException, FileNotFoundException {
        download(url, FileStore.fullpath(destination), headers);
    }

    /**
     * Downloads the XML at url, sending the given request headers, into a file.
     */
    public static void storeXmlFromUrlToFile(String url, String filePath, Map<String, String> headers)
            throws DownloadException, FileNotFoundException {
        download(url, filePath, headers);
    }

    /**
     * Copies a file into the file store path.
     */
    public static void copyFileToFileStore(FileStorePath destination, String sourceFile)
            throws DownloadException, FileNotFoundException {
        InputStream in = new FileInputStream(sourceFile);
        try {
            write(in, FileStore.fullpath(destination));
        } finally {
            Utils.closeQuietly(in);
        }
    }

    private static void download(String url, String filePath, Map<String, String> headers)
            throws DownloadException, FileNotFoundException {
        ReportManagerAPI.debug(TAG, "download. url=" + url + "; file=" + filePath);
        if (TextUtils.isEmpty(url)) {
            throw new DownloadException("Invalid url: " + url);
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("HTTP " + code + " for " + url);
            }
            in = connection.getInputStream();
            write(in, filePath);
        } catch (DownloadException | FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new DownloadException(e.toString());
        } finally {
            Utils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void write(InputStream in, String filePath) throws DownloadException, FileNotFoundException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new DownloadException(e.toString());
        } finally {
            Utils.closeQuietly(out);
        }
    }
}
