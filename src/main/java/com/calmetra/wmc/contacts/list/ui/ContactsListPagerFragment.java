/*
 * Runs the contacts screen as a ViewPager of contact-list pages. ContactsListPagesProvider picks
 * the pages from the list data in the fragment arguments, and the action bars, tablet header
 * controls, search field and an optional group-subject form follow the current page and list mode.
 * In the multi-pick modes, three concurrent sets hold the selected numbers, emails and contacts.
 * These sets are saved across recreation, pruned against the contact cache when contacts change,
 * and returned to the calling activity as a result intent when Done runs. onActivityCreated builds
 * the data, pages, operation buffer and views, and onResume and onPause subscribe and unsubscribe
 * the buffer and the two controllers. Contact and capability updates go to every child page
 * through getFragment, or wait in the operation buffer while pages are not ready.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ITabFragment;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.AppGuideValues;
import com.calmetra.wmc.appguide.IAppGuideCallback;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.TopicInputFormFragment;
import com.calmetra.wmc.components.CustomViewPager;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.ISimpleTextWatcher;
import com.calmetra.wmc.components.PagerTitleTabs;
import com.calmetra.wmc.components.RepeatSafeToast;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.draganddropgrid.DragDropRecycler;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileFragment;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment responsible for displaying pageable lists of contacts.
 */
@KeepProguard
public class ContactsListPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        ITabFragment, IAppGuideCallback, CapabilitiesControllerCallback, ContactsControllerCallback {

    /**
     * Bundle keys for the three selection sets. onSaveInstanceState writes a key only when its set
     * is non-empty, so handleSavedInstanceBundle checks containsKey before reading each one.
     */
    private static final String SAVE_BUNDLE_SELECTED_NUMBERS = "selected_numbers";
    private static final String SAVE_BUNDLE_SELECTED_EMAILS = "selected_emails";
    private static final String SAVE_BUNDLE_SELECTED_CONTACTS = "selected_contacts";

    private static final int MULTIPLE_PICKER_MIN_ITEMS = 1;
    private CustomViewPager mVpContactsList;
    private ContactsListPagerAdapter mAdapter;
    /**
     * Page descriptors in pager order. Their count sets the adapter size, the offscreen limit and
     * whether tabs or the tablet spinner are shown, and a pager position is an index into this
     * list.
     */
    private List<ContactsListPagesProvider.ContactsListPage> mPages;
    /**
     * Picker configuration read from the arguments: list mode, picker limit (-1 means no limit in
     * every check below), the subject display rule, preselected contacts and numbers, and
     * permanent numbers.
     */
    private ContactListData mData;
    /**
     * Holds contact-info and capability updates that could not be applied to the pages yet. It is
     * subscribed to this fragment in onResume and unsubscribed in onPause.
     */
    private ContactsListOperationBuffer mOperationBuffer;
    private AppGuideController mAppGuideController;
    /**
     * Makes sure the multi-file-share warning toast in refreshNavigationActionBarForNumbers
     * appears at most once for this fragment instance.
     */
    private boolean mIsUserInformedMultiShare = false;
    /**
     * The selection sets are backed by ConcurrentHashMap, so they can be iterated while entries
     * are removed (refreshSelectedPhoneNumbers uses it.remove) without
     * ConcurrentModificationException. refreshSelectedEmails and refreshSelectedContacts swap in a
     * new set instead of editing in place.
     */
    private Set<PhoneNumber> mNumbersSelected = Collections.newSetFromMap(new ConcurrentHashMap<PhoneNumber, Boolean>());
    private Set<Email> mEmailsSelected = Collections.newSetFromMap(new ConcurrentHashMap<Email, Boolean>());
    private Set<Contact> mContactsSelected = Collections.newSetFromMap(new ConcurrentHashMap<Contact, Boolean>());
    /**
     * Page filters from the arguments. The selection refresh methods check it for ANDROID_NON_RCS
     * so that RCS entries are dropped from a non-RCS picker.
     */
    private HashSet<ContactValues.ContactsListFilter> mFilters;
    /**
     * Both controllers are created in the constructor with this fragment as their callback.
     * onPause pauses them, and onResume resumes them and reports whether changes arrived in
     * between.
     */
    private ContactsController mContactsController;
    private CapabilitiesController mCapabilitiesController;

    /**
     * The controllers are built before the fragment is attached. They only start delivering
     * through the callback interfaces once onResume resumes them.
     */
    public ContactsListPagerFragment() {
        TAG = "ContactsListPagerFragment";
        mContactsController = new ContactsController(this);
        mCapabilitiesController = new CapabilitiesController(this);
    }

    /**
     * Hands the launching intent to setArguments. onActivityCreated later reads the list data and
     * the page filter set back from getArguments().
     */
    public static ContactsListPagerFragment newInstance(Intent intent) {
        ContactsListPagerFragment fragment = new ContactsListPagerFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        return inflater.inflate(R.layout.contacts_list_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onActivityCreated...");
        // Lets the activity follow the device orientation while this list is shown, whatever
        // orientation an earlier screen requested.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Bundle arguments = getArguments();
        // With missing or empty arguments, the list uses a default ContactListData from the
        // builder. The filter set is read only when arguments are present.
        if (arguments != null && !arguments.isEmpty()) {
            mData = (ContactListData) arguments.getParcelable("it.fastweb.tryllo.intent.extra.CONTACT_LIST_DATA");
            mFilters = (HashSet<ContactValues.ContactsListFilter>) arguments.getSerializable("it.fastweb.tryllo.intent.extra.CONTACT_PICKER_PAGES");
        } else
            mData = new ContactListData.Builder().build();

        // Seeds the selection with the preselected numbers plus the permanent ones. Permanent
        // numbers stay in mNumbersSelected but cannot be toggled. They are also skipped when
        // pruning, left out of the result URIs and subtracted when deciding whether Done is
        // available.
        mNumbersSelected.addAll(mData.getSelectedNumbers());

        mNumbersSelected.addAll(mData.getPermanentSelectedNumbers());

        mContactsSelected.addAll(mData.getSelectedContacts());

        // The pages must exist before setUIComponents, because the adapter count, the tabs and
        // getCurrentPage all read mPages.
        mPages = ContactsListPagesProvider.getPages(mData, arguments);

        // The buffer, the app guide controller and the views are built only while an activity is
        // attached. onResume and onPause later call mOperationBuffer and mAppGuideController
        // directly.
        if (getActivity() != null) {
            mOperationBuffer = new ContactsListOperationBuffer();
            mAppGuideController = new AppGuideController(this, getView());
            setUIComponents();
        }

        // Runs after the UI is set up, because restoring a selection ends in refreshSelectedItems,
        // which updates the navigation action bar.
        handleSavedInstanceBundle(savedInstanceState);
    }

    /**
     * Restores only in the three multi-pick modes. Saved arrays are merged into sets already
     * seeded from mData, so the result is a union: saved {A,B} plus preselected {B,C} gives
     * {A,B,C}. If any key was present, refreshSelectedItems then prunes entries whose contacts no
     * longer exist in the cache.
     */
    private void handleSavedInstanceBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ReportManagerAPI.debug(TAG, "handleSavedInstanceBundle()");
            ContactValues.ContactsListMode mode = this.mData.getListMode();
            if (mode == ContactValues.ContactsListMode.PICK_MULTI_EMAIL || mode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER || mode == ContactValues.ContactsListMode.PICK_MULTI_CONTACT) {
                boolean hasChanges = false;
                if (savedInstanceState.containsKey(SAVE_BUNDLE_SELECTED_NUMBERS)) {
                    Parcelable[] array = savedInstanceState.getParcelableArray(SAVE_BUNDLE_SELECTED_NUMBERS);
                    Utils.addArrayToCollection(mNumbersSelected, array);
                    hasChanges = true;
                }
                if (savedInstanceState.containsKey(SAVE_BUNDLE_SELECTED_EMAILS)) {
                    Parcelable[] array = savedInstanceState.getParcelableArray(SAVE_BUNDLE_SELECTED_EMAILS);
                    Utils.addArrayToCollection(mEmailsSelected, array);
                    hasChanges = true;
                }
                if (savedInstanceState.containsKey(SAVE_BUNDLE_SELECTED_CONTACTS)) {
                    Parcelable[] array = savedInstanceState.getParcelableArray(SAVE_BUNDLE_SELECTED_CONTACTS);
                    Utils.addArrayToCollection(mContactsSelected, array);
                    hasChanges = true;
                }
                if (hasChanges) {
                    refreshSelectedItems();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes the buffer first, so updates scheduled while paused can reach the pages
        // before the refreshes below run.
        mOperationBuffer.subscribeChanges(this);

        // In blocked-contacts mode the pages always refresh on resume, without asking the
        // controllers whether anything changed.
        if (mData.getListMode() == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            onContactsChanged();
        } else {
            // Both resume() calls run before either result is tested, so both controllers
            // resubscribe even when contacts changed. A contacts change triggers a full refresh,
            // which makes the separate capability refresh unnecessary, so capabilities are
            // refreshed only on their own.
            boolean contactsChanged = mContactsController.resume();
            boolean capsChanged = mCapabilitiesController.resume();
            if (contactsChanged) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Changes occured since last unsubscribe. Contacts list will be refreshed");
                onContactsChanged();
            } else if (capsChanged) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Capability updates occured since last unsubscribe. Contacts list will be refreshed");
                refreshCapabilities();
            }
        }

        // Runs last, after any refresh, so the guide anchor lookup sees the current page content.
        resumeAppGuide();
    }

