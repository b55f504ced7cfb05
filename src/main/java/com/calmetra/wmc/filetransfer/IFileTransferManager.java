package com.calmetra.wmc.filetransfer;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.io.File;
import java.util.List;

/**
 * File transfer operations: sending, thumbnail and preview sizes, provider checks and image resize
 * options.
 */
public interface IFileTransferManager {

    /**
     * Sends a file.
     *
     * @param contactUri    Contact uri destination
     * @param filePath      Source file path
     * @param mediaType     Media type
     * @param thumbnailPath Thumbnail path
     * @param chattechnology Chat technology
     */
    public void sendFileTransfer(URI contactUri, FileStorePath filePath, MediaType mediaType,
                                 FileStorePath thumbnailPath, ChatMessage.Tech chattechnology);

    /**
     * Sends a file.
     *
     * @param contactUri                Contact uri destination
     * @param filePath                  Source file path
     * @param mediaType                 Media type
     * @param thumbnailPath             Thumbnail path
     * @param chattechnology            Chat technology
     * @param forceCreateThumbnail      Force the creation of a thumbnail
     */
    public void sendFileTransfer(URI contactUri, FileStorePath filePath, MediaType mediaType,
                                 FileStorePath thumbnailPath, boolean forceCreateThumbnail,
                                 ChatMessage.Tech chattechnology);

    /**
     * Retrieves the dimension for file transfer thumbnails
     *
     * @param context The context
     * @return int with the thumbnail size in pixels
     */
    public int getFileTransferThumbnailSize(Context context);

    /**
     * Retrieves the dimension for file transfer preview
     *
     * @param context The context
     * @return int with the preview size in pixels
     */
    public int getFileTransferPreviewSize(Context context);

    /**
     * Verifies if the uri passed by parameter belongs to a Google's Picasa provider
     *
     * @param uri Uri
     * @return True if it is a picasa provider
     */
    public boolean isPicasaProvider(Uri uri);

    /**
     * Verifies if the uri passed by parameter belongs to an Android Kitkat provider
     *
     * @param uri Uri
     * @return True if it is a Kitkat provider
     */
    public boolean isKitKatProvider(Uri uri);

    /**
     * Returns the resize views worth offering for the image, in ascending size followed by
     * ORIGINAL, or an empty list when no resize applies.
     */
    public List<FileStorePath.View> getImageResize(File imageFile);

    /**
     * Maximum thumbnail size in bytes.
     */
    public long getFileTransferThumbnailMaxSize();
}
