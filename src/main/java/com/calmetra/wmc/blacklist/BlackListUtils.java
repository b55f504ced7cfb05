/*
 * Static helpers built on IBlackListManager. Feature checks combine the Blacklist module flag, the
 * cached configuration and the blockable services. Contact-level block state is derived from each
 * of the contact's numbers, and whole-number block and unblock toggles act on it. A dialog offers
 * to unblock a peer before an action goes ahead. Its positive button unblocks either the whole
 * number or one service, depending on the simple-mode module argument, and runs the caller's
 * action only when the blacklist operation reports success.
 */
package com.calmetra.wmc.blacklist;

import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;

import it.fastweb.tryllo.R;

/**
 * Black List Utils class
 *
 */
public class BlackListUtils
{
    /**
     * Checks if "Spam Folder" is available.
     *
     * @return true, if "Spam Folder" is available
     */
    public static boolean isSpamFolderEnabled()
    {
        // The spam folder also needs IM among the blockable services, which BlackListManagerImpl
        // keeps only while chat or SMS is available.
        return ModuleManager.getInstance().isModuleEnabled("Blacklist") &&
               ConfigurationCache.INSTANCE.isBlacklistEnabled() &&
               BlackListManager.getInstance().getBlockableServices().contains(CapabilityService.IM);
    }
    
    /**
     * Checks if Block/Unblock/ReportSpam is available.
     *
     * @return true, if Block/Unblock/ReportSpam is available
     */
    public static boolean isBlacklistEnabled()
    {
        // Any blockable service is enough here. With an empty or absent services order this
        // returns false even when the module and the configuration allow blocking.
        return ModuleManager.getInstance().isModuleEnabled("Blacklist") &&
               ConfigurationCache.INSTANCE.isBlacklistEnabled() &&
               !BlackListManager.getInstance().getBlockableServices().isEmpty();
    }
    
    /**
     * Checks if the contact is blocked for at least one service.
     *
     * @param contact to be checked
     * @return true, if it is
     */
    public static boolean isBlocked(Contact contact)
    {
        // A contact with no numbers is reported as not blocked.
        for (PhoneNumber number : contact.getNumbers())
        {
            if (BlackListManager.getInstance().isBlocked(number.getUri()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Blocks/Unblocks a given contact.
     *
     * @param contact to be blocked/unblocked
     */
    public static void blockUnblockContact(Contact contact, final BlacklistAPI.BlacklistOperationCallback cb)
    {
        // The state is computed once for the whole contact, so all numbers move the same way. For
        // example, a contact with two numbers and only one of them blocked has both unblocked.
        boolean blocked = isBlocked(contact);
        for (PhoneNumber number : contact.getNumbers())
        {
            final URI finalNumber = number.getUri();
            if (blocked)
            {
                // The same cb goes with the request for every number, not just once per contact.
                BlackListManager.getInstance().unblock(finalNumber, cb);
            }
            else
            {
                BlackListManager.getInstance().block(finalNumber, cb);
            }
        }
    }
    
    /**
     * Blocks/Unblocks a given peer.
     *
     * @param number to be blocked/unblocked
     */
    public static void blockUnblockPeer(final URI number, final BlacklistAPI.BlacklistOperationCallback cb)
    {
        // isBlocked(URI) checks only the services that are blockable now, while block and unblock
        // act on all tags. A number tagged only for a service that is no longer blockable is
        // therefore blocked again instead of unblocked.
        if (BlackListManager.getInstance().isBlocked(number))
        {
            BlackListManager.getInstance().unblock(number, cb);
        }
        else
        {
            BlackListManager.getInstance().block(number, cb);
        }
    }
    
    /**
     * Show blocked participants dialog before actually processing action
     *
     * @param number
     *         URI which identifies the contact blocked
     * @param onUnlockAction
     *         action to be performed if the contact is unblocked
     * @param service
     *         blocked service
     */
    public static void showBlockedServiceDialog(final URI number, final Runnable onUnlockAction, final CapabilityService service)
    {
        String messageText;
        // In simple mode one generic message is shown and the service does not affect the text.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Blacklist", "block_unblock_simple_mode_enable"))
        {
            messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked);
        }
        else
        {
            // Services are grouped into chat, sharing, voice, video and call composer messages.
            // Any other service gets a generic message that names the peer's username.
            switch (service)
            {
                case GROUP_CHAT:
                case SMS_BROADCAST:
                case SMS:
                case IM:
                    messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked_for_chat);
                    break;
                case SHARE:
                case FILE_TRANSFER:
                case GEOLOCATION_PUSH:
                    messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked_for_sharing);
                    break;
                case IP_VOICE_CALL:
                case IP_VOICE_CALL_BREAKOUT:
                    messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked_for_voip_calling);
                    break;
                case IP_VIDEO_CALL:
                case IP_VIDEO_CALL_BREAKOUT:
                    messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked_for_video_calling);
                    break;
                case CALL_COMPOSER:
                    messageText = COMLib.getContext().getString(R.string.contacts_dialog_blocked_for_voip_and_video_calling);
                    break;
                default:
                    messageText = COMLib.getContext().getString(R.string.dialog_blocked_service_body, number.getUsername());
                    break;
            }
        }
        
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BlackListUtils",
                number + " is blocked. Asking the user about removing this user from the blacklist");
        
        // A low-priority button dialog with a fixed id, a warning icon, a title and the message
        // chosen above.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Blocked service")
                .icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                .title(COMLib.getContext().getString(R.string.dialog_blocked_participant_title))
                .message(messageText)
                .addButton(COMLib.getContext().getString(R.string.contacts_dialog_unblock),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        // The dialog is dismissed before the unblock request is
                                        // sent, so it closes whatever the result.
                                        DialogManager.dismissDialog(dialog);
                                        // The simple-mode flag is read again when the button is
                                        // tapped, not taken from the check made while building the
                                        // message.
                                        if (ModuleManager.getInstance().isBoolArgumentEnabled("Blacklist", "block_unblock_simple_mode_enable"))
                                        {
                                            // Simple mode removes all tags from the number.
                                            BlackListManager.getInstance().unblock(number, new BlacklistAPI.BlacklistOperationCallback()
                                            {
                                                @Override
                                                public void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask)
                                                {
                                                    // onUnlockAction runs only after a successful
                                                    // operation and only when the caller passed one. A
                                                    // failure ends here silently.
                                                    if (success)
                                                    {
                                                        if (onUnlockAction != null)
                                                        {
                                                            onUnlockAction.run();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Otherwise only this service's tags are removed. For
                                            // a service without tags, unblock sends no request, so
                                            // neither this callback nor onUnlockAction runs.
                                            BlackListManager.getInstance()
                                                    .unblock(number, service, new BlacklistAPI.BlacklistOperationCallback()
                                                    {
                                                        @Override
                                                        public void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask)
                                                        {
                                                            if (success)
                                                            {
                                                                if (onUnlockAction != null)
                                                                {
                                                                    onUnlockAction.run();
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                })
                .addButton(COMLib.getContext().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Cancel only closes the dialog; the number stays blocked and
                        // onUnlockAction is not run.
                        DialogManager.dismissDialog(dialog);
                    }
                });
        
        DialogParams dialogParams = builder.build();
        // The built parameters are handed to DialogManager, which creates and shows the dialog.
        DialogManager.createDialog(dialogParams);
    }
}