    /**
     * Writes each non-empty selection as a Parcelable array. The elements must be Parcelable,
     * because toArray into a Parcelable[] would otherwise throw ArrayStoreException.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mNumbersSelected.size() > 0) {
            Parcelable[] array = mNumbersSelected.toArray(new Parcelable[mNumbersSelected.size()]);
            outState.putParcelableArray(SAVE_BUNDLE_SELECTED_NUMBERS, array);
        }
        if (mEmailsSelected.size() > 0) {
            Parcelable[] array = mEmailsSelected.toArray(new Parcelable[mEmailsSelected.size()]);
            outState.putParcelableArray(SAVE_BUNDLE_SELECTED_EMAILS, array);
        }
        if (mContactsSelected.size() > 0) {
            Parcelable[] array = mContactsSelected.toArray(new Parcelable[mContactsSelected.size()]);
            outState.putParcelableArray(SAVE_BUNDLE_SELECTED_CONTACTS, array);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onPause...");
        // Undoes the onResume subscriptions, so pages and controllers stop receiving updates while
        // paused. onResume then learns from the resume() results whether it must refresh.
        mOperationBuffer.unsubscribe();
        mAppGuideController.pause();
        mContactsController.pause();
        mCapabilitiesController.pause();

        // Reads the configured starting page, with LAST_SEEN_PAGE passed to stringToEnum as the
        // default. The current pager position is stored only under that setting, and
        // getLastContactsPageSeen reads it back.
        ContactValues.ContactsStartingPageFilter contactsStartingPageFilter = Utils.stringToEnum(ContactValues.ContactsStartingPageFilter.class, ModuleManager.getInstance().getStringArgument("Contacts", "contact_starting_page"), ContactValues.ContactsStartingPageFilter.LAST_SEEN_PAGE);

        if (contactsStartingPageFilter == ContactValues.ContactsStartingPageFilter.LAST_SEEN_PAGE) {
            ViewPager vpContactsList = (ViewPager) getView().findViewById(R.id.vp_contacts_list);
            Preferences.setLastContactsPageSeen(vpContactsList.getCurrentItem());
        }
        // Drops the soft keyboard before the screen leaves the foreground, whichever search UI is
        // in use.
        hideSearchKeyboard();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refresh App Guides
        if (getView() != null) {
            // Waits for the next global layout so that app guide anchors are measured in the new
            // configuration. The listener removes itself first, so it fires only once per
            // configuration change.
            ViewTreeObserver vto = getView().getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilityUtils.removeOnGlobalLayoutListener(getView().getViewTreeObserver(), this);
                    resumeAppGuide();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Dismiss App Guides if already visible
        mAppGuideController.destroy();
        super.onDestroyView();
    }

    @Override
    public void handleExternalActions(String action, Bundle extras) {
        super.handleExternalActions(action, extras);

        // Opens the profile dialog for the contact id in the extras. A missing id reaches
        // showProfileDialog as -1.
        if ("it.fastweb.tryllo.intent.action.SHOW_CONTACT_PROFILE".equals(action)) {
            long contactId = extras.getLong("it.fastweb.tryllo.intent.extra.CONTACT_ID", -1);
            showProfileDialog(contactId);
        }
    }

    @Override
    public boolean canGoBack() {
        // Always answers false, whatever the pager or search state.
        return false;
    }

    private void setUIComponents() {
        // The adapter is reused if it already exists. It uses the child fragment manager, so the
        // page fragments are nested in this fragment.
        if (mAdapter == null)
            mAdapter = new ContactsListPagerAdapter(getChildFragmentManager());

        mVpContactsList = (CustomViewPager) getView().findViewById(R.id.vp_contacts_list);
        // Keeps every page alive offscreen. The fan-out loops over getFragment(i) depend on this
        // to reach pages that are not visible; without it, updates for distant pages would fall to
        // the buffer or be lost.
        mVpContactsList.setOffscreenPageLimit(mAdapter.getCount());
        mVpContactsList.setAdapter(mAdapter);
        // Swiping is disabled on tablets, where pages change through the spinner dialog instead.
        mVpContactsList.setAllowSwipe(!DeviceUtils.isTablet());
        mVpContactsList.addOnPageChangeListener(this);

        if (!DeviceUtils.isTablet()) {
            PagerTitleTabs pagerTabsStrip = (PagerTitleTabs) getView().findViewById(R.id.tabs);

            // Hides the tab strip for a single page. Otherwise it adds one tab per page and passes
            // the page count to each tab.
            if (mPages.size() <= 1) {
                pagerTabsStrip.setVisibility(View.GONE);
            } else {
                pagerTabsStrip.setViewPager(mVpContactsList);
                for (ContactsListPagesProvider.ContactsListPage page : mPages) {
                    pagerTabsStrip.addTab(page.title, mPages.size());
                }
            }
        }

        setTopicInputForm();

        // The starting page is set before the device-specific setup, because the action checks
        // there read getCurrentPage.
        setVpItem(getLastPage());

        if (!DeviceUtils.isTablet()) {
            setPhoneUI();
        } else {
            setTabletUI();
        }
    }

    /**
     * Decides whether the group-subject form is shown. It is never shown on the group-chat page or
     * under SHOW_SUBJECT_NEVER, and always shown under SHOW_SUBJECT_ALWAYS. Any other value acts
     * as a minimum count of selected numbers, each of which must have RCSe capabilities. Example:
     * with value 2 and numbers {A,B}, the form shows only if both A and B report RCSe. A missing
     * capability record counts as not RCS.
     */
    private boolean showSubject() {
        if (mData.getShowSubject() != ContactListData.SHOW_SUBJECT_NEVER && getCurrentPage().getType() != ContactValues.ContactsListFilter.ANDROID_GROUP_CHAT) {
            if (mData.getShowSubject() == ContactListData.SHOW_SUBJECT_ALWAYS) {
                return true;
            } else if (mNumbersSelected.size() >= mData.getShowSubject()) {
                // Check if all numbers are rcs enabled
                for (PhoneNumber number : mNumbersSelected) {
                    Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
                    if (capabilities == null || !capabilities.isRCSe()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows or hides the subject form and returns true only when it is shown. The form fragment is
     * created on first need with the configured subject length limit and reused afterwards. When
     * the form is hidden, its keyboards are dismissed first so no input stays open over a gone
     * view.
     */
    private boolean setTopicInputForm() {
        boolean result = false;
        View inputFormView = getInputFormView();
        if (inputFormView != null) {
            if (showSubject()) {
                TopicInputFormFragment topicInputFormFragment = getTopicInputFormFragment();
                if (topicInputFormFragment == null) {
                    setTopicInputFormFragment(
                            getString(R.string.group_chat_subject),
                            mData.getSubject(),
                            ConfigurationCache.INSTANCE.getGroupChatSubjectLimit()
                    );
                    inputFormView.setVisibility(View.VISIBLE);
                } else {
                    if (inputFormView.getVisibility() != View.VISIBLE) {
                        inputFormView.setVisibility(View.VISIBLE);
                    }
                }
                result = true;
            } else {
                if (inputFormView.getVisibility() == View.VISIBLE) {
                    TopicInputFormFragment topicInputFormFragment = getTopicInputFormFragment();
                    if (topicInputFormFragment != null) {
                        topicInputFormFragment.hideKeyboards();
                    }
                    inputFormView.setVisibility(View.GONE);
                }
            }
        }
        return result;
    }

    private TopicInputFormFragment setTopicInputFormFragment(String subject, String hint, int topicLimit) {
        // The form is configured with emoticons and the emoticon grid, without a topic counter,
        // and with the given topic, limit and hint.
        TopicInputFormFragment fragment =
                TopicInputFormFragment.newInstance(
                        new TopicInputFormFragment.TopicInputFormParamsBuilder().hasEmoticons(true).hasEmoticonsGrid(true).hasTopicCounter(false)
                                .showTopicInputForm(true).setTopic(subject).setTopicLimit(topicLimit).setTopicHint(hint)
                );
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fv_contacts_input_form, fragment)
                .commit();
        // Flushes the commit right away, so getTopicInputFormFragment finds the new fragment by
        // container id without waiting for the asynchronous transaction.
        executePendingTransactions(getChildFragmentManager());
        return fragment;
    }

    private TopicInputFormFragment getTopicInputFormFragment() {
        return (TopicInputFormFragment) getChildFragmentManager().findFragmentById(R.id.fv_contacts_input_form);
    }

    private View getInputFormView() {
        return getView().findViewById(R.id.fv_contacts_input_form);
    }

    /**
     * Inflates a new search view on each call and wires a new delayed watcher to its text field.
     * The watcher is also stored as the field's tag. With a null root, LayoutInflater ignores the
     * attach flag and returns the inflated layout itself.
     */
    private View getSearchView() {
        View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.searchview, null, true);
        EditText etSearchText = (EditText) searchView.findViewById(R.id.searchview_edittext);
        ImageView ivSearchCancel = (ImageView) searchView.findViewById(R.id.searchview_cancel);
        DelayedTextWatcher textWatcher = getSearchTextWatcher();
        etSearchText.setTag(textWatcher);
        textWatcher.setListener(etSearchText);

        ivSearchCancel.setOnClickListener(getSearchCancelOnClickListener());

        return searchView;
    }

    /**
     * Hide the keyboard regardless of whether the search field is being used.
     */
    protected void hideSearchKeyboard() {
        if (DeviceUtils.isTablet()) {
            EditText searchField = (EditText) getActivity().findViewById(R.id.et_contacts_tablet_search);
            Utils.hideKeyboard(searchField);
        } else {
            ViewStub searchActionbarStub = (ViewStub) getActivity().findViewById(R.id.vsSearchActionBar);
            if (searchActionbarStub != null) {
                Utils.hideKeyboard(getActivity());
            } else {
                ActionBar searchActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts_search);
                if (searchActionbar.getCustomView() != null) {
                    Utils.hideKeyboard(searchActionbar.getCustomView());
                }
            }
        }
    }

    private int getLastPage() {
        // Blocked-contacts mode always opens on page 0. Other modes use the configured or
        // remembered starting page.
        return mData.getListMode() != ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS ? getLastContactsPageSeen() : 0;
    }

    /**
     * Any starting-page setting other than LAST_SEEN_PAGE maps directly to the page of that type.
     * Under LAST_SEEN_PAGE, a stored -1 means no page was recorded yet, and the ANDROID_JOYN page
     * is used; otherwise the stored position is returned.
     */
    private int getLastContactsPageSeen() {
        ContactValues.ContactsStartingPageFilter contactsStartingPageFilter = Utils.stringToEnum(ContactValues.ContactsStartingPageFilter.class, ModuleManager.getInstance().getStringArgument("Contacts", "contact_starting_page"), ContactValues.ContactsStartingPageFilter.LAST_SEEN_PAGE);
        if (contactsStartingPageFilter != ContactValues.ContactsStartingPageFilter.LAST_SEEN_PAGE) {
            return getContactsPagePosition(contactsStartingPageFilter);
        }

        return Preferences.getLastContactsPageSeen() == -1 ? getContactsPagePosition(ContactValues.ContactsStartingPageFilter.ANDROID_JOYN) : Preferences.getLastContactsPageSeen();
    }

    /**
     * Matches pages against the starting-page filter by enum constant name, because the two are
     * different enum types. A page of type X matches filter X. When nothing matches, page 0 is
     * used.
     */
    private int getContactsPagePosition(ContactValues.ContactsStartingPageFilter filter) {
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getType().name().equals(filter.name())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Blocks page changes while a search is open. On tablets the spinner hides when blocked or
     * when there are fewer than two pages. On phones swiping is disabled and the tab strip hides
     * when blocked or when there is only one page.
     */
    private void blockPageChange(boolean block) {
        if (getView() != null) {
            if (DeviceUtils.isTablet()) {
                getView().findViewById(R.id.contacts_tablet_spinner).setVisibility(
                        block || mPages.size() < 2 ? View.GONE : View.VISIBLE
                );
            } else {
                mVpContactsList.setAllowSwipe(!block);
                getView().findViewById(R.id.tabs).setVisibility(
                        block || mPages.size() == 1 ? View.GONE : View.VISIBLE
                );
            }
        }
    }

    private void setPhoneUI() {
        addNavActionbar();
        addContactsActionbar();

        // Hides the tab strip again for fewer than two pages, since phone setup can run without
        // the branch in setUIComponents having hidden it.
        if (mPages.size() < 2)
            getView().findViewById(R.id.tabs).setVisibility(View.GONE);
    }

    private void setTabletUI() {
        // The tablet subheader back control executes the Done action built for the current
        // selection, not a plain back navigation.
        getView().findViewById(R.id.vTabletSubheaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplySelectionAction().getAction().execute();
            }
        });

        addSpinnerForTablet();

        setTabletActions();

        // In blocked-contacts mode the left shadow is made invisible, keeping its space, when that
        // view exists in the layout.
        if (mData.getListMode() == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            View leftShadow = getView().findViewById(R.id.left_shadow);
            if (leftShadow != null) {
                leftShadow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on setup and on every page change. Clearing the search box first keeps a query from one
     * page from carrying over to the newly selected page before search availability is checked
     * again.
     */
    private void setTabletActions() {
        clearSearchBox();

        addSearchForTablet();
        addAddContactForTablet();
        addAddToFavouritesForTablet();
    }

    /**
     * The tablet spinner shows the current page title. Tapping it opens a submenu dialog listing
     * every page, anchored at the spinner's horizontal screen position when that is positive. The
     * current page gets a state row whose action only dismisses the dialog. The other rows switch
     * pages through getDialogAction.
     */
    private void addSpinnerForTablet() {
        final TextView tabletSpinner = (TextView) getView().findViewById(R.id.contacts_tablet_spinner);

        if (mPages.size() < 2) {
            tabletSpinner.setVisibility(View.GONE);
        } else {
            tabletSpinner.setText(getCurrentPage().title);
            tabletSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SUBMENU, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Contact spinner")
                            .persistent(false)
                            .setChoiceMode(3)
                            .setDialogOnTop(true)
                            .setDialogOnLeft(true)
                            .setTextStyle(Typeface.BOLD, TextUtils.TruncateAt.END);
                    int[] loc = new int[2];
                    tabletSpinner.getLocationOnScreen(loc);

                    ContactsListPagesProvider.ContactsListPage selectedPage = getCurrentPage();

                    if (loc[0] > 0) {
                        builder.setOffsetLeft(loc[0]);
                    }
                    for (ContactsListPagesProvider.ContactsListPage page : mPages) {
                        // Compares pages by enum ordinal to find the entry for the page currently
                        // shown.
                        if (selectedPage.type.ordinal() == page.type.ordinal()) {
                            builder.addItem(page.title, 0, getActiveDialogAction(), CustomDialogMenuAdapter.RowTypes.ROW_STATE, false);
                        } else {
                            builder.addItem(page.title, getDialogAction(page.type));
                        }
                    }
                    builder.setDismissAction(new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    });
                    DialogManager.createDialog(builder.build());
                }
            });
        }
    }

