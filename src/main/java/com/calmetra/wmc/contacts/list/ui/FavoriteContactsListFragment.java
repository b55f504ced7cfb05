/*
 * Shows the user's favorite contacts in a drag-and-drop grid and keeps that grid, its empty,
 * loading and no-results message, and the parent ContactsListPagerFragment's action bar and search
 * button in step. onActivityCreated builds the ContactsController from the parent's list data, and
 * each onResume rebuilds the adapter when the sort-mode or data-source preference has changed
 * since the last refresh. Loads run asynchronously through the adapter, and each completion
 * callback rebinds or notifies the grid and then recomputes the message state. Dropping a cell on
 * the grid's bottom area unstars that contact. The add-to-favorites picker stars the returned
 * contacts in onActivityResult, and onPause saves the adapter data and detaches it from the grid.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.draganddropgrid.DragAndDropGridLayout;
import com.calmetra.wmc.components.draganddropgrid.DragDropAdapter;
import com.calmetra.wmc.components.draganddropgrid.DragDropRecycler;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.cb.ISetContactStarredCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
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
 * The favorite contacts list fragment.
 */
public class FavoriteContactsListFragment extends BaseFragment implements DragDropAdapter.OnItemClickListener, ContactsControllerCallback, IContactsListFragment {

    /**
     * Null until the first refreshUIComponents, then replaced with a fresh instance whenever the
     * sort mode or data source changes; most callers check it for null first.
     */
    private BasicHomeScreenListAdapter mAdapter;
    /**
     * Sort mode and data source as of the last refresh; refreshUIComponents compares them with the
     * current preferences to decide whether to rebuild the adapter.
     */
    private ContactValues.ContactsSortMode mSortMode;
    private ContactValues.ContactsDataSource mContactsDataSource;
    /**
     * Last state applied by checkNoContactsVisibility, so it can skip repeating view updates; null
     * means nothing is applied yet.
     */
    private ContactValues.ContactsListMessageState mCurrentMessageState = null;
    /**
     * Created in onActivityCreated; processOnClick hands clicked contacts to it.
     */
    private ContactsController mContactsController;

    /**
     * Creates a new instance of this fragment
     */
    public static FavoriteContactsListFragment newInstance() {
        return new FavoriteContactsListFragment();
    }

