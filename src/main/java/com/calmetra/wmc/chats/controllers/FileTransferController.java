/*
 * Links a chat screen to the file transfer library. It offers share actions, starts the screens
 * that capture or pick a file, turns their results into file sends, and builds the file options of
 * chat entries. The holder's FileTransferControllerCallback supplies the activity or fragment that
 * screens start from, and it receives share choices, transfer events, picked images and forward
 * requests. Result intents pass through filesOf, which gathers paths from the many extras the
 * screens use, and then through sendFile, which hands each path to FileTransferManager once per
 * recipient. Files that arrive before any recipient is known wait in mPendingFiles, which is saved
 * with the last share action and sent by resumeTransfers. One of the resume methods must run
 * before transfer events arrive, and pause ends them.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.cloudstorage.DropboxManager;
import com.calmetra.wmc.cloudstorage.utils.DbxChooser;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.social.GoogleImage;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.media.camera.Camera;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Sends and handles the files of a chat: the share dialog, the pickers and capture screens it
 * starts, their results (sent through the FileTransferManager to the chat's peer or to the given
 * recipients), the external "send this file" actions, and the file options of a chat entry
 * (open, forward, resend, decline, details).
 */
public class FileTransferController implements FileTransferAPI.EventFileTransferStateChangedCallback,
        FileTransferAPI.EventFileTransferIncomingCallback {

    private static final String TAG = "FileTransferController";

    /**
     * These are the bundle keys of the state kept across a recreation; the constructor that takes
     * savedInstanceState reads the same keys back.
     */
    private static final String STATE_LAST_SHARE_ACTION = "FileTransferController.lastShareAction";
    private static final String STATE_PENDING_FILES = "FileTransferController.pendingFiles";

    /** Request codes of the screens this controller starts. */
    public static final int REQUEST_CAMERA_PHOTO = 1;
    public static final int REQUEST_CAMERA_VIDEO = 2;
    public static final int REQUEST_AUDIO_RECORDER = 4;
    public static final int REQUEST_FILE_PICKER = 5;
    /**
     * handleActivityResult treats this code specially when the result carries a browsed file
     * location: it reopens the sketch on that picture instead of sending it.
     */
    public static final int REQUEST_SKETCH = 25;
    /**
     * The three picker codes from here on are the ones selectedFileIsRequested checks against a
     * media type; any other code accepts every file.
     */
    public static final int REQUEST_AUDIO_FILE = 47;
    public static final int REQUEST_IMAGE_FILE = 48;
    public static final int REQUEST_VIDEO_FILE = 49;

    /** One image size choice for a pending transfer (kept across a recreation). */
    public static class ViewWrapper {
        public final FileStorePath.View view;
        public final long estimatedSize;

        public ViewWrapper(FileStorePath.View view, long estimatedSize) {
            this.view = view;
            this.estimatedSize = estimatedSize;
        }
    }

    private FileTransferControllerCallback mCallback;
    /**
     * The chat's peer, used as the default recipient of results and pending files. resume(peer)
     * replaces it, and null means there is no chat yet.
     */
    private URI mPeer;
    private ChatValues.ShareAction mLastShareAction = ChatValues.ShareAction.NONE;

    /** Files picked while the chat could not send them yet (sent by resumeTransfers). */
    private final ArrayList<String> mPendingFiles = new ArrayList<>();

    public FileTransferController(FileTransferControllerCallback callback) {
        this(callback, null);
    }

    public FileTransferController(FileTransferControllerCallback callback, URI peer) {
        mCallback = callback;
        mPeer = peer;
    }

    public FileTransferController(FileTransferControllerCallback callback, URI peer, Bundle savedInstanceState) {
        this(callback, peer);
        // A missing value, or one of the wrong type, under either key keeps the default. Pending
        // files are appended to the list, not put in its place.
        if (savedInstanceState != null) {
            Object action = savedInstanceState.getSerializable(STATE_LAST_SHARE_ACTION);
            if (action instanceof ChatValues.ShareAction) {
                mLastShareAction = (ChatValues.ShareAction) action;
            }
            ArrayList<String> pending = savedInstanceState.getStringArrayList(STATE_PENDING_FILES);
            if (pending != null) {
                mPendingFiles.addAll(pending);
            }
        }
    }

    public void setFileTransferControllerCallback(FileTransferControllerCallback callback) {
        mCallback = callback;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_LAST_SHARE_ACTION, mLastShareAction);
        // A copy goes into the bundle, so later changes to mPendingFiles do not alter the saved
        // state.
        outState.putStringArrayList(STATE_PENDING_FILES, new ArrayList<>(mPendingFiles));
    }

    public void setLastShareAction(ChatValues.ShareAction shareAction) {
        mLastShareAction = shareAction;
    }

    // -- life cycle

    /** Follows the transfers of every chat (the chat list). */
    public void resume() {
        // Every subscription is dropped first, so calling resume again, or switching from one peer
        // to all chats, does not register this listener twice.
        pause();
        FileTransferAPI.subscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.subscribeIncomingFileTransferEvent(this);
    }

    /** Follows the transfers of the chat with peer; the callback gets each new or changed one. */
    public void resume(URI peer) {
        // A null peer means following every chat; mPeer keeps its previous value in that case.
        if (peer == null) {
            resume();
            return;
        }
        pause();
        // Stored before subscribing, so that results and resumeTransfers calls after this point
        // send to this peer.
        mPeer = peer;
        FileTransferAPI.subscribeFilteredFileTransferStateChangedEvent(this, peer);
        FileTransferAPI.subscribeFilteredIncomingFileTransferEvent(this, peer);
    }

    public void pause() {
        // Both the general and the filtered subscriptions are dropped, because nothing records
        // which resume method ran last.
        FileTransferAPI.unsubscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeIncomingFileTransferEvent(this);
        FileTransferAPI.unsubscribeFilteredFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeFilteredIncomingFileTransferEvent(this);
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransfer) {
        // Read once into a local, so both calls below go to the same callback even if
        // setFileTransferControllerCallback replaces it meanwhile.
        FileTransferControllerCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        // An incoming transfer that failed for lack of storage gets an extra notification first.
        // The general state change follows in every case.
        if (fileTransfer.isIncoming() && fileTransfer.getState() == FileTransferInfo.State.FT_STATE_FAILED
                && fileTransfer.getStateReason() == FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()) {
            callback.onEventNotEnoughSpaceForIncomingFileTransfer(fileTransfer);
        }
        callback.onEventFileTransferStateChanged(fileTransfer);
    }

    @Override
    public void onEventIncomingFileTransfer(FileTransferInfo fileTransfer, int msgDisposition) {
        if (mCallback != null) {
            mCallback.onEventFileTransferStateChanged(fileTransfer);
        }
    }

    /** Sends the files picked before the chat could send them. */
    public void resumeTransfers() {
        // Without a peer the files keep waiting. The list is copied and cleared before sending, so
        // each pending file is sent once, to mPeer over TECH_IM, with its type taken from the
        // path.
        if (mPeer == null || mPendingFiles.isEmpty()) {
            return;
        }
        List<String> files = new ArrayList<>(mPendingFiles);
        mPendingFiles.clear();
        for (String path : files) {
            sendFile(Collections.singletonList(mPeer), path, null, null, ChatMessage.Tech.TECH_IM);
        }
    }

    // -- share dialog

    public void createSingleChatShareDialog(ChatValues.ShareFilter filter, ChatMessage.Tech tech) {
        showShareDialog(filter);
    }

    public void updateSingleChatShareDialog(ChatValues.ShareFilter filter, ChatMessage.Tech tech) {
        // The dialog is built from the filter each time it opens.
    }

    public void createGroupChatShareDialog(ChatValues.ShareFilter filter, ChatMessage.Tech tech, GroupChatInfo info) {
        showShareDialog(filter);
    }

    public void updateGroupChatShareDialog(ChatValues.ShareFilter filter, ChatMessage.Tech tech, GroupChatInfo info) {
        // The dialog is built from the filter each time it opens.
    }

    public void createShareDialog(ChatValues.ShareFilter filter, Set<URI> recipients, ChatMessage.Tech tech) {
        showShareDialog(filter);
    }

    /**
     * The share actions the Recent module's share_* arguments enable for the filter, each also
     * needing the capability it rests on, as a grid; a choice goes to the callback's startShare.
     */
    private void showShareDialog(ChatValues.ShareFilter filter) {
        // With no callback or activity there is nothing to build the dialog from, so nothing is
        // shown.
        if (mCallback == null || mCallback.getActivity() == null) {
            return;
        }
        // For group filters, the vCard and sticker items check the group capabilities instead of
        // the single-chat ones.
        boolean group = filter == ChatValues.ShareFilter.GROUP_CHAT || filter == ChatValues.ShareFilter.GROUP_SMS;
        List<CustomDialogMenuItem> items = new ArrayList<>();
        addShareItem(items, filter, "share_photo", true, R.string.chat_share_photo, R.attr.customDialogSharePhoto, ChatValues.ShareAction.PHOTO);
        addShareItem(items, filter, "share_video", true, R.string.chat_share_video, R.attr.customDialogShareIcon, ChatValues.ShareAction.VIDEO);
        addShareItem(items, filter, "share_from_gallery", true, R.string.chat_share_gallery, R.attr.customDialogShareGalleryIcon, ChatValues.ShareAction.GALLERY);
        addShareItem(items, filter, "share_image_file", true, R.string.chat_share_image_file, R.attr.customDialogShareGalleryIcon, ChatValues.ShareAction.IMAGE_FILE);
        // The Google Images item uses the same share_image_file argument as the image file item,
        // so one module setting shows or hides both. share_file does the same for the file and
        // Dropbox items below.
        addShareItem(items, filter, "share_image_file", true, R.string.chat_share_google_images, R.attr.customDialogShareGalleryIcon, ChatValues.ShareAction.GOOGLE_IMAGES);
        addShareItem(items, filter, "share_video_file", true, R.string.chat_share_video_file, R.attr.customDialogShareIcon, ChatValues.ShareAction.VIDEO_FILE);
        addShareItem(items, filter, "share_youtube_video_search", SelfCapabilities.isYoutubeEnable(),
                R.string.chat_share_youtube_video, R.attr.customDialogShareIcon, ChatValues.ShareAction.YOUTUBE_VIDEO);
        addShareItem(items, filter, "share_audio_file", true, R.string.chat_share_audio, R.attr.customDialogShareAudioIcon, ChatValues.ShareAction.AUDIO_FILE);
        addShareItem(items, filter, "share_sketch", true, R.string.chat_share_sketch, R.attr.customDialogShareSketchIcon, ChatValues.ShareAction.SKETCH);
        addShareItem(items, filter, "share_vcard", group ? SelfCapabilities.isGroupVCardShareAvailable() : SelfCapabilities.isVCardShareAvailable(),
                R.string.chat_share_vcard, R.attr.customDialogShareIcon, ChatValues.ShareAction.VCARD);
        addShareItem(items, filter, "share_location", SelfCapabilities.isLocationPushAvailable(),
                R.string.chat_share_location, R.attr.customDialogShareLocation, ChatValues.ShareAction.LOCATION);
        addShareItem(items, filter, "share_sticker", group ? SelfCapabilities.isGroupChatStickersAvailable() : SelfCapabilities.isSingleChatStickersAvailable(),
                R.string.chat_share_sticker, R.attr.customDialogShareIcon, ChatValues.ShareAction.STICKER);
        addShareItem(items, filter, "share_file", true, R.string.chat_share_file, R.attr.customDialogShareIcon, ChatValues.ShareAction.FILE);
        // The Dropbox item needs a configured app key in addition to the share_file argument.
        addShareItem(items, filter, "share_file", !TextUtils.isEmpty(DropboxManager.getInstance().getDropboxAppKey()),
                R.string.chat_share_dropbox, R.attr.customDialogShareIcon, ChatValues.ShareAction.FILE_DROPBOX);
        // The grid shows the items in the order they were added above; a choice reaches the
        // callback through the action each item holds.
        DialogManager.createDialog(new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_GRID,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Share options")
                .title(mCallback.getActivity().getString(R.string.chat_share_title))
                .setAdapter(new CustomShareDialogGridAdapter(items, mCallback.getActivity().getLayoutInflater()), null)
                .build());
    }

    private void addShareItem(List<CustomDialogMenuItem> items, ChatValues.ShareFilter filter, String argument,
                              boolean available, int text, int iconAttr, final ChatValues.ShareAction action) {
        // An item is added only when its capability holds and the Recent module enables its
        // argument for this filter, checked by the filter's enum name. For example, VCARD in a
        // group chat needs isGroupVCardShareAvailable and share_vcard enabled for that group
        // filter.
        if (!available || !ModuleManager.getInstance().isStringArgumentEnabled("Recent", argument, filter.name())) {
            return;
        }
        items.add(new CustomDialogMenuItem(mCallback.getActivity().getString(text), null, BaseActivity.getAttributeId(iconAttr),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The dialog is dismissed first. The callback is checked again because it
                        // may have been cleared while the dialog was open.
                        DialogManager.dismissDialog(dialog);
                        if (mCallback != null) {
                            mCallback.startShare(action);
                        }
                    }
                }, action, false));
    }

    // -- capture and pick screens

    public void startCameraPhoto(FragmentActivity activity, FileTransferValues.MediaSize size) {
        startForResult(IntentCreator.Multimedia.startCameraPhotoCapture(activity, size), REQUEST_CAMERA_PHOTO);
    }

    public void startCameraVideo(FragmentActivity activity, boolean isXms) {
        // An xMS send passes the size and duration values given here and low quality. Otherwise
        // both values are 0 and the quality is high.
        startForResult(IntentCreator.Multimedia.startCameraVideoCapture(activity, isXms ? 307200L : 0L, isXms ? 30 : 0,
                isXms ? Camera.VideoQuality.LOW : Camera.VideoQuality.HIGH),
                REQUEST_CAMERA_VIDEO);
    }

    public void startAudioRecorder(FragmentActivity activity, boolean isXms) {
        // The time limit comes from the Recent module, with separate arguments for xMS and IP. The
        // size limit is a fixed value for xMS and the configured file transfer maximum otherwise.
        int timeLimit = ModuleManager.getInstance().getIntArgument("Recent", isXms ? "audio_time_limit_mms" : "audio_time_limit_ip");
        int sizeLimit = isXms ? 256000 : ConfigurationCache.INSTANCE.getFileTransferMaxSize();
        startForResult(IntentCreator.Multimedia.startAudioRecorder(activity, sizeLimit, timeLimit * 1000),
                REQUEST_AUDIO_RECORDER);
    }

    /** Opens the sketch screen on the image at path (empty: a blank sketch). */
    public void startSketch(String path) {
        // With no callback or activity there is no context to build the intent from, so no screen
        // opens.
        if (mCallback != null && mCallback.getActivity() != null) {
            startForResult(IntentCreator.Multimedia.startSketch(mCallback.getActivity(), path), REQUEST_SKETCH);
        }
    }

    public void startSketchFromCameraImage() {
        if (mCallback != null && mCallback.getActivity() != null) {
            startForResult(IntentCreator.Multimedia.startCameraSketchImage(mCallback.getActivity()), REQUEST_SKETCH);
        }
    }

    private void startForResult(Intent intent, int requestCode) {
        if (intent == null || mCallback == null) {
            return;
        }
        // Starting from the fragment when there is one sends the result to that fragment's
        // onActivityResult. The activity is the fallback, and if neither exists nothing starts.
        Fragment fragment = mCallback.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (mCallback.getActivity() != null) {
            mCallback.getActivity().startActivityForResult(intent, requestCode);
        }
    }

    // -- results

    /** True when the file a picker returned is of the kind requested (audio 47, image 48, video 49). */
    public boolean selectedFileIsRequested(Intent data, int requestCode) {
        // A result that names no file counts as not requested.
        List<String> paths = filesOf(data);
        if (paths.isEmpty()) {
            return false;
        }
        // Every file must be of the requested kind. For example, two images under
        // REQUEST_AUDIO_FILE give false at the first one.
        for (String path : paths) {
            boolean ok;
            switch (requestCode) {
                case REQUEST_AUDIO_FILE:
                    ok = MimeTypeUtils.isAudioMediaType(path);
                    break;
                case REQUEST_IMAGE_FILE:
                    ok = MimeTypeUtils.isImageMediaType(path);
                    break;
                case REQUEST_VIDEO_FILE:
                    ok = MimeTypeUtils.isVideoMediaType(path);
                    break;
                default:
                    ok = true;
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the files a capture or pick screen returned, to recipients (null: the chat's peer),
     * over tech.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, ChatMessage.Tech tech, Set<URI> recipients) {
        // A cancelled screen, or one that returns no intent, sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SKETCH && data.hasExtra(FileBrowserActivity.FILE_BROWSER_LOCATION)) {
            // a picture picked for a sketch: the sketch opens on it (its result comes back here)
            startSketch(data.getStringExtra(FileBrowserActivity.FILE_BROWSER_LOCATION));
            return;
        }
        // Explicit recipients win over the peer. For example, recipients {a, b} send each file
        // twice, once to each, while null recipients with mPeer p send once to p.
        List<URI> to = recipients != null && !recipients.isEmpty() ? new ArrayList<>(recipients)
                : mPeer != null ? Collections.singletonList(mPeer) : Collections.<URI>emptyList();
        List<String> paths = filesOf(data);
        if (to.isEmpty()) {
            // With nobody to send to, the files wait for resumeTransfers. Their tech and sticker
            // details are not kept, so they later go as plain files over TECH_IM.
            mPendingFiles.addAll(paths);
            return;
        }
        // A path equal to the sticker extra is sent as a sticker, with its preview and selfie
        // flag. filesOf also collected the sticker path, which is how it shows up in this loop.
        String sticker = data.getStringExtra("it.fastweb.tryllo.intent.extra.STICKER");
        for (String path : paths) {
            if (path.equals(sticker)) {
                sendSticker(to, sticker, data.getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW"),
                        data.getBooleanExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", false), tech);
            } else {
                sendFile(to, path, null, null, tech);
            }
        }
    }

    /** A gallery image picked as a chat background (16) or as the call image (41). */
    public void handleGalleryFile(Uri uri, ChatMessage.Tech tech, int requestCode, Set<URI> recipients) {
        String path = uri != null ? Utils.getFilePath(uri) : null;
        // Without a path or a callback, nothing is done.
        if (path == null || mCallback == null) {
            return;
        }
        // The request code picks what the image is for. Any other code sends the image to mPeer
        // over tech, and nothing is sent without a peer.
        if (requestCode == 41) {
            mCallback.handleSelectedCallImage(path);
        } else if (requestCode == 16) {
            mCallback.handleSelectedChatBackground(path);
        } else if (mPeer != null) {
            sendFile(Collections.singletonList(mPeer), path, null, null, tech);
        }
    }

    public void handleChatBackgroundGalleryFile(Uri uri, ChatMessage.Tech tech, int requestCode, Set<URI> recipients) {
        handleGalleryFile(uri, tech, requestCode, recipients);
    }

    /** The "send these files" actions another screen (or app) asked the chat for. */
    public void handleExternalActions(String action, Bundle extras, ChatMessage.Tech tech) {
        if (extras == null) {
            return;
        }
        List<URI> to = recipientsOf(extras);
        // There are three cases. The picker action opens the file browser, whose result comes back
        // under REQUEST_FILE_PICKER. The sticker action sends the sticker named in the extras. Any
        // other action sends each Uri of the FILE_URI list.
        if ("it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER".equals(action)) {
            if (mCallback != null && mCallback.getActivity() != null) {
                startForResult(IntentCreator.FileSystem.openFileBrowser(mCallback.getActivity(), ChatValues.ShareAction.FILE),
                        REQUEST_FILE_PICKER);
            }
        } else if ("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT".equals(action)) {
            sendSticker(to, extras.getString("it.fastweb.tryllo.intent.extra.STICKER"),
                    extras.getString("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW"),
                    extras.getBoolean("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", false), tech);
        } else {
            ArrayList<Uri> uris = extras.getParcelableArrayList("it.fastweb.tryllo.intent.extra.FILE_URI");
            if (uris != null) {
                for (Uri uri : uris) {
                    // Uris that give no path are skipped. The rest go to the recipients found by
                    // recipientsOf.
                    String path = pathOf(uri);
                    if (path != null) {
                        sendFile(to, path, null, null, tech);
                    }
                }
            }
        }
    }

    // -- entry options

    public void addFileTransferOpenFileOption(final BaseChatFragment fragment, List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
                                              final Entry entry) {
        // The cast throws ClassCastException if entry is not a FileTransferEntry.
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // An outgoing file can be opened in any state as long as it has a path. An incoming file
        // can be opened only once it has been transferred or displayed.
        if (ft.getFilePath() == null || (ft.isIncoming() && ft.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED
                && ft.getState() != FileTransferInfo.State.FT_STATE_DISPLAYED)) {
            return;
        }
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(fragment.getString(R.string.chat_dialog_open_file),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        openFile(fragment, ft);
                    }
                }));
    }

    public void addGroupFileTransferOpenFileOption(BaseChatFragment fragment, List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
                                                   Entry entry) {
        addFileTransferOpenFileOption(fragment, options, entry);
    }

    public void addFileTransferShareOnFacebookFileOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry) {
        // Sharing on Facebook needs the Facebook app and an account: not offered here.
    }

    public void addFileTransferSaveToDropboxFileOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry) {
        // Saving to Dropbox needs the Dropbox app and an account: not offered here.
    }

    /** Forward: the message is kept by the screen, which asks for the recipient. */
    public void addFileTransferForwardOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry,
                                             final MessageEntry messageEntry) {
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // This is the same rule as for opening, and the option also needs a callback with an
        // activity to read its label from.
        if (mCallback == null || mCallback.getActivity() == null || ft.getFilePath() == null
                || (ft.isIncoming() && ft.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED
                && ft.getState() != FileTransferInfo.State.FT_STATE_DISPLAYED)) {
            return;
        }
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mCallback.getActivity().getString(R.string.chat_dialog_forward),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        mCallback.setMessageForward(messageEntry);
                    }
                }));
    }

    /** Send an outgoing failed transfer again as SMS (MMS). */
    public void addFileSendAsSMSOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry,
                                       final MessageEntry messageEntry, final BaseChatFragment fragment) {
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // Offered only for an outgoing transfer that failed, was not already sent over xMS, and
        // whose peer is not a group chat.
        if (ft.isIncoming() || ft.getState() != FileTransferInfo.State.FT_STATE_FAILED
                || ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS || GroupChatUtils.isGroupChatURI(ft.getPeer())) {
            return;
        }
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(fragment.getString(R.string.chat_dialog_resend_as_sms),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        resendFileTransfer(fragment, entry, ChatMessage.Tech.TECH_XMS);
                    }
                }));
    }

    public void addResendFTAsMMSOption(final BaseChatFragment fragment, List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
                                       final Entry entry, final IActionSuccess onSuccess) {
        // Unlike addFileSendAsSMSOption, this adds the option without checking the transfer.
        // onSuccess runs only when resendFileTransfer reports that a new send was made.
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(fragment.getString(R.string.chat_dialog_resend_as_sms),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        if (resendFileTransfer(fragment, entry, ChatMessage.Tech.TECH_XMS) && onSuccess != null) {
                            onSuccess.onSuccess();
                        }
                    }
                }));
    }

    public void addFileTransferDeclineOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry,
                                             BaseChatFragment fragment) {
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // The option is added whatever the transfer's state. Choosing it rejects the transfer by
        // its id.
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(fragment.getString(R.string.chat_dialog_decline_file),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        FileTransferAPI.rejectFileTransfer(ft.getId());
                    }
                }));
    }

    /** Details: the file's name, type, size and state. */
    public void addFileTransferDetailsOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry) {
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        if (mCallback == null || mCallback.getActivity() == null) {
            return;
        }
        final FragmentActivity activity = mCallback.getActivity();
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(activity.getString(R.string.feature_filetransfer_details),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // The name, type, size and state are formatted into
                        // chat_file_transfer_details_message, with the type and state in their
                        // string forms.
                        DialogManager.createDialog(new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("File transfer details")
                                .title(activity.getString(R.string.feature_filetransfer_details))
                                .message(activity.getString(R.string.chat_file_transfer_details_message, ft.getFileName(),
                                        String.valueOf(ft.getFileType()), ft.getFileSize(), String.valueOf(ft.getState())))
                                .build());
                    }
                }));
    }

    // -- resend and forward

    /**
     * Sends the file of entry again over tech to the same peer. False when there is no file to
     * send.
     */
    public boolean resendFileTransfer(BaseChatFragment fragment, Entry entry, ChatMessage.Tech tech) {
        if (!(entry instanceof FileTransferEntry)) {
            return false;
        }
        FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // The stored path must still exist in the file store; a deleted file gives false and logs
        // a warning.
        if (ft.getFilePath() == null || !FileStore.exists(ft.getFilePath())) {
            ReportManagerAPI.warn(TAG, "resendFileTransfer. no file for " + ft.getId());
            return false;
        }
        // An outgoing IM transfer that failed or was cancelled locally is resumed through the
        // library instead of being sent anew. false tells the caller that no new send was made.
        if (tech == ChatMessage.Tech.TECH_IM && !ft.isIncoming()
                && (ft.getState() == FileTransferInfo.State.FT_STATE_FAILED
                || ft.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY)) {
            FileTransferAPI.resumeFileTransfer(ft.getId());
            return false;
        }
        // In every other case a new transfer goes to the same peer with the stored type and
        // thumbnail, so the media type is not derived from the path again.
        sendFile(Collections.singletonList(ft.getPeer()), FileStore.fullpath(ft.getFilePath()), ft.getFileType(),
                ft.getThumbnailPath(), tech);
        return true;
    }

    /** Forwards the file of entry to number. */
    public void handleForwardFileNumber(URI number, Entry entry) {
        if (number == null || !(entry instanceof FileTransferEntry)) {
            return;
        }
        FileTransferInfo ft = ((FileTransferEntry) entry).getData();
        // Entries without a file path forward nothing. A forward from this method always goes over
        // TECH_IM.
        if (ft.getFilePath() != null) {
            sendFile(Collections.singletonList(number), FileStore.fullpath(ft.getFilePath()), ft.getFileType(),
                    ft.getThumbnailPath(), ChatMessage.Tech.TECH_IM);
        }
    }

    public void handleForwardStickerFileNumber(URI number, Entry entry) {
        handleForwardFileNumber(number, entry);
    }

    // -- helpers

    private void openFile(BaseChatFragment fragment, FileTransferInfo ft) {
        // The string form of the file type is given as the intent's type, and read permission is
        // granted on the file Uri.
        File file = new File(FileStore.fullpath(ft.getFilePath()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), String.valueOf(ft.getFileType()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity stops startActivity from throwing ActivityNotFoundException when no app
        // can view the type; in that case nothing opens.
        if (fragment.getActivity() != null && intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivity(intent);
        }
    }

    private void sendSticker(List<URI> to, String sticker, String preview, boolean isSelfie, ChatMessage.Tech tech) {
        // An empty or null sticker path sends nothing.
        if (TextUtils.isEmpty(sticker)) {
            return;
        }
        MediaType type = MimeTypeUtils.getMediaMimeType(sticker);
        // The subtype replaces the one derived from the file name and marks the file as a selfie
        // or basic sticker. The preview, when given, becomes the thumbnail.
        type.setSubtype(isSelfie ? "selfie-sticker" : "basic-sticker");
        sendFile(to, sticker, type, preview != null ? new FileStorePath(preview) : null, tech);
    }

    private void sendFile(List<URI> to, String path, MediaType type, FileStorePath thumbnail, ChatMessage.Tech tech) {
        if (path == null) {
            return;
        }
        // When no type is given it is derived from the path. The same type and thumbnail go to
        // each recipient, and a null tech falls back to TECH_IM.
        MediaType mediaType = type != null ? type : MimeTypeUtils.getMediaMimeType(path);
        // There is one transfer per recipient, so three recipients mean three separate sends of
        // the same file.
        for (URI peer : to) {
            ReportManagerAPI.debug(TAG, "sendFile. to=" + peer + "; path=" + path + "; tech=" + tech);
            FileTransferManager.getInstance().sendFileTransfer(peer, new FileStorePath(path), mediaType, thumbnail,
                    tech != null ? tech : ChatMessage.Tech.TECH_IM);
        }
    }

    private List<URI> recipientsOf(Bundle extras) {
        List<URI> to = new ArrayList<>();
        // A single PHONE_NUMBER wins over PHONE_NUMBERS, and members of the set that are not URIs
        // are skipped. With neither extra the chat's peer is used, and with no peer the list is
        // empty, so nothing is sent.
        Object number = extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
        Object numbers = extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
        if (number instanceof URI) {
            to.add((URI) number);
        } else if (numbers instanceof Set) {
            for (Object uri : (Set<?>) numbers) {
                if (uri instanceof URI) {
                    to.add((URI) uri);
                }
            }
        } else if (mPeer != null) {
            to.add(mPeer);
        }
        return to;
    }

    /** The files a result intent names, in the forms the app's screens return them. */
    private static List<String> filesOf(Intent data) {
        // Paths are collected from every form at once, so an intent carrying several of them
        // yields all their files, each one once.
        List<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        addPath(paths, pathOf((Uri) data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE")));
        addPath(paths, pathOf((Uri) data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO")));
        // FILE_URI may hold a plain path string or a Uri; values of any other type are ignored.
        Object file = data.getExtras() != null ? data.getExtras().get("it.fastweb.tryllo.intent.extra.FILE_URI") : null;
        if (file instanceof String) {
            addPath(paths, (String) file);
        } else if (file instanceof Uri) {
            addPath(paths, pathOf((Uri) file));
        }
        addPath(paths, data.getStringExtra("it.fastweb.tryllo.intent.extra.FILE_PATH"));
        addPath(paths, data.getStringExtra("it.fastweb.tryllo.intent.extra.STICKER"));
        // a Dropbox pick goes as its direct link, Google Images picks as the images' web addresses
        // (both read through the file store)
        if (data.hasExtra("EXTRA_CHOOSER_RESULTS")) {
            addPath(paths, String.valueOf(new DbxChooser.Result(data).getLink()));
        }
        ArrayList<GoogleImage> images = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE");
        for (int i = 0; images != null && i < images.size(); i++) {
            addPath(paths, images.get(i).getImageLink());
        }
        ArrayList<String> browsed = data.getStringArrayListExtra(FileBrowserActivity.EXTRA_FILE_BROWSER_FILE_PATHS);
        if (browsed != null) {
            for (String path : browsed) {
                addPath(paths, path);
            }
        }
        // Multi-select pickers return their items as ClipData. The single data Uri is read only
        // when there is no ClipData.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addPath(paths, pathOf(clip.getItemAt(i).getUri()));
            }
        } else {
            addPath(paths, pathOf(data.getData()));
        }
        return paths;
    }

    private static void addPath(List<String> paths, String path) {
        // Empty paths are skipped and the first of any duplicates is kept, in order. For example,
        // a sticker path that FILE_PATH also names appears only once.
        if (!TextUtils.isEmpty(path) && !paths.contains(path)) {
            paths.add(path);
        }
    }

    private static String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path. Other schemes go through Utils.getFilePath, and fall
        // back to the Uri's own path part when that gives null.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = Utils.getFilePath(uri);
        return path != null ? path : uri.getPath();
    }
}