    /**
     * Guards the pager position against the page list size, falling back to page 0. For example, a
     * stored last page of 3 with only 2 pages still returns a valid page.
     */
    private ContactsListPagesProvider.ContactsListPage getCurrentPage() {
        int i = mVpContactsList.getCurrentItem() < mPages.size() ? mVpContactsList.getCurrentItem() : 0;
        return mPages.get(i);
    }

    private ICustomDialogAction getActiveDialogAction() {
        ICustomDialogAction action = new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        };
        return action;
    }

    /**
     * The page index is resolved when the row is tapped. An index of -1 (type no longer present)
     * is ignored after the dialog closes; otherwise the pager jumps without animation and the
     * spinner text follows.
     */
    private ICustomDialogAction getDialogAction(final ContactValues.ContactsListFilter filter) {
        ICustomDialogAction action = new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                int pageIndex = getPageIndex(filter);

                if (pageIndex >= 0) {
                    setVpItem(pageIndex);
                    TextView tabletSpinner = (TextView) getView().findViewById(R.id.contacts_tablet_spinner);
                    tabletSpinner.setText(mPages.get(pageIndex).title);
                }
            }
        };
        return action;
    }

    /**
     * Returns the index of the first page whose type equals the filter, or -1 when none does.
     */
    private int getPageIndex(ContactValues.ContactsListFilter filter) {
        int pageIndex = -1;
        for (int i = 0; i < mPages.size(); i++) {
            if (filter.equals(mPages.get(i).type)) {
                pageIndex = i;
                break;
            }
        }
        return pageIndex;
    }

    /**
     * Updates the tablet inline search field. When search is available, the field is shown, a new
     * watcher is attached and any active filter is cleared. When search is not available but text
     * is present, the field is hidden only if the current page is missing or is the favorites
     * page. When search is not available and the field is empty, it is hidden.
     */
    private void addSearchForTablet() {
        if (getView() != null) {
            final EditText searchField = (EditText) getView().findViewById(R.id.et_contacts_tablet_search);

            if (hasSearchAction()) {
                searchField.setVisibility(View.VISIBLE);

                getSearchTextWatcher().setListener(searchField);
                clearSearchFilter();
            } else if (!TextUtils.isEmpty(searchField.getText())) {
                IContactsListFragment frag = getCurrentFragment();
                if (frag == null || frag instanceof FavoriteContactsListFragment) {
                    searchField.setVisibility(View.GONE);
                }
            } else {
                searchField.setVisibility(View.GONE);
            }
        }
    }

    private void clearSearchBox() {
        if (getView() != null) {
            EditText searchField = (EditText) getView().findViewById(R.id.et_contacts_tablet_search);
            if (searchField != null) {
                searchField.setText("");
            }
        }
    }

    private void addAddContactForTablet() {
        View addContactButton = getView().findViewById(R.id.b_contacts_tablet_add_contact);
        // The tablet add-contact button checks the WRITE_CONTACTS permission when the data source
        // is the Android address book. Without the permission it shows the permission-failed
        // message instead of opening the contact editor.
        if (hasAddContactAction()) {
            addContactButton.setVisibility(View.VISIBLE);
            addContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID && !PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                        PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.WRITE_CONTACTS);
                    } else {
                        ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addContact(getActivity()));
                    }
                }
            });
        } else {
            addContactButton.setVisibility(View.GONE);
        }
    }

    private void addAddToFavouritesForTablet() {
        View addToFavouritesButton = getView().findViewById(R.id.b_contacts_tablet_add_to_favourites);
        if (hasAddToFavourites()) {
            addToFavouritesButton.setVisibility(View.VISIBLE);
            addToFavouritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the add-to-favorites request only when the current page is the
                    // favorites fragment.
                    int i = mVpContactsList.getCurrentItem();
                    IContactsListFragment frag = getFragment(i);
                    if (frag != null && frag instanceof FavoriteContactsListFragment) {
                        ((FavoriteContactsListFragment) frag).onAddToFavoriteAction();
                    }
                }
            });
        } else {
            addToFavouritesButton.setVisibility(View.GONE);
        }
    }

    private void addNavActionbar() {
        // Returns early when the fragment is detached, since the navigation bar lives in the
        // activity layout.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.ab_navigation);
        if (navActionbar != null) {
            navActionbar.setDisplayOptions(35);
            // The back action's title is set from the picker title, the blocked-list title or the
            // themed contacts title, as resolved by getNavActionBarTitle.
            navActionbar.setBackAction(getBackAction(getNavActionBarTitle()));

            ContactValues.ContactsListMode mode = mData.getListMode();
            switch (mode) {
                // The single-number picker gets an extra action for typing a number that is not in
                // the list.
                case PICK_PHONE_NUMBER:
                    ActionBar.ActionsTransaction transactionNumber = navActionbar.newActionsTransaction();
                    transactionNumber.addAction(getSendMessageToOtherNumber());
                    transactionNumber.commit();
                    break;
                case ADDRESS_BOOK:
                case MANAGE_BLOCKED_CONTACTS:
                case PICK_ALL_CHAT:
                case PICK_CONTACT:
                case PICK_EMAIL:
                    break;
                // Multi-pick modes get a search action only while the subject form is visible,
                // since the contacts action bar is hidden then, plus the Done action. The title is
                // then recomputed for the kind of item being picked.
                case PICK_MULTI_PHONE_NUMBER:
                case PICK_MULTI_CONTACT:
                case PICK_MULTI_EMAIL:
                    ActionBar.ActionsTransaction transaction = navActionbar.newActionsTransaction();
                    if (showSubject()) {
                        transaction.addAction(getSetSearchFilterAction(true));
                    }
                    transaction.addAction(getApplySelectionAction());
                    transaction.commit();

                    if (mode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER) {
                        refreshNavigationActionBarForNumbers(false);
                    } else if (mode == ContactValues.ContactsListMode.PICK_MULTI_CONTACT) {
                        refreshNavigationActionBarForContacts();
                    } else {
                        refreshNavigationActionBarForEmails();
                    }
                    break;
                default:
                    ReportManagerAPI.warn(TAG, "Unsupported mode: " + mode);
                    break;
            }
        }
    }

    private String getNavActionBarTitle() {
        // Precedence: an explicit picker title first, then the blocked-list title in that mode,
        // then the theme's contacts title.
        return !TextUtils.isEmpty(mData.getPickerTitle()) ? mData.getPickerTitle() : (mData.getListMode() == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS ? getString(R.string.setting_blocklist_title) : getString(BaseActivity.getAttributeId(R.attr.actionBarContactsText)));
    }

    private void setVpItem(int position) {
        // Jumps without a scroll animation.
        mVpContactsList.setCurrentItem(position, false);
    }

    private Action getBackAction(String title) {
        return new Action("Back")
                .setTitle(title)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Finishes the activity without setting a result here, so the caller gets
                        // whatever result was set earlier, if any.
                        getActivity().finish();
                    }
                });
    }

    private void addContactsActionbar() {
        ActionBar contactsActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts);

        if (contactsActionbar != null) {
            // Refreshes the subject form first, because its visibility decides below whether the
            // contacts bar is shown.
            setTopicInputForm();
            contactsActionbar.setDisplayOptions(40);

            // The contacts bar hides when the page offers no add, search or favorites action, and
            // also while the subject form is shown. Otherwise its right-hand and left-hand actions
            // are rebuilt from scratch, and the bar stays visible only if at least one action
            // survived.
            if (!hasAddContactAction() && !hasSearchAction() && !hasAddToFavourites()) {
                contactsActionbar.setVisibility(View.GONE);
            } else {
                if (showSubject()) {
                    contactsActionbar.setVisibility(View.GONE);
                } else {
                    ActionBar.ActionsTransaction transaction = contactsActionbar.newActionsTransaction();
                    ActionBar.ActionsTransaction transactionLeft = contactsActionbar.newActionsLeftTransaction();
                    transaction.removeAllActions();
                    transactionLeft.removeAllActions();

                    if (hasAddContactAction()) {
                        transaction.addAction(getAddContactAction());
                    }

                    if (hasAddToFavourites()) {
                        transaction.addAction(getAddToFavorites());
                    }

                    if (hasSearchAction()) {
                        transactionLeft.addAction(getSetSearchFilterAction(false));
                    }

                    transaction.commit();
                    transactionLeft.commit();

                    boolean hasActions = contactsActionbar.getActionsCount() > 0;
                    contactsActionbar.setVisibility(!hasActions ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    public boolean hasAddContactAction() {
        // Requires the add-contact module flag, address-book mode and a current page other than
        // the favorites page.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "add_contact_enabled") && mData.getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK && getCurrentPage().type != ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN;
    }

    private boolean hasSearchAction() {
        // Search needs both the module flag and a non-favorites current page that has at least one
        // entry.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "search_contacts_enabled") && isActionSearchEnabled();
    }

    private boolean hasAddToFavourites() {
        // Add-to-favorites is offered only on the favorites page in address-book mode, the exact
        // opposite of the page condition for add-contact.
        return mData.getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK && getCurrentPage().type == ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN;
    }

    private Action getAddContactAction() {
        return new Action("Add contact")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAddUserIcon))
                .setTitle(R.string.contacts_list_add_contact)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Same permission gate as the tablet add-contact button: with the Android
                        // data source and no WRITE_CONTACTS permission, the failure message is
                        // shown instead of the editor.
                        if (Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID && !PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.WRITE_CONTACTS);
                        } else {
                            ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addContact(getActivity()));
                        }
                    }
                });
    }

    private Action getAddToFavorites() {
        return new Action("Add to favorites")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAddToFavouritesIcon))
                .setTitle(R.string.contacts_list_add_to_favourites)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        int i = mVpContactsList.getCurrentItem();
                        IContactsListFragment frag = getFragment(i);
                        // The cast is guarded by the page's list filter, not by instanceof. It
                        // relies on the favorites filter being reported only by
                        // FavoriteContactsListFragment.
                        if (frag != null && frag.getListFilter() == ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN) {
                            ((FavoriteContactsListFragment) frag).onAddToFavoriteAction();
                        }
                    }
                });
    }

    /**
     * Opening search blocks page changes and hides the progress container, the subject form and
     * the contacts bar. The search bar is then shown with a new search view and the keyboard is
     * focused on its text field. The top variant only changes the icon.
     */
    private Action getSetSearchFilterAction(final boolean topActionBar) {
        return new Action("Search")
                .setIcon(BaseActivity.getAttributeId(topActionBar ? R.attr.actionBarSearchIconTop : R.attr.actionBarSearchIcon))
                .setTitle(R.string.contacts_list_search)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        blockPageChange(true);

                        View progressContainer = getView().findViewById(R.id.ll_progress_container);
                        if (progressContainer != null) {
                            progressContainer.setVisibility(View.GONE);
                        }

                        getInputFormView().setVisibility(View.GONE);

                        // Hide the existing action bar.
                        ActionBar contactsActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts);
                        contactsActionbar.setVisibility(View.GONE);

                        ActionBar bar;
                        ViewStub searchActionbarStub = (ViewStub) getActivity().findViewById(R.id.vsSearchActionBar);
                        // ViewStub.inflate replaces the stub in the hierarchy, so the stub is
                        // found only on the first search. Later searches look up the already
                        // inflated bar by its id. The same stub test tells hideSearchKeyboard,
                        // clearSearchFilter and isSearchActive whether search was ever opened.
                        if (searchActionbarStub != null) {
                            // Inflate the new one.
                            bar = (ActionBar) searchActionbarStub.inflate();

                        } else {
                            bar = (ActionBar) getActivity().findViewById(R.id.ab_contacts_search);
                        }

                        bar.setDisplayOptions(64);
                        bar.setCustomView(getSearchView());
                        bar.setVisibility(View.VISIBLE);

                        Utils.showKeyboard(bar.getCustomView().findViewById(R.id.searchview_edittext));
                    }
                });
    }

    private Action getSendMessageToOtherNumber() {
        // Opens an input dialog for a typed number. An empty entry shows a warning toast and an
        // invalid number shows an error toast, and in both cases the dialog stays open. A valid
        // number dismisses the dialog and finishes the activity with a single-number picker
        // result.
        return new Action("Search")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAddIcon))
                .setTitle(R.string.dialog_send_message_title)
                .setAction(new Action.IAction() {

                    @Override
                    public void execute() {
                        DialogParams params = new DialogParams.Builder(
                                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("Send Message")
                                .title(getString(R.string.dialog_send_message_title))
                                .icon(BaseActivity.getAttributeId(R.attr.customDialogSendMessage))
                                .viewType(DialogParams.ViewType.INPUT_NUMBER)
                                .addButton(
                                        getString(R.string.dialog_ok),
                                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                        new ICustomDialogAction() {

                                            @Override
                                            public void onSelection(DialogFragment dialog) {
                                                String phoneNumber =
                                                        ((CustomButtonDialog) dialog).getEditTextValue();

                                                if (TextUtils.isEmpty(phoneNumber)) {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(R.string.dialog_msisdn_warn),
                                                            Toast.LENGTH_SHORT).show();

                                                } else if (PhoneNumberUtils.isValidNumber(phoneNumber)) {
                                                    DialogManager.dismissDialog(dialog);
                                                    Intent result = IntentCreator.Contacts.phoneNumberPickerResult(new URI(phoneNumber));

                                                    getActivity().setResult(Activity.RESULT_OK, result);
                                                    getActivity().finish();

                                                } else {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(
                                                                    R.string.contacts_invalid_phone_number_action_cannot_be_started),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                .addButton(
                                        getString(R.string.dialog_cancel),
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
                });
    }

    /**
     * Search applies only to a list page with entries. It is never offered on favorites or when
     * the current page is missing.
     */
    private boolean isActionSearchEnabled() {
        IContactsListFragment currentFragment = getCurrentFragment();
        return currentFragment != null && !(currentFragment instanceof FavoriteContactsListFragment) && currentFragment.getEntriesCount() > 0;
    }

    /**
     * Called to update search availability, for example after page contents change. On tablets it
     * re-evaluates the inline field. On phones it does nothing while detached or invisible. The
     * contacts bar is shown only when neither the subject form nor a search is active, a page
     * exists and favorites are not being dragged; only its left-hand Search action is added or
     * removed.
     */
    public void refreshActionSearch() {
        if (DeviceUtils.isTablet()) {
            addSearchForTablet();
        } else {
            if (getActivity() == null || !isVisible()) {
                return;
            }
            ActionBar contactsActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts);
            if (contactsActionbar != null) {
                if (!showSubject() && !isSearchActive()) {
                    IContactsListFragment fragment = getCurrentFragment();
                    boolean isDragging = fragment instanceof FavoriteContactsListFragment ? ((FavoriteContactsListFragment) fragment).isDraggingFavourites() : false;
                    contactsActionbar.setVisibility(fragment == null || isDragging ? View.GONE : View.VISIBLE);
                    ActionBar.ActionsTransaction transactionLeft = contactsActionbar.newActionsLeftTransaction();
                    if (hasSearchAction()) {
                        transactionLeft.addAction(getSetSearchFilterAction(false));
                    } else {
                        transactionLeft.removeAction("Search");
                    }
                    transactionLeft.commit();
                } else {
                    contactsActionbar.setVisibility(View.GONE);
                }
            }
        }
    }

    private DelayedTextWatcher getSearchTextWatcher() {
        // Applies the typed text after 500 ms of no typing. On tablets a non-empty query also
        // blocks page changes, and an empty one unblocks them.
        return new DelayedTextWatcher(500, new ISimpleTextWatcher() {
            @Override
            public void afterTextChanged(String text) {
                if (DeviceUtils.isTablet()) {
                    blockPageChange(!TextUtils.isEmpty(text));
                }
                setSearchFilter(text);
            }
        });
    }

    private View.OnClickListener getSearchCancelOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSearchFilter();
            }
        };
    }

    /**
     * Utility method to set the filter to use when searching. No filter is set if the search text
     * is empty.
     */
    private void setSearchFilter(String searchFilter) {
        String lowerCaseFilter =
                (searchFilter == null || searchFilter.length() < 1) ? null
                        : searchFilter.toLowerCase();
        if (mAdapter != null) {
            IContactsListFragment frag = getCurrentFragment();
            if (frag != null) {
                frag.setContactsSearchFilter(lowerCaseFilter);
            }
        }
    }

    /**
     * Undoes opening search. It resets the filter, unblocks paging, empties and hides the search
     * UI and restores the progress container. The subject form comes back if it applies;
     * otherwise, on phones, the contacts bar returns when it still has actions. The keyboard is
     * hidden only when the subject form is not visible.
     */
    private void clearSearchFilter() {
        setSearchFilter(null);
        blockPageChange(false);

        if (DeviceUtils.isTablet()) {
            ((EditText) getView().findViewById(R.id.et_contacts_tablet_search)).setText("");
        } else {
            ViewStub searchActionbarStub = (ViewStub) getActivity().findViewById(R.id.vsSearchActionBar);
            // A stub still present means the phone search bar was never inflated, so there is
            // nothing to hide or empty.
            if (searchActionbarStub == null) {
                ActionBar searchActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts_search);
                searchActionbar.setVisibility(View.GONE);
                if (getInputFormView().getVisibility() != View.VISIBLE) {
                    Utils.hideKeyboard(searchActionbar.getCustomView());
                }

                if (searchActionbar.getCustomView() != null) {
                    EditText edSearch = (EditText) searchActionbar.getCustomView().findViewById(R.id.searchview_edittext);
                    if (edSearch != null) edSearch.setText("");
                }
            }
        }
        View progressContainer = getView().findViewById(R.id.ll_progress_container);
        if (progressContainer != null) progressContainer.setVisibility(View.VISIBLE);

        if (showSubject()) {
            getInputFormView().setVisibility(View.VISIBLE);
        } else {
            if (!DeviceUtils.isTablet()) {
                ActionBar contactsActionbar = (ActionBar) getActivity().findViewById(R.id.ab_contacts);
                if (contactsActionbar != null && contactsActionbar.getActionsCount() > 0) {
                    contactsActionbar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Tablets count search as active while the inline field has text. Phones count it as active
     * while the inflated search bar is visible; before first inflation it is always inactive.
     */
    public boolean isSearchActive() {
        boolean active = true;
        if (DeviceUtils.isTablet()) {
            EditText searchField = (EditText) getView().findViewById(R.id.et_contacts_tablet_search);
            active = searchField != null && !TextUtils.isEmpty(searchField.getText());
        } else {
            ViewStub searchActionbarStub = (ViewStub) getActivity().findViewById(R.id.vsSearchActionBar);
            active = searchActionbarStub == null && getActivity().findViewById(R.id.ab_contacts_search).getVisibility() == View.VISIBLE;
        }
        return active;
    }

    public boolean isSelected(PhoneNumber number) {
        return mNumbersSelected.contains(number);
    }

    public boolean isSelected(Email email) {
        return mEmailsSelected.contains(email);
    }

    public boolean isSelected(Contact contact) {
        return mContactsSelected.contains(contact);
    }

    /**
     * Returns the live set, not a copy, so callers see later changes and can change it too.
     */
    public Set<PhoneNumber> getSelectedNumbers() {
        return mNumbersSelected;
    }

    /**
     * Prunes only the set that matches a multi-pick mode. Other modes do nothing.
     */
    private void refreshSelectedItems() {
        ContactValues.ContactsListMode mode = mData.getListMode();
        if (mode == ContactValues.ContactsListMode.PICK_MULTI_EMAIL) {
            ReportManagerAPI.debug(TAG, "refreshSelectedItems() -> refreshSelectedEmails");
            refreshSelectedEmails();
        } else if (mode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER) {
            ReportManagerAPI.debug(TAG, "refreshSelectedItems() -> refreshSelectedPhoneNumbers");
            refreshSelectedPhoneNumbers();
        } else if (mode == ContactValues.ContactsListMode.PICK_MULTI_CONTACT) {
            ReportManagerAPI.debug(TAG, "refreshSelectedItems() -> refreshSelectedContacts");
            refreshSelectedContacts();
        }
    }

    /**
     * Remove the emails from the selection that no longer are associated with existent contacts.
     */
    private void refreshSelectedEmails() {
        boolean isNonRCSList = mFilters.contains(ContactValues.ContactsListFilter.ANDROID_NON_RCS);

        Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContacts();
        Set<Email> newSelectedEmails = Collections.newSetFromMap(new ConcurrentHashMap<Email, Boolean>());

        for (Contact c : cachedContacts) {
            for (Email email : c.getEmails()) {
                if (mEmailsSelected.contains(email) && (!isNonRCSList || !ContactUtils.isRcs(c)))
                    newSelectedEmails.add(email);
            }
        }

        mEmailsSelected = newSelectedEmails;

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNavigationActionBarForEmails();
                }
            });
        }
    }

    /**
     * Remove the numbers from the selection that no longer are associated with existent contacts.
     */
    private void refreshSelectedPhoneNumbers() {
        boolean isNonRCSList = mFilters.contains(ContactValues.ContactsListFilter.ANDROID_NON_RCS);

        for (Iterator<PhoneNumber> it = mNumbersSelected.iterator(); it.hasNext(); ) {
            PhoneNumber p = it.next();
            if (mData.getPermanentSelectedNumbers().contains(p))
                continue;
            Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(p.getInternationalValue());
            if (contacts == null || contacts.size() == 0)
                it.remove();
            else if (isNonRCSList && ContactUtils.isRcs(p)) {
                // Remove RCS phone numbers from the selection if we are in the NON-RCS list
                it.remove();
            }
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNavigationActionBarForNumbers(false);
                }
            });
        }
    }

    /**
     * Rebuilds the contact selection. A cached copy with the same id replaces the stored contact
     * when allowed, so details are current. Otherwise the contact is loaded again by id and lookup
     * key, and the loaded contact is added only if it exists, has at least one number and passes
     * the RCS rule. Those loads add into the same set object that mContactsSelected holds after
     * the swap.
     */
    private void refreshSelectedContacts() {
        final boolean isNonRCSList = mFilters.contains(ContactValues.ContactsListFilter.ANDROID_NON_RCS);

        final Set<Contact> newSelectedContacts = Collections.newSetFromMap(new ConcurrentHashMap<Contact, Boolean>());

        // Update all the cached contacts in the selection
        for (Iterator<Contact> it = mContactsSelected.iterator(); it.hasNext(); ) {
            Contact c = it.next();
            final Contact cachedContact = ContactManager.getInstance().getCachedContactById(c.getId());
            if (cachedContact != null && (!isNonRCSList || !ContactUtils.isRcs(cachedContact)))
                newSelectedContacts.add(cachedContact);
            else
                ContactManager.getInstance().retrieveContact(c.getId(), c.getLookupKey(), new IContactLoadedCallback() {
                    @Override
                    public void onContactLoaded(Contact contact) {
                        ReportManagerAPI.debug(TAG, "refreshSelectedContacts() onContactLoaded()");
                        if (contact != null && contact.getNumbersCount() > 0 && (!isNonRCSList || !ContactUtils.isRcs(contact))) {
                            newSelectedContacts.add(contact);
                        }
                    }
                });
        }

        mContactsSelected = newSelectedContacts;

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNavigationActionBarForContacts();
                }
            });
        }
    }

    @Override
    public void toggleSelected(final PhoneNumber number) {
        // Permanent numbers can never be toggled. All work runs on the UI thread because it
        // changes views and shows toasts.
        if (!mData.getPermanentSelectedNumbers().contains(number) && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // willSelect is always true, so the warnUser flag passed below equals
                    // !isSelected: it is true only when this call adds a number.
                    final boolean willSelect = true;
                    final boolean isSelected = isSelected(number);
                    // loadData is computed before the selection changes. It is true when no cached
                    // contact has this number, and it is passed on so pages can load data for it.
                    boolean loadData = ContactManager.getInstance().getCachedContactsByNumber(number.getInternationalValue()).isEmpty();
                    if (isSelected) {
                        mNumbersSelected.remove(number);
                    } else {
                        // A limit of -1 means no limit. Example: with a limit of 3 and 3 numbers
                        // already selected, 3 > 3 fails, so the toast shows and nothing is added.
                        boolean hasFreeNumbers = mData.getPickerLimit() == -1 || mData.getPickerLimit() > mNumbersSelected.size();
                        if (!hasFreeNumbers) {
                            Toast.makeText(getActivity(), R.string.contacts_max_number_reached, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final URI numberUri = number.getUri();
                        if (numberUri == null) {
                            return;
                        }
                        // A number blocked for the picker's service is not added directly. The
                        // dialog's continue action fetches capabilities for the number and then
                        // calls toggleSelected again, which re-runs the limit and block checks.
                        if (BlackListManager.getInstance().isBlocked(numberUri, getListData().getPickerService())) {
                            BlackListUtils.showBlockedServiceDialog(numberUri, new Runnable() {
                                @Override
                                public void run() {
                                    CapabilitiesManager.getInstance().fetchCapabilities(numberUri, true);
                                    toggleSelected(number);
                                }
                            }, mData.getPickerService());
                            return;
                        } else {
                            mNumbersSelected.add(number);
                            // Selecting an item ends any search, so the full list comes back with
                            // the new selection visible.
                            clearSearchFilter();
                        }
                    }

                    refreshNavigationActionBarForNumbers(!isSelected && willSelect);
                    notifyContactsSelectionChanged(loadData);
                }
            });
        }
    }

    /**
     * Email toggles have no picker limit. The pages are told about the change first, then the
     * title and Done action are rebuilt.
     */
    @Override
    public void toggleSelected(final Email email) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final boolean isSelected = isSelected(email);
                    if (isSelected) {
                        mEmailsSelected.remove(email);
                    } else {
                        mEmailsSelected.add(email);
                        clearSearchFilter();
                    }

                    notifyContactsSelectionChanged(false);
                    refreshNavigationActionBarForEmails();
                }
            });
        }
    }

    @Override
    public void toggleSelected(final Contact contact) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final boolean isSelected = isSelected(contact);
                    if (isSelected) {
                        mContactsSelected.remove(contact);
                    } else {
                        // Uses the same limit rule as for numbers, counted on selected contacts.
                        // RepeatSafeToast is used here instead of Toast.makeText.
                        boolean hasFreeNumbers = mData.getPickerLimit() == -1 || mData.getPickerLimit() > mContactsSelected.size();
                        if (!hasFreeNumbers) {
                            RepeatSafeToast.show(getActivity(), getString(R.string.contacts_max_number_reached), Toast.LENGTH_SHORT);
                            return;
                        }

                        mContactsSelected.add(contact);
                        clearSearchFilter();
                    }

                    notifyContactsSelectionChanged(false);
                    refreshNavigationActionBarForContacts();
                }
            });
        }
    }

    /**
     * If the CapabilityService is an group capabilities, the name of the Nav Actionbar will be either "# Participants" or "# Participants of MAX"
     * otherwise will be "# Numbers" or "# Numbers of MAX"
     */
    private void refreshNavigationActionBarForNumbers(boolean warnUser) {
        boolean sendEnabled = true;
        CapabilityService service = mData.getPickerService();
        String title;

        if (mNumbersSelected.size() == 0) {
            title = getNavActionBarTitle();
        } else if (service == CapabilityService.GROUP_CHAT || service == CapabilityService.GROUP_VOICE_CALL || service == CapabilityService.GROUP_VIDEO_CALL) {
            if (mData.getPickerLimit() == -1) {
                title = getString(R.string.contacts_participants_n, mNumbersSelected.size());
            } else {
                title = getString(R.string.contacts_participants_n_of_m, mNumbersSelected.size(), mData.getPickerLimit());
            }
        } else {
            if (mData.getPickerLimit() == -1) {
                title = getString(R.string.contacts_numbers_n, mNumbersSelected.size());
            } else {
                title = getString(R.string.contacts_numbers_n_of_m, mNumbersSelected.size(), mData.getPickerLimit());
            }
        }

        if (mData.getPickerService() == CapabilityService.FILE_TRANSFER && mNumbersSelected.size() > 1) {
            // Disable the DONE button and inform the user (only once)
            for (PhoneNumber number : mNumbersSelected) {
                if (!ContactUtils.isRcs(number)) {
                    sendEnabled = false;
                    if (!mIsUserInformedMultiShare) {
                        if (warnUser) {
                            Toast.makeText(getActivity(), R.string.contacts_list_multi_file_share_warn, Toast.LENGTH_SHORT).show();
                            mIsUserInformedMultiShare = true;
                        }
                    }
                    break;
                }
            }
        }

        if (DeviceUtils.isTablet()) {
            // Shows the tablet Done container only when at least one non-permanent number is
            // selected and sending is enabled. Example: 2 permanent and 3 selected gives 1, so it
            // is visible; 2 and 2 gives 0, so it is hidden.
            getActivity().findViewById(R.id.vTabletDoneContainer).setVisibility(mNumbersSelected.size() - mData.getPermanentSelectedNumbers().size() >= 1 && sendEnabled ? View.VISIBLE : View.GONE);
            TextView tabletSubheaderText = (TextView) getView().findViewById(R.id.vTabletSubheaderText);
            tabletSubheaderText.setText(title);
        } else {
            ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.ab_navigation);
            if (navActionbar != null) {
                navActionbar.setBackAction(getBackAction(title));

                ActionBar.ActionsTransaction transaction = navActionbar.newActionsTransaction();
                // The action list is rebuilt from scratch on every call. setTopicInputForm both
                // updates the form and reports whether the search action belongs in this bar.
                transaction.removeAllActions();

                if (setTopicInputForm()) {
                    transaction.addAction(getSetSearchFilterAction(true));
                }
                if (sendEnabled) {
                    transaction.addAction(getApplySelectionAction());
                } else {
                    // When sending is disabled, the Done action stays in the bar but is disabled,
                    // so the user still sees it.
                    Action action = getApplySelectionAction();
                    action.setEnabled(false);
                    transaction.addAction(action);
                }
                transaction.commit();
            }
        }
    }

    private void refreshNavigationActionBarForEmails() {
        // Uses the same count-formatted title for any number of emails. Done shows on tablets once
        // at least one email is selected.
        String title = getString(R.string.n_invite_emails, mEmailsSelected.size());
        if (DeviceUtils.isTablet()) {
            getActivity().findViewById(R.id.vTabletDoneContainer).setVisibility(mEmailsSelected.size() >= 1 ? View.VISIBLE : View.GONE);
            TextView tabletSubheaderText = (TextView) getView().findViewById(R.id.vTabletSubheaderText);
            tabletSubheaderText.setText(title);
        } else {
            ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.ab_navigation);
            if (navActionbar != null) {
                navActionbar.setBackAction(getBackAction(title));
                navActionbar.newActionsTransaction().removeAllActions().addAction(getApplySelectionAction()).commit();
            }
        }
    }

    private void refreshNavigationActionBarForContacts() {
        String title;
        // Exactly one selected contact uses a singular string; any other count, zero included,
        // uses the plural format. The tablet Done container also shows when the caller preselected
        // contacts, even if the selection is now empty.
        if (mContactsSelected.size() == 1) {
            title = getString(R.string.contacts_1_contact_selected);
        } else {
            title = getString(R.string.contacts_n_contacts_selected, mContactsSelected.size());
        }

        if (DeviceUtils.isTablet()) {
            getActivity().findViewById(R.id.vTabletDoneContainer).setVisibility(mContactsSelected.size() >= 1 || mData.getSelectedContacts().size() != 0 ? View.VISIBLE : View.GONE);
            TextView tabletSubheaderText = (TextView) getView().findViewById(R.id.vTabletSubheaderText);
            tabletSubheaderText.setText(title);
        } else {
            ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.ab_navigation);
            if (navActionbar != null) {
                navActionbar.setBackAction(getBackAction(title));
                navActionbar.newActionsTransaction().removeAllActions().addAction(getApplySelectionAction()).commit();
            }
        }
    }

    /**
     * The enabled state is fixed when the action is created, so every selection change must build
     * a new Done action, as the refresh methods do. For multi-number picking, Done is disabled
     * unless some non-permanent number is selected, or when the limit is exceeded. Example: 2
     * permanent with 2 selected is disabled; 3 selected is enabled; a limit of 5 with 6 selected
     * is disabled.
     */
    private Action getApplySelectionAction() {
        boolean disabled = false;

        final ContactValues.ContactsListMode mode = mData.getListMode();

        switch (mode) {
            case PICK_MULTI_CONTACT:
                if (mContactsSelected.size() < 1 && mData.getSelectedContacts().size() == 0)
                    disabled = true;
                break;
            case PICK_MULTI_PHONE_NUMBER:
                if (mNumbersSelected.size() <= mData.getPermanentSelectedNumbers().size()
                        || (mData.getPickerLimit() != -1 && mNumbersSelected.size() > mData.getPickerLimit())) {
                    disabled = true;
                }
                break;
            case PICK_MULTI_EMAIL:
                if (mEmailsSelected.size() < 1)
                    disabled = true;
                break;
        }

        return new Action("Done")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarDoneIcon))
                .setEnabled(!disabled)
                .setTitle(R.string.done)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        switch (mode) {
                            case PICK_MULTI_CONTACT: {
                                ReportManagerAPI.debug(TAG, "Contacts selected: " + String.valueOf(mContactsSelected));
                                // Finishes with the current contact set even if it is empty, as
                                // long as the caller passed preselected contacts. The result then
                                // carries an empty list.
                                if (!mContactsSelected.isEmpty() || !mData.getSelectedContacts().isEmpty()) {
                                    ArrayList<Contact> contactsSelected = new ArrayList<>(mContactsSelected);

                                    Intent result = IntentCreator.Contacts.multiContactPickerResult(contactsSelected);

                                    getActivity().setResult(Activity.RESULT_OK, result);
                                    getActivity().finish();
                                }
                                break;
                            }
                            case PICK_MULTI_PHONE_NUMBER:
                                ReportManagerAPI.debug(TAG, "Numbers selected: " + String.valueOf(mNumbersSelected));
                                if (mNumbersSelected.size() >= 1) {
                                    // The result holds only non-permanent URIs. The subject comes
                                    // from the form, trimmed, when the form exists, otherwise from
                                    // the configured subject. If a subject is required but empty,
                                    // the user must confirm in a dialog first. Otherwise the
                                    // activity finishes with the numbers and subject, and the
                                    // closing animation is overridden.
                                    HashSet<URI> numbers = getNumbersSelected();
                                    String subject;
                                    TopicInputFormFragment topicInputFormFragment = getTopicInputFormFragment();
                                    if (topicInputFormFragment != null) {
                                        subject = topicInputFormFragment.getTopic().trim();
                                    } else {
                                        subject = mData.getSubject();
                                    }
                                    if (showSubject() && TextUtils.isEmpty(subject)) {
                                        showEmptySubjectDialog(numbers);
                                    } else {
                                        Intent result = IntentCreator.Contacts.phoneMultiNumberPickerResult(numbers, subject);

                                        getActivity().setResult(Activity.RESULT_OK, result);
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.modal_stay_in_place);
                                    }
                                }
                                break;
                            case PICK_MULTI_EMAIL:
                                ReportManagerAPI.debug(TAG, "Emails selected: " + String.valueOf(mEmailsSelected));
                                if (!mEmailsSelected.isEmpty()) {
                                    ArrayList<Email> emailsSelected = new ArrayList<>(mEmailsSelected);

                                    Intent result = IntentCreator.Contacts.multiEmailPickerResult(emailsSelected);

                                    getActivity().setResult(Activity.RESULT_OK, result);
                                    getActivity().finish();
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Leaves out permanent numbers and numbers without a URI. Numbers that share a URI collapse
     * into one entry.
     */
    private HashSet<URI> getNumbersSelected() {
        HashSet<URI> numbers = new HashSet<>();
        for (PhoneNumber number : mNumbersSelected) {
            if (!mData.getPermanentSelectedNumbers().contains(number)) {
                URI uriNumber = number.getUri();
                if (uriNumber != null) {
                    numbers.add(uriNumber);
                }
            }
        }
        return numbers;
    }

    /**
     * Uses group-chat wording when the picker service is GROUP_CHAT and conference-call wording
     * for any other service. Cancel only closes the dialog and keeps the picker open. Continue
     * finishes with the numbers through the result overload that takes no subject.
     */
    private void showEmptySubjectDialog(final HashSet<URI> numbers) {
        boolean isGroupChat = CapabilityService.GROUP_CHAT.equals(mData.getPickerService());
        int titleId = (isGroupChat) ? R.string.group_chat_empty_subject : R.string.call_conference_empty_subject;
        int messageId = (isGroupChat) ? R.string.group_chat_empty_subject_message : R.string.call_conference_empty_subject_message;
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Group chat empty subject")
                .title(getString(titleId))
                .icon(BaseActivity.getAttributeId(R.attr.emptySubjectDialogIcon))
                .message(getString(messageId))
                .addButton(
                        getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .addButton(
                        getString(R.string.dialog_continue),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                Intent result = IntentCreator.Contacts.phoneMultiNumberPickerResult(numbers);

                                getActivity().setResult(Activity.RESULT_OK, result);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, R.anim.modal_stay_in_place);
                            }
                        })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Passes contact-info changes to every live page. While the adapter has no pages, each contact
     * id is scheduled in the operation buffer instead, one call per id.
     */
    public void applyInfoChanges(Set<Long> contactIds) {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                IContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.applyInfoChanges(contactIds);
                }
            }
        } else {
            ReportManagerAPI
                    .log(ReportManagerAPI.LogLevel.LL_WARN,
                            TAG,
                            "Fragment is not fully initialized. Rescheduling contact info update for "
                                    + contactIds.size() + " contacts");
            for (long id : contactIds) {
                mOperationBuffer.scheduleContactInfoUpdate(id);
            }

        }
    }

    private void showProfileDialog(long contactId) {
        ContactProfileFragment.newInstance(contactId).show(getActivity().getSupportFragmentManager(), "Contact profile");
    }

    /**
     * Required by the controller callback interface; this fragment does nothing when a contact is
     * deleted.
     */
    @Override
    public void onContactDeleted() {
        // NO-OP
    }

    @Override
    public void setContactPhotos(long contactId) {
        // NO-OP
    }

    @Override
    public void refreshContact(Contact contact) {
        // Any single-contact refresh triggers a refresh of every page, not just the rows for that
        // contact.
        onContactsChanged();
    }

    /**
     * Tells every live page that contacts changed. In multi-pick modes it then waits for the
     * contact cache to finish loading and prunes the selection. The callback unsubscribes itself
     * first, so each change prunes once and does not stay subscribed.
     */
    private void onContactsChanged() {
        ReportManagerAPI.debug(TAG, "onContactsChanged()");
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                IContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.onContactsChanged();
                }
            }
        }
        final boolean checkForSelected;
        ContactValues.ContactsListMode mode = mData.getListMode();
        if (mode == ContactValues.ContactsListMode.PICK_MULTI_CONTACT || mode == ContactValues.ContactsListMode.PICK_MULTI_EMAIL || mode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER) {
            checkForSelected = true;
        } else {
            checkForSelected = false;
        }
        if (checkForSelected) {
            ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                @Override
                public void onCacheLoaded() {
                    ContactManager.getInstance().unsubscribeCacheLoaded(this);
                    refreshSelectedItems();
                }
            });
        }
    }

    /**
     * Forwards the loadData hint from toggleSelected to every live page, so all pages redraw their
     * selection state.
     */
    private void notifyContactsSelectionChanged(boolean loadData) {
        if (mAdapter != null)
            for (int i = 0; i < mAdapter.getCount(); i++) {
                IContactsListFragment frag = getFragment(i);
                if (frag != null) frag.notifyContactsSelectionChanged(loadData);
            }
    }

    /**
     * Passes capability changes to every page. Each page missing from the adapter schedules the
     * whole set in the buffer again, so two missing pages mean two scheduled updates. With no
     * adapter or no pages, the set is scheduled once.
     */
    public void applyCapabilityChanges(Set<URI> numbers) {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                IContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.applyCapabilityChanges(numbers);
                } else {
                    ReportManagerAPI.warn(TAG, "Fragment " + i + "/" + mAdapter.getCount() + " is not fully initialized. Rescheduling the capabilities update");
                    mOperationBuffer.scheduleContactCapsUpdate(numbers);
                }
            }
        } else {
            ReportManagerAPI.warn(TAG, "The adapter is not fully initialized (" + mAdapter + "). Rescheduling the capabilities update");
            mOperationBuffer.scheduleContactCapsUpdate(numbers);
        }
    }

    /**
     * Re-renders capabilities on every live page without a list of changed numbers; onResume uses
     * it when only capabilities changed while paused.
     */
    private void refreshCapabilities() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                IContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.refreshCapabilities();
                }
            }
        }
    }

    public void loadPollingProgress() {
        mCapabilitiesController.loadPollingProgress();
    }

    public void loadFCDPollingProgress() {
        mCapabilitiesController.loadFCDPollingProgress();
    }

    /**
     * Gathers the URIs of the refreshed capabilities into a set, so duplicates collapse, and
     * always routes them through the buffer rather than straight to the pages. When numbers are
     * selected, the navigation bar is rebuilt on the UI thread, because the file-transfer Done
     * rule depends on RCS state.
     */
    @Override
    public void refreshedCapabilities(Capabilities... capabilitiesList) {
        Set<URI> numbers = new HashSet<>();

        for (Capabilities capabilities : capabilitiesList) {
            numbers.add(capabilities.getUri());
        }

        if (!numbers.isEmpty()) {
            mOperationBuffer.scheduleContactCapsUpdate(numbers);

            if (!mNumbersSelected.isEmpty() && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshNavigationActionBarForNumbers(false);
                    }
                });
            }
        }
    }

    @Override
    public void onCapabilitiesPollingProgress(final long total, final long remaining) {
        if (mAdapter != null) {
            // The configured progress mode defaults to DISABLED. Full-polling progress is
            // forwarded only under CAPABILITIES mode, and only to ANDROID_JOYN pages, which the
            // cast below treats as ContactsListFragment.
            ContactValues.PollingProgressMode mode = Utils.stringToEnum(ContactValues.PollingProgressMode.class, ModuleManager.getInstance().getStringArgument("Contacts", "polling_progress_mode"), ContactValues.PollingProgressMode.DISABLED);

            if (mode != ContactValues.PollingProgressMode.CAPABILITIES || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        IContactsListFragment frag = getFragment(i);
                        if (frag == null || frag.getListFilter() != ContactValues.ContactsListFilter.ANDROID_JOYN) {
                            continue;
                        }

                        ((ContactsListFragment) frag).onCapabilitiesFullPollingProgress(total, remaining);
                    }
                }
            });
        }
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(final long total, final long remaining) {
        if (mAdapter != null) {
            // Mirrors the full-polling handler, but for FCD polling: it is forwarded only under
            // FCD mode and only to the ANDROID_JOYN pages.
            ContactValues.PollingProgressMode mode = Utils.stringToEnum(ContactValues.PollingProgressMode.class, ModuleManager.getInstance().getStringArgument("Contacts", "polling_progress_mode"), ContactValues.PollingProgressMode.DISABLED);

            if (mode != ContactValues.PollingProgressMode.FCD || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        IContactsListFragment frag = getFragment(i);
                        if (frag == null || frag.getListFilter() != ContactValues.ContactsListFilter.ANDROID_JOYN) {
                            continue;
                        }

                        ((ContactsListFragment) frag).onCapabilitiesFCDPollingProgress(total, remaining);
                    }
                }
            });
        }
    }

    /**
     * The adapter tags page fragments with their position as a string. A missing fragment, or one
     * that is not an IContactsListFragment, yields null, so every caller null-checks before use.
     */
    private IContactsListFragment getFragment(int position) {
        return !(mAdapter.getFragment(mVpContactsList, String.valueOf(position)) instanceof IContactsListFragment) ? null : (IContactsListFragment) mAdapter.getFragment(mVpContactsList, String.valueOf(position));
    }

    private IContactsListFragment getCurrentFragment() {
        return getFragment(mVpContactsList.getCurrentItem());
    }

    public ActionBar getContactsActionbar() {
        return (ActionBar) getActivity().findViewById(R.id.ab_contacts);
    }

    public ContactsListOperationBuffer getOperationBuffer() {
        return mOperationBuffer;
    }

    /**
     * Returns the picker configuration read in onActivityCreated.
     */
    public ContactListData getListData() {
        return mData;
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        boolean handled = true;
        // Back with an active search closes the search and counts as handled. Otherwise the key
        // counts as handled only when the subject form exists and showEmoticonsGrid(false) returns
        // true.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSearchActive()) {
            clearSearchFilter();
        } else {
            TopicInputFormFragment inputForm = getTopicInputFormFragment();
            if (inputForm == null || !inputForm.showEmoticonsGrid(false)) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // NO-OP
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A pixel offset of zero means the pager has settled on a page, so the app guide is
        // re-evaluated for that page.
        if (positionOffsetPixels == 0) {
            resumeAppGuide();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The available actions depend on the current page (add contact, favorites, search), so
        // they are rebuilt on every page change.
        if (DeviceUtils.isTablet()) {
            setTabletActions();
        } else {
            addContactsActionbar();
        }
    }

    /**
     * Only the basic home-screen contact guide is offered here.
     */
    @Override
    public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes() {
        List<AppGuideValues.AppGuideType> appGuideTypes = new ArrayList<>();
        appGuideTypes.add(AppGuideValues.AppGuideType.BASIC_HOME_SCREEN_CONTACT);
        return appGuideTypes;
    }

    /**
     * Anchors the guide to the photo of the first visible row on the favorites page in
     * address-book mode. It returns null when there is no view, no recycler, no first child, or
     * for any other guide type.
     */
    @Override
    public View getAppGuideAnchorView(AppGuideValues.AppGuideType type) {
        View view;
        switch (type) {
            case BASIC_HOME_SCREEN_CONTACT:
                if (getView() == null) {
                    view = null;
                } else if (isOnBaseHomeScreenAddressBook()) {
                    FavoriteContactsListFragment fragment = (FavoriteContactsListFragment) getCurrentFragment();
                    DragDropRecycler recyclerView = fragment.getRecyclerView();
                    if (recyclerView == null) {
                        view = null;
                    } else {
                        // Get the first contact in the list
                        view = recyclerView.getChildAt(0);
                        view = view == null ? null : view.findViewById(R.id.iv_contact_photo);
                    }
                } else {
                    view = null;
                }
                break;
            default:
                view = null;
                break;
        }
        return view;
    }

    /**
     * True only in address-book mode with the favorites page current. resumeAppGuide and the
     * anchor lookup rely on this before casting to FavoriteContactsListFragment.
     */
    private boolean isOnBaseHomeScreenAddressBook() {
        IContactsListFragment fragment = getCurrentFragment();
        return mData.getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK && fragment != null && fragment.getListFilter() == ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN;
    }

    /**
     * Pauses the guide away from the favorites page. On that page it resumes at once if the list
     * has been laid out, and with a delay when the recycler is missing or has zero height, so the
     * anchor row exists when the guide appears.
     */
    public void resumeAppGuide() {
        if (getView() == null || mAppGuideController == null) return;
        if (!isOnBaseHomeScreenAddressBook()) {
            mAppGuideController.pause();
        } else {
            FavoriteContactsListFragment fragment = (FavoriteContactsListFragment) getCurrentFragment();
            DragDropRecycler recyclerView = fragment.getRecyclerView();
            if (recyclerView == null || recyclerView.getHeight() == 0) {
                mAppGuideController.resumeWithDelay(true);
            } else {
                mAppGuideController.resume();
            }
        }
    }

    /**
     * Each page fragment is tagged with its position so getFragment can find it again through
     * getFragment(pager, tag).
     */
    protected class ContactsListPagerAdapter extends TaggedFragmentPagerAdapter {

        public ContactsListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Chooses the fragment type by page type: the group-chat page gets a chat list, the
            // favorites page gets the favorites fragment, and every other type gets a contacts
            // list filtered by that type.
            ContactsListPagesProvider.ContactsListPage page = mPages.get(position);
            if (page.getType() == ContactValues.ContactsListFilter.ANDROID_GROUP_CHAT) {
                return ChatListFragment.newInstance(true);
            } else if (page.type == ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN) {
                return FavoriteContactsListFragment.newInstance();
            }

            return ContactsListFragment.newInstance(page.type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).title;
        }
    }
}
