/*
 * Shows text chat bubbles for one-to-one and group messages, and turns links in them into phone or
 * contact actions. getEntryView hands the row layout to the subclass's getChatView, and subclasses
 * fill the row with the incoming or outgoing helper. Each helper sets the status text from the
 * message passed in, joins the content of every entry in the inherited mMessages list with
 * newlines, replaces emoticons with images and adds links. Tapping a link goes through the
 * listener built in setLinkifyText to showLinkDialog, which either starts a USSD call at once or
 * builds a list dialog of call and contact actions. Every action needs the fragment to still have
 * an activity.
 */
package com.calmetra.wmc.chats.object;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.linkify.IWMCLinkifyAction;
import com.calmetra.wmc.components.linkify.WMCLinkify;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Class used to represent a message entry chat
 * */
public abstract class MessageEntryChat extends MessageEntry
{

    /**
     * Constructor
     * 
     * @param chatFragment The fragment where the message is showed
     * @param chatMessage The entry
     */
    public MessageEntryChat(BaseChatFragment chatFragment, Entry chatMessage)
    {
        super(chatFragment, chatMessage);
        // Overrides the tag inherited from MessageEntry, so the log calls in this class are
        // labelled with it.
        TAG = "MessageEntryChat";
    }

    /**
     * Constructor
     * 
     * @param chatFragment The fragment where the message is showed
     * @param chatMessages The list of entries
     */
    public MessageEntryChat(BaseChatFragment chatFragment, List<Entry> chatMessages)
    {
        super(chatFragment, chatMessages);
        // Same tag as the single-entry constructor, so grouped and single rows log under one
        // label.
        TAG = "MessageEntryChat";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter)
    {
        // Chat rows have no shared layout, so all of the work goes to the subclass's getChatView.
        return getChatView(position, convertView, parent, inflater, adapter);
    }

