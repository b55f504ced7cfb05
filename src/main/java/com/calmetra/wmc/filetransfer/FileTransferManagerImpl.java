/*
 * Sends a file to a one-to-one or group contact through FileTransferAPI and provides sizing
 * helpers for the file transfer screens. The five-argument sendFileTransfer delegates to the
 * six-argument one with thumbnail creation turned on. That method registers resized copies with
 * FileManagerAPI, then either hands off to sendGroupFileTransfer or picks a URI scheme and, if
 * needed, builds a thumbnail. Both paths end in FileTransferAPI.startFileTransfer, which receives
 * the media type only for stickers. The size, provider and resize helpers hold no state and can be
 * called in any order.
 */
package com.calmetra.wmc.filetransfer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.api.filemanager.FileManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.filetransfer.FileTransferValues.MediaSize;
import com.calmetra.wmc.storage.StorageManagerImpl;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ObjectPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the implementation of file transfer's common operations (e.g. send file
 * transfer).
 *
 */
public class FileTransferManagerImpl implements IFileTransferManager {
    /**
     * Callers that do not choose get thumbnail generation enabled, so image, video and
     * selfie-sticker files sent over the default technology get a thumbnail when none is passed.
     */
    @Override
    public void sendFileTransfer(URI contactUri, FileStorePath filePath, MediaType mediaType,
                                 FileStorePath thumbnailPath, ChatMessage.Tech tech) {
        sendFileTransfer(contactUri, filePath, mediaType, thumbnailPath, true, tech);
    }