    public FavoriteContactsListFragment() {
        super();

        TAG = "FavoriteContactsListFragment";
        // These snapshots do not prevent the first rebuild, because mAdapter is still null on the
        // first refresh.
        mSortMode = Preferences.getContactsSortMode();
        mContactsDataSource = Preferences.getContactsDataSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListData casts the parent fragment, so this must run once the fragment sits inside
        // its ContactsListPagerFragment. setContactsSearchFilter(null) then returns without
        // reloading if the adapter is missing or already has null criteria, because
        // TextUtils.equals treats two nulls as equal.
        mContactsController = new ContactsController(this, ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN,
                getListData());
        // Set the UI components for the first time
        setUIComponents();
        // Set the search filter
        setContactsSearchFilter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause detached the adapter and cleared the grid's adapter, so it is reattached here
        // before the refresh rebinds the listeners.
        if (mAdapter != null) {
            mAdapter.retach(getRecyclerView());
        }

        refreshUIComponents();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resetting the cached state forces the next checkNoContactsVisibility to reapply the
        // views instead of skipping them as unchanged.
        mCurrentMessageState = null;
        // The listeners are cleared before detaching so no drag or click callback reaches the
        // fragment while it is paused. saveData runs before detach so the adapter's data is kept.
        mAdapter.setBottomAreaStateListener(null);
        mAdapter.setOnItemClickListener(null);
        mAdapter.setOnDragListener(null);
        mAdapter.saveData();
        mAdapter.detach();
        final DragDropRecycler recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.setOnTouchListener(null);
            // Clearing the grid's adapter makes setDragAndDropGridContactList install it again on
            // resume, because that method sets an adapter only when none is present.
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Refreshes only while attached to an activity, because the refresh needs views and the parent
     * fragment.
     */
    private void setUIComponents() {
        if (getActivity() != null) {
            refreshUIComponents();
        }
    }

    /**
     * Decides whether to rebuild the adapter and then applies the phone or tablet layout. For
     * example, if the user changed the sort mode while paused, mSortMode no longer equals
     * sortMode, so a new adapter is built and loaded. The new values are stored afterwards so the
     * next resume compares against them.
     */
    private void refreshUIComponents() {
        boolean shouldRecreateAdapter;
        // verify if the contacts list sort mode or data source has changed
        final ContactValues.ContactsSortMode sortMode = Preferences.getContactsSortMode();
        final ContactValues.ContactsDataSource contactsDataSource = Preferences.getContactsDataSource();
        if (mAdapter == null || (mSortMode != sortMode) || (mContactsDataSource != contactsDataSource)) {
            // the contacts list sort mode or data source has been changed, re-create the adapter
            shouldRecreateAdapter = true;
        } else {
            shouldRecreateAdapter = false;
        }

        // The two layouts differ only in that the phone path also refreshes the parent's action
        // search right away.
        if (DeviceUtils.isTablet()) {
            setTabletUI(shouldRecreateAdapter);
        } else {
            setPhoneUI(shouldRecreateAdapter);
        }

        mSortMode = sortMode;
        mContactsDataSource = contactsDataSource;
    }

    /**
     * On a rebuild, the grid is bound only inside the load callback, once the data exists.
     * Otherwise, the existing adapter is rebound straight away.
     */
    private void setPhoneUI(final boolean recreateAdapter) {

        // Re-create the adapter
        if (recreateAdapter) {
            checkNoContactsVisibility();
            mAdapter = new BasicHomeScreenListAdapter(this);
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    // The load completes asynchronously, so the fragment may have lost its
                    // activity or parent in the meantime, and everything below needs both.
                    if (getActivity() == null || getParentFragment() == null) {
                        return;
                    }
                    setDragAndDropGridContactList();
                    checkNoContactsVisibility();
                    ((ContactsListPagerFragment) getParentFragment()).refreshActionSearch();
                    // The parent's app guide is resumed only in address-book mode.
                    if (getListData().getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK) {
                        ((ContactsListPagerFragment) getParentFragment()).resumeAppGuide();
                    }
                }
            });
        } else {
            setDragAndDropGridContactList();
        }

        // refresh action search visibility
        ((ContactsListPagerFragment) getParentFragment()).refreshActionSearch();
    }

    /**
     * Same flow as setPhoneUI, minus the trailing synchronous action-search refresh.
     */
    private void setTabletUI(final boolean recreateAdapter) {
        // Re-create the adapter
        if (recreateAdapter) {
            checkNoContactsVisibility();
            mAdapter = new BasicHomeScreenListAdapter(this);
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    if (getActivity() == null || getParentFragment() == null) {
                        return;
                    }
                    setDragAndDropGridContactList();
                    checkNoContactsVisibility();
                    ((ContactsListPagerFragment) getParentFragment()).refreshActionSearch();
                    if (getListData().getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK) {
                        ((ContactsListPagerFragment) getParentFragment()).resumeAppGuide();
                    }
                }
            });
        } else {
            setDragAndDropGridContactList();
        }
    }

    /**
     * Returns null when the view is not created yet or has no drag-and-drop layout.
     */
    public DragDropRecycler getRecyclerView() {
        if (getView() != null) {
            final DragAndDropGridLayout dragAndDropGridLayout = (DragAndDropGridLayout) getView().findViewById(R.id.drag_and_drop_grid_layout);
            return dragAndDropGridLayout != null ? dragAndDropGridLayout.getGridView() : null;
        }

        return null;
    }

    /**
     * Binds mAdapter to the grid and installs the click, drag and bottom-area listeners, then
     * updates the message state and polling progress. It does nothing before the fragment view
     * exists.
     */
    private void setDragAndDropGridContactList() {
        if (getView() != null) {
            final DragAndDropGridLayout gridLayout = (DragAndDropGridLayout) getView().findViewById(R.id.drag_and_drop_grid_layout);
            final DragDropRecycler dragDropRecycler = gridLayout.getGridView();

            if (dragDropRecycler.getAdapter() == null)
                dragDropRecycler.setAdapter(mAdapter);

            dragDropRecycler.hideBottomArea();
            // retach runs on every bind, even when the grid already held this adapter.
            mAdapter.retach(dragDropRecycler);
            mAdapter.setOnItemClickListener(this);
            // The dataset is locked while a drag is in progress, so the positions seen at drop
            // time still refer to the dragged item. The lock is released on the failure paths, on
            // drops outside the bottom area, and after removal.
            mAdapter.setOnDragListener(new DragDropAdapter.OnDragListener() {
                @Override
                public void onDragStarted() {
                    mAdapter.lockDataset();
                }

                @Override
                public void onDrop(final int position, final boolean insideBottomArea) {
                    // A drop inside the bottom area means the contact is removed from favorites. A
                    // drop anywhere else only releases the lock.
                    if (insideBottomArea) {
                        final ContactListContact item = mAdapter.getItem(position);
                        if (item == null) {
                            ReportManagerAPI.warn(TAG, "Failed to obtain the list item. position=" + position);
                            mAdapter.unlockDataset();
                            return;
                        }

                        final Contact contact = ContactManager.getInstance().getCachedContactById(item.getContactId());
                        if (contact == null) {
                            ReportManagerAPI.warn(TAG, "Failed to obtain the contact. listItem=" + item);
                            mAdapter.unlockDataset();
                            return;
                        }

                        final DragDropRecycler recyclerView = getRecyclerView();
                        if (recyclerView != null) {
                            // The dropped cell is hidden at once, while the unstar request is
                            // pending. The item itself is removed only after the request succeeds.
                            final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                            if (viewHolder != null) {
                                viewHolder.itemView.setVisibility(View.INVISIBLE);
                            }

                            // runOnUiThread in the callback makes the adapter change on the UI
                            // thread, whichever thread the result arrives on.
                            ContactManager.getInstance().setContactStarred(false, contact.getId(), contact.getLookupKey(),
                                    new ISetContactStarredCallback() {
                                        @Override
                                        public void onContactStarredChanged(boolean starred, boolean success) {
                                            if (!success) {
                                                mAdapter.unlockDataset();
                                                return;
                                            }

                                            // A finishing or detached activity gets no UI update,
                                            // but the lock is still released.
                                            if ((getActivity() == null) || getActivity().isFinishing()) {
                                                mAdapter.unlockDataset();
                                                return;
                                            }

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // position is the one captured at drop time, which
                                                    // stays valid because the dataset has been locked
                                                    // since the drag started.
                                                    mAdapter.removeItem(position);
                                                    mAdapter.unlockDataset();
                                                }
                                            });
                                        }
                                    });
                        }
                    } else {
                        mAdapter.unlockDataset();
                    }
                }
            });
            // The parent's action bar is hidden while the bottom area is shown and restored when
            // it goes away. On phones this happens only when search is not active, and on tablets
            // always.
            mAdapter.setBottomAreaStateListener(new DragDropAdapter.BottomAreaStateListener() {
                @Override
                public void onBottomAreaVisibilityChanged(boolean visible) {
                    if (getParentFragment() != null && getParentFragment() instanceof ContactsListPagerFragment) {
                        ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                        ActionBar actionBar = fragment.getContactsActionbar();
                        if (actionBar != null && (DeviceUtils.isTablet() || !fragment.isSearchActive())) {
                            actionBar.setVisibility(visible ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            });
            checkNoContactsVisibility();
            // Polling progress is reloaded on every bind, not only when the adapter is rebuilt.
            loadPollingProgress();
        }
    }

    /**
     * True only while the adapter is in edit mode, and false before any adapter exists.
     */
    public boolean isDraggingFavourites() {
        return mAdapter != null && mAdapter.isEditMode();
    }

    /**
     * Applies the state from getMessageState to the list and to the message container. For
     * example, a loaded but empty adapter with search criteria set gives NO_SEARCH_RESULTS, which
     * hides the grid and shows the no-results label.
     */
    public void checkNoContactsVisibility() {
        if (getView() == null) {
            return;
        }

        final ContactValues.ContactsListMessageState messageState = getMessageState();
        if (mCurrentMessageState == messageState) {
            return;
        }

        mCurrentMessageState = messageState;

        final View noContacstContainer = getView().findViewById(R.id.no_contacts);
        final View inviteContactButton = noContacstContainer.findViewById(R.id.contacts_list_invite_contacts_button);
        final TextView noContactsLabel = (TextView) noContacstContainer.findViewById(R.id.label_no_contacts);
        // The invite button stays hidden in all three message states. Only the default NO_MESSAGE
        // case shows the grid.
        switch (messageState) {
            case NO_CONTACTS:
                inviteContactButton.setVisibility(View.GONE);
                noContactsLabel.setText(R.string.contacts_you_have_no_favorite_contacts);
                getListContainer().setVisibility(View.GONE);
                noContacstContainer.setVisibility(View.VISIBLE);
                break;

            case NO_SEARCH_RESULTS:
                getListContainer().setVisibility(View.GONE);
                inviteContactButton.setVisibility(View.GONE);
                noContactsLabel.setText(R.string.no_results_found);
                noContacstContainer.setVisibility(View.VISIBLE);
                break;

            case LOADING_CONTACTS:
                getListContainer().setVisibility(View.GONE);
                inviteContactButton.setVisibility(View.GONE);
                noContactsLabel.setText(R.string.loading_contacts);
                noContacstContainer.setVisibility(View.VISIBLE);
                break;

            default:
                getListContainer().setVisibility(View.VISIBLE);
                noContacstContainer.setVisibility(View.GONE);
                if (getListData().getListMode() == ContactValues.ContactsListMode.ADDRESS_BOOK) {
                    ((ContactsListPagerFragment) getParentFragment()).resumeAppGuide();
                }
                break;
        }
    }

    private View getListContainer() {
        return getView().findViewById(R.id.drag_and_drop_grid_layout);
    }

    /**
     * Order matters here. Loading wins over everything, any item means no message, and only an
     * empty list is split by whether a search filter is active.
     */
    private ContactValues.ContactsListMessageState getMessageState() {
        if (mAdapter == null || !mAdapter.isDataLoaded()) {
            return ContactValues.ContactsListMessageState.LOADING_CONTACTS;
        }

        if (!mAdapter.isEmpty()) {
            return ContactValues.ContactsListMessageState.NO_MESSAGE;
        }

        if (mAdapter.isSearchFilterActive()) {
            return ContactValues.ContactsListMessageState.NO_SEARCH_RESULTS;
        }

        return ContactValues.ContactsListMessageState.NO_CONTACTS;
    }

    @Override
    public int getEntriesCount() {
        // Zero until the adapter exists.
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    @Override
    public void setContactsSearchFilter(final String criteria) {
        if (mAdapter == null || getView() == null || (getActivity() == null) || getActivity().isFinishing()) {
            return;
        }

        if (TextUtils.equals(criteria, mAdapter.getSearchCriteria())) {
            return;
        }

        mAdapter.setSearchCriteria(criteria);
        mAdapter.loadData(new IContactListLoadedCallback() {
            @Override
            public void onContactListLoaded() {
                if (mAdapter == null || getView() == null || (getActivity() == null)) {
                    return;
                }

                mAdapter.notifyDataSetChangedImpl();
                checkNoContactsVisibility();
                final ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                // Skipping the refresh while search is active leaves the search UI as it is while
                // the user types.
                if (!fragment.isSearchActive()) {
                    // Only update the action search visibility when the search is not active
                    fragment.refreshActionSearch();
                }
            }
        });
    }

    @Override
    public void applyInfoChanges(final Set<Long> idsSet) {
        // Forwards only to an existing adapter; changes arriving before the adapter exists are
        // dropped.
        if (mAdapter != null) {
            mAdapter.applyInfoChanges(idsSet);
        }
    }

    @Override
    public void onContactsChanged() {
        if (mAdapter != null) {
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    if (getActivity() == null || getParentFragment() == null) {
                        return;
                    }
                    mAdapter.notifyDataSetChangedImpl();
                    checkNoContactsVisibility();
                    final ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                    fragment.refreshActionSearch();
                }
            });
        }
    }

    @Override
    public void notifyContactsSelectionChanged(boolean loadData) {
        if (mAdapter != null) {
            if (loadData) {
                mAdapter.loadData(new IContactListLoadedCallback() {
                    @Override
                    public void onContactListLoaded() {
                        if (getActivity() == null || getParentFragment() == null) {
                            return;
                        }
                        mAdapter.notifyDataSetChangedImpl();
                        checkNoContactsVisibility();
                        final ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                        fragment.refreshActionSearch();
                    }
                });
            } else {
                mAdapter.notifyDataSetChangedImpl();
                final ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                fragment.refreshActionSearch();
            }
        }
    }

    @Override
    public void applyCapabilityChanges(final Set<URI> capabilityChanges) {
        if (mAdapter != null) {
            mAdapter.applyCapabilityChanges(capabilityChanges);
        }
    }

    @Override
    public void refreshCapabilities() {
        if (mAdapter != null) {
            mAdapter.loadData(new IContactListLoadedCallback() {
                @Override
                public void onContactListLoaded() {
                    if (getActivity() == null || getParentFragment() == null) {
                        return;
                    }
                    mAdapter.notifyDataSetChangedImpl();
                    checkNoContactsVisibility();
                    final ContactsListPagerFragment fragment = (ContactsListPagerFragment) getParentFragment();
                    fragment.refreshActionSearch();
                }
            });
        }
    }

    @Override
    public ContactValues.ContactsListFilter getListFilter() {
        // The same filter that onActivityCreated gives the ContactsController.
        return ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN;
    }

    /**
     * Only the five listed contact item types are handled as ContactListContact items and passed
     * to the controller. Null and any other type are logged instead.
     */
    private void processOnClick(BaseContactListItem item) {
        if (item != null && (item.getType() == BaseContactListItem.ContactItemType.CONTACT || item.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                || item.getType() == BaseContactListItem.ContactItemType.MY_PROFILE || item.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT
                || item.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL)) {

            ContactListContact contactItem = (ContactListContact) item;
            mContactsController.startListAction(contactItem);
            hideKeyboard();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onItemClick: invalid contact index or invalid contact type");
        }
    }

    private void hideKeyboard() {
        // The instanceof check also rejects a null parent.
        if (getParentFragment() != null && getParentFragment() instanceof ContactsListPagerFragment) {
            ((ContactsListPagerFragment) getParentFragment()).hideSearchKeyboard();
        }
    }

    /**
     * No per-contact handling here; list changes arrive through onContactsChanged.
     */
    @Override
    public void onContactDeleted() {
        // nothing to do
    }

    @Override
    public void setContactPhotos(long contactId) {
        // nothing to do
    }

    @Override
    public void refreshContact(Contact contact) {
        // A single contact change reloads the whole list.
        onContactsChanged();
    }

    @Override
    public void toggleSelected(PhoneNumber phoneNumber) {
        ((ContactsListPagerFragment) getParentFragment()).toggleSelected(phoneNumber);
    }

    @Override
    public void toggleSelected(Email email) {
        ((ContactsListPagerFragment) getParentFragment()).toggleSelected(email);
    }

    @Override
    public void toggleSelected(Contact contact) {
        ((ContactsListPagerFragment) getParentFragment()).toggleSelected(contact);
    }

    /**
     * Asks the parent to show capability or FCD polling progress. DISABLED falls through to the
     * default branch, which only logs.
     */
    private void loadPollingProgress() {
        ContactValues.PollingProgressMode mode = getPollingProgressMode();
        ReportManagerAPI.debug(TAG, "polling progress mode: " + mode);
        switch (mode) {
            case CAPABILITIES:
                ((ContactsListPagerFragment) getParentFragment()).loadPollingProgress();
                break;
            case FCD:
                ((ContactsListPagerFragment) getParentFragment()).loadFCDPollingProgress();
                break;
            default:
                ReportManagerAPI.debug(TAG, "invalid polling mode");
        }
    }

    /**
     * DISABLED unless the configuration enables polling progress. Otherwise the mode comes from
     * the Contacts module argument, with DISABLED passed as the fallback to stringToEnum.
     */
    private ContactValues.PollingProgressMode getPollingProgressMode() {
        ContactValues.PollingProgressMode mode;
        if (ConfigurationCache.INSTANCE.hasPollingProgress()) {
            String modeStr = ModuleManager.getInstance().getStringArgument("Contacts", "polling_progress_mode");
            mode = Utils.stringToEnum(ContactValues.PollingProgressMode.class, modeStr, ContactValues.PollingProgressMode.DISABLED);
        } else {
            mode = ContactValues.PollingProgressMode.DISABLED;
        }

        return mode;
    }

    /**
     * Requires the parent fragment to be a ContactsListPagerFragment.
     */
    public ContactListData getListData() {
        return ((ContactsListPagerFragment) getParentFragment()).getListData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.debug(TAG, "on activity result, request code: " + requestCode + " result code: " + resultCode);

        // Only RESULT_OK results are handled; any other result code is ignored and does not reach
        // super either.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Request code 35 is the picker started by onAddToFavoriteAction. The ids of the
                // returned contacts are starred in a single call.
                case 35:
                    if (data.hasExtra("it.fastweb.tryllo.intent.extra.CONTACTS")) {
                        List<Contact> contacts = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.CONTACTS");
                        List<Long> contactIds = new ArrayList<>();
                        for (Contact contact : contacts) {
                            contactIds.add(contact.getId());
                        }
                        ContactManager.getInstance().setContactsStarred(contactIds);
                    }
                    break;
                case 46:
                    // Request code 46 carries invite destinations.
                    handleInviteSettingResult(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Phone numbers take precedence: when present, an SMS invite is sent and any emails are
     * ignored. Otherwise the email addresses are collected and an email composer is opened.
     */
    private void handleInviteSettingResult(Intent data) {
        if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS")) {
            HashSet<URI> destNumbers = (HashSet<URI>) data.getExtras().get("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");

            // send invite by SMS
            String message = getString(R.string.social_invite_contact_sms);
            SocialUtils.startInviteSMS(getActivity(), destNumbers, message);
        } else if (data.hasExtra("it.fastweb.tryllo.intent.extra.EMAILS")) {
            // send invite by email
            ArrayList<Email> destEmails = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EMAILS");

            // The array is sized to the list, and i advances once per email, so every slot is
            // filled.
            String emails[] = new String[destEmails.size()];
            int i = 0;
            for (Email email : destEmails) {
                emails[i++] = email.getValue();
            }

            // start the email sender
            Intent emailIntent = IntentCreator.EmailAndSMS
                    .openEmailSender(getActivity().getApplicationContext(),
                            false,
                            getResources().getString(R.string.social_invite_contact_email_subject),
                            getResources().getString(R.string.social_invite_contact_email),
                            null,
                            emails);

            // The intent is started only if some activity resolves it; otherwise a short toast is
            // shown.
            if (Utils.isIntentPresent(getActivity(), emailIntent)) {
                startActivity(emailIntent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Preselects every current grid item in a multi-contact picker so the user edits the existing
     * favorites. The result returns with request code 35 to onActivityResult. Contacts are looked
     * up in the ContactManager cache, and the picker is limited to the ANDROID_ALL filter.
     */
    public synchronized void onAddToFavoriteAction() {
        ReportManagerAPI.debug(TAG, "request add to favorite action");
        ArrayList<Contact> previousSelectedContacts = new ArrayList<>();

        // get the existing selected contacts
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ContactListContact contactList = mAdapter.getItem(i);
            if (contactList != null) {
                Contact contact = ContactManager.getInstance().getCachedContactById(contactList.getContactId());
                ReportManagerAPI.debug(TAG, "select contact: " + contact);
                previousSelectedContacts.add(contact);
            }
        }

        // Without a parent the picker is not started, though the loop above has already run.
        if (getParentFragment() != null) {
            // show the contacts picker to select new contacts to add to favorite
            final ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_CONTACT)
                    .setSelectedContacts(previousSelectedContacts);
            startActivityForResult(IntentCreator.Contacts.picker(getActivity(), builder.build(),
                    ContactValues.ContactsListFilter.ANDROID_ALL), 35);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The bounds check stops clicks on positions beyond the adapter's current item count.
        if (mAdapter.getItemCount() > position) {
            BaseContactListItem item = mAdapter.getItem(position);
            processOnClick(item);
        }
    }
}