    protected abstract View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter);

    /**
     * Fills a recycled incoming row. Status comes only from the message argument, while the text
     * comes from every entry in mMessages.
     */
    protected void setIncomingInstantMessageViewComponents(View convertView, ChatMessage message, final int position)
    {
        // Fields of the view
        TextView msgTextView = (TextView) ViewHolder.get(convertView, R.id.messageText);
        TextView msgSendInfo = (TextView) ViewHolder.get(convertView, R.id.sendReadInfo);

        // Message status field
        msgSendInfo.setText(getMessageStatus(message));

        // Message status
        if (message instanceof GroupChatMessage)
        {
            // Group messages have their own state lookup. The second argument tells
            // setMessageStatus whether the message's tech counts as xms.
            setMessageStatus(msgSendInfo, InstantMessageWrapper.getGCMessageState((GroupChatMessage) message), TechUtils.isXms(message.getTech()));
        }
        else
        {
            setMessageStatus(msgSendInfo, InstantMessageWrapper.getMessageState(message), TechUtils.isXms(message.getTech()));
        }

        ChatMessage mChatMessage = null;

        String msgText = null;
        // Write each message splitted by lines
        for (int pos = 0; pos < mMessages.size(); pos++)
        {
            // Content
            if (mMessages.get(pos) instanceof ChatMessageEntry)
            {
                // An entry is either a one-to-one ChatMessageEntry or, failing that, a
                // GroupChatMessageEntry. Any other entry type would fail this cast.
                mChatMessage = ((ChatMessageEntry) mMessages.get(pos)).getData();
            }
            else
            {
                mChatMessage = (ChatMessage) ((GroupChatMessageEntry) mMessages.get(pos)).getData();
            }

            // Message time field
            setSentAtStatus(mChatFragment.getActivity(), mChatMessage, mChatMessage.getTimestamp(), ViewHolder.get(convertView, R.id.timeText));

            // The first entry starts the text, and each later entry is put on a new line. For
            // example, contents "hi" and "there" give "hi\nthere".
            if (pos == 0)
            {
                msgText = "";
            }
            else
            {
                msgText += "\n";
            }

            msgText += mChatMessage.getContent();
        }

        // Message text
        msgTextView.setText(EmoticonManager.getInstance().replaceEmoticonsWithImages(mChatFragment.getActivity(), msgText,
                2131231152));
        // Links are added after setText, so they apply to the text with emoticons already
        // replaced.
        setLinkifyText(msgTextView, position);
    }

    /**
     * Outgoing counterpart of the incoming helper. It also takes status from the message argument
     * but updates the read marker for each entry.
     */
    protected void setOutgoingInstantMessageViewComponents(View convertView, ChatMessage message, final int position)
    {
        // Fields of the view
        TextView msgTextView = (TextView) ViewHolder.get(convertView, R.id.messageText);
        TextView msgStatus = (TextView) ViewHolder.get(convertView, R.id.sendReadInfo);

        // Message status field
        msgStatus.setText(getMessageStatus(message));

        // Message status
        if (message instanceof GroupChatMessage)
        {
            setMessageStatus(msgStatus, InstantMessageWrapper.getGCMessageState((GroupChatMessage) message), TechUtils.isXms(message.getTech()));
        }
        else
        {
            setMessageStatus(msgStatus, InstantMessageWrapper.getMessageState(message), TechUtils.isXms(message.getTech()));
        }

        ChatMessage mChatMessage = null;

        String msgText = null;
        // Write each message splitted by lines
        for (int pos = 0; pos < mMessages.size(); pos++)
        {
            // Content
            if (mMessages.get(pos) instanceof ChatMessageEntry)
            {
                mChatMessage = ((ChatMessageEntry) mMessages.get(pos)).getData();
            }
            else
            {
                mChatMessage = (ChatMessage) ((GroupChatMessageEntry) mMessages.get(pos)).getData();
            }

            // Message read status field
            setReadAtStatus(mChatFragment.getActivity(), mChatMessage, pos, ViewHolder.get(convertView, R.id.resend));

            if (pos == 0)
            {
                msgText = "";
            }
            else
            {
                msgText += "\n";
            }

            // Same newline joining as the incoming row, so grouped entries read as one bubble.
            msgText += mChatMessage.getContent();
        }

        // Message text
        msgTextView.setText(EmoticonManager.getInstance().replaceEmoticonsWithImages(mChatFragment.getActivity(), msgText,
                2131231152));
        setLinkifyText(msgTextView, position);
    }

    /**
     * Set the linkify text on normal/group single chat
     * 
     * @param messageInflate The text view to set the links
     * @param position The position of the message in the list
     */
    private void setLinkifyText(TextView messageInflate, int position)
    {
        // The listener is created each time a row is filled. Its return value tells WMCLinkify
        // whether the click was consumed.
        WMCLinkify.addLinks(messageInflate, 15, new IWMCLinkifyAction()
        {
            @Override
            public boolean onLinkActionClick(String url, int linkType)
            {
                boolean actionHandled = false;

                ReportManagerAPI.debug(TAG, "on link url: " + url + " link type: " + linkType);

                // Empty urls and a fragment without an activity are logged and reported as not
                // handled, so nothing is opened.
                if (!TextUtils.isEmpty(url))
                {
                    if (mChatFragment != null && mChatFragment.getActivity() != null)
                    {
                        // showLinkDialog runs its own activity and url checks again, so it keeps
                        // these rules when called by itself.
                        actionHandled = showLinkDialog(url, linkType);
                    }
                    else
                    {
                        // An activity is needed
                        ReportManagerAPI.warn(TAG, "invalid activity");
                    }
                }
                else
                {
                    // Invalid url
                    ReportManagerAPI.warn(TAG, "invalid link url");
                }
                return actionHandled;
            }
        });
    }

    /**
     * Displays dialog based on url and linkType
     * 
     * @param url of the link clicked
     * @param linkType of the link clicked
     * @return boolean indicate if an action was handled
     */
    private boolean showLinkDialog(final String url, int linkType)
    {

        boolean actionHandled = false;

        ReportManagerAPI.debug(TAG, "showLinkDialog. url=" + url + "; linkType=" + linkType);

        if (mChatFragment.getActivity() == null)
        {
            ReportManagerAPI.warn(TAG, "invalid activity");
        }
        else if (TextUtils.isEmpty(url))
        {
            ReportManagerAPI.warn(TAG, "invalid url: " + url);
        }
        else
        {
            // Link types other than this one fall through and are reported as not handled.
            if (linkType == 4)
            {
                // Phone number
                if (PhoneNumberUtils.isUSSD(url))
                {
                    // USSD command
                    ReportManagerAPI.debug(TAG, "start cs call to: " + url);

                    if (PermissionUtils.hasSelfPermission(mChatFragment.getActivity(), Manifest.permission.CALL_PHONE))
                    {
                        mChatFragment.getActivity().startActivity(IntentCreator.Calls.startCsCall(url));
                        actionHandled = true;
                    }
                    else
                    {
                        PermissionUtils.displayPermissionFailed(mChatFragment.getActivity(), Manifest.permission.CALL_PHONE);
                    }
                }
                else if (PhoneNumberUtils.isValidNumber(url) || url.startsWith("tel:"))
                {
                    // final because the dialog actions below capture it inside anonymous classes.
                    final String number;

                    if (url.startsWith("tel:"))
                    {
                        ReportManagerAPI.debug(TAG, "tel found in url: " + url);
                        // Removes only the leading prefix. For example, "tel:12345" becomes
                        // "12345".
                        number = url.substring("tel:".length(), url.length());
                    }
                    else
                    {
                        number = url;
                    }

                    ReportManagerAPI.debug(TAG, "phone number: " + number);

                    // This second check runs on the number after the prefix is removed, so "tel:"
                    // with nothing valid after it is rejected here.
                    if (PhoneNumberUtils.isValidNumber(number))
                    {
                        // Setup dialog parameters
                        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_HIGH)
                                .dialogId("Dialog fragment chat utils link").title(COMLib.getContext().getString(R.string.call_dialog_title_long_action));

                        // A native call option is offered only if both the native option and
                        // circuit-switched calling are available.
                        if (SelfCapabilities.isNativeCallOptionAvailable() && SelfCapabilities.isCSCallAvailable())
                        {

                            builder.addItem(mChatFragment.getString(R.string.call_call), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "start cs call to: " + number);

                                    // The permission is checked again when the item is tapped,
                                    // since it may have changed after the dialog was built.
                                    if (PermissionUtils.hasSelfPermission(mChatFragment.getActivity(), Manifest.permission.CALL_PHONE))
                                    {
                                        mChatFragment.getActivity().startActivity(IntentCreator.Calls.startCsCall(number));
                                    }
                                    else
                                    {
                                        PermissionUtils.displayPermissionFailed(mChatFragment.getActivity(), Manifest.permission.CALL_PHONE);
                                    }
                                }
                            });
                        }

                        // VoIP and video items depend on their own capability checks, so any of
                        // the three call items can be missing.
                        if (SelfCapabilities.isVOIPAvailable())
                        {
                            builder.addItem(mChatFragment.getString(R.string.cd_calls_button_voice), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "start voip call to: " + number);

                                    // Perform the call
                                    CallsManager.getInstance().makeVoiceCall(new URI(number));
                                }
                            });
                        }

                        if (SelfCapabilities.isVideoOIPAvailable())
                        {
                            builder.addItem(mChatFragment.getString(R.string.cd_calls_button_video), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "start video call to: " + number);
                                    // Perform the call
                                    CallsManager.getInstance().makeVideoCall(new URI(number));
                                }
                            });
                        }

                        // Only the cache is looked up. If the cache has no match, the user is
                        // offered "create new contact" even when the contact exists somewhere
                        // else.
                        final Contact contact = ContactUtils.getCachedContact(new URI(number));
                        // Exactly one of the two contact items is always added, so the dialog
                        // never ends up empty even with no call capability.
                        if (contact != null)
                        {
                            ReportManagerAPI.debug(TAG, "contact found");

                            builder.addItem(mChatFragment.getString(R.string.chat_more_option_go_to_contact), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // Every item dismisses the dialog before it acts, so the
                                    // dialog does not stay open behind the screen it opens.
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "go to contact card: " + contact);
                                    mChatFragment.getActivity().startActivity(
                                            IntentCreator.Contacts.openContactProfile(mChatFragment.getActivity(), contact));
                                }
                            });

                        }
                        else
                        {
                            ReportManagerAPI.debug(TAG, "no contact found in cache for number: " + number);
                            builder.addItem(mChatFragment.getString(R.string.phone_tap_options_actionsheet_new), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "create new contact: " + number);
                                    // The stripped number is passed in, so the new contact is
                                    // prefilled without the "tel:" prefix.
                                    mChatFragment.getActivity().startActivity(IntentCreator.Contacts.addOrEditContact(mChatFragment.getActivity(), number));
                                }
                            });
                        }

                        // Items keep the order in which they were added: calls first, then the
                        // contact action.
                        DialogParams params = builder.build();
                        DialogManager.createDialog(params);
                        // Marked as handled once the dialog has been created, whatever the user
                        // picks later or if they pick nothing.
                        actionHandled = true;
                    }
                    else
                    {
                        ReportManagerAPI.warn(TAG, "invalid phone number");
                    }
                }
                else
                {
                    // Phone-type links that are neither USSD codes nor numbers end up here and are
                    // not handled.
                    ReportManagerAPI.warn(TAG, "no valid handler found for url: " + url);
                }
            }
        }

        return actionHandled;
    }

}
