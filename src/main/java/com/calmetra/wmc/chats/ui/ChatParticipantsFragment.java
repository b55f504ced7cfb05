/*
 * Shows the participants of a one-to-one or group chat as a list, opens a participant's profile
 * when a row is tapped, and lets the user add participants through a contact picker.
 * onActivityCreated reads the chat URI from the hosting activity's intent and builds a
 * ChatController and a ContactsController, with this fragment as the callback for both. For a
 * one-to-one chat the list and action bar are built at once. For a group chat they are built
 * later, when the controller calls setupGroupChat with the loaded group info. The picker result
 * comes back under request code 10. It either turns the one-to-one chat into a new group chat or
 * invites the picked numbers, and mGroupChatStarted tracks which of these has already happened.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment responsible to show the information about a chat participants
 */
public class ChatParticipantsFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, ChatControllerCallback, ContactsControllerCallback
{

    /**
     * Stays null until setUIComponents builds it for a one-to-one chat or setupGroupChat builds it
     * for a group chat, so onResume and refreshContact check it for null before use.
     */
    private ChatParticipantsAdapter mAdapter;

    private ChatController mChatController;
    private ContactsController mContactsController;

    /**
     * Stays null until updateGroupChatInfo or setupGroupChat stores it. While it is null, onResume
     * skips resuming the contacts controller and the add-participants action offers no preselected
     * numbers.
     */
    private GroupChatInfo mGcInfo;

    /**
     * The chat's URI, read from the activity intent. Every one-to-one versus group decision in
     * this class comes from GroupChatUtils.isGroupChatURI on this value.
     */
    private URI mUri;

    /**
     * Set to true when a picker result turns this one-to-one chat into a group chat, and set back
     * to false by setupChat. A later picker result therefore invites participants instead of
     * starting a second group chat, and the picker stops asking for a subject.
     */
    private boolean mGroupChatStarted;

    public ChatParticipantsFragment()
    {
        // TAG is the label used by the ReportManagerAPI log calls in this class.
        TAG = "ChatParticipantsFragment";
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return ChatParticipantsFragment
     */
    public static ChatParticipantsFragment newInstance()
    {
        return new ChatParticipantsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.chat_participants_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null)
        {
            mGroupChatStarted = false;
            // The extra is keyed as a phone number, but the value is used as the chat URI and may
            // be a group chat URI.
            mUri = (URI) getActivity().getIntent().getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
            // Both controllers must exist before setUIComponents, because that method may call
            // loadGroupChatInfo. onResume and onPause also use them without a null check.
            mChatController = new ChatController(this, mUri);
            mContactsController = new ContactsController(this);
            setUIComponents();
        }
    }

