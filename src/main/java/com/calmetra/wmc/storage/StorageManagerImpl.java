/*
 * Manages the app's storage folders and the image and download work done inside them. It resolves
 * the temporary, received, sent, avatar and audio folders from configuration, preferences and the
 * external storage root, then creates them. It keeps them in fields, and writes some of them back
 * to preferences. initializeDirectoriesToStore runs from the constructor and again before each
 * resize that writes a file, so output paths follow the current preferences. Images are downscaled
 * to a requested size, to a byte budget for sharing, or step by step for MMS, and unique file
 * names are chosen for every write. getFile copies a URI into the temporary folder and can be
 * stopped through a flag that cancelGetFile sets. Media mount and unmount actions are passed on to
 * the subscribed callbacks.
 */
package com.calmetra.wmc.storage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Storage manager implementation
 */
public class StorageManagerImpl implements IStorageManager {

    /**
     * Log tag for most messages here; storageStateChanged logs under "SDCARD" instead.
     */
    private static final String TAG = "StorageManagerImpl";

    // Indicates if storage is available
    private boolean mAvailable = false;

    // Temporary path
    private String mTemporaryDirPath = "";

    // Received path
    private String mReceivedDirPath = "";

    // Sent path
    private String mSentDirPath = "";

    // Audio path
    private String mAudioDirPath = "";

    // Image size limit
    public static int IMAGE_SIZE_LIMIT = 51200;

    // System actions subscription
    private List<IStorageManagerOperationsCallback> mStorageOperationsCallbacks = new CopyOnWriteArrayList<>();

    // Indicates a cancel of file download
    private boolean mCancelGetFile;

    // Applications constant folders
    private final String TEMPORARY_FOLDER = "/." + WmcApplication.getContext().getString(R.string.app_name) + "/tmp/";
    /**
     * Java runs these field initializers before the constructor body, so the folder suffixes are
     * ready when the constructor calls initializeDirectoriesToStore. Each value is read from the
     * "Configurations" arguments and normalised by getPathFromAppConfig. An empty value stays
     * empty, which puts that folder at the external storage root itself.
     */
    private final String RECEIVED_FOLDER = getPathFromAppConfig(ModuleManager.getInstance().getStringArgument("Configurations", "received_files_folder"));
    private final String SENT_FOLDER = getPathFromAppConfig(ModuleManager.getInstance().getStringArgument("Configurations", "sent_files_folder"));
    private final String AVATAR_FOLDER = getPathFromAppConfig(ModuleManager.getInstance().getStringArgument("Configurations", "avatars_folder"));
    /**
     * The audio suffix is used only to build mAudioDirPath, which getAudioFilesPath returns.
     */
    private final String AUDIO_FOLDER = getPathFromAppConfig(ModuleManager.getInstance().getStringArgument("Configurations", "audio_folder"));

    // External directory containing the SD CARD path
    private String mExternalDir;

    /**
     * Expects a non-null string. Example: "App/Received" becomes "/App/Received/", and
     * "/App/Received/" is returned unchanged, so the result can be appended straight to the
     * external directory path.
     */
    private String getPathFromAppConfig(String path) {
        if (!path.isEmpty()) {
            // We put the path starting and ending with '/'
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        }
        return path;
    }

    /**
     * Constructor
     */
    public StorageManagerImpl() {
        // Paths are resolved at once, so the getters have values as soon as the object exists.
        initializeDirectoriesToStore();
    }

    /**
     * Recomputes every folder path from the current storage state and preferences. Calling it
     * again later, as the resize methods and updateSavedFilesFolder do, picks up changed
     * preferences or a card that has been mounted since.
     */
    @Override
    public void initializeDirectoriesToStore() {
        // Locals start as null; any left unset by the branch taken end up as "" in the fields at
        // the bottom.
        String receivedDirPath = null;
        String sentDirPath = null;
        String temporaryDirPath = null;
        String avatarDirPath = null;
        String audioDirPath = null;

        if (Environment.MEDIA_MOUNTED.equals(getExternalStorageState())) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "The storage is available");

