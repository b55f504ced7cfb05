/*
 * Copies shared content URIs into the app's temporary folder on a background thread, then hands
 * the copies to the file-transfer screen. A progress dialog is shown before the work starts and
 * dismissed when it ends, and its Cancel button stops the task and closes the activity. Gallery
 * picasa URIs are decoded as bitmaps and saved as PNG. Other URIs are copied byte for byte, after
 * unwrapping Google Photos "ACTUAL" URIs to the path segment in front of that marker. Copies that
 * fail are logged and left out. The recipient count then decides between a new group chat, an
 * existing group chat, or per-number transfers.
 */
package com.calmetra.wmc;

import static com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatAPI.GroupChatUpdatedCallback;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.IntentCreator.FileTransfer;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Copy a set of uris into the app internal memory and
 * then send them through the app.
 */
public class ProcessingExternalReceivedImages extends AsyncTask<Void, Void, Void> {

    private final Activity mActivity;
    private final ArrayList<Uri> mUriList;
    private final URI[] mNumbers;
    private final String mSubject;
    /**
     * Filled only by doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work ends.
     */
    private ArrayList<Uri> copyList;

    public ProcessingExternalReceivedImages(Activity activity, ArrayList<Uri> uriList, URI[] numbers, String subject) {
        this.mUriList = uriList;
        this.mActivity = activity;
        this.mNumbers = numbers;
        this.mSubject = subject;
        this.copyList = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        // Prepare and show dialog
        DialogParams dialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW
        )
                .dialogId("converting_received_uri_files")
                .title(mActivity.getString(R.string.chat_file_transfer_processing_file))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(mActivity.getString(R.string.dialog_cancel), BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Passing true interrupts the worker thread; a cancelled AsyncTask skips
                        // onPostExecute, so no share is started.
                        cancel(true);
                        mActivity.finish();
                    }
                })
                .build();
        DialogManager.createDialog(dialogParams);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Each URI is handled on its own, so a failure on one only drops that copy and the loop
        // goes on to the next.
        for (Uri uri : mUriList) {
            FileOutputStream fos = null;
            InputStream istream = null;
            try {
                // Copy picture, be careful on picasa images
                Uri copiedUri;
                if (!uri.toString().startsWith("content://com.google.android.gallery3d.provider/picasa")) {
                    Uri uriToCopy = uri;

                    String contentResolvedUri = uri.toString();

                    // For Google Photos uris containing "ACTUAL", take the path from the segment preceding it
                    if (contentResolvedUri.startsWith("content://com.google.android.apps.photos.contentprovider")
                            && contentResolvedUri.contains("ACTUAL")
                            && !contentResolvedUri.contains("mediaKey")) {

                        String[] parts = uri.toString().split("/");
                        int partsCount = parts.length;

                        if (partsCount > 3) {
                            // Walks back from the last part, stopping at index 1 so that parts[i -
                            // 1] stays in range; in the example, ACTUAL at index 5 selects "b",
                            // and the match nearest the end wins.
                            for (int i = partsCount - 1; i - 1 > -1; i--) {
                                if (parts[i].equals("ACTUAL")) {
                                    try {
                                        // java.net.URI.getPath decodes percent escapes, so an
                                        // encoded path in the segment becomes a plain path before
                                        // Uri.parse.
                                        uriToCopy = Uri.parse(new java.net.URI(parts[i - 1]).getPath());
                                    } catch (URISyntaxException e) {
                                        uriToCopy = uri;
                                        ReportManagerAPI.warn("ProcessingReceivedImages", "Could not parse uri parts: " + uri);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Make the copy of the image
                    String filePath = Utils.getFilePath(uriToCopy);
                    String fileExtension = "";
                    // Takes the extension from the last dot, so "/x/photo.jpg" gives ".jpg" and
                    // the copy is named "file_<millis>.jpg"; with no dot the copy has no
                    // extension.
                    if (!TextUtils.isEmpty(filePath) && filePath.contains(".")) {
                        fileExtension = filePath.substring(filePath.lastIndexOf("."));
                    }
                    // The copy of the file gets stored to the temporary file folder
                    String newFilePath = Utils.storeTemporaryFile(uriToCopy, "file_" + System.currentTimeMillis() + fileExtension, false);
                    // When the copy fails, the resolved source path is used as is; only when that
                    // is also null is the URI skipped, and the finally block still runs after
                    // continue.
                    if (newFilePath != null) {
                        filePath = newFilePath;
                    }
                    if (filePath == null) {
                        ReportManagerAPI.error("ProcessingReceivedImages", "error copying file");
                        continue;
                    }
                    copiedUri = Uri.parse(filePath);

                } else {
                    File tempDir = new File(StorageManager.getInstance().getTemporaryFilesPath());

                    File tempFile = new File(tempDir, "pic_" + System.currentTimeMillis());
                    fos = new FileOutputStream(tempFile);

                    istream = mActivity.getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves each dimension, so a 4000x3000 picture decodes as
                    // 2000x1500, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap btmp = BitmapUtils.decodeStream(istream, options);

                    if (btmp != null) {
                        // PNG is lossless, so the quality value of 100 has no effect; if decoding
                        // returns null, the empty temp file is still added to the list.
                        btmp.compress(CompressFormat.PNG, 100, fos);
                        btmp.recycle();
                    }
                    copiedUri = Uri.parse(tempFile.getAbsolutePath());
                }

                ReportManagerAPI.debug("ProcessingReceivedImages", "new file uri: " + copiedUri.toString());
                copyList.add(copiedUri);

            } catch (FileNotFoundException ex) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass; reversed, Java rejects the later catch as unreachable.
                ReportManagerAPI.error("ProcessingReceivedImages", "error copying the gallery image, file not found");

            } catch (OutOfMemoryError e) {
                ReportManagerAPI.error("ProcessingReceivedImages", "error copying the gallery image, out of memory");

            } catch (SecurityException e) {
                ReportManagerAPI.error("ProcessingReceivedImages", "error copying the gallery image, security exception");

            } catch (IOException e) {
                ReportManagerAPI.error("ProcessingReceivedImages", "error copying file");

            } finally {
                Utils.closeQuietly(istream);
                Utils.closeQuietly(fos);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DialogManager.dismissDialog("converting_received_uri_files");

        // The activity is finished right after the transfer screen is launched; in the group-chat
        // path the launch waits for a callback, which may arrive after this.
        if (mActivity != null) {
            startGenericFileShareFromUri(mNumbers, copyList, mSubject);
            mActivity.finish();
        }
    }

    /**
     * Start the sending of a file, given the Uri of it
     *
     * @param numbers The numbers to where the file will be sent to
     * @param subject The subject of the group chat, when one is started
     */
    private void startGenericFileShareFromUri(URI[]numbers, ArrayList<Uri> copyList, String subject) {
        // Get list of contacts sending file to
        List<URI> numbersList = Arrays.asList(numbers);
        ReportManagerAPI.debug("ProcessingReceivedImages", "send file to numbers: " + numbersList);

        // If there are more than 1 contact, check if they are capable of receiving group file transfer
        if (numbersList.size() > 1) {
            List<URI> numbersGCCapable = FeaturesAvailability.getPeersWithGroupFileTransfer(numbersList, null);

            if (numbersGCCapable != null && numbersGCCapable.size() == numbersList.size()) {
                // start new group chat if all peers are capable
                ReportManagerAPI.debug("ProcessingReceivedImages", "start new groupchat to send file");
                // The group chat URI is known only in the callback, so the transfer intent is
                // built there; a null subject is sent as empty bytes, encoded in the platform
                // default charset.
                GroupChatAPI.startGroupChat(new GroupChatUpdatedCallback() {
                    @Override
                    public void onGroupChatUpdated(GroupChatInfo groupChatInfo) {
                        URI gcUri = groupChatInfo.getUri();

                        mActivity.startActivity(
                                setExternalIntentReceiverFlags(
                                        FileTransfer.startFileTransfer(
                                                mActivity,
                                                copyList, ChatMessage.Tech.TECH_IM, gcUri)));
                    }
                }, GroupChatInfo.GroupChatType.GC_TYPE_RCS, Utils.toHashSet(numbers), (subject == null ? "" : subject).getBytes());
            } else {
                ReportManagerAPI.debug("ProcessingReceivedImages", "start sending files to each number separatly");
                mActivity.startActivity(
                        setExternalIntentReceiverFlags(FileTransfer.startFileTransfer(mActivity, copyList, numbers)));
            }
        } else if (numbersList.size() == 1) {
            final URI uri = numbersList.get(0);
            ReportManagerAPI.debug("ProcessingReceivedImages", "single number: " + uri);

            if (uri != null) {
                // Check if URI is valid, if is a group chat id, start the groupChat
                if (GroupChatUtils.isGroupChatURI(uri)) {
                    ReportManagerAPI.debug("ProcessingReceivedImages", "share file to current existing groupchat");
                    mActivity.startActivity(
                            setExternalIntentReceiverFlags(
                                    FileTransfer.startFileTransfer(
                                            mActivity,
                                            copyList, ChatMessage.Tech.TECH_IM, uri)));
                } else {
                    ReportManagerAPI.debug("ProcessingReceivedImages", "start sending files to single number");
                    mActivity.startActivity(
                            setExternalIntentReceiverFlags(FileTransfer.startFileTransfer(mActivity, copyList, numbers)));
                }
            }
        } else {
            // For unhandled share actions
            ReportManagerAPI.warn("ProcessingReceivedImages", "unhandled share action");
        }
    }

    /**
     * Set the intent flags given on all times the external apps call the application
     */
    private Intent setExternalIntentReceiverFlags(Intent intent) {
        // Adds FLAG_ACTIVITY_NEW_TASK with OR, so any flags the intent already carries are kept.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
