/*
 * Shows one filtered page of contacts inside a parent ContactsListPagerFragment, which supplies
 * the list data, holds the selection and owns the search and polling-progress controls. The filter
 * ordinal arrives through the arguments, and onActivityCreated turns it back into an enum before
 * building a ContactsController and an adapter: a grid adapter on tablets and a vertical one on
 * phones. Each adapter load ends in a callback that binds the adapter to the list view,
 * re-evaluates the empty-state message and refreshes the parent's search action. For the
 * ANDROID_JOYN filter, polling-progress callbacks coming from the parent drive either a small
 * progress wheel or a centered animated wheel, and they store the remaining count in
 * mPollingRemaining. That count also decides whether an empty list shows a loading message or a
 * no-contacts message. Invites go through a channel dialog and a contact picker started for
 * result, and the result is handled in onActivityResult.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.components.ProgressWheel;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactValues.ContactsDataSource;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMessageState;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsSortMode;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ContactsListFragment - fragment that shows the contacts list
 */
public class ContactsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, ContactsControllerCallback, IContactsListFragment {

    /**
     * Either a GridContactsListAdapter or a VerticalContactsListAdapter, chosen in
     * refreshUIComponents. It stays null until the first refresh runs, and most callbacks below do
     * nothing while it is null.
     */
    private IContactsListAdapter mAdapter;

    /**
     * Set once in onActivityCreated from the argument ordinal. It picks the empty-state text and
     * which view is hidden as the list container, and only ANDROID_JOYN can get a polling mode
     * other than DISABLED.
     */
    private ContactValues.ContactsListFilter mListFilter;

    private ContactsController mContactsController;

    /**
     * The message state last applied to the views. checkNoContactsVisibility compares against it
     * so that repeated calls with an unchanged state do not touch the views again.
     */
    private ContactValues.ContactsListMessageState mCurrentMessageState = null;

    /**
     * Remaining count from the last polling callback. It is -1 before any callback and while not
     * registered. A positive value makes an empty ANDROID_JOYN list report LOADING_CONTACTS
     * instead of NO_CONTACTS.
     */
    private long mPollingRemaining = -1;

    /**
     * Sort mode that was applied at the last refresh, first taken from Preferences when the
     * fragment is constructed. refreshUIComponents compares it with the current preference to
     * decide whether to rebuild the adapter.
     */
    private ContactValues.ContactsSortMode mSortMode = Preferences.getContactsSortMode();

    /**
     * Data source applied at the last refresh. It plays the same role as mSortMode: a change in
     * either one forces a new adapter.
     */
    private ContactValues.ContactsDataSource mContactsDataSource = Preferences.getContactsDataSource();

    /**
     * Becomes true once the adapter's data has been bound; polling progress is ignored until then.
     * It is reset to false in onActivityCreated so that progress waits for the new load.
     */
    private boolean mIsLoadDataFinished = false;

    /**
     * Blocks a second start of the center-wheel fade-out. It is also set to true when a load
     * finishes with zero contacts, which sends the polling code to the branch that hides the
     * center container at once, without animating.
     */
    private boolean mAnimatingFadeOut = false;
    /**
     * Set when the center-wheel fade-in starts, so that later progress callbacks only update the
     * wheel's progress instead of replaying the animation.
     */
    private boolean mAnimatingFadeIn = false;

    /**
     * Read from the theme attribute show_center_polling. It enables the centered progress layout,
     * but only when the polling mode is CAPABILITIES.
     */
    private boolean mShowCenterPolling = false;

    public ContactsListFragment() {
        // TAG is the name passed to every ReportManagerAPI log call in this class.
        TAG = "ContactsListFragment";
    }