    @Override
    public void onResume()
    {
        // Participant updates are resumed before super.onResume and paused before super.onPause,
        // so the two calls mirror each other.
        mChatController.resumeParticipants();

        super.onResume();
        // Contact updates are resumed only for the URIs of the known group participants; the list
        // is converted to an array because resume takes a URI array.
        if (mGcInfo != null)
        {
            List<URI> participants = ChatUtils.getParticipantUris(mGcInfo);
            mContactsController.resume(participants.toArray(new URI[participants.size()]));
        }
        // Update the list
        if (mAdapter != null)
        {
            // Redraws the rows so that contact names or photos changed while the fragment was
            // paused are shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause()
    {
        mChatController.pauseParticipants();

        // The contacts controller is paused after the chat controller, the reverse of the order
        // used when resuming.
        mContactsController.pause();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // 10 is the request code passed to startActivityForResult by the add-participants
            // action.
            case 10:
                if (resultCode == Activity.RESULT_OK)
                {
                    //noinspection unchecked
                    Set<URI> numbers = (HashSet<URI>) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
                    // First - obtain the new participants
                    List<URI> newParticipants = new ArrayList<>(numbers);

                    // Chooses between creating and inviting. For example, in a one-to-one chat
                    // with no group started yet, picking two numbers starts a group chat with
                    // those two plus this chat's contact. Any later result, or any result in a
                    // group chat, invites only the picked numbers.
                    if (!GroupChatUtils.isGroupChatURI(mUri) && mGroupChatStarted == false)
                    {
                        // Starting a new group chat - add the contact of this chat to the
                        // participants list
                        mGroupChatStarted = true;
                        // newParticipants was copied from numbers before this add, so only the
                        // group-creation set contains this chat's own contact.
                        numbers.add(URIUtils.convertURI(mUri));

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                             "Creating group chat" + numbers);

                        // The picker asks for a subject only in this same case (see
                        // showSubjectParam), so the subject is read only here.
                        String subject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");
                        mChatController.startGroupChat(numbers, subject, null);
                    }
                    else
                    {
                        // Group chat is already established
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                             "Adding participants " + newParticipants);

                        // newParticipants holds only the numbers returned by the picker, never
                        // this chat's own contact.
                        mChatController.inviteParticipants(newParticipants, getActivity());
                    }
                }
                break;
        }
    }

    /**
     * Sets up the UI components
     */
    private void setUIComponents()
    {
        // onActivityCreated runs after onCreateView, so the inflated view is normally present
        // here.
        if (getView() != null)
        {
            if (GroupChatUtils.isGroupChatURI(mUri))
            {
                // For a group chat, the list and action bar are not built here. They are built
                // when the controller answers through setupGroupChat.
                mChatController.loadGroupChatInfo(false);
            }
            else
            {
                // Since it's a 1x1 chat use the default Group Chat type
                mAdapter = new ChatParticipantsAdapter(this, GroupChatInfo.GroupChatType.GC_TYPE_NONE);
                // A one-to-one chat lists the single participant taken from the chat URI.
                mAdapter.setParticipants(mUri);
                ListView listView = (ListView) getView().findViewById(R.id.listView);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(this);
                // The action bar is built after the adapter exists, because addActionbarBar reads
                // the adapter's counts.
                addActionbarBar();
            }
        }
    }

    /**
     * Adds the ActionBar bar with the specified actions to the layout.
     * The Action Bar will contain a [ Back ] button with the specified title,
     * and an 'Add participants' button (if the chat is an open RCS group chat with room for more participants)
     */
    private void addActionbarBar()
    {
        if (getView() != null)
        {
            ActionBar actionBar = (ActionBar) getView().findViewById(R.id.actionBar);
            // The title stays null for a group chat whose info has not arrived yet.
            String title = null;

            // Participants Count (only available if it's a group chat)
            if (GroupChatUtils.isGroupChatURI(mUri) && mGcInfo != null)
            {
                // A maximum of zero or less means the limit is unknown, so only the count is
                // shown, for example "<overflow text> 12". Otherwise the title is formatted as
                // count of maximum, for example 4 of 10.
                if (mAdapter.getMaxParticipants() <= 0)
                {
                    // In case of overflow, the max participants field is not available! Just show the
                    // participants count
                    title = getString(R.string.chat_overflow_participants) + " " + mAdapter.getParticipantsCount();
                }
                else
                {
                    title = getString(R.string.contacts_participants_n_of_m, mAdapter.getParticipantsCount(), mAdapter
                            .getMaxParticipants());
                }
            }
            else if (!GroupChatUtils.isGroupChatURI(mUri))
            {
                // Set default title
                title = getString(R.string.chat_more_option_add_participant);
            }

            final int displayOptions = 35;
            actionBar.setDisplayOptions(displayOptions);

            actionBar.setBackAction(getBackAction(title));

            // getGroupChatInfo returns mGcInfo, so both hold the same object.
            GroupChatInfo gcInfo = getGroupChatInfo();
            boolean isClosedGroupChat = gcInfo != null && gcInfo.getState() == GroupChatInfo.GroupChatState
                    .GC_STATE_CLOSED;
            // Worked example: with a maximum of 10 and 9 rows, 9 + 1 >= 10 makes it full. When the
            // maximum is zero or less, this test is always true, so the add action is removed.
            boolean isParticipantsFull = mAdapter.getCount() + 1 >= mAdapter.getMaxParticipants();
            ReportManagerAPI.debug(TAG, "applyDataSetUpdate. gcInfo=" + ObjectPrinter.toString(gcInfo) +
                    "; isClosedGroupChat=" + isClosedGroupChat);
            // The add action is shown only for an RCS group chat whose info is loaded, which is
            // not closed and not full. In every other case, including a one-to-one chat where
            // gcInfo is null, the action is removed.
            if (!isClosedGroupChat && !isParticipantsFull && gcInfo != null &&
                    gcInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS
                    && gcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                // Add participants
                actionBar.newActionsTransaction().addAction(getAddParticipantsAction()).commit();
            }
            else
            {
                // Remove add participants
                actionBar.newActionsTransaction().removeAction("Add participants").commit();
            }
        }
    }

    /**
     * Returns a Back ActionBar button.
     *
     * @param title the back action title
     */
    private Action getBackAction(String title)
    {
        // Back finishes the hosting activity instead of popping this fragment.
        return new Action("Back").setTitle(title).setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                getActivity().finish();
            }
        });
    }

    /**
     * Returns an Action to add participants.
     */
    private Action getAddParticipantsAction()
    {
        return new Action("Add participants").setIcon(BaseActivity.getAttributeId(R.attr.actionBarAddIcon))
                                             .setTitle(R.string.chat_more_option_add_participant)
                                             .setAction(new Action.IAction()
                                             {
                                                 @Override
                                                 public void execute()
                                                 {
                                                     // These numbers are passed to the picker as
                                                     // permanently selected entries.
                                                     ArrayList<PhoneNumber> numbers;

                                                     // Check if it's a group chat or not
                                                     if (GroupChatUtils.isGroupChatURI(mUri))
                                                     {
                                                         // Get the chat participants
                                                         numbers = null;
                                                         // Without group info the picker receives null
                                                         // instead of the current participants.
                                                         if (mGcInfo != null)
                                                         {
                                                             numbers = ChatUtils.toNumbers(mGcInfo.getParticipants());
                                                         }
                                                     }
                                                     else
                                                     {
                                                         // Put the phone number in the selector
                                                         numbers = new ArrayList<>();
                                                         // In a one-to-one chat the current contact is
                                                         // preselected, so the new group includes them.
                                                         numbers.add(new PhoneNumber(mUri));
                                                     }

                                                     // Show group chat subject
                                                     final int showSubjectParam;
                                                     // A subject is requested only when this action will
                                                     // create a new group chat from a one-to-one chat;
                                                     // otherwise the picker never shows it.
                                                     if (!mGroupChatStarted && !GroupChatUtils.isGroupChatURI(mUri))
                                                     {
                                                         showSubjectParam = 1;
                                                     }
                                                     else
                                                     {
                                                         showSubjectParam = ContactListData.SHOW_SUBJECT_NEVER;
                                                     }

                                                     // The pick limit is one below the adapter's maximum;
                                                     // for example, a maximum of 10 allows 9 picks.
                                                     // setCreatingGroupChat uses the same flag that
                                                     // onActivityResult checks to choose between creating
                                                     // and inviting.
                                                     ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode
                                                             .PICK_MULTI_PHONE_NUMBER).setPickerService(
                                                             CapabilityService.GROUP_CHAT)
                                                                                      .setPickerLimit(mAdapter
                                                                                              .getMaxParticipants() - 1)
                                                                                      .setShowSubject(showSubjectParam)
                                                                                      .setCreatingGroupChat(!mGroupChatStarted)
                                                                                      .setPermanentSelectedNumbers(numbers);

                                                     // Add my number to the excluded numbers list
                                                     URI myNumberUri = Utils.getMyPhoneNumber();
                                                     // The user's own number is excluded from the picker
                                                     // only when it is known; if it is unknown, no
                                                     // exclusion list is set.
                                                     if (myNumberUri != null)
                                                     {
                                                         PhoneNumber myNumber = new PhoneNumber(myNumberUri);
                                                         List<PhoneNumber> excludedNumbers = Utils.toArrayList(myNumber);
                                                         builder.setExcludedNumbers(excludedNumbers);
                                                     }

                                                     // Show the contacts picker
                                                     startActivityForResult(IntentCreator.Contacts.picker(getActivity(),
                                                                                                          builder.build(),
                                                                                                          ContactValues.ContactsListFilter.ANDROID_JOYN),
                                                                            10);
                                                 }
                                             });
    }

    /**
     * Gets the group chat info.
     *
     * @return The group chat info.
     */
    public GroupChatInfo getGroupChatInfo()
    {
        // Read by addActionbarBar to decide whether the add action is shown.
        return mGcInfo;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Get participant
        GroupChatParticipant gcParticipant = mAdapter.getItem(position).getParticipant();

        // The adapter gives a null participant for the user's own row, so that row opens the
        // user's profile.
        if (gcParticipant == null)
        {
            // This participant is me, call my own profile
            startActivity(IntentCreator.Contacts.myProfile(getActivity()));
        }
        else
        {
            URI uri = gcParticipant.getUri();
            // Uses the cached contact only. A participant not in the cache gets the add or edit
            // flow instead of a profile.
            Contact contact = ContactUtils.getCachedContact(uri);
            if (contact != null)
            {
                // Open profile
                startActivity(IntentCreator.Contacts.openContactProfile(getActivity(), contact));
            }
            else
            {
                // Create new contact, Add to existing contact or share contact
                startActivity(IntentCreator.Contacts.addOrEditContact(getActivity(), uri));
            }
        }
    }

    /**
     * Triggered when the group chat info has been updated.
     *
     * @param groupChatInfo The group chat info.
     */
    @Override
    public void updateGroupChatInfo(final GroupChatInfo groupChatInfo)
    {
        // Store the group chat info on the UI
        mGcInfo = groupChatInfo;
        // Reload the group chat
        mChatController.loadGroupChatInfo(false);    }

    /**
     * Only resets the group-started flag; the one-to-one list is left as it is.
     */
    @Override
    public void setupChat(URI contact)
    {
        mGroupChatStarted = false;
    }

    @Override
    public void setupGroupChat(final GroupChatInfo gcInfo, boolean reloadMessages)
    {
        // Callbacks that arrive after the view has been destroyed are ignored.
        if (getView() != null)
        {
            // The info and a new adapter are stored on the calling thread, and the adapter is
            // filled on the UI thread.
            mGcInfo = gcInfo;
            // Update the adapter
            mAdapter = new ChatParticipantsAdapter(this, gcInfo.getType());

            // runOnUiThread runs the block immediately on the UI thread, or posts it there, so the
            // list and action bar are touched only on the UI thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.setParticipants(gcInfo);
                    // Must follow setParticipants, because the title and the full check read the
                    // adapter's participant counts.
                    addActionbarBar();

                    ListView listView = (ListView) getView().findViewById(R.id.listView);
                    listView.setAdapter(mAdapter);
                    // The outer instance is named because "this" here refers to the Runnable.
                    listView.setOnItemClickListener(ChatParticipantsFragment.this);
                }
            });
        }
    }

    /**
     * Triggered when a group chat participant has been updated.
     *
     * @param participantsBundle The group chat participants bundle.
     */
    @Override
    public void updateParticipant(GroupChatParticipantsBundle participantsBundle)
    {
        // Reload the group chat
        mChatController.loadGroupChatInfo(false);
    }

    /**
     * This method and the other empty callbacks below exist only to satisfy ChatControllerCallback
     * and ContactsControllerCallback; this screen does nothing for them.
     */
    @Override
    public void addChatMessage(ChatMessage message)
    {
        // Unused
    }

    @Override
    public void updateChatMessage(ChatMessage message)
    {
        // Unused
    }

    @Override
    public void addGroupChatMessage(GroupChatMessage gcMessage)
    {
        // Unused
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage)
    {
        // Unused
    }

    @Override
    public void deleteChatMessages(List<String> networkIds)
    {
        // Unused
    }

    @Override
    public void onTextMessageSent(String message, boolean success)
    {
        // Unused
    }

    @Override
    public void showTyping(URI uri)
    {
        // Unused
    }

    @Override
    public void hideTyping(URI uri)
    {
        // Unused
    }

    @Override
    public void refreshContact(Contact contact)
    {
        // Update the list
        if (mAdapter != null)
        {
            // Redraws the rows so a refreshed contact's name or photo is shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setContactPhotos(long contactId)
    {
        // Unused
    }

    @Override
    public void onContactDeleted()
    {
        // Unused
    }

    @Override
    public void toggleSelected(PhoneNumber number)
    {
        // Unused
    }

    @Override
    public void toggleSelected(Email email)
    {
        // Unused
    }

    @Override
    public void toggleSelected(Contact contact)
    {
        // Unused
    }

}
