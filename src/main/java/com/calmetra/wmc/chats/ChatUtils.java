package com.calmetra.wmc.chats;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageEntryUnreadSeparator;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat Utilities class
 */
public class ChatUtils {

    /**
     * Filled lazily by allocateColors and kept sorted after loading.
     */
    private static int[] sColosAvailable;

    /**
     * @return Storage unavailable dialog params
     */
    public static DialogParams getStorageWarningDialog(final Activity activity) {
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("SD card unmounted")
                .title(activity.getString(R.string.tab_share))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .message(activity.getString(R.string.chat_share_unmount_error))
                .addButton(activity.getString(R.string.dialog_mount), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                if (activity != null) {
                                    activity.startActivity(IntentCreator.Chat.openMemoryCardSettings());
                                }
                            }
                        })
                .addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
    }

    /**
     * Creates the Background selection dialog.
     *
     * @param fragment Fragment
     */
    public static DialogParams.Builder createBackgroundSelectionDialog(final Fragment fragment) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Chat background")
                .title(WmcApplication.getInstance().getString(R.string.setting_default_chat_background_title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogBackgroundIcon));

        // The take-photo item appears only on devices with a camera. It gets a null action, which
        // disables it, while a call is using the camera.
        if (Camera.getNumberOfCameras() > 0) {
            boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
            builder.addItem(WmcApplication.getInstance().getString(R.string.dialog_chat_background_take_photo),
                    isTakePhotoEnabled ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // The action runs after the dialog is dismissed, when the fragment may
                            // already be detached or its activity finishing.
                            if (fragment != null && fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                // A BaseChatFragment starts the activity itself, so the result
                                // reaches the fragment's onActivityResult; other fragments route
                                // it through their activity. The codes 38 and 39 must match what
                                // the receiver handles.
                                if (fragment instanceof BaseChatFragment) {
                                    fragment.startActivityForResult(IntentCreator.Chat.openBackgroundSelectionFromCamera(fragment
                                            .getActivity()), 38);
                                } else {
                                    fragment.getActivity().startActivityForResult(IntentCreator.Chat.openBackgroundSelectionFromCamera(fragment
                                            .getActivity()), 38);
                                }
                            }
                        }
                    }
                            :
                            null);
        }

        builder.addItem(WmcApplication.getInstance().getString(R.string.dialog_chat_background_select_image),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);

                        if (fragment != null && fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                            // Without the storage permission only the failure notice is shown; the
                            // permission is not requested here.
                            if (!PermissionUtils.hasSelfPermission(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                PermissionUtils.displayPermissionFailed(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                            if (fragment instanceof BaseChatFragment) {
                                fragment.startActivityForResult(IntentCreator.Chat.openBackgroundSelectionFromGallery(fragment
                                        .getString(R.string.chat_more_option_change_background)), 39);
                            } else {
                                fragment.getActivity().startActivityForResult(IntentCreator.Chat.openBackgroundSelectionFromGallery(fragment
                                        .getString(R.string.chat_more_option_change_background)), 39);
                            }
                            }
                        }
                    }
                });

        return builder;
    }

    /**
     * Creates a dialog with the group message delivery details
     *
     * @param activity Activity
     * @param gim      Group chat message
     */
    public static void showGroupMessageDetailDialog(final Activity activity, final GroupChatMessage gim) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatUtils", "showGroupMessageDetailDialog");
        // The dialog is built from the message returned by the callback; gim only supplies the ids
        // and the log text.
        GroupChatAPI.getGroupChatMessage(new GroupChatAPI.GroupChatMessageCallback() {
            @Override
            public void onGroupChatMessage(GroupChatMessage groupChatMessage) {
                DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Group chat message details")
                    .title(activity.getString(R.string.chat_dialog_notifications));
                Map<URI, Pair<ChatMessage.State, Date>> participantsStates = groupChatMessage.getParticipantsStates();
                for (Map.Entry<URI, Pair<ChatMessage.State, Date>> state : participantsStates.entrySet()) {
                    URI uri = state.getKey();
                    Pair<ChatMessage.State, Date> pair = state.getValue();
                    ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(uri);
                    String participant = ContactNameFormatter.start(nameParams).toString();

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatUtils", "Message id: " + gim.getGroupChatURI() +
                            " | participant: " + participant + " | state: " + pair.first);

                    // Each participant gets one row. Unlisted states show as undelivered with no
                    // icon.
                    switch (pair.first) {
                        case STATE_DISPLAYED:
                            params.addItem(participant, activity.getString(R.string.chat_message_seen_status),
                                    BaseActivity.getAttributeId(R.attr.chatReadIconLarge), null, false);
                            break;
                        case STATE_DELIVERED:
                            params.addItem(participant, activity.getString(R.string.chat_message_delivered_status),
                                    BaseActivity.getAttributeId(R.attr.chatDeliveredIconLarge), null, false);
                            break;
                        case STATE_SENT:
                            params.addItem(participant, activity.getString(R.string.chat_message_sent_status),
                                    BaseActivity.getAttributeId(R.attr.chatSentIconLarge), null, false);
                            break;
                        case STATE_FAILED:
                            params.addItem(participant, activity.getString(R.string.chat_message_failed_status),
                                    BaseActivity.getAttributeId(R.attr.chatErrorIconLarge), null, false);
                            break;
                        default:
                            params.addItem(participant, activity.getString(R.string.chat_message_undelivered_status), -1, null, false);
                            break;
                    }
                }

                // With no participant states, a single "none" row is shown.
                if (participantsStates.isEmpty()) {
                    params.addItem(activity.getString(R.string.chat_dialog_notifications_none), null);
                }

                DialogManager.createDialog(params.build());
            }
        }, gim.getGroupChatURI(), gim.getId());
    }

    public static void showGroupLocationDetailDialog(final Activity activity, Location location) {
        GeolocationAPI.getLocationShare(new GeolocationAPI.LocationGetCallback() {
            // The callback parameter shadows the method's location argument, so the states are
            // read from the freshly fetched location. The argument only supplies the id.
            @Override
            public void onLocationRetrieved(Location location) {
                DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Group chat message details")
                    .title(activity.getString(R.string.chat_dialog_notifications));
                Map<URI, Pair<FileTransferInfo.State, Date>> participantStates = location.getParticipantStates();
                for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : participantStates.entrySet()) {
                    URI uri = state.getKey();
                    Pair<FileTransferInfo.State, Date> pair = state.getValue();
                    ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(uri);
                    String participant = ContactNameFormatter.start(nameParams).toString();

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ChatUtils", "Message id: " + location.getId() +
                            " | participant: " + participant + " | state: " + pair.first);

                    switch (pair.first) {
                        case FT_STATE_DISPLAYED:
                            params.addItem(participant, activity.getString(R.string.chat_message_seen_status),
                                    BaseActivity.getAttributeId(R.attr.chatReadIconLarge), null, false);
                            break;
                        case FT_STATE_DELIVERED:
                            params.addItem(participant, activity.getString(R.string.chat_message_delivered_status),
                                    BaseActivity.getAttributeId(R.attr.chatDeliveredIconLarge), null, false);
                            break;
                        case FT_STATE_TRANSFERRED:
                            params.addItem(participant, activity.getString(R.string.chat_message_sent_status),
                                    BaseActivity.getAttributeId(R.attr.chatSentIconLarge), null, false);
                            break;
                        // Failed, cancelled, expired and pending-resume transfers all show the
                        // failed status. Transferred shows as sent.
                        case FT_STATE_FAILED:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_PENDING_RESUME:
                            params.addItem(participant, activity.getString(R.string.chat_message_failed_status),
                                    BaseActivity.getAttributeId(R.attr.chatErrorIconLarge), null, false);
                            break;
                        // States not listed get the undelivered text and no icon, passed as -1.
                        default:
                            params.addItem(participant, activity.getString(R.string.chat_message_undelivered_status), -1, null, false);
                            break;
                    }
                }

                // An empty state map gives a single "none" row instead of an empty list.
                if (participantStates.isEmpty()) {
                    params.addItem(activity.getString(R.string.chat_dialog_notifications_none), null);
                }

                DialogManager.createDialog(params.build());
            }
        }, location.getId());
    }

    /**
     * Creates a dialog with the participant states of a group file transfer
     */
    public static void showGroupFileTransferDetailDialog(final Activity activity, FileTransferInfo gft) {
        // The dialog is built from the fetched transfer info; gft only supplies the id.
        FileTransferAPI.getFileTransferInfo(new FileTransferAPI.FileTransferInfoCallback() {
            @Override
            public void onFileTransferInfo(FileTransferInfo fileTransferInfo) {
                DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Group chat message details")
                    .title(activity.getString(R.string.chat_dialog_notifications));
                Map<URI, Pair<FileTransferInfo.State, Date>> participantStates = fileTransferInfo.getParticipantStates();
                for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : participantStates.entrySet()) {
                    URI uri = state.getKey();
                    Pair<FileTransferInfo.State, Date> pair = state.getValue();
                    ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(uri);
                    String participant = ContactNameFormatter.start(nameParams).toString();

                    switch (pair.first) {
                        case FT_STATE_DISPLAYED:
                            params.addItem(participant, activity.getString(R.string.chat_message_seen_status),
                                    BaseActivity.getAttributeId(R.attr.chatReadIconLarge), null, false);
                            break;
                        case FT_STATE_DELIVERED:
                            params.addItem(participant, activity.getString(R.string.chat_message_delivered_status),
                                    BaseActivity.getAttributeId(R.attr.chatDeliveredIconLarge), null, false);
                            break;
                        case FT_STATE_TRANSFERRED:
                            params.addItem(participant, activity.getString(R.string.chat_message_sent_status),
                                    BaseActivity.getAttributeId(R.attr.chatSentIconLarge), null, false);
                            break;
                        // As in the location dialog, every cancelled, expired, pending-resume or
                        // failed state shows as failed.
                        case FT_STATE_FAILED:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_PENDING_RESUME:
                            params.addItem(participant, activity.getString(R.string.chat_message_failed_status),
                                    BaseActivity.getAttributeId(R.attr.chatErrorIconLarge), null, false);
                            break;
                        default:
                            params.addItem(participant, activity.getString(R.string.chat_message_undelivered_status), -1, null, false);
                            break;
                    }
                }

                if (participantStates.isEmpty()) {
                    params.addItem(activity.getString(R.string.chat_dialog_notifications_none), null);
                }

                DialogManager.createDialog(params.build());
            }
        }, gft.getId());
    }

    /**
     * Get chat background file.
     *
     * @param filename Filename
     * @return File
     */
    public static File getChatBackground(String filename) {
        return new File(WmcApplication.getContext().getFilesDir(), "chat_backgrounds/" + filename);
    }

    /**
     * Store a chat background to internal storage directory.
     *
     * @param context  Context
     * @param filename Filename
     * @return True if success; otherwise, false
     */
    public static boolean saveBackground(Context context, Bitmap selectedImage, String filename) {
        // This must build the same path as getChatBackground, or saved backgrounds will not be
        // found. Returns whatever storeBitmapToFolder reports.
        File chatBackgroundFile = new File(context.getFilesDir(), "chat_backgrounds/" + filename);
        File parent = chatBackgroundFile.getParentFile();
        // check if directory exists; if not, create
        if (parent != null && !parent.exists()) {
            parent.mkdir();
        }
        return BitmapUtils.storeBitmapToFolder(selectedImage, chatBackgroundFile.getPath());
    }

    /**
     * Obtains the list of URI's by filtering only the participants who have numbers
     *
     * @param gcInfo GroupChatInfo obtained in the callback
     * @return CopyOnWriteArrayList<URI> containing participants URIs
     */
    public static List<URI> getParticipantUris(GroupChatInfo gcInfo) {
        // A null gcInfo gives an empty list. Participants with an empty username are skipped.
        List<URI> uris = new CopyOnWriteArrayList<>();
        if (gcInfo != null) {
            Set<GroupChatParticipant> participants = gcInfo.getParticipants();
            URI peer;
            for (GroupChatParticipant participant : participants) {
                peer = participant.getUri();
                // we are interested only in contacts with phone number
                if (!TextUtils.isEmpty(peer.getUsername())) {
                    uris.add(peer);
                }
            }
        }
        return uris;
    }

    /**
     * Creates a list based on the given list contacts.
     *
     * @param participants Participants
     * @return List with the given participants, empty if none were given
     */
    public static List<URI> createVirtualGroupChat(List<URI> participants) {
        // Returns a new list, so later changes to it do not touch the argument. A null argument
        // gives an empty list.
        List<URI> newList = new ArrayList<>();
        if (participants != null) {
            newList.addAll(participants);
        }
        return newList;
    }

    public static boolean isGroupChatVirtualSelf(String username) {
        // The comparison ignores case; a null username throws NullPointerException.
        return username.equalsIgnoreCase(WmcApplication.getContext().getString(R.string.group_chat_self_number));
    }

    public static HistoryDefinitions.UnreadCountType getUnreadFilter() {
        return HistoryDefinitions.UnreadCountType.ALL;
    }

    /**
     * Correctly compares two {@link URI}s
     *
     * @param uri1 First {@link URI}
     * @param uri2 Second {@link URI}
     * @return True if both are null or they are equal; otherwise, false
     */
    public static boolean sameUris(URI uri1, URI uri2) {
        // One null and one non-null URI compare as different.
        return (uri1 == null && uri2 == null) || (uri1 != null && uri2 != null && URIUtils.compare(uri1, uri2));
    }

    /**
     * Correctly compares two {@link URI}s, by comparing only their username
     *
     * @param uri1 First {@link URI}
     * @param uri2 Second {@link URI}
     * @return True if both are null or their username is equal; otherwise, false
     */
    public static boolean sameUsernames(URI uri1, URI uri2) {
        // When both URIs are non-null, both usernames must be non-null, or equals throws
        // NullPointerException.
        return (uri1 == null && uri2 == null) || (uri1 != null && uri2 != null && uri1.getUsername().equals(uri2.getUsername()));
    }

    /**
     * Gets a set of the received URIs
     *
     * @param extras Bundle
     * @return Set of URIs
     */
    public static Set<URI> getNumbersFromBundle(Bundle extras) {
        Set<URI> numbers = new HashSet<>();
        if (extras.containsKey("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS")) {
            // The plural extra must be a HashSet of URIs; any other Serializable type throws
            // ClassCastException.
            numbers = (HashSet<URI>) extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
        }
        // The single-number extra is used only when the plural extra is missing, null or empty.
        // extras must not be null.
        if (numbers == null || numbers.isEmpty()) {
            if (extras.containsKey("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
                URI number = (URI) extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
                if (numbers == null) {
                    numbers = new HashSet<>();
                }
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * Entry types that can be listed in the chat_list_entry_types_exceptions setting
     */
    public enum ChatTypeException {
        /**
         * Constants are matched by name() against the strings in the setting, so renaming one
         * changes what the setting disables.
         */
        ENTRY_CHAT,
        ENTRY_FILE_TRANSFER,
        ENTRY_CALL,
        ENTRY_GROUP_CHAT,
        ENTRY_LOCATION,
        ENTRY_PARTICIPANTS,
        ENTRY_GROUP_FT,
        ENTRY_IMAGE_SHARE,
        ENTRY_VIDEO_SHARE,
        ENTRY_BLACKLIST,
        ENTRY_GROUP_LOCATION,
        ENTRY_GROUP_CHAT_INFO,
        ENTRY_CALL_COMPOSER,
        ENTRY_CALL_UNANSWERED,
        ENTRY_IN_CALL_SHARING,
        ENTRY_CALL_ANCHOR_END,
        ENTRY_DRAFT,
        ENTRY_GROUP_DRAFT,
        ENTRY_CONFERENCE_CALL_INFO,
        ENTRY_CONFERENCE_CALL,
        ENTRY_CONFERENCE_CALL_END,
        ENTRY_CALL_ANCHOR_BEGIN;
    }

    /**
     * Creates a map with an associated color for the specified participants.
     *
     * @param participants Participants
     * @return A map with an associated color for the specified participants
     */
    public static HashMap<String, Integer> allocateColors(String... participants) {
        HashMap<String, Integer> avatarColors = new HashMap<>();

        // The palette is loaded once and sorted, so the color chosen for a seed depends only on
        // the set of colors, not on their order in the resource. R.array.avatar_colors must not be
        // empty, because Random.nextInt(0) throws IllegalArgumentException.
        if (sColosAvailable == null) {
            sColosAvailable = WmcApplication.getContext().getResources().getIntArray(R.array.avatar_colors);
            Arrays.sort(sColosAvailable);
        }

        for (String username : participants) {
            // get a sub string of the username. This is required to maximize color variation
            String newUsername = parseSeed(username);
            // get the color of the numbers
            Random generator = new Random(new StringBuilder(newUsername).reverse().toString().hashCode());
            int colorIndex = generator.nextInt(sColosAvailable.length);
            avatarColors.put(username, sColosAvailable[colorIndex]);
        }

        return avatarColors;
    }

    /**
     * Returns the passed argument full or its last 9 characters
     *
     * @param seed Seed with numbers to be parsed
     */
    private static String parseSeed(String seed) {
        // "12345678901" (11 characters) becomes "345678901", and "12345" is returned unchanged. A
        // null seed throws NullPointerException.
        if (seed.length() > 9) {
            return seed.substring(seed.length() - 9, seed.length());
        }
        return seed;
    }

    /**
     * Converts a non-null/empty set of GroupChatParticipants to a list of PhoneNumbers
     *
     * @param participants Non-null/empty set of GroupChatParticipants
     * @return List of PhoneNumbers
     */
    public static ArrayList<PhoneNumber> toNumbers(Set<GroupChatParticipant> participants) {
        ArrayList<PhoneNumber> contactNumbers = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            for (GroupChatParticipant participant : participants) {
                // One PhoneNumber is made per participant, in the set's iteration order; a null or
                // empty set gives an empty list.
                contactNumbers.add(new PhoneNumber(participant.getUri()));
            }
        }
        return contactNumbers;
    }

    /**
     * Converts a non-null/empty set of URIs to a list of PhoneNumbers
     *
     * @param participants Non-null/empty set of URIs
     * @return List of PhoneNumbers
     */
    public static ArrayList<PhoneNumber> toPhoneNumbers(Set<URI> participants) {
        ArrayList<PhoneNumber> contactNumbers = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            for (URI participant : participants) {
                contactNumbers.add(new PhoneNumber(participant));
            }
        }
        return contactNumbers;
    }

    /**
     * Converts a non-null list of PhoneNumbers to a List of URIS
     *
     * @param phoneNumbers non-null list of PhoneNumbers
     * @return List of URIs
     */
    public static ArrayList<URI> toUris(List<PhoneNumber> phoneNumbers) {
        ArrayList<URI> uris = new ArrayList<>();
        if (phoneNumbers != null) {
            for (PhoneNumber number : phoneNumbers) {
                uris.add(number.getUri());
            }
        }
        return uris;
    }

    /**
     * Converts a non-null/empty set of GroupChatParticipants to a list of URIS
     *
     * @param participants non-null/empty set of GroupChatParticipants
     * @return List of URIs
     */
    public static ArrayList<URI> toUris(Set<GroupChatParticipant> participants) {
        ArrayList<URI> uris = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            for (GroupChatParticipant participant : participants) {
                uris.add(participant.getUri());
            }
        }
        return uris;
    }

    /**
     * Checks if the chat can be upgraded
     *
     * @param uriList List of contacts URIs
     * @return true if the one2one chat can be upgraded to group chat
     */
    public static boolean isSingleChatUpgradeEnabled(List<URI> uriList) {
        boolean result = false;
        // Requires group chat capability and registration. A single peer with RCS is enough to
        // allow the upgrade.
        if (SelfCapabilities.isGroupChatAvailable() && ControlManager.getInstance().isRegistered()) {
            List<URI> peersWithRCS = FeaturesAvailability.getPeersWithRCS(uriList);
            if (peersWithRCS != null && !peersWithRCS.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Get RolloutBar Banner Configurator
     *
     * @param activity            Activity
     * @param rolloutViewId       RolloutView Id
     */
    public static RolloutBarInfo.IRolloutViewConfigutator getKitkatBannerViewConfigutator(final Activity activity, final int rolloutViewId) {
        return new RolloutBarInfo.IRolloutViewConfigutator() {
            @Override
            public void setupView(View view) {
                // setupView may run after the activity is finishing; in that case the view is left
                // untouched. The view must be a TextView.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ((TextView) view).setText(R.string.actionbar_rollout_kitkat_sms);
                ((TextView) view).setTextAppearance(activity, BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
                view.setBackgroundColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatTopBannerBackgroundColor)));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request to become the default SMS app is made only when the app is
                        // not already default. The banner is hidden whatever the outcome.
                        if (!KitKatHelper.isDefaultSmsApp(activity)) {
                            KitKatHelper.setDefaultSmsApp(activity);
                        }

                        RolloutBar rolloutBar = (RolloutBar) activity.findViewById(rolloutViewId);
                        if (rolloutBar != null) {
                            // hide takes the banner mode ordinal, and rolloutViewId must refer to
                            // a RolloutBar.
                            rolloutBar.hide(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal());
                        }
                    }
                });
            }
        };
    }

    /**
     * Save draft entry
     *
     * @param contactUri contact uri
     * @param message    message
     */
    public static void saveDraftEntry(URI contactUri, String message) {
        // A null message is stored as an empty draft, and surrounding whitespace is dropped.
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        String text = message != null ? message.trim() : "";
        MediaType media = new MediaType();
        media.setMajortype("text");
        media.setMinortype("plain");
        HistoryAPI.setDraftMessage(contactUri, text.getBytes(), media);
    }

    public static String normalizeMessage(String message, ChatMessage.Tech tech){
        ChatValues.SmsInputMode mode = Preferences.getSmsInputmode();
        // Only XMS messages in GSM input mode are converted; every other combination returns the
        // message unchanged.
        if (TechUtils.isXms(tech)){
           if(mode == ChatValues.SmsInputMode.GSM) {
               return GsmCharset.utfToGsmString(message).getText();
           }
        }
        return message;
    }


    public static void showUnsupportedCharsDialog(final Runnable retryAction) {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Unsupported characters")
                .icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                .title(WmcApplication.getContext().getString(R.string.dialog_message_not_sent))
                .message(WmcApplication.getContext().getString(R.string.dialog_unsupported_chars_message))
                .addButton(WmcApplication.getContext().getString(R.string.dialog_yes),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        // The input mode is switched to AUTOMATIC before the
                                        // retry. This way the retried send no longer takes the GSM
                                        // conversion in normalizeMessage. retryAction must not be
                                        // null.
                                        Preferences.setSmsInputmode(ChatValues.SmsInputMode.AUTOMATIC);
                                        retryAction.run();
                                    }
                                }
                        )
                .addButton(WmcApplication.getContext().getString(R.string.dialog_no),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
                DialogManager.createDialog(params);
    }

    /**
     * Builds display items from conversation entries by merging runs of related chat messages into
     * one MessageEntry and inserting at most one unread separator. tempEntriesList holds the group
     * being built, and needAdd is true while that group has not yet been added to messages. The
     * input list is only read.
     */
    public static CopyOnWriteArrayList<MessageEntry> concatenateInstantMessages(BaseChatFragment fragment,
            List<Entry> conversationEntries) {
        CopyOnWriteArrayList<Entry> tempEntriesList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<MessageEntry> messages = new CopyOnWriteArrayList<>();

        long totalUnreadCount = fragment.getTotalUnreadCount();
        // When no entry qualifies this is -1. No index equals -1, so no separator is placed.
        int unreadEntryPosition = getFirstUnreadMessageEntry(conversationEntries);
        boolean shouldPlaceUnreadEntry = false;
        
        // A separator is only considered when the list is non-empty and the fragment reports
        // unread items.
        if (!conversationEntries.isEmpty() && totalUnreadCount > 0) {
            Entry entry = conversationEntries.get(0);

            // entry type 1 is a one2one chat message
            if(entry.getType() == 1 && unreadEntryPosition > 0) {
                // If the first entry is a one2one message, any entry before the first unread one
                // is enough for a separator. A first unread entry at index 0 gives no separator.
                shouldPlaceUnreadEntry = true;
            } else {
                // Otherwise there must be at least one earlier entry whose type is not enabled in
                // the mask. If every entry before it has a masked type, no separator is shown. For
                // a position of 0 or -1 the loop does not run.
                for(int idx = 0; idx < unreadEntryPosition; ++idx) {
                    if(!BitFieldUtils.isEnabled(397376L, conversationEntries.get(idx).getType())) {
                        shouldPlaceUnreadEntry = true;
                        break;
                    }
                }
            }
        }

        boolean unreadEntryPlaced = false;
        boolean needAdd = false;
        for (int i = 0; i < conversationEntries.size(); i++) {
            Entry currentEntry = conversationEntries.get(i);
            // This is true on two passes over the same index. On the first pass insertUnreadEntry
            // adds the separator; on the second pass previousEntryIsUnreadEntry marks the entry
            // that directly follows the separator.
            boolean isUnreadEntryPosition = shouldPlaceUnreadEntry && i == unreadEntryPosition;
            boolean insertUnreadEntry = isUnreadEntryPosition && !unreadEntryPlaced;
            boolean previousEntryIsUnreadEntry = isUnreadEntryPosition && unreadEntryPlaced;

            // entry type 1 is a one2one chat message, entry type 8 is a group chat message
            boolean isChatOrGroupEntry = currentEntry.getType() == 1
                    || currentEntry.getType() == 8;

            // When the entry is not a chat message or a group chat message is handled as a simple conversation entry
            if (!isChatOrGroupEntry || insertUnreadEntry || previousEntryIsUnreadEntry) {
                // Any pending group is flushed before a standalone entry, the separator or the
                // entry after the separator. This keeps a group from spanning across them.
                if (needAdd) {
                    messages.add(MessageEntryBuilder.createMessageEntry(fragment, tempEntriesList));
                    tempEntriesList = new CopyOnWriteArrayList<>();
                    needAdd = false;
                }
                // The entry right after the separator always becomes a single message entry here,
                // even when it is a chat message, so it never joins the group before the
                // separator.
                if (!insertUnreadEntry) {
                    MessageEntry messageEntry = MessageEntryBuilder.createMessageEntry(fragment, currentEntry);
                    // createMessageEntry may return null; such entries are left out of the result.
                    if (messageEntry != null) {
                        messages.add(messageEntry);
                    }
                    continue;
                }
            }

            // The first entry, if it is not the unread entry, starts a new group
            if (i == 0 && !insertUnreadEntry) {
                tempEntriesList.add(currentEntry);
                needAdd = true;
            } else {
                ReportManagerAPI.debug("ChatUtils", "isUnreadEntryPosition=" + isUnreadEntryPosition
                        + " | insertUnreadEntry=" + insertUnreadEntry + " | previousEntryIsUnreadEntry="
                        + previousEntryIsUnreadEntry);
                if (insertUnreadEntry) {
                    // place the separator and handle the current entry again on the next iteration
                    messages.add(new MessageEntryUnreadSeparator(fragment, currentEntry));
                    unreadEntryPlaced = true;
                    // Decrementing i cancels the loop's i++, so the same entry is visited again on
                    // the next pass with unreadEntryPlaced set. The entry after the separator then
                    // goes through the previousEntryIsUnreadEntry path.
                    --i;
                } else {
                    // i is at least 1 here, because index 0 is handled by the branch above or by
                    // the separator path. When a group is pending, the comparison is made against
                    // the group's first entry, not the immediate predecessor. Messages 40 s apart
                    // are therefore checked as 0 s vs 40 s, then 0 s vs 80 s, against the 60000 ms
                    // window.
                    Entry previousEntry = conversationEntries.get(i - 1);
                    if (tempEntriesList != null && tempEntriesList.size() > 0) {
                        previousEntry = tempEntriesList.get(0);
                    }

                    // Origin: One2One chats
                    // Criteria: messages with text content - consecutive messages with maximum difference of 1 minute between them
                    // YouTube video messages are ignored from the criteria
                    // Can only contain consecutive messages from the same tech
                    if (!previousEntryIsUnreadEntry && currentEntry.getType() == 1
                            && previousEntry.getType() == 1
                            && currentEntry.isIncoming() == previousEntry.isIncoming()
                            && ((ChatMessageEntry) currentEntry).getData() != null
                            && !TextUtils.isEmpty(((ChatMessageEntry) currentEntry).getData().getContent())
                            && ((ChatMessageEntry) previousEntry).getData() != null
                            && !TextUtils.isEmpty(((ChatMessageEntry) previousEntry).getData().getContent())
                            && !YoutubeClient.isYoutubeVideoUrl(((ChatMessageEntry) currentEntry).getData().getContent())
                            && !YoutubeClient.isYoutubeVideoUrl(((ChatMessageEntry) previousEntry).getData().getContent())) {
                        // The ChatMessageEntry casts depend on the type == 1 checks earlier in the
                        // same condition. The && operator stops before any cast when a check
                        // fails.
                        if (Utils
                                .isHourRange(currentEntry.getTimestamp(), previousEntry.getTimestamp(), 60000L)) {
                            ChatMessage chatMessage = ((ChatMessageEntry) currentEntry).getData();
                            InstantMessageWrapper im = new InstantMessageWrapper(chatMessage);
                            ChatMessage lastChatMessage = ((ChatMessageEntry) previousEntry).getData();
                            InstantMessageWrapper lastIm = new InstantMessageWrapper(lastChatMessage);

                            // Both messages must use the same tech, and that tech must be IM or
                            // XMS. Any other pairing falls through and starts a new group.
                            if (im.getTech() == lastIm.getTech()
                                    && (im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_IM
                                    || im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS)) {
                                // The only conditions in which messages should be grouped are:
                                // - When the messages are incoming;
                                // - When outgoing messages have the same state, and the state is "displayed" for IM
                                // or "delivered" for SMS.
                                if (currentEntry.isIncoming()) {
                                    // Incoming messages join the group whatever their state.
                                    tempEntriesList.add(currentEntry);
                                    needAdd = true;
                                    continue;
                                } else {
                                    // Outgoing messages join only when both share a state and that
                                    // state is displayed for IM or delivered for XMS. A sent or
                                    // failed message starts a new group.
                                    if (im.getState() == lastIm.getState()
                                            && ((im.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED
                                            && im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_IM)
                                            || (im.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED
                                            && im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS))) {
                                        tempEntriesList.add(currentEntry);
                                        needAdd = true;
                                        continue;
                                    }
                                }
                            }
                        }

                        // Origin: Group Chats
                        // Criteria: incoming messages with text content sent in the same minute
                        // YouTube video messages are ignored from the criteria
                        // Can only contain consecutive messages from the same sender
                    } else if (!previousEntryIsUnreadEntry && currentEntry.getType() == 8
                            && previousEntry.getType() == 8 && currentEntry.isIncoming()
                            && previousEntry.isIncoming()
                            && currentEntry.getPeer().getUsername().equals(previousEntry.getPeer().getUsername())
                            && ((GroupChatMessageEntry) currentEntry).getData() != null
                            && !TextUtils.isEmpty(((GroupChatMessageEntry) currentEntry).getData().getContent())
                            && ((GroupChatMessageEntry) previousEntry).getData() != null
                            && !TextUtils.isEmpty(((GroupChatMessageEntry) previousEntry).getData().getContent())
                            && !YoutubeClient.isYoutubeVideoUrl(((GroupChatMessageEntry) currentEntry).getData().getContent())
                            && !YoutubeClient.isYoutubeVideoUrl(((GroupChatMessageEntry) previousEntry).getData().getContent())
                            && Utils.getFormatedTime(currentEntry.getTimestamp())
                            .equals(Utils.getFormatedTime(previousEntry.getTimestamp()))) {
                        // Group chat entries merge only when both are incoming from the same
                        // username and both have non-empty text that is not a YouTube video URL.
                        // Utils.getFormatedTime must also give the same string for both
                        // timestamps.
                        tempEntriesList.add(currentEntry);
                        needAdd = true;
                        continue;
                    }

                    // If no group is pending, the current entry starts one. Otherwise the pending
                    // group is flushed first, and then the current entry starts a new group.
                    if (tempEntriesList.size() == 0) {
                        needAdd = true;
                        tempEntriesList.add(currentEntry);
                    } else {
                        // tempList already contains Entries to be added to messages, so create messageEntry
                        messages.add(MessageEntryBuilder.createMessageEntry(fragment, tempEntriesList));
                        tempEntriesList = new CopyOnWriteArrayList<>();
                        tempEntriesList.add(currentEntry);
                        needAdd = true;
                    }
                }
            }
        }

        // The last pending group is flushed after the loop; without this the newest messages would
        // be lost.
        if (needAdd) {
            messages.add(MessageEntryBuilder.createMessageEntry(fragment, tempEntriesList));
        }

        return messages;
    }

    /** Finds the position of the first unread message entry on the list of conversation entries
     *
     * @param conversationEntries {@link List<Entry>} The list of conversation entries to search
     * @return The position of the first unread message entry on the list, or -1 if there is none
     */
    public static int getFirstUnreadMessageEntry(List<Entry> conversationEntries) {
        for(int idx = 0; idx < conversationEntries.size(); ++idx) {
            // An empty list returns -1. Entries that are already displayed never count, even when
            // their type is outside the mask.
            Entry entry = conversationEntries.get(idx);
            // entry types in this mask are not considered
            if((entry.getType() & 0x61040) == 0 && !entry.isDisplayed()) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Checks if the option is disabled on the chat list
     *
     * @param optionType of new chat entry
     * @return boolean true if the option is disabled, false otherwise
     */
    public static boolean isOptionDisabled(ChatTypeException optionType) {
        // True when the constant's name is listed in the "Recent" module's
        // chat_list_entry_types_exceptions argument.
        return ModuleManager.getInstance().isStringArgumentEnabled(
                "Recent",
                "chat_list_entry_types_exceptions", optionType.name());
    }

    /**
     * Gets the status message of the peer: the SMS status for SMS techs, otherwise the last active status
     *
     * @param contactUri Contact URI
     * @param tech       Last ChatMessageEntry tech.
     * @return The status message, or null if the last active status message is empty.
     */
    public static String getPeerLastActiveMessage(URI contactUri, ChatMessage.Tech tech, boolean isTechSwitchEnabled) {
        // For XMS techs capabilities are not consulted at all. The text depends only on
        // isTechSwitchEnabled.
        return TechUtils.isXms(tech) ?
                WmcApplication.getContext().getString(isTechSwitchEnabled ? R.string.chat_status_sms : R.string.chat_status_sms_only) :
                getPeerLastActiveMessage(contactUri);
    }

    /**
     * Gets the last active dates of all the URI's of a contact and returns the status of the most recently active one
     * <br>
     * Search for the lines which provide info about the last active date and
     * hold the most recent date
     *
     * @param contact Contact to check the last active date
     * @return The status of the most recently active line, or null if no RCS line has a last active date.
     */
    public static String getPeerLastActiveMessage(Contact contact) {
        // Only RCS numbers that have a last active date take part. The strict before() keeps the
        // first number found when two dates are equal. The contact must not be null.
        URI lastActiveNumber = null;
        Date lastActiveDate = null;
        List<URI> numbers = toUris(contact.getNumbers());
        for (URI number : numbers) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
            if (capabilities != null && capabilities.isRCSe()) {
                Date date = capabilities.getLastActiveDate();
                if (date != null && (lastActiveNumber == null || lastActiveDate.before(date))) {
                    lastActiveNumber = number;
                    lastActiveDate = date;
                }
            }
        }

        if (lastActiveNumber != null) {
            return getPeerLastActiveMessage(lastActiveNumber);
        }

        return null;
    }

    /**
     * Auxiliary method that gets and returns the String to be placed on the action bar
     * with the status of the contact's UA (either Active, Last seen, Ready to chat or Offline)
     *
     * @param contactUri Contact URI
     * @return Status that should be placed on the action bar, null in case the status message is empty.
     */
    public static String getPeerLastActiveMessage(URI contactUri) {
        String onlineStatusMessage;
        Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(contactUri, false, null);
        Date lastUsed = null;
        if (capabilities != null) {
            lastUsed = capabilities.getLastActiveDate();
        }
        ReportManagerAPI.debug("ChatUtils", "last used date: " + lastUsed + "; isOnline=" +
                (capabilities != null && capabilities.isOnline()) + "; hasIm=" + (capabilities != null && capabilities.hasIm()));
        // A non-null lastUsed implies capabilities is non-null. With a date, the result is "active
        // now" or "last seen" when online, and the offline label plus the time difference
        // otherwise. Without a date it is "ready to chat" only when online with IM, and offline in
        // every other case.
        if (lastUsed != null) {
            if (capabilities.isOnline()) {
                long diff = new Date().getTime() - lastUsed.getTime();
                // diff is in milliseconds, so last_active_delta in the "Recent" module is read as
                // milliseconds. With a delta of 300000 and activity 120000 ms ago, the result is
                // "active now".
                if (diff < ModuleManager.getInstance().getIntArgument("Recent",
                        "last_active_delta")) {
                    onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_state_active_now);
                } else {
                    onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_last_seen_label) + " " +
                            Utils.getFormatedTimeDiff(lastUsed);
                }
            } else {
                onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_last_seen_offline_label) + " " +
                        Utils.getFormatedTimeDiff(lastUsed);
            }
        } else if (capabilities != null) {
            if (capabilities.isOnline() && capabilities.hasIm()) {
                onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_state_ready_to_chat);
            } else {
                onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_state_offline);
            }
        } else {
            onlineStatusMessage = WmcApplication.getContext().getString(R.string.last_used_state_offline);
        }
        // An empty string resource is turned into null, so callers only need to test for null.
        if (Utils.isEmpty(onlineStatusMessage)) {
            ReportManagerAPI.debug("ChatUtils", "invalid online message");
            onlineStatusMessage = null;
        }
        ReportManagerAPI.debug("ChatUtils", "current online status is: " + onlineStatusMessage);
        return onlineStatusMessage;
    }

    /**
     * Check alias/username
     *
     * @param contact1 Contact 1
     * @param contact2 Contact 2
     * @return True if they are equal; otherwise, false
     */
    public static boolean compareAlias(URI contact1, URI contact2) {
        // A null URI maps to a null alias, unlike getAlias(null), which gives "". A null URI
        // therefore matches another null URI or one whose alias is null, but not one with an empty
        // alias.
        String alias1 = (contact1 != null) ? getAlias(contact1) : null;
        String alias2 = (contact2 != null) ? getAlias(contact2) : null;

        return TextUtils.equals(alias1, alias2);
    }

    /**
     * Return contact alias
     *
     * @param peer Contact
     */
    public static String getAlias(URI peer) {
        // A null peer gives "", not null. The presence alias wins only when presence by
        // capabilities is available and the alias is non-empty. Otherwise the URI alias is trimmed
        // and may be null.
        String alias;
        if (peer == null) {
            alias = "";
        } else {
            String presenceAlias = null;
            if (SelfCapabilities.isPresenceByCapabilitiesAvailable()) {
                PresenceData data = PresenceManager.getInstance().getPresenceData(peer);
                if (data != null) {
                    presenceAlias = data.getAlias();
                }
            }
            if (!TextUtils.isEmpty(presenceAlias)) {
                alias = presenceAlias.trim();
            } else {
                alias = peer.getAlias();
                if (alias != null) {
                    alias = alias.trim();
                }
            }
        }
        return alias;
    }

    /**
     * Get international phone number format
     *
     * @param peer Contact URI
     * @return Phone number in international format
     */
    public static String getInternationalUsername(URI peer) {
        // The username is converted only when tel URIs are not enforced as international;
        // otherwise it is returned as is. peer must not be null.
        return (!URIUtils.isEnforceTelURIInternational() ? PhoneNumberUtils.toInternationalFormat(peer.getUsername())
            : peer.getUsername());
    }

    /**
     * Show KitKat SMS Bar
     *
     * @param tech Last ChatMessageEntry tech.
     * @return True if SMS bar should show; otherwise, false
     */
    public static boolean showKitKatSMSBar(ChatMessage.Tech tech) {
        // A null tech logs a warning and hides the bar. The bar shows only for native XMS techs
        // when intercept_sms is enabled.
        if (tech == null) {
            ReportManagerAPI.warn("ChatUtils", "invalid tech");
            return false;
        } else if (TechUtils.isNativeXms(tech) && ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                "intercept_sms")) {
            return true;
        }

        return false;
    }
    
    /**
     * Sets the default entry types mask for chats
     *
     * @param filter History filter to set the types on
     */
    public static void setChatEntriesFilter(HistoryFilter filter) {
        filter.setTypes(131091);
    }

    /**
     * Tells if the given Peer is the one currently being shown on the currently visible chat
     *
     * @param peer Peer to check
     * @return true if the current visible chat matches the given peer and the device is not locked.
     */
    public static boolean isCurrentChat(URI peer) {
        if (!DeviceUtils.isScreenLocked()) {
            URI currentChat = ChatManager.getInstance().getCurrentChat();
            // When the screen is unlocked, peer must not be null. The current chat is matched by
            // hashCode equality.
            return currentChat != null && currentChat.hashCode() == peer.hashCode() && !DeviceUtils
                    .isScreenLocked();
        }
        return false;
    }
}
