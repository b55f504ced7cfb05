/*
 * Tracks the chat currently on screen and builds bitmask filters for chat history queries from
 * per-entry-type options. It also resolves group chat subjects, reads and clears group chat mute
 * state, and shows flash messages as high-priority persistent dialogs. The two group-chat mute
 * methods first check the URI, and return false without touching mute state when it is null or not
 * a group chat URI.
 */
package com.calmetra.wmc.chats;

import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.mute.GroupChatMuteNotificationManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

/**
 * IChatManager's implementation
 */
public class ChatManagerImpl implements IChatManager {

    /**
     * Null until setCurrentChat is called; getCurrentChat returns whatever was last stored,
     * including a null passed in.
     */
    private URI mCurrentChat = null;

    @Override
    public void setCurrentChat(URI contactUri) {
        mCurrentChat = contactUri;
    }

    @Override
    public URI getCurrentChat() {
        return mCurrentChat;
    }

    @Override
    public int getHistoryFilter(boolean isSpamInbox) {
        // Each entry type that is not disabled ORs in its own bit. For example, in the spam inbox
        // with chat, file transfer and location enabled, the result is 1 | 2 | 0x10 = 0x13.
        int historyFilter = 0;

        //Chats
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_CHAT)) {
            historyFilter |= 1;
        }
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_FILE_TRANSFER)) {
            historyFilter |= 2;
        }
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_LOCATION)) {
            historyFilter |= 0x10;
        }

        // Do we include group entries?
        if (!isSpamInbox) {
            //Drafts
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_DRAFT)) {
                // Drafts and all group bits are added only outside the spam inbox, so a spam inbox
                // filter holds at most the three one-to-one bits (1, 2, 0x10).
                historyFilter |= 0x20000;
            }

            // Group conversations
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_CHAT)) {
                historyFilter |= 8;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_DRAFT)) {
                historyFilter |= 0x40000;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_PARTICIPANTS)) {
                historyFilter |= 0x40;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_CHAT_INFO)) {
                historyFilter |= 0x1000;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_LOCATION)) {
                historyFilter |= 0x800;
            }
        }

        return historyFilter;
    }

    @Override
    public int getHistoryFilterForRecentModule(boolean isSpamInbox) {
        // Builds the same bits as getHistoryFilter except 0x40 for participant entries, which this
        // filter never sets; with every option enabled outside the spam inbox the two results
        // differ only by that bit.
        int historyFilter = 0;

        //Chats
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_CHAT)) {
            historyFilter |= 1;
        }
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_FILE_TRANSFER)) {
            historyFilter |= 2;
        }
        if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_LOCATION)) {
            historyFilter |= 0x10;
        }

        // Do we include group entries?
        if (!isSpamInbox) {
            //Drafts
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_DRAFT)) {
                historyFilter |= 0x20000;
            }

            // Group conversations
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_CHAT)) {
                historyFilter |= 8;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_DRAFT)) {
                historyFilter |= 0x40000;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_CHAT_INFO)) {
                historyFilter |= 0x1000;
            }
            if (!ChatUtils.isOptionDisabled(ChatUtils.ChatTypeException.ENTRY_GROUP_LOCATION)) {
                historyFilter |= 0x800;
            }
        }

        return historyFilter;
    }

    @Override
    public String getGroupChatSubject(String subject) {
        // A null or empty subject falls back to the localized default string, so callers always
        // get something to display.
        return TextUtils.isEmpty(subject) ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : subject;
    }

    @Override
    public boolean isGroupChatMuted(final URI gcUri) {
        boolean isMuted = false;
        ReportManagerAPI.debug("ChatManagerImpl", "check if groupchat " + gcUri + " is muted");
        // The URI is checked before use because getUsername below is called on it and is the key
        // into the mute store.
        if (gcUri == null || !GroupChatUtils.isGroupChatURI(gcUri)) {
            ReportManagerAPI.error("ChatManagerImpl", "invalid groupchat uri");
            return false;
        }
        // Either condition alone mutes: this group's username being recorded by the mute manager,
        // or the global mute-all-group-chats preference being on.
        if (GroupChatMuteNotificationManager.getInstance().isMuted(gcUri.getUsername()) || Preferences.isNotificationMuteAllGroupChat()) {
            isMuted = true;
        }
        return isMuted;
    }

    @Override
    public boolean deleteMuteGroupChat(URI gcUri) {
        ReportManagerAPI.debug("ChatManagerImpl", "delete mute groupchat for uri: " + gcUri);
        if (gcUri == null || !GroupChatUtils.isGroupChatURI(gcUri)) {
            ReportManagerAPI.error("ChatManagerImpl", "invalid groupchat uri");
            return false;
        }
        // Removes only the per-group entry keyed by the username; the mute-all preference is
        // untouched, so isGroupChatMuted can still return true afterwards.
        return GroupChatMuteNotificationManager.getInstance().delete(gcUri.getUsername());
    }

    @Override
    public void showFlashMessageDialog(int messageId, String message) {
        // Cancel notification
        StatusNotificationManager.cancelNotification(messageId, BaseNotification.StatusNotificationID.NOTIFICATION_FLASH_IM);

        // The dialog id is the message id as text, so each flash message maps to its own dialog;
        // the status bar notification for the same id is cancelled just above so the message is
        // not shown twice.
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId(String.valueOf(messageId))
                .message(message)
                .persistent(true)
                .tag("FLASH_SMS_TAG")
                .addButton(WmcApplication.getContext().getString(R.string.dialog_dismiss), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // The single positive button only closes the dialog; the message is not
                        // otherwise stored or acted on.
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        // Create dialog
        DialogManager.createDialog(params);
    }
}