    /**
     * Creates a new instance of the fragment
     */
    public static ContactsListFragment newInstance(ContactValues.ContactsListFilter filter) {
        // Only the filter's ordinal is stored in the arguments, and onActivityCreated maps it back
        // with values()[ordinal]. The enum order must therefore match between writing and reading,
        // and an out-of-range index would throw.
        ContactsListFragment pageFragment = new ContactsListFragment();
        Bundle bundle = new Bundle();
        // Set the argument filter
        bundle.putInt("it.fastweb.tryllo.intent.extra.CONTACTS_LIST_FILTER", filter.ordinal());
        // The arguments are set before the fragment is returned, so they are present when
        // onActivityCreated reads them.
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    /**
     * Inflates without attaching to the container; the fragment framework adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.contacts_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here. The filter must be decoded before the controller is built, and
        // getListData casts the parent fragment, so the parent must already be a
        // ContactsListPagerFragment.
        super.onActivityCreated(savedInstanceState);

        // Get the list filter
        int filterInt = getArguments().getInt("it.fastweb.tryllo.intent.extra.CONTACTS_LIST_FILTER");
        // For example, an argument value of 0 selects the first constant declared in
        // ContactsListFilter.
        mListFilter = ContactsListFilter.values()[filterInt];

        mContactsController = new ContactsController(this, mListFilter, getListData());

        // Read once per activity creation. The polling callbacks only read this flag and never
        // change it.
        mShowCenterPolling = BaseActivity.getAttributeBoolean(R.attr.show_center_polling);

        // Cleared before the UI is set up, so that no polling callback runs against the adapter
        // that is about to be replaced.
        mIsLoadDataFinished = false;
        // Creates the adapter and starts its first load. It does nothing if the fragment has no
        // activity yet.
        setUIComponents();
        // Passing null clears the search. Because TextUtils.equals treats two nulls as equal, this
        // only triggers a reload when the adapter already holds a non-null criteria.
        setContactsSearchFilter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For the ANDROID_JOYN filter, the parent is asked to resend polling progress. The
        // following refresh also requests it again whenever the list is bound.
        if (mListFilter == ContactsListFilter.ANDROID_JOYN) {
            loadPollingProgress();
        }
        // This rebuilds the adapter only if the sort mode or data source preference changed while
        // the fragment was paused. Otherwise it rebinds the existing adapter.
        refreshUIComponents();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forgetting the applied state makes the next checkNoContactsVisibility rewrite the
        // message views even if the state itself did not change.
        mCurrentMessageState = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid adapter reacts to a rotation. The vertical adapter needs no change.
        if (mAdapter instanceof GridContactsListAdapter) {
            ((GridContactsListAdapter) mAdapter).onOrientationChanged(newConfig.orientation);
        }
    }

    private void setUIComponents() {

        // Check if the activity exists
        Activity activity = getActivity();
        // refreshUIComponents looks up views and the parent fragment, so it is skipped while no
        // activity is attached.
        if (activity != null) {
            refreshUIComponents();
        }
    }

    private void refreshUIComponents() {
        // Current preferences are read on each refresh and compared with the values applied last
        // time.
        ContactsSortMode sortMode = Preferences.getContactsSortMode();
        ContactsDataSource dataSource = Preferences.getContactsDataSource();
        // The adapter is rebuilt when there is none or when either preference differs. For
        // example, if the stored sort mode differs from the current one, resetAdapter is true; if
        // both match and an adapter exists, it is reused.
        boolean resetAdapter = mAdapter == null
                || !(mSortMode == sortMode && mContactsDataSource == dataSource);

        // Tablets always get the grid adapter and phones the vertical one. Both paths end by
        // binding the adapter to the contacts_list view.
        if (DeviceUtils.isTablet()) {
            setTabletUI(resetAdapter);
        } else {
            setPhoneUI(resetAdapter);
        }

        // The snapshot is stored only after the UI call, so the next refresh compares against what
        // was actually applied.
        mSortMode = sortMode;
        mContactsDataSource = dataSource;
    }

    private void setPhoneUI(boolean resetAdapter) {
        if (resetAdapter) {
            // This runs before the new adapter is assigned, so it judges the previous adapter. On
            // the first refresh mAdapter is null, which yields LOADING_CONTACTS and shows the
            // loading text.
            checkNoContactsVisibility();
            mAdapter = new VerticalContactsListAdapter(this);
            // The adapter is bound to the ListView only inside this callback, once loadData
            // reports the data as loaded.
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                    // With zero contacts the fade-out is treated as already done, so polling
                    // progress later hides the center wheel without animating.
                    mAnimatingFadeOut = (count == 0);
                    mIsLoadDataFinished = true;
                    setVerticalContactList();
                    // Lets the parent update its search action now that the contact count is
                    // known.
                    ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                    if (pagerFragment != null) {
                        pagerFragment.refreshActionSearch();
                    }
                }
            });
        } else {
            // When the adapter is kept, the callback's steps are repeated right away, because its
            // data is already loaded.
            int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
            mAnimatingFadeOut = count == 0;
            mIsLoadDataFinished = true;
            setVerticalContactList();
            ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
            pagerFragment.refreshActionSearch();
        }
    }

    private void setTabletUI(boolean resetAdapter) {
        // On tablets the flow matches setPhoneUI, except that the grid adapter is created.
        if (resetAdapter) {
            checkNoContactsVisibility();
            mAdapter = new GridContactsListAdapter(this);
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                    mAnimatingFadeOut = (count == 0);
                    mIsLoadDataFinished = true;
                    setGridContactList();
                    ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                    if (pagerFragment != null) {
                        pagerFragment.refreshActionSearch();
                    }
                }
            });
        } else {
            // When the adapter is kept on a tablet, only the grid list is rebound, and
            // mIsLoadDataFinished keeps its previous value.
            setGridContactList();
        }
    }

    private void setVerticalContactList() {
        // Binding needs the fragment's view; before onCreateView or after the view is destroyed,
        // nothing happens.
        View view = getView();
        if (view != null) {
            // Set the listview
            ListView contacts = (ListView) view.findViewById(R.id.contacts_list);

            // Enable fast scrolling
            contacts.setFastScrollEnabled(true);
            // Keep the scrollbar always visible
            contacts.setScrollbarFadingEnabled(false);

            // Listen to contact item clicks
            contacts.setOnItemClickListener(this);
            // The message is checked only after binding, so getMessageState sees the loaded
            // adapter and can switch from loading to the list or to an empty message.
            contacts.setAdapter(mAdapter);

            // Check message
            checkNoContactsVisibility();

            // Progress is requested on every bind. For filters other than ANDROID_JOYN the mode is
            // DISABLED, so the call only logs.
            loadPollingProgress();
        }
    }

    private void setGridContactList() {
        View view = getView();
        if (view != null) {
            // On tablets the same contacts_list view is used and cast to ListView, but the grid
            // adapter supplies its content.
            ListView gridContacts = (ListView) view.findViewById(R.id.contacts_list);

            // Enable fast scrolling
            gridContacts.setFastScrollEnabled(true);
            // Keep the scrollbar always visible
            gridContacts.setScrollbarFadingEnabled(false);

            gridContacts.setAdapter(mAdapter);

            // Check message
            checkNoContactsVisibility();

            // As on phones, progress is requested again after every bind.
            loadPollingProgress();
        }
    }

    /**
     * Shows or hides the no contacts view if the contacts list is empty
     */
    public void checkNoContactsVisibility() {
        View view = getView();
        // Evaluated before the view check, but it is only used when an add-contacts button may be
        // shown.
        boolean isTablet = DeviceUtils.isTablet();

        if (view != null) {
            // getMessageState derives the state from the adapter, the search filter and
            // mPollingRemaining.
            ContactsListMessageState state = getMessageState();

            // Handle only new states
            if (mCurrentMessageState != state) {
                // The state is recorded before the views change, so calls made while they are
                // being updated are treated as no-ops.
                mCurrentMessageState = state;
                // This container holds the message text, the invite button and, on tablets, the
                // add-contacts button. The lookups assume the layout contains all three.
                View noContactsContainer = view.findViewById(R.id.contacts_no_contacts_container);
                View inviteButton = noContactsContainer.findViewById(R.id.contacts_no_contacts_invite_button);
                TextView tvNoContacts = (TextView) noContactsContainer.findViewById(R.id.contacts_no_contacts_failed_text);

                switch (state) {
                    // While loading, the list container is hidden and the shared text view shows
                    // the loading string without an invite button.
                    case LOADING_CONTACTS:
                        View vlist = getListContainer();
                        vlist.setVisibility(View.GONE);
                        inviteButton.setVisibility(View.GONE);
                        tvNoContacts.setText(R.string.loading_contacts);
                        noContactsContainer.setVisibility(View.VISIBLE);
                        break;

                    case NO_CONTACTS:
                        // The wording depends on the filter; after the switch the container is
                        // shown in every case.
                        vlist = getListContainer();
                        vlist.setVisibility(View.GONE);

                        switch (mListFilter) {
                            case ANDROID_JOYN:
                                tvNoContacts.setText(R.string.contacts_you_have_no_joyn_contacts);
                                ContactListData data = getListData();
                                // The invite button appears only in ADDRESS_BOOK mode and only
                                // when the invite option setting is non-empty. Its click opens the
                                // channel dialog.
                                if (data.getListMode() == ContactsListMode.ADDRESS_BOOK && hasInviteEnabled()) {
                                    inviteButton.setVisibility(View.VISIBLE);
                                    inviteButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showInviteFriendsDialog();
                                        }
                                    });

                                    // Show the add contacts button
                                    if (isTablet) {
                                        // On tablets this method only ever makes the add button
                                        // visible, and only when the parent reports an add-contact
                                        // action.
                                        View tvAddContacts = getView().findViewById(R.id.contacts_no_contacts_add_button);
                                        boolean showAddContacts = ((ContactsListPagerFragment) getParentFragment()).hasAddContactAction();
                                        if (showAddContacts) {
                                            tvAddContacts.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                break;

                            // The basic home screen and the favorites filters share the favorites
                            // wording.
                            case ANDROID_BASIC_HOME_SCREEN:
                            case ANDROID_FAVORITES:
                                tvNoContacts.setText(R.string.contacts_you_have_no_favorite_contacts);
                                inviteButton.setVisibility(View.GONE);
                                break;

                            // Every other filter uses the generic no-contacts text, with no invite
                            // button, plus the same tablet add button rule as ANDROID_JOYN.
                            default:
                                inviteButton.setVisibility(View.GONE);
                                tvNoContacts.setText(R.string.contacts_you_have_no_contacts);

                                // Show the add contacts button
                                if (isTablet) {
                                    View tvAddContacts = getView().findViewById(R.id.contacts_no_contacts_add_button);
                                    boolean showAddContacts = ((ContactsListPagerFragment) getParentFragment()).hasAddContactAction();
                                    if (showAddContacts) {
                                        tvAddContacts.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                        }

                        noContactsContainer.setVisibility(View.VISIBLE);
                        break;

                    case NO_SEARCH_RESULTS:
                        // An empty result from an active search gets its own text, never the
                        // invite button, whatever the filter.
                        vlist = getListContainer();
                        vlist.setVisibility(View.GONE);

                        inviteButton.setVisibility(View.GONE);
                        tvNoContacts.setText(R.string.no_results_found);

                        noContactsContainer.setVisibility(View.VISIBLE);
                        break;

                    default:
                        // For NO_MESSAGE the list container is shown and the message hidden.
                        // Because of the state check above, this runs once per transition into
                        // this state.
                        vlist = getListContainer();
                        vlist.setVisibility(View.VISIBLE);
                        noContactsContainer.setVisibility(View.GONE);

                        ContactListData data = getListData();
                        // In ADDRESS_BOOK mode, the parent's app guide is resumed each time the
                        // list becomes visible.
                        if (data.getListMode() == ContactsListMode.ADDRESS_BOOK) {
                            ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                            pagerFragment.resumeAppGuide();
                        }
                        break;
                }
            }
        }
    }

    private View getListContainer() {
        View vlist;

        // The basic home screen filter hides a wrapping container rather than the list itself.
        // Both lookups assume the view exists.
        if (mListFilter == ContactsListFilter.ANDROID_BASIC_HOME_SCREEN) {
            vlist = getView().findViewById(R.id.contacts_phone_list_container);
        } else {
            vlist = getView().findViewById(R.id.contacts_list);
        }

        return vlist;
    }

    private ContactsListMessageState getMessageState() {
        ContactsListMessageState state;

        // Decision order. If the adapter is missing or not loaded, the state is LOADING_CONTACTS.
        // If it has items, NO_MESSAGE. If it is empty with a search active, NO_SEARCH_RESULTS.
        // Otherwise the filter decides.
        if (mAdapter != null && mAdapter.isDataLoaded()) {
            if (!mAdapter.isEmpty()) {
                state = ContactsListMessageState.NO_MESSAGE;
            } else {
                if (mAdapter.isSearchFilterActive()) {
                    state = ContactsListMessageState.NO_SEARCH_RESULTS;
                } else {
                    switch (mListFilter) {
                        case ANDROID_JOYN:
                            // Example: an empty ANDROID_JOYN list with mPollingRemaining at 12
                            // shows LOADING_CONTACTS. At 0, or -1 when not registered, it shows
                            // NO_CONTACTS.
                            state = mPollingRemaining > 0 ? ContactsListMessageState.LOADING_CONTACTS : ContactsListMessageState.NO_CONTACTS;
                            break;

                        default:
                            state = ContactsListMessageState.NO_CONTACTS;
                            break;
                    }
                }
            }
        } else {
            state = ContactsListMessageState.LOADING_CONTACTS;
        }

        return state;
    }

    @Override
    public int getEntriesCount() {
        // Reports 0 before an adapter exists instead of failing.
        if (mAdapter == null) {
            return 0;
        }

        return mAdapter.getContactsCount();
    }

    private void showInviteFriendsDialog() {
        // A low-priority list dialog. It gets one item per invite channel enabled in the module
        // settings, checked by name in the order SMS, email, and the two social-posting channels.
        DialogParams.Builder paramsBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Invite friends")
                .title(getString(R.string.social_invite_friends));

        ContactListData data = getListData();
        // The dialog is built and shown only in ADDRESS_BOOK mode; in any other mode this method
        // shows nothing.
        if (data.getListMode() == ContactsListMode.ADDRESS_BOOK) {
            if (hasInviteByName("SMS")) {
                paramsBuilder.addItem(getString(R.string.contacts_invite_sms), "", -1, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Each item closes the dialog first and then starts its flow. SMS and
                        // email continue with a contact picker started for result.
                        DialogManager.dismissDialog(dialog);
                        inviteViaSMS();
                    }
                }, false);
            }
            if (hasInviteByName("EMAIL")) {
                paramsBuilder.addItem(getString(R.string.contacts_invite_email), "", -1, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        inviteViaEmail();
                    }
                }, false);
            }
            if (hasInviteByName("FACEBOOK")) {
                paramsBuilder.addItem(getString(R.string.contacts_invite_facebook), "", -1, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // The social items hand this fragment to SocialUtils, which carries out
                        // the posting flow.
                        SocialUtils.postFacebookOnWall(ContactsListFragment.this);
                    }
                }, false);
            }
            if (hasInviteByName("TWITTER")) {
                paramsBuilder.addItem(getString(R.string.contacts_invite_twitter), "", -1, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        SocialUtils.postOnTwitterTimeline(ContactsListFragment.this);
                    }
                }, false);
            }
            // Closing the dialog re-runs the message check. This changes the views only if the
            // state moved on while the dialog was open, or after onPause cleared
            // mCurrentMessageState.
            paramsBuilder.setDismissAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    ContactsListFragment.this.checkNoContactsVisibility();
                }
            });

            // Show dialog
            DialogManager.createDialog(paramsBuilder.build());
        }
    }

    private void inviteViaEmail() {
        // Opens the picker in multi-email mode restricted to the ANDROID_NON_RCS filter. The
        // selection returns with request code 46 and an EMAILS extra.
        ContactListData.Builder dataBuilder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_EMAIL);
        Intent i = IntentCreator.Contacts.picker(getActivity(), dataBuilder.build(), ContactValues.ContactsListFilter.ANDROID_NON_RCS);
        startActivityForResult(i, 46);
    }

    private void inviteViaSMS() {
        // A module boolean decides whether a cost warning dialog has to be confirmed before the
        // SMS picker opens.
        boolean smsWarning = isInviteSMSWarningEnabled();
        if (smsWarning) {
            DialogParams.Builder paramsBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("SMS Cost May Apply Warning")
                    .title(getString(R.string.contacts_invite_sms))
                    .message(getString(R.string.contacts_invite_sms_warning))
                    .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, OnClickListenerCancel())
                    .addButton(getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, OnClickListenerSMSWarningOk());

            // Cancel only closes the warning. Continue closes it and opens the picker through
            // OnClickListenerSMSWarningOk.
            DialogManager.createDialog(paramsBuilder.build());
        } else {
            startInviteSMS();
        }
    }

    private void startInviteSMS() {
        // A multi phone number picker tied to the SMS capability service. It uses the same request
        // code 46 as email, and handleInviteSettingResult tells the two apart by the extra
        // returned.
        ContactListData.Builder dataBuilder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER)
                .setPickerService(CapabilityService.SMS);
        Intent i = IntentCreator.Contacts.picker(getActivity(), dataBuilder.build(), ContactValues.ContactsListFilter.ANDROID_NON_RCS);
        startActivityForResult(i, 46);
    }

    private static boolean isInviteSMSWarningEnabled() {
        // Reads the invite_contact_sms_warning boolean from the Contacts module settings.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "invite_contact_sms_warning");
    }

    private ICustomDialogAction OnClickListenerCancel() {
        // An action that only dismisses the dialog it receives.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                dialog.dismiss();
            }
        };
    }

    private ICustomDialogAction OnClickListenerSMSWarningOk() {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The warning is dismissed before the picker starts.
                dialog.dismiss();
                startInviteSMS();
            }
        };
    }

    private boolean hasInviteByName(String name) {
        // Asks ModuleManager whether the given channel name is enabled in the Contacts module's
        // invite_contact_option setting.
        return ModuleManager.getInstance().isStringArgumentEnabled("Contacts", "invite_contact_option", name);
    }

    private boolean hasInviteEnabled() {
        boolean isInviteEnabled = false;
        String settings = ModuleManager.getInstance().getStringArgument("Contacts", "invite_contact_option");
        // Any non-empty setting counts as enabled, even when none of the four names checked by
        // hasInviteByName match it. In that case the dialog opens with no items.
        if (!TextUtils.isEmpty(settings)) {
            isInviteEnabled = true;
        }
        return isInviteEnabled;
    }

    @Override
    public void setContactsSearchFilter(final String newCriteria) {
        // A search is applied only while an adapter, a view and a running activity all exist.
        // Earlier calls are dropped, not queued.
        if (mAdapter != null && getView() != null && getActivity() != null && !getActivity().isFinishing()) {
            String oldCriteria = mAdapter.getSearchCriteria();
            // Reloads only on a real change. For example, "ab" to "abc" reloads, while "ab" to
            // "ab" or null to null does nothing.
            if (!TextUtils.equals(newCriteria, oldCriteria)) {
                mAdapter.setSearchCriteria(newCriteria);

                // Reload the data
                mAdapter.loadData(new IContactListLoadedCallback() {
                    @Override
                    public void onContactListLoaded() {
                        // Checked again after the load, because the fragment may have lost its
                        // view or activity while loading.
                        if (mAdapter != null && getView() != null && getActivity() != null) {
                            mAdapter.notifyDataSetChanged();
                            ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                            // The parent's search action is refreshed only when search is not
                            // active on the parent.
                            if (!pagerFragment.isSearchActive()) {
                                pagerFragment.refreshActionSearch();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void applyInfoChanges(Set<Long> contactsId) {
        if (mAdapter != null) {
            // Only the listed contact ids are passed to the adapter; no reload is started.
            mAdapter.applyInfoChanges(contactsId);
        }
    }

    @Override
    public void onContactsChanged() {
        // Reload the data
        if (mAdapter != null) {
            // Any contact change reloads the whole list and then notifies the list so it redraws.
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    mAdapter.notifyDataSetChanged();
                    ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                    if (pagerFragment != null) {
                        pagerFragment.refreshActionSearch();
                    }
                }
            });
        }
    }

    @Override
    public void notifyContactsSelectionChanged(boolean reload) {
        if (mAdapter != null) {

            // With reload, the data is fetched again before redrawing. Without it, the current
            // data is only redrawn with the new selection.
            if (reload) {
                // Reload the data
                mAdapter.loadData(new IContactListLoadedCallback() {
                    @Override
                    public void onContactListLoaded() {
                        mAdapter.notifyDataSetChanged();
                        ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                        if (pagerFragment != null) {
                            pagerFragment.refreshActionSearch();
                        }
                    }
                });
            } else {
                mAdapter.notifyDataSetChanged();
                ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                pagerFragment.refreshActionSearch();
            }
        }
    }

    @Override
    public void applyCapabilityChanges(Set<URI> recipients) {
        if (mAdapter != null) {
            // Capability updates for the given recipients go straight to the adapter without a
            // reload.
            mAdapter.applyCapabilityChanges(recipients);
        }
    }

    @Override
    public void onContactDeleted() {
        // Nothing to do
    }

    @Override
    public void refreshCapabilities() {
        if (mAdapter != null) {
            // Reload the data
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    mAdapter.notifyDataSetChanged();
                    ContactsListPagerFragment pagerFragment = (ContactsListPagerFragment) getParentFragment();
                    if (pagerFragment != null) {
                        pagerFragment.refreshActionSearch();
                    }
                }
            });
        }
    }

    @Override
    public void setContactPhotos(long contactId) {
        // Nothing to do
    }

    @Override
    public void refreshContact(Contact newContact) {
        // On refresh contact reload the contacts list
        onContactsChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Check if the contact position is valid
        if (mAdapter.getCount() > position) {
            BaseContactListItem item = (BaseContactListItem) mAdapter.getItem(position);
            processOnClick(item);
        }
    }

    public void onItemClickForGrid(BaseContactListItem item) {
        // Grid items arrive as list items instead of positions, and go through the same type check
        // as list clicks.
        processOnClick(item);
    }

    private void processOnClick(BaseContactListItem item) {
        // Exactly five item types are accepted, and all of them are cast to ContactListContact.
        // Null items and any other type are logged and ignored.
        if (item != null && (item.getType() == ContactItemType.CONTACT || item.getType() == ContactItemType.CONTACT_SINGLE_NUMBER || item.getType() == ContactItemType.MY_PROFILE || item.getType() == ContactItemType.BLACKLIST_CONTACT || item.getType() == ContactItemType.CONTACT_SINGLE_EMAIL)) {
            ContactListContact contactItem = (ContactListContact) item;
            // The controller, built with this fragment's filter and list data, decides what action
            // a tap starts.
            mContactsController.startListAction(contactItem);
            // The parent's search keyboard is hidden only after the action has started.
            hideKeyboard();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                    "onItemClick: invalid contact index or invalid contact type");
        }
    }

    public boolean isSelected(PhoneNumber number) {
        // Check the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        // Selection is kept in the parent pager fragment; this fragment keeps no selection fields
        // of its own.
        return parentFragment.isSelected(number);
    }

    public boolean isSelected(Email email) {
        // Check the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        return parentFragment.isSelected(email);
    }

    public boolean isSelected(Contact contact) {
        // Check the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        return parentFragment.isSelected(contact);
    }

    @Override
    public void toggleSelected(PhoneNumber number) {
        // Toggle the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        // Toggling also happens in the parent, so selection stays shared across the pager's pages.
        parentFragment.toggleSelected(number);
    }

    @Override
    public void toggleSelected(Email email) {
        // Toggle the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        parentFragment.toggleSelected(email);
    }

    @Override
    public void toggleSelected(Contact contact) {
        // Toggle the selected state
        ContactsListPagerFragment parentFragment = (ContactsListPagerFragment) getParentFragment();
        parentFragment.toggleSelected(contact);
    }

    private void hideKeyboard() {
        // Does nothing when the parent is not a ContactsListPagerFragment, unlike the other parent
        // calls here, which cast without checking.
        if (getParentFragment() != null && getParentFragment() instanceof ContactsListPagerFragment) {
            ContactsListPagerFragment contactsListPagerFragment = (ContactsListPagerFragment) getParentFragment();
            contactsListPagerFragment.hideSearchKeyboard();
        }
    }

    public void onCapabilitiesFCDPollingProgress(long total, long remaining) {
        // Forwarded only in FCD mode, so this callback is ignored whenever the configured mode is
        // CAPABILITIES or DISABLED.
        ContactValues.PollingProgressMode pollingMode = getPollingProgressMode();
        if (pollingMode == ContactValues.PollingProgressMode.FCD) {
            onCapabilitiesPollingProgress(total, remaining);
        }
    }

    public void onCapabilitiesFullPollingProgress(long total, long remaining) {
        // The counterpart for CAPABILITIES mode. Only the callback that matches the configured
        // mode reaches the shared handler.
        ContactValues.PollingProgressMode pollingMode = getPollingProgressMode();
        if (pollingMode == ContactValues.PollingProgressMode.CAPABILITIES) {
            onCapabilitiesPollingProgress(total, remaining);
        }
    }

    /**
     * Handles the internal on capabilities polling progress
     *
     * @param total     Number total of capabilities to retrieve
     * @param remaining Remaining number of capabilities to retrieve
     */
    private void onCapabilitiesPollingProgress(final long total, final long remaining) {
        // Progress is processed only with a view, a pager parent, a bound adapter and no active
        // search. Updates that arrive earlier are dropped, not replayed.
        if (getView() != null
                && getParentFragment() != null
                && getParentFragment() instanceof ContactsListPagerFragment) {
            ContactsListPagerFragment contactsListPagerFragment = (ContactsListPagerFragment) getParentFragment();
            if (mIsLoadDataFinished && !contactsListPagerFragment.isSearchActive()) {

                final ContactValues.PollingProgressMode mode = getPollingProgressMode();
                // Example: with mPollingRemaining at -1 and remaining 0 the update is skipped.
                // With mPollingRemaining at 5 and remaining 0 it goes through, so the final state
                // can hide the progress.
                if (mode != ContactValues.PollingProgressMode.DISABLED &&
                        (mPollingRemaining > 0 || remaining != 0)) {

                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // The view work is posted to the UI thread, and the view is checked again
                    // inside the Runnable because the fragment may lose it before the Runnable
                    // runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {

                                // Three layouts. The centered wheel appears when no contacts are
                                // listed yet; once contacts exist the center wheel is removed and
                                // the small wheel used; without center mode only the small wheel
                                // is used, as in FCD mode.
                                if (mShowCenterPolling && mode == ContactValues.PollingProgressMode.CAPABILITIES) {
                                    ReportManagerAPI.debug(TAG, "on capabilities polling progress, total: " + total + " remaining: " + remaining);

                                    // If there aren't any contacts with RCS capabilities, show the center polling
                                    int rcsCount = mAdapter != null ? mAdapter.getContactsCount() : 0;
                                    ReportManagerAPI.debug(TAG, "rcs count: " + rcsCount);
                                    if (rcsCount < 1) {
                                        ReportManagerAPI.debug(TAG, "show center progress");
                                        // Hide no contacts
                                        View vContact = getView().findViewById(R.id.contacts_no_contacts_container);
                                        if (vContact != null && vContact.getVisibility() != View.GONE) {
                                            vContact.setVisibility(View.GONE);
                                        }

                                        // Hide the polling progress
                                        View vPollingProgress = getView().findViewById(R.id.contacts_polling_progress_container);
                                        ViewStub centerStub = (ViewStub) getView().findViewById(R.id.contacts_center_polling_progress_stub);

                                        // When not registered, the remaining count is unknown
                                        mPollingRemaining = ControlManager.getInstance().isRegistered() ? remaining : -1;
                                        boolean shouldAnimate = false;
                                        // The small wheel is hidden while the centered one is in
                                        // use.
                                        if (vPollingProgress != null && vPollingProgress.getVisibility() == View.VISIBLE) {
                                            vPollingProgress.setVisibility(View.GONE);
                                        }

                                        if (mPollingRemaining > 0) {
                                            // Avoid animating again when the animation already started
                                            if (centerStub != null && !mAnimatingFadeIn) {
                                                shouldAnimate = true;
                                                mAnimatingFadeIn = true;

                                                // Hide contact list
                                                if (getView() != null && getView().findViewById(R.id.contacts_list) != null) {
                                                    View list = getView().findViewById(R.id.contacts_list);
                                                    if (list != null) {
                                                        list.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            }

                                            // Inflating removes the ViewStub from the hierarchy,
                                            // so later lookups return null and the wheel is found
                                            // directly in the fragment's view.
                                            ProgressWheel progressWheel = (ProgressWheel) (centerStub != null ? centerStub.inflate() : getView()).findViewById(R.id.contacts_polling_center_wheel_progress);

                                            if (shouldAnimate) {
                                                ReportManagerAPI.debug(TAG, "start animating center progress");
                                                // Alpha goes from 0 to 1, rotation from 300 to 360
                                                // degrees, and the ProgressWheel size property from
                                                // 0.7 to 1.0, all together over 500 ms with
                                                // deceleration.
                                                ObjectAnimator anim = ObjectAnimator.ofFloat(progressWheel, "alpha", 0, 1);
                                                ObjectAnimator rotation = ObjectAnimator.ofFloat(progressWheel, "rotation", 300, 360);
                                                ObjectAnimator scale = ObjectAnimator.ofFloat(progressWheel, "size", 0.7f, 1.0f);

                                                AnimatorSet animSet = new AnimatorSet();
                                                animSet.setDuration(500);
                                                animSet.setInterpolator(new DecelerateInterpolator());
                                                animSet.playTogether(anim, rotation, scale);
                                                animSet.start();
                                            }

                                            int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                                            // Done in long arithmetic and truncated. For example,
                                            // total 200 and remaining 50 give (150 * 100) / 200 =
                                            // 75.
                                            int percent = (int) ((total - remaining) * 100 / total);
                                            progressWheel.setProgress(percent, 100, count);
                                            TextView labelView = (TextView) getView().findViewById(R.id.contacts_center_polling_label);
                                            // The center label is hidden while the centered wheel
                                            // shows progress.
                                            labelView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Contacts exist, so the centered wheel, if shown, is
                                        // removed and the list made visible. Remaining progress
                                        // then moves to the small wheel.
                                        final View vContainerCenter = getView().findViewById(R.id.contacts_polling_progress_container_center);
                                        ProgressWheel centerWheel = (ProgressWheel) getView().findViewById(R.id.contacts_polling_center_wheel_progress);
                                        ViewStub stub = (ViewStub) getView().findViewById(R.id.contacts_polling_progress_stub);

                                        // When not registered, the remaining count is unknown
                                        mPollingRemaining = ControlManager.getInstance().isRegistered() ? remaining : -1;

                                        // If the center wheel progress is still shown, hide it
                                        if (centerWheel != null && centerWheel.getVisibility() == View.VISIBLE && !mAnimatingFadeOut) {
                                            mAnimatingFadeOut = true;
                                            // Animate fade out and decrease of size
                                            ReportManagerAPI.debug(TAG, "center progress is visible, start hiding");

                                            int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                                            int percent = (int) ((total - remaining) * 100 / total);
                                            // The final percent and scanned text are shown before
                                            // the wheel fades.
                                            centerWheel.setProgress(percent, 100, count);

                                            updateScannedContacts(count, total, remaining);

                                            // Alpha goes from 1 to 0 and size from 1 to 0.3, over
                                            // 200 ms after a 200 ms delay. The container is hidden
                                            // and the list shown only when the animation ends.
                                            ObjectAnimator anim = ObjectAnimator.ofFloat(centerWheel, "alpha", 1, 0f);
                                            ObjectAnimator scale = ObjectAnimator.ofFloat(centerWheel, "size", 1, 0.3f);
                                            AnimatorSet animSet = new AnimatorSet();
                                            animSet.setStartDelay(200);
                                            animSet.setDuration(200);
                                            animSet.setInterpolator(new DecelerateInterpolator());
                                            animSet.playTogether(anim, scale);
                                            animSet.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    if (vContainerCenter != null) {
                                                        vContainerCenter.setVisibility(View.GONE);
                                                    }

                                                    // The view is looked up again because the animation
                                                    // ends later and the fragment may have lost its view
                                                    // by then.
                                                    if (getView() != null && getView().findViewById(R.id.contacts_list) != null) {
                                                        View vList = getView().findViewById(R.id.contacts_list);
                                                        if (vList != null) {
                                                            vList.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                            });
                                            animSet.start();
                                        } else {
                                            // Without animation, the same end state is applied at
                                            // once: center container gone, list visible.
                                            if (vContainerCenter != null) {
                                                vContainerCenter.setVisibility(View.GONE);
                                            }

                                            if (getView() != null && getView().findViewById(R.id.contacts_list) != null) {
                                                View vList = getView().findViewById(R.id.contacts_list);
                                                if (vList != null) {
                                                    vList.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }

                                        // The small wheel's stub is inflated on the first positive
                                        // count. Once the count drops to zero, the container is
                                        // hidden, but only if the stub was already inflated;
                                        // otherwise nothing was ever shown.
                                        if (mPollingRemaining > 0) {
                                            ProgressWheel progressWheel = (ProgressWheel) (stub != null ? stub.inflate() : getView()).findViewById(R.id.contacts_polling_wheel_progress);
                                            int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                                            int percent = (int) ((total - remaining) * 100 / total);
                                            progressWheel.setProgress(percent, 100, count);
                                            updateScannedContacts(count, total, remaining);
                                        } else if (stub == null) {
                                            View view = getView().findViewById(R.id.contacts_polling_progress_container);
                                            view.setVisibility(View.GONE);
                                        }
                                    }
                                } else {

                                    // Outside center mode the mode decides the content.
                                    // CAPABILITIES shows a percent on the small wheel; FCD hides
                                    // the wheel and shows a scanning label instead.
                                    ViewStub stub = (ViewStub) getView().findViewById(R.id.contacts_polling_progress_stub);

                                    // When not registered, the remaining count is unknown
                                    mPollingRemaining = ControlManager.getInstance().isRegistered() ? remaining : -1;
                                    if (mPollingRemaining > 0) {
                                        ProgressWheel progressWheel = (ProgressWheel) (stub != null ? stub.inflate() : getView()).findViewById(R.id.contacts_polling_wheel_progress);
                                        if (mode == ContactValues.PollingProgressMode.CAPABILITIES) {
                                            int count = mAdapter != null ? mAdapter.getContactsCount() : 0;
                                            int percent = (int) ((total - remaining) * 100 / total);
                                            progressWheel.setProgress(percent, 100, count);
                                            updateScannedContacts(count, total, remaining);
                                        } else if (mode == ContactValues.PollingProgressMode.FCD) {
                                            progressWheel.setVisibility(View.GONE);

                                            TextView labelView = (TextView) getView().findViewById(R.id.contacts_center_polling_label);
                                            labelView.setVisibility(View.VISIBLE);
                                            labelView.setText(R.string.setting_rescan_addressbook_scanning);
                                        }
                                    } else {
                                        // Hide polling progress if stub was already inflated
                                        if (stub == null) {
                                            // A null stub means the progress container was
                                            // inflated earlier, so it exists and can be hidden.
                                            getView().findViewById(R.id.contacts_polling_progress_container).setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // Re-checked after every update, because the new mPollingRemaining
                                // can switch an empty ANDROID_JOYN list between LOADING_CONTACTS
                                // and NO_CONTACTS.
                                checkNoContactsVisibility();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates the text with the total of capabilities to retrieve and the remaining number of capabilities to retrieve
     *
     * @param count     Number of RCS contacts
     * @param total     Number total of capabilities to retrieve
     * @param remaining Remaining number of capabilities to retrieve
     */
    private void updateScannedContacts(int count, long total, long remaining) {

        // Does nothing if the layout has no center label.
        if (getView() != null && getView().findViewById(R.id.contacts_center_polling_label) != null) {
            TextView progressText = (TextView) getView().findViewById(R.id.contacts_center_polling_label);
            // The string is chosen by contact count and scanned number, where scanned is total
            // minus remaining. Count 1 with 1 scanned uses _ss, count 1 with more scanned uses
            // _sp, and any other count uses _pp. For example, count 3 with 1 scanned gives _pp.
            if (count == 1 && total - remaining == 1) {
                progressText.setText(getString(R.string.contacts_looking_for_joyn_contacts_progress_ss, total - remaining));
            } else if (count == 1 && total - remaining > 1) {
                progressText.setText(getString(R.string.contacts_looking_for_joyn_contacts_progress_sp, total - remaining));
            } else {
                progressText.setText(getString(R.string.contacts_looking_for_joyn_contacts_progress_pp, total - remaining));
            }
        }
    }

    /**
     * Loads the polling progress based on the current contact list filter
     */
    private void loadPollingProgress() {
        // Asks the parent to start or resend the progress source that matches the mode. DISABLED
        // falls to the default branch and only logs.
        ContactValues.PollingProgressMode pollingMode = getPollingProgressMode();
        ReportManagerAPI.debug(TAG, "polling progress mode: " + pollingMode);
        ContactsListPagerFragment fragment = null;
        switch (pollingMode) {
            case CAPABILITIES:
                fragment = (ContactsListPagerFragment) getParentFragment();
                // Both cases cast the parent without a check, so this method assumes a
                // ContactsListPagerFragment parent.
                fragment.loadPollingProgress();
                break;
            case FCD:
                fragment = (ContactsListPagerFragment) getParentFragment();
                fragment.loadFCDPollingProgress();
                break;
            default:
                ReportManagerAPI.debug(TAG, "invalid polling mode");
                break;
        }
    }

    /**
     * Gets the current polling progress mode based on the contact list filter
     *
     * @return Polling progress mode
     */
    private ContactValues.PollingProgressMode getPollingProgressMode() {
        // DISABLED is returned for every filter except ANDROID_JOYN, and also when the
        // configuration has no polling progress.
        ContactValues.PollingProgressMode noProgress = ContactValues.PollingProgressMode.DISABLED;
        if (mListFilter == ContactsListFilter.ANDROID_JOYN) {
            // Check if polling progress is enabled
            if (!ConfigurationCache.INSTANCE.hasPollingProgress()) {
                return noProgress;
            }
            // The polling_progress_mode string is converted with DISABLED passed as the fallback
            // value.
            String mode = ModuleManager.getInstance().getStringArgument("Contacts", "polling_progress_mode");
            return Utils.stringToEnum(
                    ContactValues.PollingProgressMode.class,
                    mode,
                    noProgress);
        } else {
            return noProgress;
        }
    }

    @Override
    public ContactsListFilter getListFilter() {
        return mListFilter;
    }

    public ContactListData getListData() {
        // The list data is owned by the parent pager, so this works only while the parent is a
        // ContactsListPagerFragment.
        ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
        return fragment.getListData();
    }

    public AbsListView getListView() {
        // Returns null when the view is missing, so callers must handle that case.
        View view = getView();
        if (view == null)
            return null;
        return (AbsListView) view.findViewById(R.id.contacts_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.debug(TAG, "on activity result, request code: " + requestCode + " result code: " + resultCode);
        // Results other than RESULT_OK are dropped entirely, including unknown request codes,
        // which reach the superclass only on success.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 46:
                    // Code 46 is the request code that both invite pickers use.
                    handleInviteSettingResult(data);
                    break;

                case 35:
                    ReportManagerAPI.debug(TAG, "current list filter: " + mListFilter);
                    // Results for code 35 are acted on only by the basic home screen filter.
                    if (mListFilter == ContactsListFilter.ANDROID_BASIC_HOME_SCREEN) {
                        // Get the contacts
                        if (data.hasExtra("it.fastweb.tryllo.intent.extra.CONTACTS")) {
                            List<Contact> contacts = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.CONTACTS");

                            // Start setting the new favorite contacts
                            List<Long> ids = new ArrayList<>();
                            // Only the contact ids are collected. ContactManager then marks those
                            // contacts as starred in one call.
                            for (Contact entities : contacts) {
                                ids.add(entities.getId());
                            }
                            ContactManager.getInstance().setContactsStarred(ids);
                        }
                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    private void handleInviteSettingResult(Intent data) {
        // The phone number extra is checked first. A result that has neither extra does nothing.
        if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS")) {
            // Numbers are read as a HashSet of URI and sent with the invite SMS text through
            // SocialUtils.
            HashSet<URI> destNumbers = (HashSet<URI>) data.getExtras().get("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
            String sms = getString(R.string.social_invite_contact_sms);
            SocialUtils.startInviteSMS(getActivity(), destNumbers, sms);
        } else if (data.hasExtra("it.fastweb.tryllo.intent.extra.EMAILS")) {
            ArrayList<Email> destEmails = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EMAILS");

            // The address values are copied into the array the email intent expects. For example,
            // two picked emails give a two-element array, filled in list order.
            int i = 0;
            String[] to = new String[destEmails.size()];
            for (Email email : destEmails) {
                to[i++] = email.getValue();
            }
            Intent mail = IntentCreator.EmailAndSMS.openEmailSender(getActivity().getApplicationContext(), false,
                    getResources().getString(R.string.social_invite_contact_email_subject),
                    getResources().getString(R.string.social_invite_contact_email), null, to);
            // The email sender is started only if some activity can handle the intent; otherwise a
            // short toast tells the user the action cannot start.
            if (Utils.isIntentPresent(getActivity(), mail)) {
                startActivity(mail);
            } else {
                Toast.makeText(getActivity(), getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
