package com.calmetra.wmc.presence.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.welcomewizard.WelcomeWizardFragment;
import com.calmetra.wmc.whatsnew.WhatsNewFragment;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.IOException;

/**
 * Base fragment for editing the user's profile photo and alias.
 */
public abstract class BaseProfileFragment extends BaseFragment {

    protected Bitmap mContactPhoto;
    protected boolean mShouldSaveAvatar = false;
    /**
     * True if the photo download was cancelled by the user, false otherwise
     */
    private boolean mIsDownloadCancelled = false;

    /**
     * Resolved once, when the class loads. Every save overwrites this same file.
     */
    private static final String PROFILE_PHOTO_FILEPATH = StorageManager.getInstance().getTemporaryFilePath("profile_photo", ".png");

    protected abstract String getAlias();

    protected abstract void setAlias();

    protected abstract void setProfilePhoto();


    @Override
    public void onResume() {
        // The abstract setters refresh the views from the current fields, including a photo
        // restored in onActivityCreated.
        super.onResume();

        // Set the profile photo
        setProfilePhoto();
        // Set the alias
        setAlias();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("contact_photo", mContactPhoto);
        outState.putBoolean("should_save_avatar", mShouldSaveAvatar);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both values are restored together, keyed on the photo entry that onSaveInstanceState
        // always writes, even when the photo is null.
        if (savedInstanceState != null && savedInstanceState.containsKey("contact_photo")) {
            mContactPhoto = savedInstanceState.getParcelable("contact_photo");
            mShouldSaveAvatar = savedInstanceState.getBoolean("should_save_avatar");
        }
    }

