/*
 * Builds and maintains the rows of a contacts list: filtered, sorted contact rows interleaved with
 * letter headers or blocked/unblocked headers, chosen by the owning page's list mode and filter.
 * loadData registers a one-shot cache listener that passes the cached contacts through
 * addAdditionalContacts, selectContacts, addUnknownContacts, addContactHeaders and addMyContact,
 * in that order, and then swaps the finished list into mItems on the UI thread. Later contact-info
 * changes only redraw the list. Capability changes either redraw it or reduce it to contact rows,
 * add or drop rows, rebuild the headers and re-sort. The search text kept by setSearchCriteria is
 * read by every filter step but triggers nothing itself, and subclasses decide which contact ids
 * count as visible.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsSortMode;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleEmail;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contacts list adapter full abstract base implementation
 */
public abstract class AbstractContactsListAdapter extends AbstractBaseContactsListAdapter
        implements IContactsListAdapter {

    /**
     * Current search text, read by matchesSearch and addUnknownContacts; setting it does not
     * rebuild the rows, so a new value applies only from the next loadData or capability change.
     */
    private String mSearchCriteria;

    /**
     * Position in the item list of the first blacklist header whose isBlocked() is false, or -1
     * until one is found; only a load in MANAGE_BLOCKED_CONTACTS mode updates it, and a load
     * without such a header leaves the earlier value in place.
     */
    protected int mUnblockedHeaderIndex = -1;
    /**
     * Becomes true on the UI thread once a load has been swapped in; nothing here sets it back to
     * false, so later reloads keep it true.
     */
    private boolean mIsDataLoaded = false;

    public AbstractContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
        // Tag used by every log call in this adapter.
        mTag = "AbstractContactsListAdapter";
    }

    @Override
    public void loadData(IContactListLoadedCallback postExecute) {
        // This only subscribes; the rows are built later, when ContactManager reports its cache as
        // loaded and the listener below runs.
        ContactManager.getInstance().subscribeCacheLoaded(getContactCacheLoadedCallback(postExecute));
    }

    @Override
    public boolean isDataLoaded() {
        return mIsDataLoaded;
    }

    /**
     * Wraps postExecute in a cache listener. The order of the steps matters: additional contacts
     * join the set before filtering so they obey the same filter, unknown contacts are added after
     * filtering so the empty-result check sees the filtered set, and the "Me" rows are inserted
     * after sorting so the sort cannot move them off the top.
     */
    private IContactCacheLoadedCallback getContactCacheLoadedCallback(final IContactListLoadedCallback postExecute) {
        return new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                // The listener removes itself so it runs only once for each loadData call.
                ContactManager.getInstance().unsubscribeCacheLoaded(this);
                Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();

                // Add additional contacts to the cached set, if any:
                AbstractContactsListAdapter.this.addAdditionalContacts(contacts);

                // Filter the contacts:
                contacts = AbstractContactsListAdapter.this.selectContacts(contacts);

                // Add unknown contacts coming from Pickers
                AbstractContactsListAdapter.this.addUnknownContacts(contacts);

                // Deal with contacts, group them under their headings
                final List<BaseContactListItem> localItems = AbstractContactsListAdapter.this.addContactHeaders(contacts);

                // Add "Me" item to list
                AbstractContactsListAdapter.this.addMyContact(localItems);

                // The unblocked header index is read after addMyContact, so when the two "Me" rows
                // sit at positions 0 and 1 the stored index already counts them.
                if (mContactListPage.getListData().getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
                    AbstractContactsListAdapter.this.saveUnlockedHeaderIndex(localItems);
                }
                // The finished list is handed over in a single assignment on the UI thread,
                // because an Android adapter's data must change on the thread that draws the list;
                // since localItems is complete before this post, the view never sees a half-built
                // list.
                AbstractContactsListAdapter.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractContactsListAdapter.this.mItems = localItems;
                        mIsDataLoaded = true;
                        AbstractContactsListAdapter.this.notifyDataSetChanged();

                        // postExecute is optional; it runs after the new rows are in place and
                        // notifyDataSetChanged has also updated the page's empty-state view.
                        if (postExecute != null) {
                            postExecute.onContactListLoaded();
                        }
                    }
                });
            }
        };
    }

    /**
     * Add unknown contacts to the contact list when picking phone numbers. <br>
     * Unknown contacts are added in two scenarios:
     * <ul>
     * <li>A number selected in the parent fragment is not in cache. The Adapter
     * adds a {@link VolatileContact} for it.</li>
     * <li>No contact matches and the ongoing search criteria is a valid phone
     * number. We add also a {@link VolatileContact} to allow the user to select
     * such an item.</li>
     * </ul>
     */
    private void addUnknownContacts(Set<Contact> contacts) {
        ContactsListMode mode = mContactListPage.getListData().getListMode();

        // Only the single and multi phone number pickers get unknown contacts; in every other mode
        // the set is left unchanged.
        if (mode == ContactsListMode.PICK_PHONE_NUMBER ||
                mode == ContactsListMode.PICK_MULTI_PHONE_NUMBER) {

            final Set<Contact> newContacts = new HashSet<>();
            // In the phone picker modes the parent fragment must be a ContactsListPagerFragment,
            // or this cast throws ClassCastException.
            ContactsListPagerFragment fragment =
                    (ContactsListPagerFragment) mContactListPage.getParentFragment();
            Set<PhoneNumber> selectedNumbers = fragment.getSelectedNumbers();
            for (PhoneNumber number : selectedNumbers) {
                // A selected number gets a VolatileContact only when no cached contact has its
                // international value, so numbers selected from outside the address book still
                // appear as rows.
                if (ContactManager.getInstance()
                        .getCachedContactsByNumber(number.getInternationalValue()).isEmpty()) {
                    Contact unknownContact = new VolatileContact(number);
                    newContacts.add(unknownContact);
                }
            }
            // contacts is already the filtered set here, so a typed number is offered as a row
            // only when no contact matched the search and PhoneNumberUtils accepts the text as a
            // valid number.
            if (contacts.isEmpty() &&
                    !TextUtils.isEmpty(mSearchCriteria) &&
                    PhoneNumberUtils.isValidNumber(mSearchCriteria)) {
                PhoneNumber number = new PhoneNumber(mSearchCriteria);
                Contact unknownContact = new VolatileContact(number);
                newContacts.add(unknownContact);
            }
            // The new contacts pass through the same filter, search and exclusion rules as cached
            // ones before they join the set, so an unknown number can still be dropped, for
            // example by the RCS check of ANDROID_JOYN.
            contacts.addAll(selectContacts(newContacts));
        }
    }

    /**
     * Adds the contacts that the list data supplies beyond the cache to the given set, which is
     * changed in place.
     */
    private void addAdditionalContacts(Set<Contact> contacts) {
        final List<Contact> additionalContacts =
                mContactListPage.getListData().getAdditionalContacts();
        for (Contact contact : additionalContacts) {
            contacts.add(contact);
        }
    }

    /**
     * Pick contacts which fulfill the criteria of this fragment's list filter.
     *
     * @param sourceContacts A set containing ALL contacts
     * @return A new set of filtered contacts
     */
    private Set<Contact> selectContacts(
            Set<Contact> sourceContacts) {
        // Always a new set; the per-number branches fill it with clones, so callers may receive
        // different objects from the cached contacts.
        final Set<Contact> selectedContacts = new HashSet<>();

        // Each filter has two shapes. When mShowListByContactPoint is set, every qualifying number
        // (or email) becomes its own clone of the contact that holds just that entry; otherwise
        // whole contacts are kept. For example, a starred contact with two non-excluded numbers
        // gives two one-number copies in the first shape and one contact in the second.
        switch (mContactListPage.getListFilter()) {
            // Favorites keep starred contacts only.
            case ANDROID_FAVORITES:
                if (mShowListByContactPoint) {
                    for (Contact c : sourceContacts) {
                        if (c.isStarred()) {
                            for (PhoneNumber pn : c.getNumbers()) {
                                if (!isExcluded(pn)) {
                                    // The copy is cut down to the single number pn before the
                                    // search runs on it, so the search is checked against that
                                    // one-number copy.
                                    Contact copy = c.clone();
                                    copy.setNumbers(new ArrayList<PhoneNumber>());
                                    copy.addNumber(pn);
                                    if (matchesSearch(copy)) {
                                        selectedContacts.add(copy);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (Contact c : sourceContacts) {
                        if (c.isStarred() && matchesSearch(c) && !isExcluded(c)) {
                            selectedContacts.add(c);
                        }
                    }
                }
                break;

            case ANDROID_JOYN:
                ContactListData listData = mContactListPage.getListData();
                boolean gcPicker;
                // The picker service picks the capability query. GROUP_CHAT asks
                // FeaturesAvailability for group chat peers, or for creation-capable peers while a
                // group chat is being created. GROUP_VOICE_CALL asks for VoIP peers,
                // GROUP_VIDEO_CALL for video peers, and any other service for RCS peers.
                if (listData.getPickerService() == CapabilityService.GROUP_CHAT) {
                    gcPicker = true;
                } else {
                    gcPicker = false;
                }
                boolean creatingGroupChat = listData.getCreatingGroupChat();

                if (mShowListByContactPoint) {
                    for (Contact contact : sourceContacts) {
                        List<URI> uris;
                        List<URI> sourceNumbers = ChatUtils.toUris(contact.getNumbers());
                        if (gcPicker) {
                            if (creatingGroupChat) {
                                uris =
                                        FeaturesAvailability
                                                .getPeersWithGroupChatCreation(sourceNumbers);
                            } else {
                                uris =
                                        FeaturesAvailability
                                                .getPeersWithGroupChat(sourceNumbers);
                            }
                        } else if (listData.getPickerService()
                                == CapabilityService.GROUP_VOICE_CALL) {
                            uris = FeaturesAvailability.getPeersWithVOIP(sourceNumbers);
                        } else if (listData.getPickerService()
                                == CapabilityService.GROUP_VIDEO_CALL) {
                            uris = FeaturesAvailability.getPeersWithVideoOIP(sourceNumbers);
                        } else {
                            uris = FeaturesAvailability.getPeersWithRCS(sourceNumbers);
                        }

                        // Only the numbers the capability query returned become rows; each one is
                        // wrapped as a PhoneNumber again and checked against the exclusions.
                        for (URI uri : uris) {
                            PhoneNumber phoneNumber = new PhoneNumber(uri);
                            if (!isExcluded(phoneNumber)) {
                                Contact copy = contact.clone();
                                copy.setNumbers(new ArrayList<PhoneNumber>());
                                copy.addNumber(phoneNumber);

                                // Outside the group chat picker, a returned number must also pass
                                // ContactUtils.isRcs before it becomes a row.
                                if ((gcPicker || ContactUtils.isRcs(phoneNumber)) &&
                                        matchesSearch(copy)) {
                                    selectedContacts.add(copy);
                                }
                            }
                        }
                    }
                } else {
                    // In whole-contact mode only the group chat picker queries capabilities; every
                    // other service keeps a contact when ContactUtils.isRcs(contact) holds, so the
                    // voice and video queries are not used here.
                    for (Contact contact : sourceContacts) {
                        if (matchesSearch(contact) && !isExcluded(contact)) {
                            if (gcPicker) {
                                List<URI> uris;
                                if (creatingGroupChat) {
                                    uris =
                                            FeaturesAvailability
                                                    .getPeersWithGroupChatCreation(ChatUtils.toUris(contact.getNumbers()));
                                } else {
                                    uris = FeaturesAvailability
                                            .getPeersWithGroupChat(ChatUtils.toUris(contact.getNumbers()));
                                }
                                // A contact is kept when at least one of its numbers is group chat
                                // capable; a null answer counts as none.
                                if (uris != null && !uris.isEmpty()) {
                                    selectedContacts.add(contact);
                                }
                            } else if (ContactUtils.isRcs(contact)) {
                                selectedContacts.add(contact);
                            }
                        }
                    }
                }
                break;

            // ALL and BLOCKED share one path; BLOCKED differs only by the extra unknown blocked
            // contacts added first.
            case ANDROID_ALL:
            case ANDROID_BLOCKED:
                if (mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED) {
                    // The blocked filter also lists blocked numbers that belong to no contact, by
                    // adding BlackListManager's unknown blocked contacts to the source set, which
                    // is changed in place.
                    sourceContacts.addAll(BlackListManager.getInstance().getUnknownBlockedContacts());
                }

                if (mShowListByContactPoint) {
                    for (Contact c : sourceContacts) {
                        for (PhoneNumber pn : c.getNumbers()) {
                            if (!isExcluded(pn)) {
                                Contact copy = c.clone();
                                copy.setNumbers(new ArrayList<PhoneNumber>());
                                copy.addNumber(pn);
                                if (matchesSearch(copy)) {
                                    selectedContacts.add(copy);
                                }
                            }
                        }
                    }
                } else {
                    for (Contact c : sourceContacts) {
                        if (matchesSearch(c) && !isExcluded(c)) {
                            selectedContacts.add(c);
                        }
                    }
                }

                break;

            case ANDROID_NON_RCS:
                ContactsListMode mode = mContactListPage.getListData().getListMode();
                // Email pickers list one row per email of each contact that is not RCS; exclusions
                // are checked only for numbers, not for emails.
                if (mode == ContactsListMode.PICK_EMAIL
                        || mode == ContactsListMode.PICK_MULTI_EMAIL) {
                    for (Contact c : sourceContacts) {
                        // SearchHelper runs both on the full contact and on each one-email copy,
                        // and a copy that no longer matches is dropped.
                        if (c.getEmailsCount() > 0 && matchesSearch(c) && !ContactUtils.isRcs(c)) {
                            for (Email email : c.getEmails()) {
                                Contact copy = c.clone();
                                copy.setEmails(new ArrayList<Email>());
                                copy.addEmail(email);
                                if (matchesSearch(copy)) {
                                    selectedContacts.add(copy);
                                }
                            }
                        }
                    }
                } else {
                    for (Contact c : sourceContacts) {
                        // Phone pickers keep one row per number that is neither excluded nor RCS;
                        // a contact with one RCS number and one plain number shows only the plain
                        // one.
                        if (c.getNumbersCount() > 0 && matchesSearch(c)) {
                            for (PhoneNumber pn : c.getNumbers()) {
                                if (!isExcluded(pn) && !ContactUtils.isRcs(pn)) {
                                    Contact copy = c.clone();
                                    copy.setNumbers(new ArrayList<PhoneNumber>());
                                    copy.addNumber(pn);
                                    if (matchesSearch(copy)) {
                                        selectedContacts.add(copy);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            default:
                // An unhandled filter is logged and gives an empty set, so the list then shows no
                // contacts.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag,
                        "Invalid list mode: " + mContactListPage.getListFilter().name());
                break;
        }
        return selectedContacts;
    }

    /**
     * Scans from the top and stops at the first unblocked blacklist header; the type check guards
     * the cast that follows it.
     */
    private void saveUnlockedHeaderIndex(List<BaseContactListItem> localItems) {
        for (int i = 0; i < localItems.size(); i++) {
            BaseContactListItem item = localItems.get(i);
            if (item.getType() == ContactItemType.SEPARATOR_BLACKLIST &&
                    !((ContactListSeparatorBlacklist) item).isBlocked()) {
                mUnblockedHeaderIndex = i;
                break;
            }
        }
    }

    /**
     * Despite its name, this builds all rows, not only headers. getListItems returns the
     * separators followed by the contact rows, and sorting with the comparator for the current
     * sort preference and filter sets the final order of headers among contacts. When the factory
     * returns null, the rows stay in that unsorted order.
     */
    private List<BaseContactListItem> addContactHeaders(Set<? extends BaseContact> contacts) {
        final long init = System.currentTimeMillis();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "addContactHeaders: Sorting contacts by name");

        final List<BaseContactListItem> items = getListItems(contacts);
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        final Comparator<BaseContactListItem> comparator =
                ContactListItemComparatorFactory.makeComparator(sortMode,
                        mContactListPage.getListFilter());

        if (comparator != null) {
            Collections.sort(items, comparator);
        }

        final long end = System.currentTimeMillis();
        // The logged count is of contacts, not rows, so it leaves out the headers.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "addContactHeaders: "
                        + contacts.size()
                        + " items sorted in "
                        + (end - init)
                        + " millisecons");

        return items;
    }

    private void addMyContact(List<BaseContactListItem> contacts) {
        // The "Me" header and row are placed at positions 0 and 1, ahead of everything sorted, and
        // only when the profile exists, has at least one number and matches the current search.
        boolean showMyProfile = mContactListPage.getListData().getShowMyContact();
        if (showMyProfile) {
            MyContact myContact = ContactUtils.getMyContact();
            if (myContact != null
                    && myContact.getNumbersCount() > 0
                    && matchesSearch(myContact)) {
                contacts.add(
                        0, new ContactListSeparator(
                                mActivity.getString(
                                        R.string.myprofile_me)));
                contacts.add(
                        1, new ContactListContactMyProfile(
                                myContact.getFirstName(), myContact.getSurname()));
            }
        }
    }

    /**
     * Build the separator and contact items for the given contacts
     *
     * @return A new list with the separators followed by the contact items
     */
    private List<BaseContactListItem> getListItems(Set<? extends BaseContact> contacts) {
        // Headers are collected in a HashSet, so equal separators made for several contacts
        // collapse into one; contact rows stay in a list because every row is kept.
        final List<BaseContactListItem> items = new ArrayList<>();
        final Set<BaseContactListItem> separatorItems = new HashSet<>();
        final List<BaseContactListItem> contactItems = new ArrayList<>();
        final ContactsListMode mode = mContactListPage.getListData().getListMode();

        // Email picker modes take priority over the blocked filter, which takes priority over
        // per-number mode; the unchecked casts rely on selectContacts having produced Contact
        // instances for these modes.
        if (mode == ContactsListMode.PICK_EMAIL || mode == ContactsListMode.PICK_MULTI_EMAIL) {
            setEmailPickerListItems((Set<Contact>) contacts, separatorItems, contactItems);
        } else if (mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED) {
            setBlockedListItems(contacts, separatorItems, contactItems);
        } else if (mShowListByContactPoint) {
            // Per-number mode lists only a set of Contact instances; an empty set, or a set whose
            // first element is another BaseContact type, gives no rows at all.
            if (!contacts.isEmpty() && contacts.iterator().next() instanceof Contact) {
                setNumberPickerListItems((Set<Contact>) contacts, separatorItems, contactItems);
            }
        } else {
            setGeneralListItems(contacts, separatorItems, contactItems);
        }

        // Separators come first and contacts after; the sort in addContactHeaders decides the
        // final order.
        items.addAll(separatorItems);
        items.addAll(contactItems);
        return items;
    }

    /**
     * Apply certain custom settings to the list items to be displayed
     *
     * @param contacts List of applicable contacts
     */
    private void setBlockedListItems(Set<? extends BaseContact> contacts,
            Set<BaseContactListItem> listSeparators,
            List<BaseContactListItem> listContacts) {
        boolean hasBlockedContacts = false;
        boolean hasUnblockedContacts = false;
        // Every contact becomes a blacklist row, blocked or not; whether its id is in
        // BlackListManager's blocked ids decides only which headers appear.
        for (BaseContact contact : contacts) {
            listContacts.add(new ContactListBlacklistContact((Contact) contact));

            // Once both a blocked and an unblocked contact have been seen, both headers are
            // already due, so the id lookup is skipped for the rest.
            if (!hasBlockedContacts || !hasUnblockedContacts) {
                if (BlackListManager.getInstance().getBlockedContactIds().contains(contact.getId())) {
                    hasBlockedContacts = true;
                } else {
                    hasUnblockedContacts = true;
                }
            }
        }

        // The true header marks blocked contacts and the false header unblocked ones; each appears
        // only if at least one such contact exists, so an empty set gives no headers.
        if (hasBlockedContacts) {
            listSeparators.add(new ContactListSeparatorBlacklist(mActivity, true));
        }
        if (hasUnblockedContacts) {
            listSeparators.add(new ContactListSeparatorBlacklist(mActivity, false));
        }
    }

    /**
     * Apply certain custom settings to the list items to be displayed
     *
     * @param contacts List of applicable contacts
     */
    private void setEmailPickerListItems(Set<Contact> contacts,
            Set<BaseContactListItem> listSeparators,
            List<BaseContactListItem> listContacts) {
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        for (Contact contact : contacts) {
            // Letter rule shared by all the header builders: start from '#', take the first letter
            // of the trimmed surname in SURNAME mode when a surname exists, use the first name
            // instead in FIRST_NAME mode or when '#' is still set, and go back to '#' for anything
            // that is not a letter. For example, in SURNAME mode first name "Sam" with surname
            // "Fox" gets 'F', "Sam" with no surname gets 'S', and a first name "42nd" with no
            // surname gets '#'.
            char sep = '#';

            // Pick the separator letter according to contact sorting mode
            if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())) {
                sep = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
            }
            if (sortMode == ContactsSortMode.FIRST_NAME || sep == '#') {
                sep = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
            }
            if (!Character.isLetter(sep)) {
                sep = '#';
            }

            listSeparators.add(new ContactListSeparator(sep));
            // Email picker rows come from the single-email copies made in selectContacts, so the
            // first email is the only one.
            listContacts.add(new ContactListContactSingleEmail(contact, contact.getEmails().get(0)));
        }
    }

    /**
     * Apply certain custom settings to the list items to be displayed
     *
     * @param contacts List of applicable contacts
     */
    private void setNumberPickerListItems(Set<Contact> contacts,
            Set<BaseContactListItem> listSeparators, List<BaseContactListItem> listContacts) {
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        for (Contact contact : contacts) {
            char sep = '#';

            // Pick the separator letter according to contact sorting mode
            if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())) {
                sep = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
            }
            if (sortMode == ContactsSortMode.FIRST_NAME || sep == '#') {
                sep = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
            }
            if (!Character.isLetter(sep)) {
                sep = '#';
            }

            listSeparators.add(new ContactListSeparator(sep));
            // Number picker rows come from the single-number copies made in selectContacts, so the
            // first number is the only one.
            listContacts.add(
                    new ContactListContactSingleNumber(contact, contact.getNumbers().get(0)));
        }
    }

    /**
     * Apply certain custom settings to the list items to be displayed
     *
     * @param contacts List of applicable contacts
     */
    private void setGeneralListItems(Set<? extends BaseContact> contacts,
            Set<BaseContactListItem> listSeparators, List<BaseContactListItem> listContacts) {
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        for (BaseContact contact : contacts) {
            // Null contacts and contacts without a first name get neither a row nor a header, so
            // they do not appear in the list.
            if (contact != null && !TextUtils.isEmpty(contact.getFirstName())) {
                char sep = '#';

                // Pick the separator letter according to contact sorting mode
                if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())) {
                    sep = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
                }
                if (sortMode == ContactsSortMode.FIRST_NAME || sep == '#') {
                    sep = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
                }

                if (!Character.isLetter(sep)) {
                    sep = '#';
                }
                listSeparators.add(new ContactListSeparator(sep));
                listContacts.add(new ContactListContact(contact));
            }
        }
    }

    @Override
    public void applyInfoChanges(final Set<Long> contactIds) {
        // This only redraws: rows are not rebuilt, so changed details refresh in place while the
        // order and headers stay as they were built. The isFinishing check avoids posting to an
        // activity that is closing.
        if (isContactVisible(contactIds) && mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public void applyCapabilityChanges(Set<URI> numbers) {
        // For the RCS and blocked filters, a capability change can add or remove rows. The current
        // rows are reduced to contact rows, updated for each changed number, and then the headers
        // are rebuilt and everything is re-sorted.
        if (mContactListPage.getListFilter() == ContactsListFilter.ANDROID_JOYN ||
                mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED) {
            final List<ContactListContact> mContactItems = removeListSeparators(mItems);
            ContactListData listData = mContactListPage.getListData();
            boolean gcPicker = listData.getPickerService() == CapabilityService.GROUP_CHAT;
            boolean creatingGroupChat = listData.getCreatingGroupChat();

            boolean sort = false;
            for (URI number : numbers) {
                // Each changed URI is reduced to its international username to find the cached
                // contacts that hold that number; a number that belongs to no cached contact is
                // skipped.
                String internationalNumber = ChatUtils.getInternationalUsername(number);
                final Set<Contact> contacts =
                        ContactManager.getInstance().getCachedContactsByNumber(internationalNumber);
                if (!contacts.isEmpty()) {
                    // The query covers this one number only and uses the same service choice as
                    // selectContacts.
                    List<URI> phoneNumbers = new ArrayList<>();
                    phoneNumbers.add(number);

                    List<URI> capableNumbers;
                    if (gcPicker) {
                        if (creatingGroupChat) {
                            capableNumbers = FeaturesAvailability
                                    .getPeersWithGroupChatCreation(phoneNumbers);
                        } else {
                            capableNumbers =
                                    FeaturesAvailability.getPeersWithGroupChat(phoneNumbers);
                        }
                    } else {
                        CapabilityService service = listData.getPickerService();
                        if (service == CapabilityService.GROUP_VOICE_CALL) {
                            capableNumbers = FeaturesAvailability.getPeersWithVOIP(phoneNumbers);
                        } else if (service == CapabilityService.GROUP_VIDEO_CALL) {
                            capableNumbers =
                                    FeaturesAvailability.getPeersWithVideoOIP(phoneNumbers);
                        } else {
                            capableNumbers =
                                    FeaturesAvailability.getPeersWithRCS(phoneNumbers);
                        }
                    }

                    // Capable means the one-element query returned one element; a null or empty
                    // result means the number has lost the capability.
                    boolean isCapable = capableNumbers != null &&
                            capableNumbers.size() == phoneNumbers.size();
                    if (mShowListByContactPoint) {
                        if (isCapable) {
                            for (Contact contact : contacts) {
                                // Only contacts that match the current search are added, so
                                // gaining a capability does not show rows that the search hides.
                                if (matchesSearch(contact)) {
                                    ContactListContactSingleNumber contactItem =
                                            new ContactListContactSingleNumber(contact,
                                                    new PhoneNumber(number));
                                    // contains and remove rely on the rows' equality, so a freshly
                                    // built row stands for an existing one, and the check keeps a
                                    // number from being listed twice.
                                    if (!mContactItems.contains(contactItem)) {
                                        mContactItems.add(contactItem);
                                        sort = true;
                                    }
                                }
                            }
                        } else {
                            for (Contact contact : contacts) {
                                ContactListContactSingleNumber contactItem =
                                        new ContactListContactSingleNumber(contact,
                                                new PhoneNumber(number));
                                if (mContactItems.contains(contactItem)) {
                                    mContactItems.remove(contactItem);
                                    sort = true;
                                }
                            }
                        }
                    } else {
                        // For whole-contact rows, a capable number adds its whole contact if the
                        // contact matches the search and is not yet listed.
                        if (isCapable) {
                            for (Contact contact : contacts) {
                                if (matchesSearch(contact)) {
                                    ContactListContact contactItem = new ContactListContact(contact);
                                    if (!mContactItems.contains(contactItem)) {
                                        mContactItems.add(contactItem);
                                        sort = true;
                                    }
                                }
                            }
                        } else {
                            for (Contact contact : contacts) {
                                ContactListContact contactItem = new ContactListContact(contact);
                                // A whole-contact row is removed only if the contact as a whole is
                                // no longer RCS, since another of its numbers may still qualify.
                                if (mContactItems.contains(contactItem) &&
                                        !ContactUtils.isRcs(contact)) {
                                    mContactItems.remove(contactItem);
                                    sort = true;
                                }
                            }
                        }
                    }
                }
            }

            // Nothing is rebuilt or posted unless a row was added or removed. The new list is
            // built on the calling thread, and only the swap runs on the UI thread.
            if (sort) {
                final List<BaseContactListItem> listItems = addListSeparatorsFromListItems(
                        mContactItems);
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mItems = listItems;
                                    notifyDataSetChanged();
                                }
                            });
                }
            }
        }
        // Other filters: refresh when an affected contact is visible. In the non RCS phone
        // pickers, numbers that became RCS are removed from the list.
        else {
            // removeNonRCS and isPhonePicker together mark the one case that rewrites rows; every
            // other combination only decides whether to redraw.
            boolean removeNonRCS =
                    mContactListPage.getListFilter() == ContactsListFilter.ANDROID_NON_RCS;

            // Handle Phone and Multi Phone Pickers
            boolean isPhonePicker =
                    mContactListPage.getListData().getListMode() == ContactsListMode.PICK_MULTI_PHONE_NUMBER ||
                            mContactListPage.getListData().getListMode() ==
                                    ContactsListMode.PICK_PHONE_NUMBER;

            List<ContactListContact> mContactItems = null;
            HashSet<PhoneNumber> phones = null;
            // Only that picker case needs the contact rows and the set of numbers to drop; in
            // every other case both stay null and are never read.
            if (removeNonRCS && isPhonePicker) {
                mContactItems = removeListSeparators(mItems);
                phones = new HashSet<>();
            }

            boolean sort = false;
            for (URI number : numbers) {
                String internationalNumber = ChatUtils.getInternationalUsername(number);
                final Set<Contact> contacts = ContactManager.getInstance()
                        .getCachedContactsByNumber(internationalNumber);
                Set<Long> contactIds = new HashSet<>();
                for (Contact contact : contacts) {
                    contactIds.add(contact.getId());
                    if (removeNonRCS && isPhonePicker) {
                        // The same check repeats for each cached contact that holds the number.
                        // The set ignores repeats, and the isSelected test stops a later pass from
                        // toggling a number that was just deselected back on.
                        PhoneNumber p = new PhoneNumber(number);
                        if (ContactUtils.isRcs(p)) {
                            phones.add(p);
                            if (mContactListPage.isSelected(p)) {
                                mContactListPage.toggleSelected(p);
                            }
                        }
                    }
                }
                // One visible affected contact is enough to need a refresh, so the loop stops at
                // the first one, unless the non-RCS phone picker still collects numbers.
                if (isContactVisible(contactIds)) {
                    sort = true;
                    if (!(removeNonRCS && isPhonePicker)) {
                        break;
                    }
                }
            }

            if (removeNonRCS && isPhonePicker) {
                // These rows are cast to single-number rows, as the phone pickers build them.
                // After a removal, i steps back so that the row moved into position i is also
                // checked; for example, removing index 2 from five rows moves the old index 3 to
                // index 2, and the next pass reads it.
                for (int i = 0; i < mContactItems.size(); i++) {
                    ContactListContactSingleNumber item =
                            (ContactListContactSingleNumber) mContactItems.get(i);
                    if (phones.contains(item.getNumber())) {
                        mContactItems.remove(i);
                        i--;
                    }
                }
                // In this case the list is always rebuilt and reposted, even when no row was
                // removed, and the method ends here without the visibility check.
                final List<BaseContactListItem> listItems = addListSeparatorsFromListItems(
                        mContactItems);
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mItems = listItems;
                                    notifyDataSetChanged();
                                }
                            });
                }
                return;
            }

            // When no changed number belongs to a visible contact, the change is only logged.
            if (!sort) {
                ReportManagerAPI
                        .debug(mTag, "applyCapabilityChanges. Contacts are not visible. Operation "
                                + "will be ignored.");
                return;
            }

            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
            }
        }
    }

    /**
     * Keeps only contact, single-number, single-email and blacklist contact rows. Separators and
     * any other row types are dropped.
     */
    private List<ContactListContact> removeListSeparators(List<BaseContactListItem> sourceItems) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag, "removeListSeparators");
        final long init = System.currentTimeMillis();
        final List<ContactListContact> contactItems = new ArrayList<>();

        // Row order is kept, so the result is the current display order with the headers removed.
        for (BaseContactListItem item : sourceItems) {
            ContactItemType type = item.getType();
            if (type == ContactItemType.CONTACT
                    || type == ContactItemType.CONTACT_SINGLE_NUMBER
                    || type == ContactItemType.CONTACT_SINGLE_EMAIL
                    || type == ContactItemType.BLACKLIST_CONTACT) {
                contactItems.add((ContactListContact) item);
            }
        }
        final long end = System.currentTimeMillis();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "removeListSeparators. "
                        + contactItems.size()
                        + " contacts obtained in "
                        + (end - init)
                        + " millisecons");
        return contactItems;
    }

    /**
     * Reverses removeListSeparators: builds headers for the given contact rows, appends them after
     * the rows and sorts the whole list with the comparator for the current sort preference and
     * filter. Without a comparator the headers stay after all rows, while a full load puts them
     * first.
     */
    private List<BaseContactListItem> addListSeparatorsFromListItems(
            List<ContactListContact> contactItems) {
        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag, "addListSeparatorsFromListItems");
        final long init = System.currentTimeMillis();
        final Set<BaseContactListItem> separators = getListSeparators(contactItems);
        final List<BaseContactListItem> listItems = new ArrayList<>();
        listItems.addAll(contactItems);
        listItems.addAll(separators);

        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        final Comparator<BaseContactListItem> comparator =
                ContactListItemComparatorFactory.makeComparator(sortMode,
                        mContactListPage.getListFilter());

        if (comparator != null) {
            Collections.sort(listItems, comparator);
        }
        final long end = System.currentTimeMillis();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "addListSeparatorsFromListItems. "
                        + listItems.size()
                        + " items sorted in "
                        + (end - init)
                        + " millisecons");
        return listItems;
    }

    private Set<BaseContactListItem> getListSeparators(List<ContactListContact> contactItems) {
        // Chooses the header builder in the same priority as getListItems, without the email
        // picker case: the blocked filter first, then per-number mode, then the general letters.
        return mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED
                ? getBlockedSeparators() : mShowListByContactPoint
                ? getNumberPickerSeparators(contactItems) : getGeneralListSeperators(contactItems);
    }

    /**
     * Follows setGeneralListItems so a rebuilt list gets the same letters as a fresh load,
     * including skipping null rows and rows without a first name.
     */
    private Set<BaseContactListItem> getGeneralListSeperators(List<ContactListContact> contactItems) {
        final Set<BaseContactListItem> listSeparators = new HashSet<>();
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        for (ContactListContact contactItem : contactItems) {
            if (contactItem != null && !TextUtils.isEmpty(contactItem.getFirstName())) {
                char sep = '#';

                // Pick the separator letter according to contact sorting mode
                if (sortMode == ContactsSortMode.SURNAME
                        && !TextUtils.isEmpty(contactItem.getSurname())) {
                    sep = Utils.toAscii(
                            Character.toUpperCase(contactItem.getSurname().trim().charAt(0)));
                }
                if (sortMode == ContactsSortMode.FIRST_NAME || sep == '#') {
                    sep = Utils.toAscii(
                            Character.toUpperCase(contactItem.getFirstName().trim().charAt(0)));
                }

                if (!Character.isLetter(sep)) {
                    sep = '#';
                }
                listSeparators.add(new ContactListSeparator(sep));
            }
        }
        return listSeparators;
    }

    /**
     * Applies the letter rule of setNumberPickerListItems to single-number rows, so headers after
     * a capability change match those of a fresh load.
     */
    private Set<BaseContactListItem> getNumberPickerSeparators(List<ContactListContact> contactItems) {
        final Set<BaseContactListItem> listSeparators = new HashSet<>();
        final ContactsSortMode sortMode = Preferences.getContactsSortMode();
        for (ContactListContact contactItem : contactItems) {
            char sep = '#';

            // Pick the separator letter according to contact sorting mode
            if (sortMode == ContactsSortMode.SURNAME &&
                    !TextUtils.isEmpty(contactItem.getSurname())) {
                sep = Utils.toAscii(Character.toUpperCase(contactItem.getSurname().trim().charAt(0)));
            }
            if (sortMode == ContactsSortMode.FIRST_NAME || sep == '#') {
                sep = Utils.toAscii(Character.toUpperCase(contactItem.getFirstName().trim().charAt(0)));
            }
            if (!Character.isLetter(sep)) {
                sep = '#';
            }

            listSeparators.add(new ContactListSeparator(sep));
        }
        return listSeparators;
    }

    /**
     * setBlockedListItems bases both headers on the listed contacts. Here, the blocked header
     * depends on BlackListManager.hasBlockedContacts(false), and the unblocked header is always
     * added, even when no unblocked rows exist.
     */
    private Set<BaseContactListItem> getBlockedSeparators() {
        final Set<BaseContactListItem> listSeparators = new HashSet<>();
        if (BlackListManager.getInstance().hasBlockedContacts(false)) {
            listSeparators.add(new ContactListSeparatorBlacklist(mActivity, true));
        }
        listSeparators.add(new ContactListSeparatorBlacklist(mActivity, false));
        return listSeparators;
    }

    /**
     * Handles a row without a backing object: a null is logged, a refresh is requested so the list
     * can redraw, and false tells the caller to skip that row.
     */
    protected boolean isValidViewObj(Object object) {
        if (object == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag,
                    "getView: Invalid object found. Contact row won't be shown");
            notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Subclasses decide whether any of the given contact ids is currently shown; applyInfoChanges
     * and applyCapabilityChanges redraw only when this returns true.
     */
    protected abstract boolean isContactVisible(Set<Long> contactIds);

    @Override
    public int getContactsCount() {
        // Counts the same four row types that removeListSeparators keeps; headers and any other
        // row type are left out, so the result can be smaller than getCount.
        int count = 0;
        for (BaseContactListItem item : mItems) {
            if (item.getType() == ContactItemType.CONTACT
                    || item.getType() == ContactItemType.CONTACT_SINGLE_NUMBER
                    || item.getType() == ContactItemType.BLACKLIST_CONTACT
                    || item.getType() == ContactItemType.CONTACT_SINGLE_EMAIL) {
                count++;
            }
        }
        return count;
    }

    private boolean matchesSearch(Contact c) {
        // Every filter step and capability update goes through this one check, so the matching
        // rule lives only in SearchHelper.
        return SearchHelper.search(c, mSearchCriteria, false).matches();
    }

    @Override
    public void setSearchCriteria(String criteria) {
        // Only stores the value; the rows change only when the list is loaded again or a
        // capability change rebuilds them.
        this.mSearchCriteria = criteria;
    }

    @Override
    public String getSearchCriteria() {
        return mSearchCriteria;
    }

    @Override
    public boolean isSearchFilterActive() {
        // Null and empty criteria both count as no active search.
        return !TextUtils.isEmpty(mSearchCriteria);
    }

    @Override
    public int getCount() {
        // Counts every row, including headers and the "Me" rows.
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position, so ids change whenever rows are inserted, removed or
        // re-sorted.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Every refresh also lets the page update its no-contacts view, including the refresh that
        // isValidViewObj requests.
        mContactListPage.checkNoContactsVisibility();
    }
}