            String externalDirPath = getExternalStorageDirectory();

            // The folders chosen in preferences win only when both are set; if either is missing,
            // both fall back to the configured folders under external storage.
            String receivedPath = Preferences.getReceiverFilesFolder();
            String sentPath = Preferences.getSentFilesFolder();

            if (receivedPath == null || sentPath == null) {
                receivedDirPath = externalDirPath + RECEIVED_FOLDER;
                sentDirPath = externalDirPath + SENT_FOLDER;
            } else {
                receivedDirPath = receivedPath;
                sentDirPath = sentPath;
            }

            // The temporary, avatar and audio folders always sit under the external root and have
            // no preference override.
            temporaryDirPath = externalDirPath + TEMPORARY_FOLDER;
            avatarDirPath = externalDirPath + AVATAR_FOLDER;
            audioDirPath = externalDirPath + AUDIO_FOLDER;

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "receivedDirPath: " + receivedDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sentDirPath: " + sentDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "temporaryDirPath: " + temporaryDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "avatarDirPath: " + avatarDirPath);

            // A true result means the folder already existed or was just created. Only the
            // received, temporary and avatar results are used, to choose what is stored in
            // preferences; the audio and sent results are ignored.
            boolean isReceivedFolderCreated = ensureFolderExists(receivedDirPath);
            boolean isTemporaryFolderCreated = ensureFolderExists(temporaryDirPath);
            boolean isAvatarFolderCreated = ensureFolderExists(avatarDirPath);
            ensureFolderExists(audioDirPath);

            ensureFolderExists(sentDirPath);

            // If a folder could not be created, its preference gets the app's private data
            // directory instead, so readers of the preference get a usable location.
            Preferences.setTemporaryFilesPath(isTemporaryFolderCreated ? temporaryDirPath : getDefaultPath());
            Preferences.setReceivedFilesPath(isReceivedFolderCreated ? receivedDirPath : getDefaultPath());
            Preferences.setAvatarFilesPath(isAvatarFolderCreated ? avatarDirPath : getDefaultPath());

