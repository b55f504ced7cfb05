/*
 * Manages the chat wallpaper for one conversation: it shows the stored image for a peer, falling
 * back to a shared default and then to none, and handles a newly picked image by scaling,
 * orienting and center-cropping it, previewing it, and asking whether to keep it for this
 * conversation or as the default. Images are files named after the peer's username or the default
 * name, read and written through ChatUtils. Every result reaches the screen through
 * ChatBackgroundControllerCallback. The mNewBackgroundSelected flag ties the steps together:
 * handleSelectedChatBackground sets it, the dialog actions and failure paths clear it, and
 * reapplyBackground does nothing while it is set.
 */
package com.calmetra.wmc.chats.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomDialogKeyAction;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;

public class ChatBackgroundController {

    /**
     * File name of the background used by any peer that has no file of its own; per-peer files are
     * named by getBackgroundFilename.
     */
    private static final String DEFAULT_IMAGE_CHAT_BACKGROUND = "default_background";

    /**
     * Upper bound, in pixels, on each side of the size requested when decoding a picked image;
     * larger displays are scaled down proportionally to fit.
     */
    private static final int MAX_SIZE_CHAT_BACKGROUND = 840;

    /**
     * True from the moment a new image is picked until the "set as" dialog resolves or loading
     * fails. While it is
     * true, reapplyBackground does nothing, so the stored image cannot overwrite the preview.
     */
    private boolean mNewBackgroundSelected = false;

    /**
     * Receives every bitmap to show; a null bitmap means no background image.
     */
    private ChatBackgroundControllerCallback mView;

    public ChatBackgroundController(ChatBackgroundControllerCallback view) {
        mView = view;
    }

    /**
     * Shows the stored background for the peer, trying the peer's own file first, then the default
     * file, and passing null when neither exists. Returns without touching the view for a null
     * peer or while a newly picked image is waiting for the set-as choice.
     */
    public void reapplyBackground(URI peer) {
        if (peer == null || mNewBackgroundSelected) {
            return;
        }
        File chatBackgroundFile = null;
        if (peer != null) {
            String filename = getBackgroundFilename(peer);
            chatBackgroundFile = ChatUtils.getChatBackground(filename);
        }
        if (chatBackgroundFile != null && chatBackgroundFile.exists()) {
            Bitmap backgroundBitmap = decodeFile(chatBackgroundFile.getAbsolutePath());
            mView.applyBackgroundImage(backgroundBitmap);
        } else {
            File defaultChatBackgroundFile = ChatUtils.getChatBackground(
                    DEFAULT_IMAGE_CHAT_BACKGROUND);
            if (defaultChatBackgroundFile.exists()) {
                Bitmap backgroundBitmap = decodeFile(defaultChatBackgroundFile.getAbsolutePath());
                mView.applyBackgroundImage(backgroundBitmap);
            } else {
                mView.applyBackgroundImage(null);
            }
        }
    }

    /**
     * Decodes through BitmapUtils with a fresh, unmodified BitmapFactory.Options for each call.
     */
    public Bitmap decodeFile(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        return BitmapUtils.decodeFile(path, opt);
    }

