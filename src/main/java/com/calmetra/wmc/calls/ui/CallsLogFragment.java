/*
 * Shows one page of the call history, either missed or terminated calls as chosen by the filter
 * argument, in a list that mixes single calls and conferences. onActivityCreated reads the
 * arguments and builds the controllers and views, and onResume/onPause subscribe and unsubscribe
 * the listeners in matching pairs. History requests go through RecentController using a shared
 * HistoryFilter that holds the count and offset. Results come back in setEntries (replaces the
 * rows) or updateEntries (appends rows) and are posted to the UI thread; a load-more row is added
 * when a page is full. Tapping a row starts a call and long-pressing it opens an action dialog. A
 * multi-delete mode keeps the picked rows in mSelectedCallEntries and is detected from the state
 * of the bottom action bar.
 */
package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.dialogs.DialogParams.CustomDialogType.DIALOG_BUTTONS;
import static com.calmetra.wmc.dialogs.DialogParams.CustomDialogType.DIALOG_LIST;
import static com.calmetra.wmc.utils.Utils.getSimpleFormatedTime;
import static com.calmetra.wmc.utils.Utils.safeAdd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.CallListEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.tablet.CallsDialog;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryCall;
import com.calmetra.wmc.recent.RecentEntryConference;
import com.calmetra.wmc.recent.RecentEntryLoadMore;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own listener for list taps and long presses, capability and contact updates, call
 * termination, menu visibility and history results, so every callback below is wired to this one
 * instance during onResume.
 */