    @Override
    public void sendFileTransfer(URI contactUri, FileStorePath filePath, MediaType mediaType,
                                 FileStorePath thumbnailPath, boolean forceCreateThumbnail,
                                 ChatMessage.Tech tech) {
        ReportManagerAPI.debug("FileTransferManagerImpl", "sendFileTransfer. contactUri=" + contactUri + "; filePath=" + ObjectPrinter.toString(filePath) + "; mediaType=" + ObjectPrinter.toString(mediaType) + "; thumbnailPath=" + ObjectPrinter.toString(thumbnailPath) + "; forceCreateThumbnail=" + forceCreateThumbnail + "; tech=" + tech);
        // register filePath into resize module
        if (filePath != null && filePath.getView() != FileStorePath.View.ORIGINAL &&
                FileStore.exists(filePath)) {
            // Only non-ORIGINAL views are registered, and only when the file exists on the file
            // store.
            FileManagerAPI.registerFile(filePath);
        }

        // register thumbnailPath into resize module
        if (thumbnailPath != null && filePath.getView() != FileStorePath.View.ORIGINAL &&
                FileStore.exists(thumbnailPath)) {
            FileManagerAPI.registerFile(thumbnailPath);
        }

        // Group URIs skip thumbnail generation entirely and use their own scheme rules.
        if (GroupChatUtils.isGroupChatURI(contactUri)) {
            sendGroupFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech);
        } else {
            URI tempURI;

            // XMS and XMSoIP go to an SMS or MMS URI. Every other technology keeps the contact
            // URI's default conversion and may get a generated thumbnail.
            switch (tech) {
                case TECH_XMS:
                case TECH_XMSoIP: {
                    // When file-transfer-as-a-link is available the file goes out over an SMS URI;
                    // otherwise it goes as MMS.
                    if (SelfCapabilities.isFileTransferAsALinkAvailable()) {
                        tempURI = URIUtils.convertURI(contactUri, URIUtils.Schema.SCHEMA_SMS);
                    } else {
                        tempURI = URIUtils.convertURI(contactUri, URIUtils.Schema.SCHEMA_MMS);
                    }
                    break;
                }
                default: {
                    String fileName = FileStore.filename(filePath);

                    // A thumbnail is built only if forced, none was given, the file name resolves,
                    // and the name looks like an image or video or the media type is a selfie
                    // sticker. For example, a passed thumbnail is always kept.
                    if (forceCreateThumbnail && thumbnailPath == null && fileName != null &&
                            (MimeTypeUtils.isImageMediaType(fileName) || MimeTypeUtils.
                                    isVideoMediaType(fileName) || MimeTypeUtils.isSelfieStickerType(mediaType))) {
                        thumbnailPath = BitmapUtils.createThumbnail(FileStore.fullpath(filePath),
                                getFileTransferThumbnailSize(WmcApplication.getContext()));
                    }

                    tempURI = URIUtils.convertURI(contactUri);
                    break;
                }
            }

            // Non-sticker types pass null here, so only sticker media types reach the transfer
            // layer.
            FileTransferAPI.startFileTransfer(null, tempURI, filePath, thumbnailPath,
                    MimeTypeUtils.isStickerType(mediaType) ? mediaType : null);
        }
    }

    /**
     * Sends a file transfer to a group contact.
     *
     * @param contactUri        Contact uri
     * @param filePath          File path
     * @param mediaType         Media type
     * @param thumbnailPath     Thumbnail path
     * @param chattechnology    Technology (XMS, IM, etc.)
     */
    private void sendGroupFileTransfer(URI contactUri, FileStorePath filePath, MediaType mediaType,
                                       FileStorePath thumbnailPath,
                                       ChatMessage.Tech chattechnology) {
        ReportManagerAPI.debug("FileTransferManagerImpl", "sendGroupFileTransfer. contactUri=" + contactUri + "; filePath=" + ObjectPrinter.toString(filePath) + "; mediaType=" + ObjectPrinter.toString(mediaType) + "; thumbnailPath=" + ObjectPrinter.toString(thumbnailPath) + "; tech=" + chattechnology);
        URI tempURI;
        // Unlike the one-to-one path, XMS group sends never check the link capability and always
        // use the MMS scheme.
        switch (chattechnology) {
            case TECH_XMS:
            case TECH_XMSoIP: {
                tempURI = URIUtils.convertURI(contactUri, URIUtils.Schema.SCHEMA_MMS);
                break;
            }
            default: {
                tempURI = URIUtils.convertURI(contactUri);
                break;
            }
        }

        FileTransferAPI.startFileTransfer(null, tempURI, filePath, thumbnailPath,
                MimeTypeUtils.isStickerType(mediaType) ? mediaType : null);
    }

    @Override
    public int getFileTransferThumbnailSize(Context context) {
        // The size comes from a dimension resource, already converted to pixels for the current
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.filetransfer_thumbnail_size);
    }

    @Override
    public int getFileTransferPreviewSize(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, density 1.5 gives
        // 150.5, which becomes 150.
        return (int) (100 * scale + 0.5f); //Converts 100dp to pixels
    }

    @Override
    public boolean isPicasaProvider(Uri uri) {
        // Matching is a plain prefix test on the URI string, so any authority that begins with a
        // listed prefix counts. A null URI returns false.
        if (uri != null) {
            for (String provider : FileTransferValues.PICASA_PROVIDERS) {
                if (uri.toString().startsWith(provider)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isKitKatProvider(Uri uri) {
        // Uses the same prefix matching as isPicasaProvider, but against the GOOGLE_PROVIDERS
        // list.
        if (uri != null) {
            for (String provider : FileTransferValues.GOOGLE_PROVIDERS) {
                if (uri.toString().startsWith(provider)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public List<FileStorePath.View> getImageResize(File imageFile) {
        // An empty result means no resize options. Files that are missing, at or below
        // IMAGE_SIZE_LIMIT, unreadable, or smaller than SMALL on their longest side all return
        // empty.
        List<FileStorePath.View> resizes = new ArrayList<>();

        if (imageFile.exists() && imageFile.length() > StorageManagerImpl.IMAGE_SIZE_LIMIT) {

            BitmapFactory.Options o = BitmapUtils.getBitMapFactoryOptions(imageFile);

            // The bounds come from BitmapUtils. Non-positive dimensions mean the image could not
            // be measured, so no options are given.
            if (o != null && o.outWidth > 0 && o.outHeight > 0) {
                int largestSize = Math.max(o.outWidth, o.outHeight);

                // Don't allow resize if the smallest resize value is larger than the image
                if (largestSize >= MediaSize.SMALL.size()) {
                    // ORIGINAL and ALWAYS_ASK have size -1, so the range check leaves only SMALL,
                    // MEDIUM and LARGE as candidates.
                    for (MediaSize size : MediaSize.values()) {

                        // Don't allow resize if requested size is larger than the image ([-1, largestSize] range)
                        if (size.size() >= 0 && size.size() <= largestSize) {
                            double scale = (double) size.size() / largestSize;
                            // The value is the power of two nearest to the downscale factor. For a
                            // 1000px side, SMALL gives scale 0.32, a log ratio of 1.64, rounded to
                            // 2, so clone is 4. MEDIUM gives 0.64, a ratio of 0.64, rounded to 1,
                            // so clone is 2.
                            int clone = (int) Math.pow(2, (int) Math.round(Math.log(scale) / Math.log(0.5)));

                            // For a 400px side, SMALL gives scale 0.8 and a ratio of 0.32, which
                            // rounds to 0, so clone is 1 and SMALL is left out. A size is only
                            // offered when it shrinks the image by roughly 1.41 times or more.
                            if (clone > 1) {
                                resizes.add(size.view());
                            }
                        }
                    }

                    // ORIGINAL is appended last, and only when at least one reduced size
                    // qualified. It is never returned alone.
                    if (!resizes.isEmpty()) {
                        resizes.add(MediaSize.ORIGINAL.view());
                    }
                }
            }
        }

        return resizes;
    }

    @Override
    public long getFileTransferThumbnailMaxSize() {
        return 10000L; //Thumbnails should have up to 10 Kbytes
    }
}