    /**
     * Turns a picked image file into a preview and opens the set-as dialog. Decoding, rotation and
     * cropping run on the calling thread; only the view update, the dialog and the toast are
     * handed to the activity's UI thread. The flag is set first so that a reapplyBackground
     * arriving meanwhile cannot replace the preview.
     */
    public void handleSelectedChatBackground(final FragmentActivity activity,
                                             String chosenImagePath, final URI peer) {
        mNewBackgroundSelected = true;

        Point size = Utils.getDisplayDimensions(activity);
        float loadWidth = size.x;
        float loadHeight = size.y;

        ReportManagerAPI.debug("ChatBackgroundControllerCallback",
                "screen width: " + loadWidth + " screen height: "
                        + loadHeight);

        // Caps the request so that neither side exceeds 840 while keeping the display's aspect
        // ratio, with the smaller ratio winning. For a 1080x1920 display the ratios are 0.778 and
        // 0.4375, giving 472.5x840, which is truncated to 472x840 below. A 720x800 display is left
        // unchanged.
        if (size.x > MAX_SIZE_CHAT_BACKGROUND || size.y > MAX_SIZE_CHAT_BACKGROUND) {
            ReportManagerAPI.warn("ChatBackgroundControllerCallback",
                    "size is too big, calculate new background chat size");
            float ratio = Math.min(MAX_SIZE_CHAT_BACKGROUND / loadWidth,
                    MAX_SIZE_CHAT_BACKGROUND / loadHeight);
            loadWidth *= ratio;
            loadHeight *= ratio;
        }

        ReportManagerAPI.debug("ChatBackgroundControllerCallback",
                "requested chat background width: " + (int) loadWidth + " height: "
                        + (int) loadHeight);

        // Both truncated sides must be at least 1. Otherwise the selection is abandoned and the
        // flag is cleared.
        if (((int) loadWidth) > 0 && ((int) loadHeight) > 0) {
            Bitmap selectedImage = ImageResizer.decodeSampledBitmapFromFile(chosenImagePath,
                    (int) loadWidth, (int) loadHeight);

            // A null result means the file could not be decoded. The flag is cleared so the stored
            // background can show again; no toast is shown on this path.
            if (selectedImage == null) {
                ReportManagerAPI.warn("ChatBackgroundControllerCallback",
                        "error docoding chat background");
                mNewBackgroundSelected = false;
            } else {
                boolean needRotation = true;
                //verify chosen image EXIF orientation and rotate it if necessary.
                Matrix matrix = new Matrix();
                // Builds a transform from the file's EXIF orientation so that the cropped bitmap
                // comes out upright.
                matrix = BitmapUtils.getExifMatrix(chosenImagePath, matrix);

                final Bitmap finalSelectedImage;
                // Cropping can run out of memory. That case becomes a null image, so the UI thread
                // reports it with a toast instead of the error propagating.
                try {
                    if (needRotation) {
                        selectedImage = BitmapUtils.cropCenterBitmap(selectedImage, matrix, false);
                    } else {
                        selectedImage = BitmapUtils.cropCenterBitmap(selectedImage);
                    }
                } catch (OutOfMemoryError e) {
                    selectedImage = null;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                            "ChatBackgroundControllerCallback",
                            "Could not load background:" + e.getMessage());
                }
                // The anonymous Runnable below needs a final local, and selectedImage is
                // reassigned above.
                finalSelectedImage = selectedImage;

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity != null) {
                                if (finalSelectedImage != null) {
                                    // The dialog is shown and the preview applied together. The
                                    // preview stays on screen until a dialog action saves it or
                                    // reapplies the stored background.
                                    showSetAsDefaultBackgroundDialog(activity,
                                            finalSelectedImage, peer);

                                    mView.applyBackgroundImage(finalSelectedImage);
                                } else {
                                    // Clearing the flag here lets the stored background be
                                    // reapplied after a failed crop.
                                    mNewBackgroundSelected = false;
                                    Toast.makeText(
                                            activity,
                                            activity.getString(R.string.chat_background_not_loaded),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } else {
                    ReportManagerAPI.warn("ChatBackgroundControllerCallback",
                            "null activity, impossible to change to ui thread");
                }
            }
        } else {
            ReportManagerAPI.warn("ChatBackgroundControllerCallback",
                    "invalid file size");
            mNewBackgroundSelected = false;
        }
    }

