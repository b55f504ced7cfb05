/*
 * Turns a picked gallery item into a local image path and passes it to a caller's ICallback once
 * its size and type pass. processResult works on its own thread. It queries the content provider
 * for the picked uri and resolves a local path through getPhoto when it can. Otherwise it asks the
 * user to download the file through StorageManager. Results that resolve to a file go through
 * onSuccess, which stops files that fileSizeIsAllowed marks too big or empty, and files that are
 * not images. The empty-file dialog can reopen a camera/gallery chooser built by
 * createImageShareDialog, whose items route back to the callback. The mCancelDownload flag is
 * shared between the download thread and the progress dialog's cancel button.
 */
package com.calmetra.wmc.contentshare.utils;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils.ImageShareUtils;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils.ImageShareUtils.FileSize;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;

/**
 * Gallery file handler helper
 */
public class GalleryFileHandler {
    // Selected image file path query
    private static final String[] FILEPATH_COLUMNS = new String[]{MediaStore.Images.Media.DATA,
            OpenableColumns.DISPLAY_NAME};

    /**
     * Defines the callbacks associated with the gallery file handling
     */
    public interface ICallback {
        /**
         * Triggered when an image is successfully retrieved
         *
         * @param imagePath Path of the picked image
         */
        void onSuccess(FileStorePath imagePath);

        /**
         * Triggered when the user selects the option to share from gallery
         */
        void shareFromGallery();

        /**
         * Triggered when the user selects the option to share from camera
         */
        void shareFromCamera();
    }

    // Used to cancel image shared in progress
    private boolean mCancelDownload = false;