            // This is the only place mAvailable becomes true; the other branch sets it back to
            // false.
            mAvailable = true;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "The storage is not available");

            // With storage not mounted, only the received path is restored, from preferences with
            // the data directory as default. The temporary, sent and audio paths stay null and
            // become "".
            receivedDirPath = Preferences.getReceivedFilesPath(getDefaultPath());

            mAvailable = false;
        }

        // Null becomes "" and values are trimmed, so the path getters never return null.
        mTemporaryDirPath = (temporaryDirPath != null) ? temporaryDirPath.trim() : "";
        mReceivedDirPath = (receivedDirPath != null) ? receivedDirPath.trim() : "";
        mSentDirPath = (sentDirPath != null) ? sentDirPath.trim() : "";
        mAudioDirPath = (audioDirPath != null) ? audioDirPath.trim() : "";
    }

    /**
     * Ensure that a given folder exists in storage
     * @param folderPath
     */
    private boolean ensureFolderExists(String folderPath) {
        // Example: "/sdcard/App/tmp/" is checked as "/sdcard/App/tmp". A plain "/" is left as is
        // because stripping it would give an empty path.
        boolean result = false;
        // in case a path ends in '/' remove it
        if (!TextUtils.isEmpty(folderPath) && folderPath.endsWith(File.separator)) {
            int size = folderPath.length() - 1;
            if (size > 0) {
                folderPath = folderPath.substring(0, size);
            }
        }
        File finalDir = new File(folderPath);
        // check if dir exists. if not create one
        if (!finalDir.exists() || !finalDir.isDirectory()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating directory: " + folderPath);

            // mkdirs also creates missing parents. If a regular file already holds the name, it
            // returns false and so does this method.
            if (!finalDir.mkdirs()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed creating the directory");
                return result;
            }
        }

        result = true;

        return result;
    }

    @Override
    public String getDefaultPath() {
        // Fallback location used when an external folder cannot be created: the app's private data
        // directory, with a trailing slash.
        return WmcApplication.getContext().getApplicationInfo().dataDir + "/";
    }

    @Override
    public String getReceivedFilesRemainingPath() {
        // Returns the last segment of the configured received folder. Example: "App/Received"
        // gives "Received". A value of length 0 or 1, one with no '/', or one ending in '/' keeps
        // the default "Received_Files".
        String receivedPath = ModuleManager.getInstance().getStringArgument("Configurations", "received_files_folder");
        String receivedFolder = "Received_Files";
        if (receivedPath.length() > 1) {
            int indexOfSlash = receivedPath.lastIndexOf("/");
            if (indexOfSlash != -1 && indexOfSlash + 1 < receivedPath.length()) {
                receivedFolder = receivedPath.substring(indexOfSlash + 1, receivedPath.length());
            }
        }
        return receivedFolder;
    }

    @Override
    public String getSentFilesRemainingPath() {
        // Same rule as the received variant, with "Sent_Files" as the default. Example: "App/Sent"
        // gives "Sent", while "Sent" alone gives "Sent_Files".
        String sentPath = ModuleManager.getInstance().getStringArgument("Configurations", "sent_files_folder");
        String sentPathFolder = "Sent_Files";
        if (sentPath.length() > 1) {
            int indexOfSlash = sentPath.lastIndexOf("/");
            if (indexOfSlash != -1 && indexOfSlash + 1 < sentPath.length()) {
                sentPathFolder = sentPath.substring(indexOfSlash + 1, sentPath.length());
            }
        }
        return sentPathFolder;
    }

    /**
     * Get the state of external storage
     *
     * @return the state of external storage
     */
    private String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * Get the external directory path
     *
     * @return the external directory path
     */
    private String getExternalStorageDirectory() {
        // try and get the external directory path
        if (mExternalDir == null || mExternalDir.trim().length() == 0) {
            // The external root is looked up once and cached; it is fetched again only while the
            // cache is null or blank.
            mExternalDir = Utils.getExternalStorageDirectory();
        }

        return mExternalDir;
    }

    @Override
    public void scanFile(final String filePath) {
        // An empty or null path is rejected at once, before a thread is started.
        if (TextUtils.isEmpty(filePath)) {
            ReportManagerAPI.warn(TAG, "scanFile. Empty filename");
            return;
        }

        // The checks and the broadcast run on a new thread, so the caller returns before the file
        // is even looked at.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Storage state is checked when the thread runs, not at call time; if storage is
                // not mounted nothing is sent and nothing is logged.
                if (Environment.MEDIA_MOUNTED.equals(getExternalStorageState())) {
                    File file = new File(filePath);
                    if (!file.exists() || !file.isFile()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Source file unavailable [" + filePath + "]");
                    } else {
                        // Asks the system media scanner to index this single file so it shows up
                        // for gallery-type apps.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        file = new File(filePath);

                        Uri uri = Uri.fromFile(file);
                        scanFileIntent.setData(uri);

                        WmcApplication.getContext().sendBroadcast(scanFileIntent);
                    }
                }
            }
        }).start();
    }

    @Override
    public String getTemporaryFilePath(String filename, String extension) {
        String tempFileAbsolutePath = "";
        try {
            // File.createTempFile needs a prefix of at least three characters, and uses ".tmp"
            // when extension is null. An IOException, for example when the temporary folder is "",
            // leaves the result as "".
            tempFileAbsolutePath = File.createTempFile(filename, extension, new File(getTemporaryFilesPath())).getAbsolutePath();
        } catch (IOException e) {

        }

        return tempFileAbsolutePath;
    }

    @Override
    public String getTemporaryFilesPath() {
        // This can be "" if storage was not mounted at the last initialisation.
        return mTemporaryDirPath;
    }

    @Override
    public String getAudioFilesPath() {
        // An empty path triggers a full re-initialisation, so a card mounted after construction is
        // picked up here.
        if (TextUtils.isEmpty(mAudioDirPath)) {
            initializeDirectoriesToStore();
        }
        return mAudioDirPath;
    }

    @Override
    public String getReceivedFilesPath() {
        // When storage is not mounted, this can be the path restored from preferences rather than
        // an external folder.
        return mReceivedDirPath;
    }

    @Override
    public String getSentFilesPath() {
        return mSentDirPath;
    }

    @Override
    public FileStorePath resizeImage(FileStorePath fullPath, FileTransferValues.MediaSize maxMediaSize) {
        // Nothing is resized when storage is not mounted, when ORIGINAL was asked for, or when the
        // file is missing; the input path comes back unchanged.
        if (!Environment.MEDIA_MOUNTED.equals(getExternalStorageState())
                || maxMediaSize == FileTransferValues.MediaSize.ORIGINAL
                || !FileStore.exists(fullPath)) {
            return fullPath;
        }

        Bitmap resizedImage = null;
        FileStorePath resizedPath = fullPath;

        try {
            // decode image size
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so huge
            // images can be measured cheaply.
            option.inJustDecodeBounds = true;
            FileStoreInputStream fisImage = new FileStoreInputStream(fullPath);
            BitmapFactory.decodeStream(fisImage, null, option);
            fisImage.close();

            // find the correct scale value
            int size = maxMediaSize.size();
            // get the largest original size from width and height
            int imgHeight = Math.max(option.outHeight, option.outWidth);
            // Scale is the longest side divided by the target, rounded up. Example: a 4000x3000
            // image with size() 1024 gives ceil(3.906) = 4, and the decoder returns about
            // 1000x750. An image already smaller than the target gives scale 1, which means no
            // subsampling.
            int scale = (int) Math.ceil((double) imgHeight / (double) size);

            // decode with inSampleSize
            BitmapFactory.Options optionResize = new BitmapFactory.Options();
            optionResize.inSampleSize = scale;
            FileStoreInputStream fisResize = new FileStoreInputStream(fullPath);
            resizedImage = BitmapFactory.decodeStream(fisResize, null, optionResize);
            fisResize.close();
        } catch (IOException e) {
            // Decode failures, including running out of memory, fall back to the original path and
            // leave nothing written.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
            return fullPath;
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
            return fullPath;
        }

        if (resizedImage == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't create resized image");
        } else {
            try {
                // open a file output stream
                FileStorePath destinationPath = new FileStorePath(FileStore.fullpath(fullPath), maxMediaSize.view());

                FileStoreOutputStream fosImage = new FileStoreOutputStream(destinationPath);
                resizedImage.compress(Bitmap.CompressFormat.JPEG, maxMediaSize.quality(), fosImage);
                fosImage.flush();
                fosImage.close();

                resizedImage.recycle();

                // update rotation metadata
                ExifInterface oldExif = new ExifInterface(FileStore.fullpath(fullPath));

                if (oldExif != null) {
                    String exifOrientation = oldExif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (exifOrientation != null) {
                        ReportManagerAPI.debug(TAG, "resize image, update rotation metadata: " + exifOrientation);
                        ExifInterface newExif = new ExifInterface(FileStore.fullpath(destinationPath));
                        if (newExif != null) {
                            ReportManagerAPI.debug(TAG, "set resized orientation: " + exifOrientation);
                            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
                            newExif.saveAttributes();
                        }
                    } else {
                        ReportManagerAPI.error(TAG, "null exif orientation");
                    }
                }

                // The returned path switches to the resized copy only after both the write and the
                // EXIF copy succeed. Any exception leaves the original path as the result.
                resizedPath = destinationPath;
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't save resized image");
            }
        }

        return resizedPath;
    }

    @Override
    public FileStorePath resizeImageShare(FileStorePath fullPath, int maxSize) {
        // An unmounted card or a missing source gives null. Decode failures further down return
        // the original path instead, so callers must handle both outcomes.
        if (!Environment.MEDIA_MOUNTED.equals(getExternalStorageState())) {
            return null;
        }

        if (fullPath != null && !FileStore.exists(fullPath)) {
            return null;
        }

        // decode image size
        Bitmap resizedImage = null, ajustedResizedBitmap;
        FileStorePath resizedPath = null;

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            FileStoreInputStream fisImage = new FileStoreInputStream(fullPath);
            BitmapFactory.decodeStream(fisImage, null, option);
            fisImage.close();

            // Only images with a side over 1280 are subsampled and rescaled; smaller ones are
            // decoded at full size.
            if (option.outWidth > 1280 || option.outHeight > 1280) {
                int imgHeight = Math.max(option.outHeight, option.outWidth);
                // find the correct scale value. It should be the power of 2.
                int size = 1280;
                double imageScale = size / (double) imgHeight;
                // Picks the power of two closest, on a log scale, to the needed reduction.
                // Example: a longest side of 4000 gives 1280/4000 = 0.32. log(0.32)/log(0.5) is
                // about 1.64, which rounds to 2, so the scale is 4.
                int scale = (int) Math.pow(2, (int) Math.round(Math.log(imageScale) / Math.log(0.5)));

                BitmapFactory.Options optionResize = new BitmapFactory.Options();
                optionResize.inSampleSize = scale;
                FileStoreInputStream fisResize = new FileStoreInputStream(fullPath);
                resizedImage = BitmapFactory.decodeStream(fisResize, null, optionResize);

                int resizedWidth = resizedImage.getWidth();
                int resizedHeight = resizedImage.getHeight();

                // The subsampled bitmap is then scaled so its longer side is exactly 1280, keeping
                // the aspect ratio. Example: 1000x750 becomes 1280x960. Because power-of-two
                // subsampling can overshoot, this step can enlarge the image as well as shrink it.
                if (resizedWidth == resizedHeight) {
                    int height = 1280;
                    int width = 1280;
                    ajustedResizedBitmap = BitmapUtils.createScaledBitmap(resizedImage, width, height, false);
                } else if (resizedWidth > resizedHeight) {
                    int height = (int) (resizedHeight * 1280 / (resizedWidth * 1.0));
                    int width = 1280;
                    ajustedResizedBitmap = BitmapUtils.createScaledBitmap(resizedImage, width, height, false);
                } else {
                    int height = 1280;
                    int width = (int) (resizedWidth * 1280 / (resizedHeight * 1.0));
                    ajustedResizedBitmap = BitmapUtils.createScaledBitmap(resizedImage, width, height, false);
                }

                resizedImage.recycle();
                fisResize.close();
            } else {
                FileStoreInputStream fisResize = new FileStoreInputStream(fullPath);
                BitmapFactory.Options optionResize = new BitmapFactory.Options();
                ajustedResizedBitmap = BitmapFactory.decodeStream(fisResize, null, optionResize);
                fisResize.close();
            }
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
            return fullPath;
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
            return fullPath;
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to process image " + e.getMessage());
            return fullPath;
        }

        if (ajustedResizedBitmap != null) {
            // handle rotation
            ajustedResizedBitmap = BitmapUtils.handleRotation(FileStore.fullpath(fullPath), ajustedResizedBitmap, -1);

            // extract the file name
            String fileName;
            // The output reuses the source file name. If the source already lives in the sent
            // folder, a fresh "sent_<millis>.jpg" name is used instead. The content is always
            // JPEG, whatever extension the reused name has.
            String[] filePathNames = FileStore.fullpath(fullPath).split("/");
            if (filePathNames.length == 0) {
                fileName = "sent_" + System.currentTimeMillis();
            } else {
                fileName = filePathNames[filePathNames.length - 1];
            }
            if (FileStore.fullpath(fullPath).contains(mSentDirPath)) {
                fileName = "sent_" + System.currentTimeMillis() + ".jpg";
            }

            // create image full path String
            initializeDirectoriesToStore();
            String newFilePath = mSentDirPath + fileName;

            // Ensure resized file has a unique name
            newFilePath = ensureFileIsUnique(newFilePath);

            FileStorePath newImage = new FileStorePath(newFilePath, FileStorePath.View.ORIGINAL);

            // lowered by 5 before each compression attempt
            int quality = 104;
            int streamLength = maxSize;

            while (streamLength >= maxSize) {
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    quality = quality - 5;
                    ajustedResizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                    streamLength = outputStream.toByteArray().length;
                    outputStream.close();
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Couldn't resized image | Reason: " + e.getMessage());
                    return null;
                }
            }

            // The bitmap is compressed again into the file at the quality the loop found, rather
            // than writing the bytes that were measured.
            try {
                // open a file output stream
                FileStoreOutputStream fosImage = new FileStoreOutputStream(newImage);
                ajustedResizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fosImage);
                fosImage.flush();
                fosImage.close();

                ajustedResizedBitmap.recycle();
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Couldn't save resized image | Reason: " + e.getMessage());
                return null;
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Resized image saved: " + newFilePath);
            resizedPath = newImage;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Couldn't create resized image");
        }

        return resizedPath;
    }

    /**
     * A file already within size bytes is returned as is. Otherwise it is resized from the
     * original at scale 2, 4, 8 and so on until the result fits, or until resizeImageByScale hands
     * back the original path to signal failure.
     */
    @Override
    public String resizeImageMMS(final File image, final long size) {
        String resized = "";

        if (image.length() > size) {
            int scale = 2;
            while (true) {
                resized = resizeImageByScale(image.getAbsolutePath(), scale);
                File resizedFile = new File(resized);
                if (resizedFile.length() <= size) {
                    break;
                }

                // resizing failed and gave back the original image, which must not be deleted
                if (resized.equals(image.getAbsolutePath())) {
                    break;
                }

                // Each attempt starts again from the original file, so a larger scale is tried and
                // the oversized temporary output is deleted. Example: with a 300000-byte limit, a
                // 2 MB photo might give 600 KB at scale 2, which is deleted, and 180 KB at scale
                // 4, which is kept.
                scale = scale * 2;
                resizedFile.delete();
            }
        } else {
            resized = image.getAbsolutePath();
        }

        return resized;
    }

    /**
     * Resized an image based on a given scale
     *
     * @param filePath
     * @param scale
     */
    private String resizeImageByScale(final String filePath, final int scale) {
        // Every failure returns the input path unchanged, and resizeImageMMS relies on that to
        // tell failure from success.
        if (!Environment.MEDIA_MOUNTED.equals(getExternalStorageState())) {
            return filePath;
        }

        Bitmap resizedImage = null;
        File source = new File(filePath);
        if (!source.exists()) {
            return filePath;
        }

        // decode image size
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            FileInputStream fisImage = new FileInputStream(source);
            BitmapFactory.decodeStream(fisImage, null, option);
            fisImage.close();

            // decode with inSampleSize
            BitmapFactory.Options optionResize = new BitmapFactory.Options();
            // The caller's scale goes straight to inSampleSize, so each doubling roughly halves
            // both width and height.
            optionResize.inSampleSize = scale;
            FileInputStream fisResize = new FileInputStream(source);
            resizedImage = BitmapFactory.decodeStream(fisResize, null, optionResize);
            fisResize.close();
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
            return filePath;
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
            return filePath;
        }

        if (resizedImage == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't create resized image");
        } else {
            // handle rotation
            resizedImage = BitmapUtils.handleRotation(filePath, resizedImage, -1);

            // extract the file name
            String fileName;
            // The last path segment becomes the output name. A path with nothing to split falls
            // back to a timestamped name.
            String[] filePathNames = filePath.split("/");
            if (filePathNames.length == 0) {
                fileName = "tempImage_" + System.currentTimeMillis();
            } else {
                fileName = filePathNames[filePathNames.length - 1];
            }

            // create image full path String
            initializeDirectoriesToStore();
            String newImage = mTemporaryDirPath + fileName;

            // Ensure resized file has a unique name
            newImage = ensureFileIsUnique(newImage);

            try {
                // open a file output stream
                File imageFile = new File(newImage);
                OutputStream fosImage = new FileOutputStream(imageFile);
                resizedImage.compress(Bitmap.CompressFormat.JPEG, 75, fosImage);
                fosImage.flush();
                fosImage.close();

                resizedImage.recycle();
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't save resized image");
                return filePath;
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Resized image saved: " + newImage);
            return newImage;
        }

        return filePath;
    }

    /**
     * Check if a given file exists. If exists change its name and keep check for uniqueness
     *
     * @param file
     * @return
     */
    @Override
    public String ensureFileIsUnique(final String file) {
        // Null or empty input gives null. Otherwise numbered suffixes are tried before the
        // extension, starting at 0. Example: if "/tmp/a.jpg" exists, "/tmp/a_0.jpg" is tried, then
        // "/tmp/a_1.jpg", and so on until a free name is found.
        String[] fileNameExtension = splitFileAndExtension(file);
        // if result is not valid return null
        if (fileNameExtension == null) {
            return null;
        }
        String fileNameNoExtension = fileNameExtension[0];
        String fileNameExtension2 = fileNameExtension[1];
        String receipt = file;

        // check if file already exists
        File f = new File(receipt);

        int i = 0;

        while (f.exists()) {
            receipt = fileNameNoExtension + "_" + i + fileNameExtension2;
            f = new File(receipt);
            i++;
        }

        return receipt;
    }

    /**
     * Split a file name from it's extension
     *
     * @param file
     * @return
     */
    private String[] splitFileAndExtension(final String file) {
        if (file == null || file.equals("")) {
            return null;
        }
        String fileNameNoExt;
        String fileNameExt = "";
        // The split is at the last dot. With no dot, the whole string is the name and the
        // extension is "". Example: "/tmp/a.jpg" gives "/tmp/a" and ".jpg".
        int pos = file.lastIndexOf('.');
        if (pos < 0) {
            pos = file.length();
        }

        fileNameNoExt = file.substring(0, pos);
        if (pos < file.length()) {
            fileNameExt = file.substring(pos);
        }
        String[] fileData = {fileNameNoExt, fileNameExt};
        return fileData;
    }

    /**
     * Public access to the cached external root, also used by getFreeSpace.
     */
    public String getExternalDirPath() {
        return getExternalStorageDirectory();
    }

    @Override
    public boolean isAvailable() {
        // Reflects the last initialisation, not the live storage state; isAvailableForWrite checks
        // the live state.
        return mAvailable;
    }

    @Override
    public boolean isAvailableForRead() {
        // Reading is allowed on read-only media as well as on fully mounted media.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean isAvailableForWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressLint("NewApi")
    @Override
    public long getFreeSpace() {
        // Returns 0 when storage is unavailable, not writable, or on API levels below 18. The
        // long-returning StatFs methods need that API level, which is why the lint warning is
        // suppressed.
        long free = 0;

        if (isAvailable() && isAvailableForWrite() && getExternalDirPath() != null) {

            if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                StatFs stat = new StatFs(getExternalDirPath());
                // Free bytes are available blocks times block size. Example: 1,000,000 blocks of
                // 4096 bytes give 4,096,000,000.
                long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

                free = bytesAvailable;
            }
        }

        return free;
    }

    @Override
    public File getFile(final String filename, final Uri uri) {
        // The flag is cleared first, so a cancel left from an earlier download does not stop this
        // one.
        mCancelGetFile = false;

        // set the location to download the file
        File dir;
        // Downloads go to the temporary folder while storage is mounted, and to the app cache
        // directory otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(StorageManager.getInstance().getTemporaryFilesPath());
        } else {
            dir = WmcApplication.getContext().getCacheDir();
        }

        // Start download operation to location
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        // Keep only the last path segment so the file stays inside the download folder
        String baseName = (filename != null) ? new File(filename).getName() : null;

        // Make sure the file name is not already in use
        String fileName = ensureFileIsUnique(dir.getAbsolutePath() + "/" + baseName);

        // Create the empty file
        File out = new File(fileName);

        // By this point the target name has been reduced to its last segment and made unique in
        // the chosen folder, so an existing file is not overwritten.
        try {
            InputStream inputStream;

            // URIs matched by either provider check are opened through the content resolver; every
            // other URI is opened as a URL stream.
            if (FileTransferManager.getInstance().isPicasaProvider(uri) || FileTransferManager.getInstance().isKitKatProvider(uri)) {
                inputStream = WmcApplication.getContext().getContentResolver().openInputStream(uri);
            } else {
                URL url = new URL(uri.toString());
                inputStream = url.openStream();
            }

            // Create the empty file
            OutputStream os = new FileOutputStream(out);
            // Download the file
            byte[] buffer = new byte[1024];
            int len;
            if (inputStream != null) {
                ReportManagerAPI.debug(TAG, "start file download...");
                // The copy runs in 1 KB chunks, and the cancel flag is checked after each write. A
                // cancel therefore takes effect within one chunk and makes the method return null.
                while ((len = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);

                    if (mCancelGetFile) {
                        os.close();
                        return null;
                    }
                }
            }
            ReportManagerAPI.debug(TAG, "download finish");
            os.close();
            inputStream.close();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, ex.getMessage());
            ex.printStackTrace();
            out = null;
        }

        return out;
    }

    @Override
    public void cancelGetFile() {
        // Sets the flag that getFile's copy loop checks after each chunk.
        mCancelGetFile = true;
    }

    @Override
    public void updateSavedFilesFolder() {
        // Re-resolves all folders so a changed received or sent folder preference takes effect.
        initializeDirectoriesToStore();
    }

    @Override
    public void subscribeStorageOperations(IStorageManagerOperationsCallback callback) {
        // Null and duplicate callbacks are ignored. The copy-on-write list lets
        // storageStateChanged iterate while callbacks subscribe or unsubscribe.
        if (callback != null && !mStorageOperationsCallbacks.contains(callback)) {
            mStorageOperationsCallbacks.add(callback);
        }
    }

    @Override
    public void unsubscribeStorageOperations(IStorageManagerOperationsCallback callback) {
        if (callback != null && mStorageOperationsCallbacks.contains(callback)) {
            mStorageOperationsCallbacks.remove(callback);
        }
    }

    @Override
    public void storageStateChanged(String action) {
        // Expects a non-null action; names are compared ignoring case. Removed, unmounted,
        // bad-removal and eject all count as unmount. Mounted notifies the mounted callback, and
        // any other action is ignored.
        if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "SDCARD", "SDCARD unmounted " + action);

            for (IStorageManagerOperationsCallback callback : mStorageOperationsCallbacks) {
                callback.onActionMediaUnmounted();
            }

        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "SDCARD", "SDCARD mounted " + action);

            for (IStorageManagerOperationsCallback callback : mStorageOperationsCallbacks) {
                callback.onActionMediaMounted();
            }
        }
    }
}