    /**
     * Asks where the previewed image should be kept. Cancel, a key press and dismissal discard the
     * preview by clearing the flag and reapplying the stored background, while the two list items
     * save the image instead. A request made while a dialog with the same id is visible is
     * ignored.
     */
    private void showSetAsDefaultBackgroundDialog(final FragmentActivity activity,
                                                  final Bitmap selectedImage,
                                                  final URI peer) {
        if (DialogManager.isDialogVisible("Background default image")) {
            ReportManagerAPI.debug("ChatBackgroundControllerCallback",
                    "dialog already visible");
        } else {
            DialogParams.Builder menuBuilder = new DialogParams.Builder(
                    DialogParams.CustomDialogType.DIALOG_LIST,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Background default image")
                    .title(activity.getString(R.string.dialog_chat_set_background_for))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareGalleryIcon));

            // Cancel also asks the view to drop the temporary preview after the stored background
            // is reapplied.
            menuBuilder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    mNewBackgroundSelected = false;
                    reapplyBackground(peer);
                    mView.removeCurrentTemporaryBackGroundImage();
                }
            });

            // Saves the image under the peer's own file name and leaves the preview on screen,
            // since it is now that peer's stored background.
            menuBuilder.addItem(activity.getString(R.string.dialog_chat_this_conversation_only),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            String filename = getBackgroundFilename(peer);
                            ChatUtils.saveBackground(activity, selectedImage, filename);
                            mNewBackgroundSelected = false;
                        }
                    });

            // Makes the image the default. Every file in the chat_backgrounds folder under the
            // app's files directory is deleted first, which removes any per-conversation choices
            // kept there. Only then is the new default saved, so it is not deleted with them.
            menuBuilder.addItem(activity.getString(R.string.dialog_chat_default_background),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            File folder = new File(WmcApplication.getContext().getFilesDir(),
                                    "chat_backgrounds/");
                            if (folder.exists()) {
                                File chatBackgroundFolder = new File(WmcApplication.getContext()
                                        .getFilesDir(), "chat_backgrounds/");
                                File[] listOfChatBackgrounds = chatBackgroundFolder.listFiles();
                                for (File file : listOfChatBackgrounds) {
                                    file.delete();
                                }
                            }
                            ChatUtils.saveBackground(activity, selectedImage,
                                    DEFAULT_IMAGE_CHAT_BACKGROUND);
                            mNewBackgroundSelected = false;
                        }
                    });

            // Any key event closes the dialog and reverts to the stored background; returning true
            // consumes the key.
            menuBuilder.setKeyAction(new ICustomDialogKeyAction() {
                @Override
                public boolean onKey(DialogFragment dialog, int keyCode, KeyEvent event) {
                    DialogManager.dismissDialog(dialog);
                    mNewBackgroundSelected = false;
                    reapplyBackground(peer);
                    return true;
                }
            });

            // Dismissal resets the flag and reapplies whatever background is stored for the peer.
            menuBuilder.setDismissAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    mNewBackgroundSelected = false;
                    reapplyBackground(peer);
                }
            });

            DialogManager.createDialog(menuBuilder.build());
        }
    }

    /**
     * Opens the share/selection dialog that ChatUtils builds for the fragment. A "use default"
     * item is added only when the peer has a background file of its own; choosing it deletes that
     * file and reapplies, which falls back to the default file or to no image.
     */
    public void showBackgroundSelectionDialog(final FragmentActivity activity,
                                              Fragment fragment, final URI peer) {
        // Create background share/selection dialog
        DialogParams.Builder menuBuilder = ChatUtils.createBackgroundSelectionDialog(fragment);
        File chatBackground = ChatUtils.getChatBackground(getBackgroundFilename(peer));
        if (chatBackground.exists()) {
            menuBuilder.addItem(activity.getString(R.string.dialog_chat_use_default_background),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            //delete the saved background in the filesystem and change it in the
                            //conversation
                            deleteBackground(peer);
                            reapplyBackground(peer);
                        }
                    });
        }
        DialogManager.createDialog(menuBuilder.build());
    }

    /**
     * Deletes a background in the filesystem for the specific peer.
     *
     * @param peer URI
     */
    public void deleteBackground(URI peer) {
        File chatBackground = ChatUtils.getChatBackground(getBackgroundFilename(peer));
        if (chatBackground.exists()) {
            chatBackground.delete();
        }
    }

    /**
     * Background files are keyed by the peer's username alone, so peers with the same username
     * share one file.
     */
    private String getBackgroundFilename(URI peer) {
        return peer.getUsername();
    }
}
