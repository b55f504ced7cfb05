package com.calmetra.wmc.storage;

import android.net.Uri;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.filetransfer.FileTransferValues;

import java.io.File;

/**
 * This class is responsible for storage operations management
 */
public interface IStorageManager {

    /*
    * Storage checkers and get paths methods
     */

    /**
     * This method returns true if the storage is available for R/W operations,
     * false otherwise.
     */
    boolean isAvailable();

    /**
     * This method returns true if the storage is available for read operations,
     * false otherwise.
     */
    boolean isAvailableForRead();

    /**
     * This method returns true if the storage is available for write operations,
     * false otherwise.
     */
    boolean isAvailableForWrite();

    /**
     * Return the default path of this storage volume
     */
    String getDefaultPath();

    /*
    * Specific storage directories. It is possible to have a different storage directory for each kind of media.
     */

    /**
     * Get the sent files directory
     */
    String getSentFilesPath();

    /**
     * Get the received files directory
     */
    String getReceivedFilesPath();

    /**
     * Get the sent audio, video, card or file directory
     */
    String getSentFilesRemainingPath();

    /**
     * Get the received audio, video, card or file directory
     */
    String getReceivedFilesRemainingPath();

    /**
     * Get the sent and received audio files path
     */
    String getAudioFilesPath();

    /**
     * Get the temporary files path
     */
    String getTemporaryFilesPath();

    /*
    * End of specific storage directories
     */


    /*
    * Space checkers methods
     */


    /**
     * Get storage space available
     */
    long getFreeSpace();

    /*
    * Storage state methods
     */

    /**
     * Get the file from the uri
     */
    File getFile(String directory, Uri uri);

    /**
     * Get the full path of the temporary file to be created
     * in the temporary directory of the storage
     */
    String getTemporaryFilePath(String name, String extension);

    /**
     * Add a callback for storage operations
     */
    void subscribeStorageOperations(IStorageManagerOperationsCallback callback);

    /**
     * Remove a callback for storage operations
     */
    void unsubscribeStorageOperations(IStorageManagerOperationsCallback callback);

    /**
     * Scan the given file
     */
    void scanFile(String filePath);

    /**
     * Resize the image to be sent via MMS
     */
    String resizeImageMMS(File fin, long size);

    /**
     * Resize the image to be shared
     */
    FileStorePath resizeImageShare(FileStorePath fin, int maxSize);

    /**
     * Resize the image to be sent via Chat or FileTransfer
     */
    FileStorePath resizeImage(FileStorePath fin, FileTransferValues.MediaSize size);

    /**
     * Create storage directories
     */
    void initializeDirectoriesToStore();

    /**
     * Update saved files folder if it exists
     */
    void updateSavedFilesFolder();

    /**
     * Renames the given filepath if there is a file with the same name
     */
    String ensureFileIsUnique(String filepath);

    /**
     * Called to cancel the get image file operation
     */
    void cancelGetFile();

    /**
     * Change storage state
     */
    void storageStateChanged(String action);
}