public class CallsLogFragment extends BaseFragment
    implements AdapterView.OnItemClickListener,
               AdapterView.OnItemLongClickListener,
               BaseFragment.IMenuVisibilityListener,
               ICallStateOngoing,
               CapabilitiesControllerCallback,
               ActionBar.IViewPagerFragmentStateListener,
               ContactsControllerCallback,
               IContactCacheLoadedCallback,
               RecentControllerCallback {

    /**
     * List that shows mAdapter. Its choice mode switches between none and multiple when delete
     * mode is entered or left.
     */
    private ListView mListView;
    /**
     * Holds the displayed RecentEntry rows, including at most one trailing load-more row. It is
     * built with this fragment as its argument.
     */
    private ChatListAdapter mAdapter;
    private RecentController mRecentController;
    private TextView mEmptyView;
    /**
     * Number of rows the next full reload asks for. -1 means no load has happened yet or the
     * broadcast reset it, so loadRecents falls back to a single page.
     */
    private long mLastIndexRecents = -1;
    /**
     * Rows picked in multi-delete mode, in the order they were tapped. Because it is
     * copy-on-write, the loop in deleteSelectedCallEntries walks a snapshot even if toggleElements
     * changes the list during that loop.
     */
    private final List<RecentEntry> mSelectedCallEntries = new CopyOnWriteArrayList<>();
    /**
     * Found through the id top_action_view in this fragment's own layout. Delete mode counts as
     * active only while this bar is visible and showing its custom view.
     */
    private ActionBar mBottomActionbar;
    /**
     * One filter object is reused by every request: loadRecents and loadMoreRecents overwrite its
     * count and offset before each call. It is also handed to CallUtils when it is created.
     */
    private HistoryFilter mHistoryFilter;
    private BroadcastReceiver mReloadHistoryBroadcastReceiver;
    private ContactsController mContactsController;
    /**
     * Most recently appended load-more row. A new instance is created each time one is added.
     */
    private RecentEntry mLoadMoreRecents;
    /**
     * Read from the arguments. While it is null, loadRecents and loadMoreRecents only log a
     * warning and request nothing.
     */
    private HistoryDefinitions.CallsFilter mFilter;
    /**
     * Index of this page inside the parent pager. It is -1 when the argument is missing, and it is
     * passed to isPageVisible.
     */
    private int mFragmentIndex = -1;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment. Data
     * goes through newInstance instead.
     */
    public CallsLogFragment()
    {
        TAG = "CallsLogFragment";
    }

    /**
     * Stores the filter and page index in the arguments Bundle, so that they survive re-creation.
     * The same two keys are read back in onActivityCreated.
     */
    public static CallsLogFragment newInstance(HistoryDefinitions.CallsFilter filter, int fragmentIndex)
    {
        CallsLogFragment f = new CallsLogFragment();

        Bundle bdl = new Bundle(1);
        bdl.putSerializable("filter", filter);
        bdl.putInt("it.fastweb.tryllo.intent.extra.INDEX", fragmentIndex);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        // Passes false for attach so that the fragment manager, not the inflater, adds the view to
        // the container.
        return inflater.inflate(R.layout.call_log_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read here and not in onCreateView, so mFilter and mFragmentIndex are only
        // valid from this point on.
        mFilter = (HistoryDefinitions.CallsFilter) getArguments().getSerializable("filter");
        mFragmentIndex = getArguments().getInt("it.fastweb.tryllo.intent.extra.INDEX", -1);

        // Controllers must exist before setUIComponents, because its call to addActionBar can run
        // setActionBarActions against the new adapter.
        setupControllers();
        setUIComponents();

        // Only creates the receiver. It is registered in onResume and unregistered in onPause, so
        // reloads triggered by synchronization only happen while the page is resumed.
        mReloadHistoryBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if ("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY".equals(intent.getAction()))
                {
                    ReportManagerAPI.debug(TAG, "synchronization terminated. Reload call log history");
                    // Resetting to -1 makes the next load ask for a single page again instead of
                    // the current number of rows.
                    mLastIndexRecents = -1;
                    loadRecents();
                }
            }
        };
    }

    /**
     * Setup the controllers.
     */
    private void setupControllers()
    {
        // Both controllers get this fragment as their callback target. RecentController also has
        // its callback set again on each resume.
        mContactsController = new ContactsController(this);
        mRecentController = new RecentController(this);
        mHistoryFilter = new HistoryFilter();
        // Gives CallUtils the same HistoryFilter instance that this fragment later changes for
        // each page request.
        CallUtils.setCallEntriesFilter(mHistoryFilter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mContactsController.resume();
        // The callback has to be set again here because onDestroyView clears it. Without this
        // line, results after a view re-creation would not reach this fragment.
        mRecentController.setRecentControllerCallback(this);
        mRecentController.resume();
        // Each subscription here has a matching unsubscribe in onPause, so listeners are only
        // attached while the page is resumed.
        ContactManager.getInstance().subscribeCacheLoaded(this);
        CallsManager.getInstance().subscribeCallStateOngoingEvent(this);
        subscribeMenuVisibilityEvents(this);

        // Reload call history when the synchronization is terminated
        IntentFilter filter = new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
        // Registered on the hosting activity. onPause unregisters it again, which keeps
        // registration and removal paired.
        getActivity().registerReceiver(mReloadHistoryBroadcastReceiver, filter);

        // Reloads on every resume. Thanks to mLastIndexRecents this keeps the number of rows
        // already loaded rather than shrinking back to one page.
        loadRecents();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (mRecentController != null)
        {
            // Detaches the fragment from the controller once its views are gone. Results arriving
            // after this point are no longer delivered here.
            mRecentController.setRecentControllerCallback(null);
        }
    }

    @Override
    public void onPause()
    {
        // Undoes onResume in the same order before super.onPause runs.
        mContactsController.pause();
        mRecentController.pause();
        ContactManager.getInstance().unsubscribeCacheLoaded(this);
        CallsManager.getInstance().unsubscribeCallStateOngoingEvent(this);
        unsubscribeMenuVisibilityEvents(this);

        // The null check only guards against the receiver never having been created. Registration
        // itself happens in every onResume.
        if (mReloadHistoryBroadcastReceiver != null)
        {
            getActivity().unregisterReceiver(mReloadHistoryBroadcastReceiver);
        }

        super.onPause();
    }

    /**
     * Setup the UI components.
     */
    private void setUIComponents()
    {
        // The empty-state label starts out showing the loading text. The first setEntries replaces
        // that text or hides the label.
        mEmptyView = (TextView) getView().findViewById(R.id.empty_layout_txt);
        setEmptyText(true);

        // The adapter has to exist before addActionBar, because setActionBarActions reads
        // mAdapter.isEmpty().
        mAdapter = new ChatListAdapter(this);

        mListView = (ListView) getView().findViewById(R.id.calllog_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        addActionBar();
    }

    /**
     * Load the Call History with an specific number of entries.
     */
    private void loadRecents()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "loadEntries...");
        if (mFilter == null)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "No filter defined...");
            return;
        }
        // On a reload, asks again for as many rows as are already shown, but never fewer than one
        // page. Example with page size P: 2P+1 rows on screen (two pages plus the load-more row)
        // gives a count of 2P+1, and 3 rows gives P. On the first load, or after a reset to -1,
        // the count is P.
        if (mLastIndexRecents != -1 && mAdapter != null)
        {
            mLastIndexRecents = mAdapter.getCount();
            if (mLastIndexRecents < RecentController.PAGE_SIZE)
            {
                mLastIndexRecents = RecentController.PAGE_SIZE;
            }
        }
        else
        {
            mLastIndexRecents = RecentController.PAGE_SIZE;
        }

        // A full reload always starts at offset 0. Any offset left behind by an earlier
        // loadMoreRecents call is overwritten here.
        mHistoryFilter.setCount(mLastIndexRecents);
        mHistoryFilter.setOffset(0);

        // The true flag marks this as a full reload. loadMoreRecents passes false for an append.
        mRecentController.loadCallHistory(mFilter, mHistoryFilter, true);
    }

    /**
     * Load more recents from call history
     */
    public void loadMoreRecents()
    {
        if (mFilter == null)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "No filter defined...");
            return;
        }

        mHistoryFilter.setCount(RecentController.PAGE_SIZE);
        // The offset is the row count minus one, which leaves out the trailing load-more row.
        // Example: N history rows plus that row gives 1+N, so the next page starts at N.
        mHistoryFilter.setOffset(mAdapter.getCount() - 1);

        mRecentController.loadCallHistory(mFilter, mHistoryFilter, false);
    }

    /**
     * Set empty list description text.
     *
     * @param is_loading
     *         True if loading is in progress.
     */
    private void setEmptyText(final boolean is_loading)
    {
        if (is_loading)
        {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.recent_loading);
        }
        else if (mAdapter != null && !mAdapter.isEmpty())
        {
            mEmptyView.setVisibility(View.GONE);
        }
        else
        {
            if (mFilter != null)
            {
                // Only MISSED and TERMINATED have their own text. Any other filter value keeps
                // whatever text the label already had, while the line after the switch still makes
                // it visible.
                switch (mFilter)
                {
                    case MISSED:
                        mEmptyView.setText(R.string.call_you_have_no_missed_calls);
                        break;
                    case TERMINATED:
                        mEmptyView.setText(R.string.call_call_log_is_empty);
                        break;
                }
            }
            else
            {
                mEmptyView.setText(R.string.call_call_log_is_empty);
            }
            mEmptyView.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Creates the Call Log dialog
     *
     * @param items
     *         to show in the dialog
     *
     * @return the builder for the dialog
     */
    private DialogParams.Builder createCallsLogDialog(List<CustomDialogMenuItem> items)
    {
        DialogParams.Builder builder = new DialogParams.Builder(DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Call from log")
                .title(getActivity().getString(R.string.call_dialog_title_long_action))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogCallIcon));

        for (CustomDialogMenuItem item : items)
        {
            builder.addItem(item);
        }

        return builder;
    }

    /**
     * Get a list of actions to be executed
     *
     * @param entry
     *         required by item delete action
     * @param position
     *         required by item delete action
     * @param fetchingCaps
     *         True if capabilities are being fetched, false otherwise
     *
     * @return a list with menu items
     */
    private List<CustomDialogMenuItem> getCallsLogDialogActions(final RecentEntryCall entry,
                                                                final int position,
                                                                boolean fetchingCaps)
    {
        CustomDialogMenuItem item;
        List<CustomDialogMenuItem> items = new LinkedList<>();

        //Voip call
        item = CallUtils.getVoipCallActions(entry.getPeer(), null, fetchingCaps);
        safeAdd(items, item);

        //Composer call
        item = CallUtils.getCallComposerActions(getActivity(), entry.getPeer(), null, fetchingCaps);
        safeAdd(items, item);

        //Urgent call
        item = CallUtils.getUrgentCallActions(getActivity(), entry.getPeer(), null, fetchingCaps);
        safeAdd(items, item);

        //Go to chat
        if (!WmcCall.isCallerAnonymous(entry.getPeer()) && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_log_show_chat_option"))
        {
            boolean add_chat_option = false;
            List<URI> peersWithChat = null;

            // With messaging shown as chat and SMS enabled, chat is offered without any capability
            // check. Otherwise it appears only if FeaturesAvailability returns at least one peer
            // for this number.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "xms_actions_as_im") && SelfCapabilities.isSMSEnabled())
            {
                peersWithChat = new ArrayList<>();
                peersWithChat.add(entry.getPeer());
                add_chat_option = true;
            }
            else
            {
                peersWithChat = FeaturesAvailability.getPeersWithChat(Utils.toArrayList(new URI[]{entry.getPeer()}));
                add_chat_option = peersWithChat != null && !peersWithChat.isEmpty();
            }

            if (add_chat_option)
            {
                ICustomDialogAction action = new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Dismisses the menu before leaving. When this page sits two fragment
                        // levels inside a CallsDialog, that container is closed too.
                        DialogManager.dismissDialog(dialog);
                        getActivity().startActivity(IntentCreator.Chat.openChat(getActivity(), entry.getPeer()));
                        if (getParentFragment().getParentFragment() instanceof CallsDialog)
                        {
                            ((CallsDialog) getParentFragment().getParentFragment()).dismiss();
                        }
                    }
                };

                item = new CustomDialogMenuItem(CapabilityService.IM.getSummaryText(true), action);
                safeAdd(items, item);
            }
        }

        //Edit before call
        if (!WmcCall.isCallerAnonymous(entry.getPeer()) && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_log_edit_before_call"))
        {
            ICustomDialogAction action = new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    // The dialer switch only happens when the parent is a CallsPagerFragment. Any
                    // other parent just closes the menu.
                    if (getParentFragment() instanceof CallsPagerFragment)
                    {
                        ((CallsPagerFragment) getParentFragment()).switchToDialer(entry.getPeer().getUsername());
                    }
                }
            };

            item = new CustomDialogMenuItem(getActivity().getString(R.string.call_edit_number_before_call), action);
            safeAdd(items, item);
        }

        //Go to contact profile / add to contacts
        if (!WmcCall.isCallerAnonymous(entry.getPeer()) && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_log_add_to_contacts"))
        {
            // The cache lookup runs while the menu is being built and the result is stored in a
            // final variable. The action therefore uses the contact that existed at that moment,
            // not one added later.
            final Contact contact = ContactUtils.getCachedContact(entry.getPeer());
            if (contact == null)
            {
                ICustomDialogAction action = new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addOrEditContact(getActivity(), entry.getPeer()));
                        if (getParentFragment().getParentFragment() instanceof CallsDialog)
                        {
                            ((CallsDialog) getParentFragment().getParentFragment()).dismiss();
                        }
                    }
                };

                item = new CustomDialogMenuItem(getActivity().getString(R.string.chat_more_option_add_contact), action);
                safeAdd(items, item);
            }
            else
            {
                ICustomDialogAction action = new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        getActivity().startActivity(IntentCreator.Contacts.openContactProfile(getActivity(), contact));
                        if (getParentFragment().getParentFragment() instanceof CallsDialog)
                        {
                            ((CallsDialog) getParentFragment().getParentFragment()).dismiss();
                        }
                    }
                };

                item = new CustomDialogMenuItem(getActivity().getString(R.string.chat_more_option_go_to_contact), action);
                safeAdd(items, item);
            }
        }

        //Delete from calllog
        ICustomDialogAction action = new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);

                DialogParams params = new DialogParams.Builder(DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Delete group chat")
                        .title(getActivity().getString(R.string.recent_delete_warning_call_title))
                        .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                        .message(getActivity().getString(R.string.recent_delete_warning_call_text))
                        .addButton(getActivity().getString(R.string.dialog_delete), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // Uses the list position captured at long-press time to remove the
                                // row, then asks the backend to delete the underlying call entry.
                                deleteEntry(position, entry.getCallEntry());
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                        .addButton(getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                        .build();

                DialogManager.createDialog(params);
            }
        };
        item = new CustomDialogMenuItem(getActivity().getString(R.string.chat_list_dialog_delete), action);
        safeAdd(items, item);

        //Call details
        ICustomDialogAction callDetailsAction = new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                showCallDetailsDialog(entry);
            }
        };
        item = new CustomDialogMenuItem(getActivity().getString(R.string.chat_dialog_details), callDetailsAction);
        safeAdd(items, item);

        return items;
    }

    /**
     * Displays the Conference log dialog.
     * @param entry the Conference log entry
     * @param position the position of the item in the list
     */
    private void createConferenceLogDialog(final RecentEntryConference entry, final int position)
    {
        String callDay = getSimpleFormatedTime(entry.getRecentEntryServerTimestamp());
        String callHour = getSimpleFormatedTime(entry.getRecentEntryServerTimestamp(), true);
        // The two formatted values are compared, and if they are equal the entry is treated as
        // being from today, so the day part becomes the localised "today" string. Example: both
        // return "14:05", so the result is "today at 14:05" in the local language.
        if (callDay.equals(callHour))
        {
            callDay = getActivity().getString(R.string.chat_timestamp_today);
        }

        final String callDate = callDay + " " + getActivity().getString(R.string.chat_message_at) + " " + callHour;
        // The duration text is the formatted value followed by the localised minutes label.
        final String callDuration = Utils.durationToString(entry.getCallListEntry().getData().getDuration()) + " " + getActivity().getString(R.string.call_minutes);

        // Inflate the Conference header
        View externalView = LayoutInflater.from(getActivity()).inflate(R.layout.conference_log, null);

        TextView date = (TextView) externalView.findViewById(R.id.conference_log_date);
        date.setText(callDate);
        TextView duration = (TextView) externalView.findViewById(R.id.conference_log_duration);
        duration.setText(callDuration);

        DialogParams.Builder builder = new DialogParams.Builder(DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Conference from chat")
                .title(getActivity().getString(R.string.call_dialog_title_long_action))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogCallIcon))
                .externalHeaderView(externalView);

        if(SelfCapabilities.isVoiceConferenceAvailable() && SelfCapabilities.isGroupCallAvailable())
        {
            builder.addItem(getActivity().getString(R.string.conference_call_group_call), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // Participants are copied into a new HashSet before being handed to
                    // ConferenceManager, together with the entry's text preview.
                    Set<URI> participants = new HashSet<URI>(entry.getCallListEntry().getParticipants());
                    ConferenceManager.getInstance().makeVoiceConferenceCall(participants, entry.getCallListEntry().getTextPreview());
                }
            });
        }

        if(SelfCapabilities.isVideoConferenceAvailable() && SelfCapabilities.isGroupCallAvailable())
        {
            builder.addItem(getActivity().getString(R.string.conference_call_group_call_video), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    Set<URI> participants = new HashSet<URI>(entry.getCallListEntry().getParticipants());
                    ConferenceManager.getInstance().makeVideoConferenceCall(participants, entry.getCallListEntry().getTextPreview());
                }
            });
        }

        // Opens the participants screen, passing a copy of the entry's participants.
        builder.addItem(getActivity().getString(R.string.conference_call_participants), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                HashSet<URI> participants = new HashSet<URI>(entry.getCallListEntry().getParticipants());
                startActivity(IntentCreator.Conference.openConferenceParticipants(getActivity(), participants));
            }
        });

        // Delete conference
        builder.addItem(getActivity().getString(R.string.chat_list_dialog_delete), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);

                DialogParams params = new DialogParams.Builder(DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Delete group chat")
                            .title(getActivity().getString(R.string.recent_delete_warning_call_title))
                            .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                            .message(getActivity().getString(R.string.recent_delete_warning_call_text))
                            .addButton(getActivity().getString(R.string.dialog_delete), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // Removes the row at the captured position and asks the
                                    // backend to delete the conference's CallListEntry.
                                    deleteEntry(position, entry.getCallListEntry());
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                            .addButton(getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                            .build();

                    DialogManager.createDialog(params);
            }
        });

        // Show the dialog
        DialogManager.createDialog(builder.build());
    }

    /**
     * Method used to display call details dialog
     *
     * @param recentEntryCall
     *            the call entry
     */
    private void showCallDetailsDialog(RecentEntryCall recentEntryCall)
    {
        DialogParams.Builder builder = new DialogParams.Builder(DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Call details")
                .title(getActivity().getString(R.string.chat_dialog_details))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .addButton(getActivity().getString(R.string.dialog_close),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .setCancelAction(new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                });

        String callDay = getSimpleFormatedTime(recentEntryCall.getRecentEntryServerTimestamp());
        String callHour = getSimpleFormatedTime(recentEntryCall.getRecentEntryServerTimestamp(),
                                                 true);
        if (callDay.equals(callHour))
        {
            callDay = getActivity().getString(R.string.chat_timestamp_today);
        }

        String callDateDetail = callDay + " " + getActivity().getString(R.string.chat_message_at) + " " + callHour;
        // The missed flag decides the content of the second row. A completed call shows "duration:
        // <time> minutes". A missed call puts the voice or video missed text in the label and
        // leaves the value empty.
        boolean missedCall = recentEntryCall.getCallEntry().isMissed();
        String callDurationDetail;

        if (!missedCall)
        {
            callDurationDetail = Utils.durationToString(
                    recentEntryCall.getCallEntry().getData().getDuration()) + " " + getActivity().getString(R.string.call_minutes);
        }
        else if (recentEntryCall.getCallEntry().getData().getHasVideo())
        {
            callDurationDetail = getActivity().getString(R.string.call_missed_call_video_full);
        }
        else
        {
            callDurationDetail = getActivity().getString(R.string.call_missed_call_voice_full);
        }

        builder.addInfoRow(getActivity().getString(R.string.dialog_details_call_date_time), callDateDetail);
        // For a missed call the label becomes the missed text and the value is an empty string.
        // For an answered call the label is the duration title and the value is the duration.
        builder.addInfoRow(missedCall ? callDurationDetail : getActivity().getString(R.string.dialog_details_call_duration), missedCall ? "" : callDurationDetail);

        DialogManager.createDialog(builder.build());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
    {
        // Only call and conference rows react to a tap. The load-more row and any other type fall
        // through without doing anything here.
        if (mAdapter.getItem(position) instanceof RecentEntryCall)
        {
            onCallItemClick((RecentEntryCall) mAdapter.getItem(position));
        }
        else if(mAdapter.getItem(position) instanceof RecentEntryConference)
        {
            onConferenceItemClick((RecentEntryConference) mAdapter.getItem(position));
        }
    }

    /**
     * Called whenever a call entry is clicked
     *
     * @param entry
     *            selected entry
     */
    private void onCallItemClick(RecentEntryCall entry)
    {
        // In delete mode a tap only changes the selection, and this check comes before the null
        // and anonymous checks. Outside delete mode, anonymous callers cannot be called back.
        if (isDeleteMultipleActive())
        {
            toggleElements(entry);
        }
        else if (entry == null || WmcCall.isCallerAnonymous(entry.getPeer()))
        {
            return;
        }
        else
        {
            Call call = entry.getCallEntry().getData();

            switch (call.getTech())
            {
                // A VoIP entry calls back over VoIP with no fallback. A CS entry also tries VoIP
                // first but may fall back to a CS call.
                case TECH_VOIP:
                {
                    startVoipCall(call, false);
                    break;
                }
                case TECH_CS:
                {
                    startVoipCall(call, true);
                    break;
                }
                default:
                {
                    ReportManagerAPI.warn(TAG, "onCallItemClick. invalid tech: " + call.getTech());
                    break;
                }
            }
        }
    }

    /**
     * For a video entry, VideoOIP is tried first; without it, a CS call is made only when fallback
     * is true, otherwise a warning is logged. A voice entry follows the same steps with VOIP
     * availability.
     */
    private void startVoipCall(Call call, boolean fallback)
    {
        if (call.getHasVideo())
        {
            if (SelfCapabilities.isVideoOIPAvailable())
            {
                CallsManager.getInstance().makeVideoCall(call.getPeer());
            }
            else if (fallback)
            {
                startCsCall(call);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "onCallItemClick. VideoOIP calls are not available");
            }
        }
        else if (SelfCapabilities.isVOIPAvailable())
        {
            CallsManager.getInstance().makeVoiceCall(call.getPeer());
        }
        else if (fallback)
        {
            startCsCall(call);
        }
        else
        {
            ReportManagerAPI.warn(TAG, "onCallItemClick. VoIP calls are not available");
        }
    }

    private void startCsCall(Call call)
    {
        // A CS call needs both the capability and the CALL_PHONE permission. A missing permission
        // shows the permission-failure notice instead of dialling.
        if (!SelfCapabilities.isCSCallAvailable())
        {
            ReportManagerAPI.warn(TAG, "onCallItemClick. CS calls are not available");
        }
        else if (!PermissionUtils.hasSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE))
        {
            PermissionUtils.displayPermissionFailed(getActivity(), android.Manifest.permission.CALL_PHONE);
        }
        else
        {
            // The peer's username is used as the number to dial, and the video flag chooses
            // between the CS video intent and the CS voice intent.
            String number = call.getPeer().getUsername();
            if (call.getHasVideo())
            {
                Intent intent = IntentCreator.Calls.startCsVideoCall(number);
                startActivity(intent);
            }
            else
            {
                Intent intent = IntentCreator.Calls.startCsCall(number);
                startActivity(intent);
            }
        }
    }

    /**
     * Callback method called when a Conference History item is clicked.
     * @param entry the RecentEntryConference item clicked
     */
    private void onConferenceItemClick(RecentEntryConference entry)
    {
        if (entry == null)
        {
            return;
        }
        // A tap also toggles selection, even outside delete mode, when group calls are unavailable
        // on this device.
        if (isDeleteMultipleActive() || !SelfCapabilities.isGroupCallAvailable())
        {
            toggleElements(entry);
        }
        else
        {
            // Video is preferred when the entry had video and video conferencing is available.
            // Otherwise voice is used if available; if neither is, the tap does nothing. The
            // subject passed is an empty string.
            if (entry.hasVideo() && SelfCapabilities.isVideoConferenceAvailable())
            {
                ConferenceManager.getInstance().makeVideoConferenceCall(new HashSet<URI>(entry.getCallListEntry().getParticipants()), "");
            }
            else if(SelfCapabilities.isVoiceConferenceAvailable())
            {
                ConferenceManager.getInstance().makeVoiceConferenceCall(new HashSet<URI>(entry.getCallListEntry().getParticipants()), "");
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id)
    {
        // The result tells the ListView whether the long press was consumed. Rows that are neither
        // a call nor a conference log a warning and return false.
        boolean handled = false;
        if (mAdapter.getItem(position) instanceof RecentEntryCall)
        {
            handled = onItemLongClickEntryCall((RecentEntryCall) mAdapter.getItem(position), position);
        }
        else if (mAdapter.getItem(position) instanceof RecentEntryConference)
        {
            handled = onItemLongClickEntryConference((RecentEntryConference) mAdapter.getItem(position), position);
        }
        else
        {
            ReportManagerAPI.warn(TAG, "Unknown call log entry type");
        }
        return handled;
    }


    /**
     * Returns false for a null entry or a missing peer, so no dialog opens for those rows.
     */
    private boolean onItemLongClickEntryCall(final RecentEntryCall entry, final int position)
    {
        if (entry == null)
        {
            return false;
        }

        if (entry.getPeer() == null)
        {
            return false;
        }

        URI targetCapabilities = entry.getPeer();
        ReportManagerAPI.debug(TAG, "request capabilities fetch to: " + targetCapabilities);
        // Asks for fresh capabilities for the peer. The menu below is shown straight away, and
        // this callback rebuilds it in place once the capabilities arrive.
        CapabilitiesManager.getInstance().fetchCapabilities(targetCapabilities, new ISpecificCapabilitiesListener()
        {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities)
            {
                ReportManagerAPI.debug(TAG, "on capabilities updated: " + capabilities);
                // Before touching the UI, checks that the fragment is still attached. The work is
                // then posted to the UI thread, because the callback may arrive on another thread.
                if (getActivity() != null && !isDetached() && isAdded())
                {
                    // retrieve the activity context to perform an action on the UI thread.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Update the dialog layout
                            CustomDialogFragment dialog = DialogManager.getDialog("Call from log");
                            if (dialog == null)
                            {
                                ReportManagerAPI.debug(TAG, "dialog already dismissed");
                                return;
                            }

                            List<CustomDialogMenuItem> items = getCallsLogDialogActions(entry, position, false);
                            DialogParams.Builder builder = createCallsLogDialog(items);
                            dialog.update(builder.build());
                        }
                    });
                }
                else
                {
                    ReportManagerAPI.warn(TAG, "invalid activity state");
                }
            }
        }, true);

        // The first version of the menu is shown before the capability fetch completes, using the
        // same builder as the update above.
        List<CustomDialogMenuItem> items = getCallsLogDialogActions(entry, position, false);
        DialogParams.Builder builder = createCallsLogDialog(items);
        DialogManager.createDialog(builder.build());

        return true;
    }

    private boolean onItemLongClickEntryConference(final RecentEntryConference entry, final int position)
    {
        boolean handled = false;
        // A conference row needs a non-null peer before its dialog is shown.
        if (entry != null && entry.getPeer() != null)
        {
            createConferenceLogDialog(entry, position);
            handled = true;
        }

        return handled;
    }

    // CapabilitiesControllerCallback
    @Override
    public void refreshedCapabilities(Capabilities... capabilities)
    {
    }

    /**
     * Polling progress is ignored, since this page shows no progress indicator.
     */
    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining)
    {
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining)
    {
    }

    // ContactsControllerCallback

    @Override
    public void refreshContact(Contact contact)
    {
        // Contact changes only redraw the existing rows, so updated names or photos appear without
        // reloading the history.
        refreshAdapter(false);
    }

    @Override
    public void setContactPhotos(long contactId)
    {
        refreshAdapter(false);
    }

    /**
     * The contact-selection callbacks have no effect here. This page's own selection goes through
     * toggleElements.
     */
    @Override
    public void toggleSelected(Contact contact)
    {
    }

    @Override
    public void onContactDeleted()
    {
    }

    @Override
    public void toggleSelected(PhoneNumber phoneNumber)
    {
    }

    @Override
    public void toggleSelected(Email email)
    {
    }

    /**
     * Row entries callback.
     *
     * @param entries the entries
     */
    @Override
    public synchronized void setEntries(final List<Entry> entries)
    {
        // Does nothing once the fragment has no activity. Rows are built and reversed on the
        // calling thread, and only the adapter update is posted to the UI thread.
        final Activity activity = getActivity();
        if (activity != null)
        {
            // Turns the raw history entries into RecentEntry rows, then reverses them so they are
            // shown in the opposite order to the one the controller returns.
            final List<RecentEntry> recentEntries = RecentController.createRecentList(entries, this);
            Collections.reverse(recentEntries);

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Replaces all rows, which also drops any old load-more row.
                    mAdapter.setRecentEntries(recentEntries);
                    // A load-more row is added only when the reload returned at least as many rows
                    // as requested. Example: asking for P and receiving P adds the row, while
                    // receiving P−3 shows no row.
                    if (mAdapter.getCount() >= mLastIndexRecents)
                    {
                        mLoadMoreRecents = new RecentEntryLoadMore(CallsLogFragment.this);
                        mAdapter.addEntryBottom(mLoadMoreRecents);
                    }
                    // Passing false turns the loading text into either a hidden label or the empty
                    // message, depending on whether rows arrived.
                    setEmptyText(false);
                    setActionBarActions();
                }
            });
        }
    }

    /**
     * Entries callback.
     *
     * @param entries The entries to append.
     */
    @Override
    public void updateEntries(final List<Entry> entries)
    {
        final Activity activity = getActivity();
        // Unlike setEntries, this also skips the work when the activity is finishing.
        if (activity != null && !activity.isFinishing())
        {
            final List<RecentEntry> recentEntries = RecentController.createRecentList(entries, this);
            Collections.reverse(recentEntries);

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Searches from the bottom and removes only the first load-more row it finds
                    // before appending, so the list never holds an old one in the middle.
                    for (int pos = mAdapter.getCount() - 1; pos >= 0; pos--)
                    {
                        RecentEntry entry = mAdapter.getItem(pos);
                        if (entry.getViewType() == RecentEntry.RECENT_ENTRY_TYPE.RECENT_ENTRY_LOAD_MORE.ordinal())
                        {
                            mAdapter.deleteEntry(pos);
                            break;
                        }
                    }
                    mAdapter.addEntriesBottom(recentEntries);
                    // A new load-more row is added only when this page came back full. Example: a
                    // page of P rows adds it, a page of P−1 rows does not, which ends paging.
                    if (recentEntries.size() >= RecentController.PAGE_SIZE)
                    {
                        mLoadMoreRecents = new RecentEntryLoadMore(CallsLogFragment.this);
                        mAdapter.addEntryBottom(mLoadMoreRecents);
                    }
                    setActionBarActions();
                }
            });
        }
    }

    /**
     * Update unread count callback. Reloads the recent entries.
     *
     * @param contact The contact for which the unread count was updated.
     * @param count   The unread count.
     */
    @Override
    public void updateUnreadCount(URI contact, long count)
    {
        // Any unread-count change triggers a full reload that keeps the current number of rows.
        loadRecents();
    }

    /**
     * Delete a recent entry.
     *
     * @param position
     *         The position of the entry to delete.
     * @param entry
     *         The entry to delete.
     */
    private void deleteEntry(int position, Entry entry)
    {
        // The row is removed from the adapter first, before the backend delete request goes out.
        // The callback then refreshes the parent pager if the delete succeeds.
        mAdapter.deleteEntry(position);
        mRecentController.deleteHistory(getDeleteHistoryCallBack(), entry);
        setActionBarActions();
    }

    /**
     * Delete all entries on the call history.
     */
    private void deleteAllEntries()
    {
        // The missed-only flag comes from the filter, so isFilterTypeMissed requires mFilter to be
        // non-null here. On success the parent pager is refreshed on the UI thread.
        CallAPI.deleteCalls(new CallAPI.DeleteCallsCallback()
        {
            @Override
            public void onDeleteCalls(boolean isSuccess)
            {
                if (isSuccess)
                {
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getParentFragment() instanceof CallsPagerFragment)
                                {
                                    ((CallsPagerFragment) getParentFragment()).updateEntries();
                                }
                            }
                        });
                    }
                }
            }
        }, isFilterTypeMissed());

        // The local list is cleared at once without waiting for CallAPI's result, and the clearing
        // is posted to the UI thread.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.deleteAllEntries();
                    // With the adapter empty, this shows the filter's empty message and
                    // setActionBarActions hides the bottom bar.
                    setEmptyText(false);
                    refreshAdapter(false);
                    setActionBarActions();
                }
            });
        }
    }

    /**
     * Check if the current filter type is Missed calls.
     *
     * @return True if it is Missed calls.
     */
    private boolean isFilterTypeMissed()
    {
        return mFilter.equals(HistoryDefinitions.CallsFilter.MISSED);
    }

    /**
     * Handles a key up event, leaving the delete multiple mode if it is active.
     *
     * @return True if the event was handled.
     */
    public boolean processHandleKeyUp()
    {
        boolean handled = false;

        if (isDeleteMultipleActive())
        {
            hideDeleteMultipleLayout();
            handled = true;
        }

        return handled;
    }

    /**
     * Change selection mode.
     *
     * @param selectionMode The selection mode.
     */
    private void setSelectionMode(final int selectionMode)
    {
        if (mListView != null)
        {
            // Clears the ListView's own checked state. When returning to no-choice mode the
            // adapter is reset, so every row is redrawn without selection marks.
            mListView.clearChoices();
            refreshAdapter(selectionMode == ListView.CHOICE_MODE_NONE);
            setEmptyText(false);
            setActionBarActions();
            // The new choice mode is posted to the list's queue, so it takes effect slightly after
            // this method returns.
            mListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mListView.setChoiceMode(selectionMode);
                }
            });
        }
    }

    /**
     * Delete selected entries.
     */
    private void deleteSelectedCallEntries()
    {
        // Each selected row is removed from the adapter and deleted from history with its own
        // callback, so the parent pager may be refreshed once per successful delete.
        for (RecentEntry selectedEntry : mSelectedCallEntries)
        {
            mAdapter.deleteEntry(selectedEntry);

            if (selectedEntry instanceof RecentEntryConference)
            {
                CallListEntry callListEntry = ((RecentEntryConference) selectedEntry).getCallListEntry();
                mRecentController.deleteHistory(getDeleteHistoryCallBack(),
                        callListEntry);
            }
            else
            {
                CallEntry callEntry = ((RecentEntryCall) selectedEntry).getCallEntry();
                mRecentController.deleteHistory(getDeleteHistoryCallBack(),
                        callEntry);
            }
        }
        setActionBarActions();
    }

    /**
     * Show Delete Multiple Entries layout and disable the swipe navigation between tabs.
     */
    private void showDeleteMultipleLayout()
    {
        // Uses the number of child views currently attached to the list. With none, a toast is
        // shown and delete mode is not entered.
        if (mListView == null || mListView.getChildCount() == 0)
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_conversations_to_delete_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        // Long press is disabled and pager swiping is blocked for the whole delete mode.
        // hideDeleteMultipleLayout restores both.
        mListView.setOnItemLongClickListener(null);
        toggleViewPagerSwipe(false);
        // Clears any earlier selection before switching the list to multiple choice.
        mSelectedCallEntries.clear();
        setSelectionMode(ListView.CHOICE_MODE_MULTIPLE);
        // Shows the delete view in the bottom bar. Its click handler opens the confirmation
        // dialog, which warns instead when nothing is selected.
        mBottomActionbar.setCustomView(R.layout.delete_view);
        mBottomActionbar.getCustomView().setOnClickListener(onDeleteOptionSelected());
        // The number is an ActionBar display-options value. Normal mode sets 32 again in
        // addActionBar and hideDeleteMultipleLayout.
        mBottomActionbar.setDisplayOptions(64);
        mBottomActionbar.setVisibility(View.VISIBLE);

        ActionBar bar;
        // On tablets the top bar is taken from the parent fragment's view; on phones it comes from
        // the TabNavActivity.
        if (DeviceUtils.isTablet())
        {
            bar = showTabletTopActionBar(true);
        }
        else
        {
            bar = ((TabNavActivity) getActivity()).showTopActionBar(true);
        }
        if (bar != null)
        {
            bar.setDisplayOptions(3);
            // The back action's title shows the selection count, which is 0 at this point, and
            // choosing it leaves delete mode.
            bar.setBackAction(getMultipleDeleteBackAction());
            bar.setTitleAlignment(2);
        }
    }

    /**
     * Hide Delete Multiple entries layout and re-enable swipe navigation
     */
    private void hideDeleteMultipleLayout()
    {
        // Re-enables long press and swiping, the opposite of showDeleteMultipleLayout.
        mListView.setOnItemLongClickListener(this);
        toggleViewPagerSwipe(true);
        // The selection is cleared before setSelectionMode, so the reset it triggers redraws every
        // row as unselected.
        mSelectedCallEntries.clear();
        setSelectionMode(ListView.CHOICE_MODE_NONE);
        if (DeviceUtils.isTablet())
        {
            showTabletTopActionBar(false);
        }
        else
        {
            ((TabNavActivity) getActivity()).showTopActionBar(false);
        }

        // Returns the bottom bar to its normal display options and hides it on devices with a
        // hardware menu key.
        mBottomActionbar.setDisplayOptions(32);
        if (Utils.hasPermanentMenuKey())
        {
            mBottomActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Check if the Calls logs delete action is active
     *
     * @return True if active, false otherwise
     */
    private boolean isDeleteMultipleActive()
    {
        return mBottomActionbar != null && mBottomActionbar.getVisibility() == View.VISIBLE && mBottomActionbar.isCustomViewVisible();
    }

    /**
     * Show top action bar. Used only on tablets
     *
     * @param isVisible
     *            True if visible, false otherwise
     *
     * @return the action bar if exists, null otherwise
     */
    private ActionBar showTabletTopActionBar(boolean isVisible)
    {
        ActionBar actionBar = null;

        View view = getParentFragment().getView();
        if (view != null)
        {
            actionBar = (ActionBar) view.findViewById(R.id.top_action_view);
            actionBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        return actionBar;
    }

    /**
     * Toggle view pager swipe
     *
     * @param enable
     *            True to enable, false to disable
     */
    private void toggleViewPagerSwipe(boolean enable)
    {
        // Only has an effect under a CallsPagerFragment, where it switches both swiping and tab
        // selection.
        if (getParentFragment() != null && getParentFragment() instanceof CallsPagerFragment)
        {
            CallsPagerFragment pagerFragment = (CallsPagerFragment) getParentFragment();

            if (pagerFragment.getViewPager() != null)
            {
                pagerFragment.getViewPager().setAllowSwipe(enable);
            }

            pagerFragment.allowTabSelect(enable);
        }
    }

    /**
     * Called on delete option selected
     *
     * @return Listener
     */
    private View.OnClickListener onDeleteOptionSelected()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                createConfirmationDeleteDialog();
            }
        };
    }

    /**
     * Toggle the selection of an element
     *
     * @param element
     *            The recent entry to toggle
     */
    private void toggleElements(Object element)
    {
        RecentEntry recentEntry = (RecentEntry) element;
        if (mSelectedCallEntries.contains(recentEntry))
        {
            mSelectedCallEntries.remove(recentEntry);
        }
        else
        {
            mSelectedCallEntries.add(recentEntry);
        }

        ActionBar actionBar;
        if (DeviceUtils.isTablet())
        {
            actionBar = showTabletTopActionBar(true);
        }
        else
        {
            actionBar = ((TabNavActivity) getActivity()).getTopActionBar();
        }
        // The back action's title is fixed when the action is built, so it is replaced after every
        // change to the selection.
        actionBar.setBackAction(getMultipleDeleteBackAction());

        mAdapter.notifyDataSetChanged();
    }

    /*
     * Get the top action bar back action
     */
    private Action getMultipleDeleteBackAction()
    {
        return new Action("Back").setTitle(getString(R.string.selected_call_entries) + ": " + mSelectedCallEntries.size())
                                 .setAction(new Action.IAction()
                                 {
                                     @Override
                                     public void execute()
                                     {
                                         hideDeleteMultipleLayout();
                                     }
                                 });
    }

    /**
     * Handle selected elements
     */
    private void handleDeleteElements()
    {
        // Deletion must run before hiding, because hideDeleteMultipleLayout clears
        // mSelectedCallEntries.
        deleteSelectedCallEntries();
        hideDeleteMultipleLayout();
    }

    /**
     * Update row entries of the adapter.
     *
     * @param reset
     *            True if the adapter must be reset.
     */
    private void refreshAdapter(boolean reset)
    {
        // A reset sets the adapter on the ListView again, which rebuilds every row view. Without a
        // reset, only a data-changed notification is sent.
        if (mAdapter != null)
        {
            if (reset && mListView != null)
            {
                mListView.setAdapter(mAdapter);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh the fragment entries.
     */
    public void refreshPageAdapter()
    {
        // Public entry point that runs a full reload, keeping the number of rows already loaded.
        loadRecents();
    }

    /**
     * Create confirmation dialog for delete multiples items.
     */
    private void createConfirmationDeleteDialog()
    {
        // An empty selection shows a toast instead of the confirmation. Continuing deletes every
        // selected entry and leaves delete mode.
        if (!mSelectedCallEntries.isEmpty())
        {
            DialogParams params = new DialogParams.Builder(DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Delete group chat")
                    .title(getActivity().getString(R.string.call_delete_conversation_warning_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogCallIcon))
                    .message(getActivity().getString(R.string.call_delete_conversation_warning_text))
                    .addButton(getActivity().getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            handleDeleteElements();
                        }
                    })
                    .addButton(getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                        }
                    })
                    .build();

            DialogManager.createDialog(params);
        }
        else
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.select_one_call_to_delete_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *  Check if the entry is selected
     *
     *  @param recentEntry
     *             The recent entry
     */
    public boolean isEntrySelected(RecentEntry recentEntry)
    {
        // Membership is checked with the list's contains, that is with RecentEntry.equals.
        return mSelectedCallEntries.contains(recentEntry);
    }

    /**
     * Adds an {@link ActionBar} to the fragment.
     */
    private void addActionBar()
    {
        // Does nothing until the view exists. On phones the bar is registered as the main action
        // bar, with this fragment passed for both arguments.
        if (getView() != null)
        {
            mBottomActionbar = (ActionBar) getView().findViewById(R.id.top_action_view);
            if (mBottomActionbar != null)
            {
                if (!DeviceUtils.isTablet())
                {
                    mBottomActionbar.setAsMainActionBar(this, this);
                }
                mBottomActionbar.setDisplayOptions(32);
                // Sets the starting actions and visibility from the adapter, which is created
                // before this point.
                setActionBarActions();
            }
        }
    }

    /**
     * Set the {@link ActionBar} actions.
     */
    private void setActionBarActions()
    {
        if (mBottomActionbar != null)
        {
            // Actions are changed inside a transaction that takes effect on commit.
            ActionBar.ActionsTransaction transaction = mBottomActionbar.newActionsTransaction();

            // When there are rows, the bar is shown (or hidden when a hardware menu key exists)
            // and both actions are added. When there are none, the bar is hidden and both actions
            // are removed by their ids.
            if (!mAdapter.isEmpty())
            {
                if (Utils.hasPermanentMenuKey())
                {
                    mBottomActionbar.setVisibility(View.GONE);
                }
                else
                {
                    mBottomActionbar.setVisibility(View.VISIBLE);
                }

                transaction.addAction(getMultiDeleteModeAction());
                transaction.addAction(getClearLogAction());
            }
            else
            {
                mBottomActionbar.setVisibility(View.GONE);
                // These ids must match the ones given in getMultiDeleteModeAction and
                // getClearLogAction, or the actions will not be removed.
                transaction.removeAction("Multi delete mode");
                transaction.removeAction("Clear log");
            }

            transaction.commit();
        }
    }

    /**
     * Get the multi delete action.
     *
     * @return The action.
     */
    private Action getMultiDeleteModeAction()
    {
        // The id "Multi delete mode" is the key setActionBarActions uses to remove this action.
        return new Action("Multi delete mode").setTitle(R.string.call_delete_conversation_warning_title)
                                              .setShowAsAction(Action.ShowAsAction.NEVER)
                                              .setAction(new Action.IAction()
                                              {
                                                  @Override
                                                  public void execute()
                                                  {
                                                      showDeleteMultipleLayout();
                                                  }
                                              });
    }

    /**
     * Get the clear log action.
     *
     * @return The action.
     */
    private Action getClearLogAction()
    {
        // The id "Clear log" is the key setActionBarActions uses to remove this action.
        return new Action("Clear log").setTitle(R.string.recent_delete_warning_call_clear_log_title)
                                      .setShowAsAction(Action.ShowAsAction.NEVER)
                                      .setAction(new Action.IAction()
                                      {
                                          @Override
                                          public void execute()
                                          {
                                              createConfirmationClearLogDialog();
                                          }
                                      });
    }

    /**
     * Create a dialog to confirm the clear log action.
     */
    private void createConfirmationClearLogDialog()
    {
        // An empty log shows a toast instead of asking for confirmation. Continuing clears the
        // whole log for the current filter.
        if (mAdapter == null || mAdapter.isEmpty())
        {
            Toast.makeText(getActivity(), R.string.call_call_log_is_empty, Toast.LENGTH_SHORT).show();
        }
        else
        {
            DialogParams params = new DialogParams.Builder(DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Delete group chat")
                    .title(getActivity().getString(R.string.recent_delete_warning_call_clear_log_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                    .message(getActivity().getString(R.string.recent_delete_warning_call_clear_log_text))
                    .addButton(getActivity().getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Clearing Log...");
                            deleteAllEntries();
                        }
                    })
                    .addButton(getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                        }
                    })
                    .build();

            DialogManager.createDialog(params);
        }
    }

    /**
     * Get the delete history callback.
     *
     * @return The DeleteHistoryCallback.
     */
    private HistoryAPI.DeleteHistoryCallback getDeleteHistoryCallBack()
    {
        // A new callback is made for each deletion. A failure is only logged; a success asks the
        // parent pager to refresh its entries.
        return new HistoryAPI.DeleteHistoryCallback()
        {
            @Override
            public void onDeleteHistory(boolean isSuccess)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "delete result=" + isSuccess);

                if (isSuccess && getParentFragment() instanceof CallsPagerFragment)
                {
                    CallsPagerFragment callsPagerFragment = ((CallsPagerFragment) getParentFragment());
                    callsPagerFragment.updateEntries();
                }
            }
        };
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        // If view is being presented, handle pending delivery notifications
        if (visible && mAdapter != null)
        {
            mAdapter.handlePendingDeliveryNotifications();
        }
        super.setMenuVisibility(visible);
    }

    /**
     * {@link ActionBar.IViewPagerFragmentStateListener} interface.
     */
    @Override
    public boolean isPageVisible()
    {
        // Asks the parent pager whether the page at mFragmentIndex is visible. Without a pager
        // parent the page counts as visible.
        if (getParentFragment() != null && getParentFragment() instanceof CallsPagerFragment)
        {
            CallsPagerFragment pagerFragment = (CallsPagerFragment) getParentFragment();
            return pagerFragment.isFragmentVisible(mFragmentIndex);
        }
        return true;
    }

    // IContactCacheLoaded
    @Override
    public void onCacheLoaded()
    {
        // Once the contact cache is loaded the rows are redrawn on the UI thread, so names from
        // the cache can appear. Nothing happens while the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshAdapter(false);
                }
            });
        }
    }

    /*
     * ICallStateOngoing
     */
    @Override
    public void onCallEstablished(Call.State callState)
    {

    }

    @Override
    public void onCallTerminated(Call call)
    {
        // After a call ends, the history is reloaded on the UI thread so the new entry appears.
        // This requires the view to exist.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadRecents();
                }
            });
        }
    }

    // IMenuVisibilityListener

    @Override
    public void onMenuVisibilityChanged(boolean isVisible, boolean wasPreviouslyVisible)
    {
        // Leaving the page while in delete mode exits that mode, which re-enables swiping and long
        // press.
        if(!isVisible && isDeleteMultipleActive())
        {
            hideDeleteMultipleLayout();
        }
    }
}