    /**
     * Results are only acted on when RESULT_OK. Any successful result marks the avatar for
     * saving, even when the request code is unknown or no photo can be decoded from it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            mShouldSaveAvatar = true;
            switch (requestCode) {
                // 23 and 24 must match the request codes passed to startActivityForResult in
                // showPhotoPickerDialog.
                case 23:
                    final Uri fileUri = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
                    handleCameraPicture(fileUri);
                    break;
                case 24:
                    Uri selectedImageUri = data.getData();
                    handleGalleryFile(selectedImageUri);
                    break;
            }
        }
    }

    /**
     * Show the photo picker dialog
     */
    protected void showPhotoPickerDialog() {
        DialogParams.Builder dialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("my_profile_photo_picker_dialog")
                .title(getString(R.string.myprofile_photo))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareGalleryIcon));
        if (Camera.getNumberOfCameras() > 0) {
            boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
            // While a call uses the camera, the item is still listed but has no action.
            dialogBuilder.addItem(getString(R.string.myprofile_photo_take_photo), isTakePhotoEnabled ? new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    // Open camera to take a picture
                    Intent imageCaptureIntent = IntentCreator.Multimedia.startCameraPhotoCaptureFrontCamera(getActivity());
                    startActivityForResult(imageCaptureIntent, 23);
                }
            } : null);
        }

        dialogBuilder.addItem(getString(R.string.myprofile_photo_select_image), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);

                // Check if we have the required permissions
                // Write permissions
                if (!PermissionUtils.hasSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PermissionUtils.displayPermissionFailed(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
                } else {
                    Intent intent = IntentCreator.FileSystem.openImageFile();
                    startActivityForResult(intent, 24);
                }
            }
        });

        // If the profile_mandatory_photo param is on the module,
        // the photo option default should not be shown because the MyProfile photo is mandatory
        if (mContactPhoto != null && !ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "profile_mandatory_photo")) {
            dialogBuilder.addItem(getString(R.string.myprofile_photo_default), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    setProfilePhoto(null);
                    mShouldSaveAvatar = true;
                }
            });
        }

        DialogManager.createDialog(dialogBuilder.build());
    }

    /**
     * Receives the photo taken from the Camera.
     *
     * @param uri The Uri of the photo taken from the Camera.
     */
    private void handleCameraPicture(final Uri uri) {
        // A null uri, or one with no resolvable file path, leaves the current photo unchanged.
        if (uri != null) {
            String filePath = Utils.getFilePath(uri);
            if (filePath != null) {
                setPhoto(filePath);
            }
        }
    }

    private void handleGalleryFile(final Uri uri) {
        final String[] filePathColumn = {"_data", "_display_name"};

        // Lookup the file path and display name of the selected file
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        } catch (IllegalArgumentException e) {
            ReportManagerAPI.warn(TAG, "Unable to retrieve cursor for uri=" + uri.toString());
        } catch (NullPointerException e) {
            ReportManagerAPI.warn(TAG, "NullPointerException : Unable to retrieve cursor for uri=" + uri.toString());
        }

        if (cursor != null) {
            cursor.moveToFirst();

            // For picasa and new apps created from the "New Gallery" app on KitKat
            if (FileTransferManager.getInstance().isPicasaProvider(uri) ||
                    FileTransferManager.getInstance().isKitKatProvider(uri)) {
                // Extract Gallery path
                FileStorePath filePath = Utils.getFilePathFromGalleryUri(uri);
                // Get the file locally - it isn't a media provider file
                if (filePath != null) {
                    setPhoto(uri);
                } else {
                    // Extract the file name
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    if (columnIndex != -1) {
                        String photoFileName = cursor.getString(columnIndex);

                        // Providers may return a blank display name, so a unique name is made from
                        // the current time in milliseconds.
                        if (photoFileName == null || photoFileName.trim().length() == 0) {
                            // Generate a file name for the file
                            photoFileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        }

                        // Reset before each prompt so that an earlier cancel does not suppress
                        // this download's result.
                        mIsDownloadCancelled = false;
                        // Ask the user if he wants to download the image from picasa
                        showDownloadImageDialog(photoFileName, uri);
                    }
                }
            } else {
                setPhoto(uri);
            }
        } else {
            // There is no cursor, so the file name cannot be looked up. A name such as
            // "photo<millis>.jpg" is generated instead. An empty uri string is ignored.
            if (uri.toString().length() > 0) {
                String photoFileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                // For picasa and new apps created from the "New Gallery" app on KitKat
                if (FileTransferManager.getInstance().isPicasaProvider(uri) ||
                        FileTransferManager.getInstance().isKitKatProvider(uri)) {
                    mIsDownloadCancelled = false;
                    // Ask the user if he wants to download the image from picasa
                    showDownloadImageDialog(photoFileName, uri);
                } else {
                    final File file = StorageManager.getInstance().getFile(photoFileName, uri);
                    setPhoto(Uri.fromFile(file));
                }
            }
        }

        // The cursor stays open across both branches and is closed once at the end.
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Show the dialog that asks the user whether or not to download a picasa image.
     *
     * @param fileName The file name for the downloaded image.
     * @param uri      The picasa file uri
     */
    private void showDownloadImageDialog(final String fileName, final Uri uri) {
        final DialogParams params = new DialogParams
                .Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image progress")
                .title(getString(R.string.tab_share))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(getString(R.string.dialog_download_image))
                .persistent(true)
                .addButton(getString(R.string.chat_file_transfer_download), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Show the in progress dialog
                        showDownloadingImageDialog();
                        // Download the file
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                final File file = StorageManager.getInstance().getFile(fileName, uri);

                                // This id must match the one set in showDownloadingImageDialog.
                                // The prompt dialog uses the different id "Image progress".
                                if (mIsDownloadCancelled) {
                                    DialogManager.dismissDialog("Image in progress");
                                } else {
                                    final Activity activity = getActivity();
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogManager.dismissDialog("Image in progress");
                                            if (file == null) {
                                                Toast.makeText(activity, R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
                                            } else {
                                                setPhoto(Uri.fromFile(file));
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();

                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .addButton(getString(R.string.chat_file_transfer_decline), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * Show a dialog that shows a progress bar to indicate that a picasa image is being downloaded.
     */
    private void showDownloadingImageDialog() {
        final DialogParams params = new DialogParams
                .Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image in progress")
                .title(getString(R.string.dialog_downloading_image_title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                mIsDownloadCancelled = true;
                                // Cancel the download
                                StorageManager.getInstance().cancelGetFile();
                                DialogManager.dismissDialog("Image in progress");
                            }
                        })
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * Set the photo.
     *
     * @param selectedImageUri The uri of the image selected.
     */
    private void setPhoto(final Uri selectedImageUri) {
        if (selectedImageUri != null) {
            FileStorePath filePath = Utils.getFilePathFromGalleryUri(selectedImageUri);
            // Gallery paths are tried first. Other media and non-media uris are resolved through
            // the "_data" column.
            if (filePath == null) {
                // It's a URI such as: MEDIA or NOT_MEDIA
                filePath = handleGalleryLocalFile(selectedImageUri);
            }
            if (filePath != null) {
                // Google Drive uris are copied to a local file before decoding.
                if ("com.google.android.apps.docs.storage".equals(selectedImageUri.getAuthority())) {
                    // Google Drive authority
                    final FileStorePath filePathAux = filePath;
                    // The copy runs off the UI thread. The temporary file is deleted once setPhoto
                    // has decoded it into a bitmap, so the bitmap no longer depends on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final File tempFile = StorageManager.getInstance().getFile(filePathAux.getPath(),
                                    selectedImageUri);

                            if (tempFile != null) {
                                setPhoto(tempFile.getAbsolutePath());
                                tempFile.delete();
                            }
                        }
                    }).start();
                } else {
                    String filePathAsString = FileStore.fullpath(filePath);
                    setPhoto(filePathAsString);
                }
            }
        }
    }

    /**
     * Obtain a "FileStorePath" object that represents a Gallery local file.
     *
     * @param uri The uri to the Gallery image file
     * @return The "FileStorePath" object that represents the Gallery Local file.
     */
    private FileStorePath handleGalleryLocalFile(final Uri uri) {
        String imgPath = null;

        final String[] filePathColumn = {"_data"};
        final Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null,
                null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            imgPath = cursor.getString(0);
        }
        cursor.close();

        return imgPath == null ? null : new FileStorePath(imgPath, FileStorePath.View.ORIGINAL);
    }

    /**
     * Set the photo from a file path.
     *
     * @param filePath The file path to the image.
     */
    private void setPhoto(String filePath) {
        int mTargetWidth = 140;
        int mTargetHeight = 140;
        // The decode is sampled toward 140x140 to limit memory. The exact size comes from the crop
        // and the scale to 140 pixels high below.
        Bitmap bitmapPhoto = ImageResizer.decodeSampledBitmapFromFile(filePath, mTargetWidth, mTargetHeight);

        if (bitmapPhoto != null) {
            // If any step throws, the bitmap from the last step that succeeded is still applied.
            // For example, a failed crop leaves the rotated but uncropped bitmap.
            try {
                bitmapPhoto = BitmapUtils.handleRotation(filePath, bitmapPhoto, -1);
                bitmapPhoto = BitmapUtils.cropCenterBitmap(bitmapPhoto);
                bitmapPhoto = BitmapUtils.scaleToFitHeight(bitmapPhoto, 140);
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "setPhoto. Exception=" + e.toString());
            }
            setProfilePhoto(bitmapPhoto);
        }
    }

    /**
     * Sets the profile photo.
     *
     * @param photo The bitmap
     */
    private void setProfilePhoto(final Bitmap photo) {
        // This can run on a background thread (the Google Drive branch of setPhoto), so the field
        // and the parent notification happen on the calling thread, and only the view refresh is
        // posted to the UI thread. If the fragment is detached, the field is still updated.
        mContactPhoto = photo;

        // Notify the fragment's parent about the change
        notifyParentFragment();

        if (getActivity() != null) {
            // Set the profile photo on the main thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProfilePhoto();
                }
            });
        }
    }


    /**
     * Notify the fragment's parent about a possible state change.
     * (WelcomeWizardFragment or WhatsNewFragment)
     */
    protected void notifyParentFragment() {
        // Only these two parents are notified. Any other parent gets nothing.
        if (getParentFragment() instanceof WelcomeWizardFragment) {
            ((WelcomeWizardFragment) getParentFragment()).notifyChildStateChanged();
        } else if(getParentFragment() instanceof WhatsNewFragment) {
            ((WhatsNewFragment) getParentFragment()).notifyChildStateChanged();
        }
    }

    /**
     * Loads the profile photo from presence data.
     *
     * @param presenceData The presence data
     */
    protected void loadProfilePhoto(PresenceData presenceData) {
        mContactPhoto = BitmapUtils.getBitmap(presenceData.getPicture());
    }

    /**
     * Save the profile data.
     */
    public void saveProfileData() {
        final PresenceData presence = PresenceManager.getInstance().getMyProfile();
        if (presence == null) {
            return;
        }

        String alias = getAlias();
        // If the alias isn't set and the mandatory alias param of the module is true
        // we don't allow to overwrite the current profile presence's alias
        if (TextUtils.isEmpty(alias) && ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "profile_mandatory_alias")) {
            presence.setAlias(presence.getAlias());
        } else {
            presence.setAlias(alias);
        }

        // If the photo isn't set and the mandatory photo param of the module is true,
        // or the avatar shouldn't be saved, we don't overwrite the current profile presence's image
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "profile_mandatory_photo") && mContactPhoto == null || !mShouldSaveAvatar) {
            presence.setPicture(presence.getPicture());
        } else {
            presence.setPicture(savePhoto());
        }
        ReportManagerAPI.debug(TAG, "saveProfileData. presence=" + ObjectPrinter.toString(presence));

        // Call the API to update the presence data
        PresenceManager.getInstance().saveProfile(presence);

        // Cleared after saving so the next onPause does not write the same avatar again.
        mShouldSaveAvatar = false;
    }

    /**
     * Verify whether or not the alias has changed
     *
     * @return True if the alias has changed
     */
    private boolean hasChangedAlias() {
        // A missing profile, or an alias it does not have, counts as changed, so onPause saves.
        boolean hasChanged = true;
        PresenceData presenceData = PresenceManager.getInstance().getMyProfile();

        if (presenceData != null) {
            String alias = presenceData.getAlias();

            if (alias != null && alias.equals(getAlias())) {
                hasChanged = false;
            }
        }

        return hasChanged;
    }

    /**
     * Saves the photo to a file.
     *
     * @return The photo file path
     */
    private FileStorePath savePhoto() {
        FileStorePath filepath = null;

        // Returns null without write permission or without a photo, and the caller stores that as
        // the picture.
        if (PermissionUtils.hasSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ReportManagerAPI.debug(TAG, "savePhoto. Saving profile photo to file");

            if (mContactPhoto != null) {
                FileStoreOutputStream fso = null;
                File storageFile = new File(PROFILE_PHOTO_FILEPATH);
                // Create the parent directories, not a directory at the photo's own path
                File storageDir = storageFile.getParentFile();
                // Creates the parent directories, so that the stream can open the file.
                if (storageDir != null) {
                    storageDir.mkdirs();
                }

                filepath = new FileStorePath(PROFILE_PHOTO_FILEPATH, FileStorePath.View.ORIGINAL);
                try {
                    fso = new FileStoreOutputStream(filepath);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    mContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, fso);

                    ReportManagerAPI.debug(TAG, "savePhoto. Profile photo saved to " + ObjectPrinter.toString(filepath));
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "savePhoto. Unable to save the profile photo: " + e.getLocalizedMessage());
                } finally {
                    Utils.closeQuietly(fso);
                }
            }
        }

        return filepath;
    }

    /**
     * Show a warning that the profile photo is missing.
     */
    protected void showInvalidPhotoDialog() {
        showInvalidDataDialog(R.string.user_profile_nopicture_warning);
    }

    /**
     * Show a warning that the profile alias is missing.
     */
    protected void showInvalidAliasDialog() {
        showInvalidDataDialog(R.string.user_profile_noalias_warning);
    }

    /**
     * Show a warning dialog about invalid profile data.
     *
     * @param message The string resource of the warning message
     */
    private void showInvalidDataDialog(int message) {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Invalid profile data")
                .title(getString(R.string.user_profile_warning_title))
                .message(getString(message))
                .persistent(true)
                .addButton(getString(R.string.dialog_dismiss), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        DialogManager.createDialog(params);
    }


    @Override
    public void onPause() {
        // Save only if the photo or the alias have changed
        if (mShouldSaveAvatar || hasChangedAlias()) {
            saveProfileData();
        }
        super.onPause();
    }
}