    /**
     * Resolves the picked gallery item on a background thread and reports it through the callback
     */
    public void processResult(final Intent data, final ICallback callback) {
        ReportManagerAPI.debug("GalleryFileHandler", "processResult. intent=" + data);
        // All provider queries and file retrieval run on a new thread, so callback methods and
        // dialogs are triggered from that thread, not from the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null uri means nothing usable was picked: only a warning is logged and the
                // callback is never invoked.
                Uri selectedImage = data.getData();
                if (selectedImage == null) {
                    ReportManagerAPI
                            .warn("GalleryFileHandler", "processResult. Invalid image. selectedImage=" + selectedImage);
                } else {
                    Cursor cursor = null;
                    try {
                        // The query asks for both the DATA and DISPLAY_NAME columns; an
                        // IllegalArgumentException is only logged and leaves cursor null, which
                        // sends control to the fallback branch that builds its own file name.
                        cursor = WmcApplication.getContext().getContentResolver().query(selectedImage, FILEPATH_COLUMNS,
                                null, null, null);
                    } catch (IllegalArgumentException e) {
                        ReportManagerAPI.error("GalleryFileHandler",
                                "processResult. Failed to retrieve cursor. selectedImage=" + selectedImage);
                    }
                    String imagePath = null;
                    if (cursor != null) {
                        // The result of moveToFirst is not checked here; only the display-name
                        // branch below checks the row count before reading.
                        cursor.moveToFirst();
                        // Providers that are neither Picasa nor KitKat go straight to getPhoto,
                        // which reads a local path for the uri.
                        if (!FileTransferManager.getInstance().isPicasaProvider(selectedImage) && !
                                FileTransferManager.getInstance().isKitKatProvider(selectedImage)) {
                            imagePath = getPhoto(selectedImage);
                        } else {
                            boolean processFileImage = true;
                            // A Picasa or KitKat uri is still treated as local when Utils can
                            // resolve a path for it, except under the docs storage authority,
                            // which always falls through to the download dialog.
                            if (Utils.getFilePathFromGalleryUri(selectedImage) != null &&
                                    !"com.google.android.apps.docs.storage".equals(selectedImage.getAuthority())) {
                                imagePath = getPhoto(selectedImage);
                                processFileImage = false;
                            }
                            if (processFileImage) {
                                // getColumnIndex gives -1 when the provider has no DISPLAY_NAME
                                // column; then no dialog is shown and the callback is never
                                // called.
                                int column_index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (column_index != -1 && cursor.getCount() > 0) {
                                    String filename = cursor.getString(column_index);
                                    // The display name is cut down to its base name, so
                                    // "dir/pic.jpg" becomes "pic.jpg".
                                    final String fileName = getDownloadedFilename(selectedImage, filename);
                                    // The download and the call to onSuccess happen only after the
                                    // user taps download; imagePath stays null here, so the check
                                    // after the cursor is closed does nothing.
                                    showDownloadImageDialog(fileName, selectedImage, callback);
                                }
                            }
                        }
                    } else if (selectedImage.toString().length() > 0) {
                        // With no cursor, a name is built from the current millis, so millis 12345
                        // gives "photo12345.jpg".
                        final String fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        if (FileTransferManager.getInstance().isPicasaProvider(selectedImage) || FileTransferManager
                                .getInstance()
                                .isKitKatProvider(selectedImage)) {
                            showDownloadImageDialog(fileName, selectedImage, callback);
                        } else {
                            // Other providers are fetched right away into that name, and the local
                            // file's uri is passed through getPhoto.
                            File file = StorageManager.getInstance().getFile(fileName, selectedImage);
                            if (file != null) {
                                imagePath = getPhoto(Uri.fromFile(file));
                            }
                        }
                    }

                    // The cursor is closed only after every branch, since the dialog branch reads
                    // DISPLAY_NAME from it before this point.
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    if (!TextUtils.isEmpty(imagePath)) {
                        // The path is wrapped as a uri here; onSuccess turns it back into a path
                        // with Utils.getFilePath.
                        onSuccess(callback, Uri.parse(imagePath));
                    }
                }
            }
        }).start();
    }

    /**
     * Resolves the local file path of the given gallery uri
     */
    private String getPhoto(Uri uri) {
        // Returns null when the uri is null or when no path can be resolved for it.
        String toReturn = null;
        if (uri != null) {
            // Tries the Utils gallery resolver first, then a direct query of the DATA column.
            FileStorePath filePath = Utils.getFilePathFromGalleryUri(uri);
            if (filePath == null) {
                filePath = handleGalleryLocalFile(uri);
            }
            if (filePath != null) {
                // For the docs storage authority, the resolved path is used as the file name
                // passed to StorageManager.getFile, and the absolute path of the retrieved file is
                // returned; other authorities are expanded with FileStore.fullpath.
                if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                    final File file = StorageManager.getInstance().getFile(filePath.getPath(), uri);
                    if (file != null) {
                        toReturn = file.getAbsolutePath();
                    }
                } else {
                    toReturn = FileStore.fullpath(filePath);
                }
            }
        }
        return toReturn;
    }

    private FileStorePath handleGalleryLocalFile(Uri uri) {
        String imagePath = null;

        String[] column = {MediaStore.Images.Media.DATA};
        // Only the DATA column is requested, so the value is read at index 0.
        Cursor cursor = WmcApplication.getInstance().getContentResolver().query(uri, column, null, null, null);
        if (cursor.moveToFirst()) {
            int colNum = 0;
            imagePath = cursor.getString(colNum);
        }
        cursor.close();
        // When the cursor has no row, the returned FileStorePath wraps a null path instead of the
        // method returning null.
        return new FileStorePath(imagePath, FileStorePath.View.ORIGINAL);
    }

    /**
     * Uses the last segment of the given file name if present, otherwise builds one from the current time and the
     * content type
     */
    private String getDownloadedFilename(Uri sourceFile, String filename) {
        String name;
        // new File(...).getName() drops any directory part, and both ends are trimmed, so "
        // a/b.png " becomes "b.png".
        String baseName = filename == null ? null : new File(filename.trim()).getName().trim();
        // An empty name, "." or ".." falls back to a generated name, the same as a null display
        // name does.
        if (baseName == null || baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            // getType may return no MIME type; then the name is "file_" plus the millis, with no
            // extension.
            String mime = WmcApplication.getContext().getContentResolver().getType(sourceFile);
            MediaType mediaType = null;
            if (!TextUtils.isEmpty(mime)) {
                mediaType = new MediaType(mime);
            }
            if (mediaType != null) {
                // With a known MIME type, the media type's minor type is appended as the
                // extension.
                name = "file_" + String.valueOf(System.currentTimeMillis()) + "." + mediaType.getMinortype();
            } else {
                //Unknown file type
                name = "file_" + String.valueOf(System.currentTimeMillis());
            }
        } else {
            name = baseName;
        }
        return name;
    }

    /**
     * Asks the user whether the remote image should be downloaded
     */
    private void showDownloadImageDialog(final String fileName, final Uri imageUri, final ICallback callback) {
        // The dialog is persistent and uses a fixed id. Tapping download starts the retrieval on a
        // new thread and dismisses this dialog at once, while the thread keeps running.
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image share progress")
                .title(WmcApplication.getContext().getString(R.string.tab_share))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(WmcApplication.getContext().getString(R.string.dialog_download_image))
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.chat_file_transfer_download), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is reset before each download, so a cancel from an
                                // earlier download does not suppress this one.
                                mCancelDownload = false;
                                showDownloadingImageDialog();
                                //Get Gallery file
                                File file = StorageManager.getInstance().getFile(fileName, imageUri);

                                // If cancel was pressed while getFile ran, the result is
                                // discarded; the cancel handler has already hidden the progress
                                // dialog. A null file only hides the dialog, with no message to
                                // the user.
                                if (!mCancelDownload) {
                                    if (file != null) {
                                        onSuccess(callback, Uri.fromFile(file));
                                    }
                                    hideDownloadingImageDialog();
                                }
                            }
                        }).start();
                        //Dismiss dialog
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(WmcApplication.getContext().getString(R.string.chat_file_transfer_decline), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    // Declining only dismisses the dialog; the callback is never invoked for this
                    // pick.
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        //Dismiss dialog
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Show dialog indicating that the image is being downloaded
     */
    private void showDownloadingImageDialog() {
        // The dialog id must match the one hideDownloadingImageDialog dismisses.
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image share in progress")
                .title(COMLib.getContext().getString(R.string.dialog_downloading_image_title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Cancel only sets the flag and hides the dialog; getFile is not
                        // interrupted, and its result is dropped when it returns.
                        mCancelDownload = true;
                        hideDownloadingImageDialog();
                    }
                })
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * Hide dialog indicating that the image is being downloaded
     */
    private void hideDownloadingImageDialog() {
        // Dismissal by id lets both the download thread and the cancel button close this dialog
        // without holding the fragment.
        DialogManager.dismissDialog("Image share in progress");
    }

    /**
     * Called when the image selection is successful
     */
    private void onSuccess(ICallback callback, Uri mUri) {
        // The size check runs before the type check, and the callback fires only when both pass.
        String imagePath = Utils.getFilePath(mUri);
        FileStorePath filePath = new FileStorePath(imagePath, FileStorePath.View.ORIGINAL);

        // check if file size is allowed
        if (fileSizeIsAllowed(filePath, callback)) {
            // Only image types are accepted
            if (MimeTypeUtils.isImageMediaType(filePath.getPath())) {
                callback.onSuccess(filePath);
            } else {
                // A non-image shows a short toast and the callback is not called.
                CallUtils.GeneralUtils
                        .showMessage(WmcApplication.getContext().getString(R.string.only_image_types_allowed),
                                Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Checks whether the image size is allowed or not
     *
     * @param path {@link FileStorePath} of the image to be checked
     * @return true if the size is allowed, false otherwise
     */
    private boolean fileSizeIsAllowed(FileStorePath path, final ICallback callback) {
        // checkFileSize sorts the byte count into a result; TOO_BIG and EMPTY each show a warning
        // dialog and return false, and any other result lets the file through.
        long fileSize = FileStore.size(path);
        FileSize result = ImageShareUtils.checkFileSize(fileSize);
        boolean isValidSize = true;

        switch (result) {
            case TOO_BIG:
                // The configured maximum is formatted as a size label for the alert text.
                String maxSize = Utils.getFileSizeLabel(ConfigurationCache.INSTANCE.getImageShareMaxSize());
                String message = COMLib.getContext().getString(R.string.imageshare_max_size_alert, maxSize);
                DialogParams dialogParams = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed")
                        .title(COMLib.getContext().getString(R.string.chat_file_transfer_warning_title))
                        .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(message)
                        .persistent(true)
                        .addButton(COMLib.getContext().getString(R.string.dialog_ok), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                //Dismiss dialog
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                        .build();

                DialogManager.createDialog(dialogParams);

                isValidSize = false;
                break;
            case EMPTY:
                // This reuses the dialogParams variable declared in the TOO_BIG case, which shares
                // the switch's scope.
                dialogParams = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed")
                        .title(COMLib.getContext().getString(R.string.chat_file_transfer_warning_title))
                        .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(COMLib.getContext().getString(R.string.chat_file_transfer_empty_file))
                        .persistent(true)
                        .addButton(COMLib.getContext().getString(R.string.dialog_pick_another), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                //Dismiss dialog
                                DialogManager.dismissDialog(dialog);
                                //Create image share dialog again
                                DialogParams newDialog = createImageShareDialog(callback);
                                DialogManager.createDialog(newDialog);
                            }
                        })
                        .addButton(COMLib.getContext().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                //Dismiss dialog
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                        .build();

                DialogManager.createDialog(dialogParams);

                isValidSize = false;
                break;
            default:
                break;
        }
        return isValidSize;
    }


    /**
     * Creates a new dialog to request the need of sharing content
     */
    private DialogParams createImageShareDialog(final ICallback callback) {
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                PriorityLevel.PRIORITY_LOW)
                .dialogId("Image Share options")
                .title(WmcApplication.getContext().getString(R.string.tab_share));

        // The camera item is listed only when the device reports at least one camera.
        if (Camera.getNumberOfCameras() > 0) {
            boolean cameraAvailability = !CallUtils.isCameraInUseOnCall();
            ICustomDialogAction takePictureOption = null;
            // If a call is using the camera, the item is still added, but with a null action.
            if (cameraAvailability) {
                takePictureOption = new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        callback.shareFromCamera();
                    }
                };
            }
            builder.addItem(WmcApplication.getContext().getString(R.string.image_share_take_a_photo),
                    null,
                    -1,
                    takePictureOption,
                    false);
        }

        // The gallery item is always added, whatever the camera state.
        builder.addItem(WmcApplication.getContext().getString(R.string.chat_share_image_file), null, -1,
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                        callback.shareFromGallery();
                    }
                }, false);

        return builder.build();
    }
}
