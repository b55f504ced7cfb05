/*
 * Keeps a grid of starred contacts that match the current search criteria, and keeps their order
 * across sessions by saving it to preferences as a JSON array of contact references. loadData
 * waits for ContactManager's cache-loaded event. onCacheLoaded then either builds a sorted list
 * straight from the cache or replays the saved order through loadRecentData. Replayed entries that
 * are not yet in the cache are fetched asynchronously and tracked by a pending-operation counter.
 * Entries are collected in mTempContacts under CONTACTS_LOCK, and when the counter reaches zero,
 * onRetrieveOperationsFinished appends the other starred contacts, saves the result and applies it
 * on the UI thread. While the inherited dataset lock is held, loads and refreshes are only flagged
 * and then replayed by unlockDataset.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.annotation.SuppressLint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.draganddropgrid.DragDropAdapter;
import com.calmetra.wmc.components.draganddropgrid.DragDropRecycler;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for populating the basic home screen grid of starred contacts
 */
public class BasicHomeScreenListAdapter
        extends DragDropAdapter<ContactListContact, BasicHomeScreenListAdapter.BasicHomeScreenViewHolder>
        implements IContactCacheLoadedCallback
{
    /** Contact list lock */
    private static final Object CONTACTS_LOCK = new Object();

    /**
     * The fragment for which this adapter is used
     */
    private FavoriteContactsListFragment mFragment;
    /**
     * Callback triggered when data finishes loading
     */
    private IContactListLoadedCallback mLoadDataPostExecute;
    /**
     * Map used to store temporary contact data while we load
     * recent contacts to be displayed on the initial list
     */
    private @SuppressLint("UseSparseArrays")
    Map<Integer, ContactListContact> mTempContacts = new TreeMap<>();
    /**
     * Flag used to know if we should show the capability icon
     */
    private boolean mDisplayRcsStatus;
    /**
     * Counter used to track how many pending retrieve operations there are for star contacts
     */
    private int mPendingRetrieveOperations = 0;
    /**
     * Flag used to know if we are currently loading data
     */
    private boolean mIsLoadingData = false;
    /**
     * Set to true on the UI thread once a list has been applied. saveData writes nothing until it
     * is true, so saving cannot overwrite the stored order before any list has been shown.
     */
    private boolean mIsDataLoaded = false;
    /**
     * Flag used to to know if a load data operation should be performed when the datasets is unlocked
     */
    private boolean mHasPendingLoadData = false;
    /**
     * Flag used to to know if a refresh operation should be performed when the datasets is unlocked
     */
    private boolean mHasPendingRefresh = false;
    /**
     * Criteria used to filter favorite contacts
     */
    private String mSearchCriteria = null;

    /**
     * Constructor
     *
     * @param fragment - FavoriteContactsListFragment
     */
    public BasicHomeScreenListAdapter (FavoriteContactsListFragment fragment)
    {
        // Only the basic home screen filter in address book mode is accepted. Any other fragment
        // configuration fails here with UnsupportedOperationException, before any field is
        // assigned.
        if (fragment.getListFilter () != ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN)
        {
            throw new UnsupportedOperationException ("Unsupported list filter: " + fragment.getListFilter ());
        }

        if (fragment.getListData ().getListMode () != ContactValues.ContactsListMode.ADDRESS_BOOK)
        {
            throw new UnsupportedOperationException ("Unsupported list mode: " + fragment.getListData ().getListMode ());
        }

        mFragment = fragment;
        // Read once at construction. Later changes to the module setting do not affect this
        // adapter instance.
        mDisplayRcsStatus =
                ModuleManager.getInstance ().isBoolArgumentEnabled ("Contacts", "display_rcs_status_icon");
    }

    /**
     * Notifies only the visible range when the layout reports a usable one, which avoids rebinding
     * off-screen items. Otherwise it falls back to a full notifyDataSetChanged.
     */
    public void notifyDataSetChangedImpl ()
    {
        if (mFragment != null)
        {
            DragDropRecycler recycler = mFragment.getRecyclerView ();
            if (recycler != null)
            {
                GridLayoutManager lm = (GridLayoutManager) recycler.getLayoutManager ();
                if (lm != null)
                {
                    int minVisibleItem = lm.findFirstVisibleItemPosition ();
                    int maxVisibleItem = lm.findLastVisibleItemPosition ();
                    // Example: first visible 3, last visible 8, item count 20 gives
                    // notifyItemRangeChanged(3, 6). A last position of 0 (only the first item
                    // visible), -1 (nothing laid out) or one at or past the item count goes to the
                    // full notify below.
                    if (minVisibleItem >= 0 && maxVisibleItem > 0 && maxVisibleItem < getItemCount ())
                    {
                        // Just refresh the list visible items
                        notifyItemRangeChanged (minVisibleItem, maxVisibleItem - minVisibleItem + 1);
                        return;
                    }
                }
            }
        }
        // Also reached when the fragment, its recycler or its layout manager is null.
        notifyDataSetChanged ();
    }

    /**
     * Method used to load the data to be show in the list
     *
     * @param postExecute
     */
    public void loadData (IContactListLoadedCallback postExecute)
    {
        ReportManagerAPI.info ("BasicHomeScreenListAdapter", "loadData");

        // Postponed requests keep only the flag, not postExecute. The replay in unlockDataset
        // passes its own callback, and the replay at the end of onRetrieveOperationsFinished
        // reuses the callback of the load that just finished.
        if (mDatasetIsLocked)
        {
            // The dataset is being viewed by the user. Postpone operation.
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "loadData. Dataset is locked. Operation will be postponed");
            mHasPendingLoadData = true;
            return;
        }

        // Guards against two overlapping loads writing mTempContacts and the pending counter at
        // the same time.
        if (mIsLoadingData)
        {
            // Load data operation is already on going. Postpone this operation.
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "loadData. The current operation didn't finish yet. Operation will be postponed");
            mHasPendingLoadData = true;
            return;
        }

        // The pending flag is cleared before starting, so a request that arrives during this load
        // sets it again and triggers one more load when this one finishes.
        mHasPendingLoadData = false;
        mIsLoadingData = true;
        // Kept in a field because onCacheLoaded takes no arguments and must hand the callback to
        // loadRecentData.
        mLoadDataPostExecute = postExecute;

        // Subscribe for cache loaded event
        ContactManager.getInstance ().subscribeCacheLoaded (this);
    }

    @Override
    public void onCacheLoaded ()
    {
        // Unsubscribing first makes this a one-shot handler per loadData call, so later cache
        // events do not re-run the load.
        ContactManager.getInstance ().unsubscribeCacheLoaded (this);
        // Null means nothing was stored or the stored text failed to parse. An empty but valid
        // array is not null and goes to loadRecentData.
        JSONArray jsonArr = loadSavedData ();
        if (jsonArr == null)
        {
            // If there are no cached recent contacts then we load all contacts
            // to be displayed in the initial list
            final Set<Contact> cachedContacts = ContactManager.getInstance ().getCachedContacts ();
            // With no saved order, the list is every cached starred contact that matches the
            // search, sorted by the user's sort preference. This path neither saves the result nor
            // checks mHasPendingLoadData.
            final Set<Contact> selectedContacts = selectContacts (cachedContacts);
            final List<ContactListContact> localItems = getListItems (selectedContacts);

            sortContacts (localItems);

            // If the activity is gone or finishing, the runnable is never posted. mIsLoadingData
            // then stays true and later loadData calls only set the pending flag.
            if (mFragment.getActivity () != null && !mFragment.getActivity ().isFinishing ())
            {
                mFragment.getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        // State flags and the dataset are changed on the UI thread together with
                        // the notify, so the adapter never reports a list that differs from what
                        // it has just notified.
                        mIsLoadingData = false;
                        mIsDataLoaded = true;
                        set (localItems);
                        notifyDataSetChangedImpl ();
                        if (mLoadDataPostExecute != null)
                        {
                            mLoadDataPostExecute.onContactListLoaded ();
                        }
                    }
                });
            }
        }
        else
        {
            // Load persisted recent contacts
            loadRecentData (jsonArr, mLoadDataPostExecute);
        }
    }

    /**
     * Rebuilds the saved order. Each JSON entry at position index is stored in mTempContacts under
     * key index, so TreeMap iteration later returns contacts in their saved order even when
     * asynchronous retrieves finish out of order.
     */
    private void loadRecentData (JSONArray jsonArr, final IContactListLoadedCallback postExecute)
    {
        synchronized (CONTACTS_LOCK)
        {
            // Clears the results of an earlier load before counting starts.
            mTempContacts.clear ();
        }

        // With zero entries the counter is never started and no decrement can reach zero, so the
        // finish step is triggered directly here. The loop below then does nothing.
        if (jsonArr.length () == 0)
        {
            // Recent contact list is empty (number of entries is 0)
            onRetrieveOperationsFinished (postExecute);
        }

        ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                "loadRecentData. " + jsonArr.length () + " recent contact entries loaded");

        synchronized (CONTACTS_LOCK)
        {
            // The counter is set to the full entry count before any entry is processed. Every
            // entry must decrement it exactly once, through a parse failure, a cache hit or a
            // retrieve callback.
            mPendingRetrieveOperations = jsonArr.length ();
        }
        ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                "loadRecentData. Pending retrieve operations counter started: " + jsonArr.length ());

        ContactReference ref = null;
        for (int index = 0; index < jsonArr.length (); index++)
        {
            try
            {
                JSONObject obj = jsonArr.getJSONObject (index);
                // ref is reused across iterations and is only read after a successful parse,
                // because the catch branch continues the loop.
                ref = new ContactReference (obj);
            }
            catch (JSONException e)
            {
                ReportManagerAPI.warn ("BasicHomeScreenListAdapter",
                                       "loadRecentData. Failed parsing the json object. index=" + index);
                // A malformed entry still uses up its slot in the counter, so one bad entry cannot
                // stop completion.
                if (decrementPendingRetrieveOperations () == 0)
                {
                    // Empty pending retrieve operations counter
                    onRetrieveOperationsFinished (postExecute);
                }
                continue;
            }

            // Cache hits are handled synchronously. Misses go to retrieveContact with a callback
            // bound to this index. A contact that is no longer starred or does not match the
            // search still counts down, but leaves no entry in mTempContacts.
            Contact contact = ContactManager.getInstance ().getCachedContactById (ref.getContactId ());
            if (contact != null)
            {
                if (contact.isStarred () &&
                    matchesSearch (contact))
                {
                    ContactListContact item = new ContactListContact (contact);
                    synchronized (CONTACTS_LOCK)
                    {
                        // Writes to mTempContacts take CONTACTS_LOCK because retrieve callbacks
                        // can write to the same map from other threads.
                        mTempContacts.put (index, item);
                    }
                }

                // If this is the last outstanding entry, for example when all entries were cache
                // hits, finishing happens here on the calling thread.
                if (decrementPendingRetrieveOperations () == 0)
                {
                    // Empty pending retrieve operations counter
                    onRetrieveOperationsFinished (postExecute);
                }
            }
            else
            {
                // Contact not found in the cache. Lets try to retrieve it
                ContactManager.getInstance ().retrieveContact (ref.getContactId (),
                                                               ref.getLookupKey (),
                                                               getRetrieveContactCallback (index,
                                                                                           postExecute));
            }
        }
    }

    /**
     * Builds the completion handler for one missing contact. It applies the same starred and
     * search filter as a cache hit, stores the result under the entry's original index, and counts
     * down even when the contact comes back null.
     */
    private IContactLoadedCallback getRetrieveContactCallback (final int index,
                                                               final IContactListLoadedCallback postExecute)
    {
        return new IContactLoadedCallback ()
        {
            @Override
            public void onContactLoaded (Contact contact)
            {
                if (contact != null)
                {
                    if (contact.isStarred () &&
                        matchesSearch (contact))
                    {
                        // Add the new contact to the list
                        ContactListContact item = new ContactListContact (contact);
                        synchronized (CONTACTS_LOCK)
                        {
                            mTempContacts.put (index, item);
                        }
                    }
                }

                // Decrease pending retrieve operations counter
                final int remaining = decrementPendingRetrieveOperations ();
                // A result of -1 means the counter was already zero, so a callback that arrives
                // after completion cannot trigger a second finish.
                if (remaining < 0)
                {
                    ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                            "getRetrieveContactCallback. Pending retrieve operations counter already reached 0. Discarding request");
                    return;
                }
                else if (remaining == 0)
                {
                    // Empty pending retrieve operations counter
                    onRetrieveOperationsFinished (postExecute);
                }
                else
                {
                    ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                            "getRetrieveContactCallback. Pending retrieve operations counter decreased: " + remaining);
                }
            }
        };
    }

    /**
     * Decrements the pending retrieve counter atomically. Returns the new value, or -1 if it was
     * already 0.
     */
    private int decrementPendingRetrieveOperations ()
    {
        // Check and decrement run under one lock, so two threads cannot both see the counter reach
        // 0. Example: starting at 2, calls return 1, then 0, then -1 for any extra call.
        synchronized (CONTACTS_LOCK)
        {
            if (mPendingRetrieveOperations <= 0)
            {
                return -1;
            }
            return --mPendingRetrieveOperations;
        }
    }

    /**
     * Completes a replayed load. It adds starred, matching cached contacts that are not already in
     * mTempContacts, sorted and placed after the saved ones. It then saves the merged order and
     * applies it on the UI thread.
     */
    private void onRetrieveOperationsFinished (final IContactListLoadedCallback postExecute)
    {
        ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                "onRetrieveOperationsFinished. Pending retrieve operations counter reached 0. Appying data");

        // Load all the remaining starred contacts
        final Set<Contact> cachedContacts = ContactManager.getInstance ().getCachedContacts ();
        // Contacts that were replayed keep their saved positions. Only contacts missing from the
        // saved order are treated as new, and the containsValue check relies on ContactListContact
        // equality.
        List<ContactListContact> starredContacts = new ArrayList<> ();
        for (Contact c : cachedContacts)
        {
            if (c.isStarred () && matchesSearch (c))
            {
                final ContactListContact contactItem = new ContactListContact (c);
                synchronized (CONTACTS_LOCK)
                {
                    if (mTempContacts.containsValue (contactItem))
                    {
                        continue;
                    }
                }

                starredContacts.add (contactItem);
            }
        }

        ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                "onRetrieveOperationsFinished. " + starredContacts.size () + " additional starred contacts loaded");

        // Sort the new contacts
        sortContacts (starredContacts);

        // Add the remaining starred contact entries to the recent contact list
        for (ContactListContact contactItem : starredContacts)
        {
            // Each append takes the next key after the current maximum, so new contacts keep their
            // sorted order after all replayed indices.
            appendToTempContacts (contactItem);
        }

        // Save the new set of recent contacts
        final Set<ContactListContact> items;
        synchronized (CONTACTS_LOCK)
        {
            // The snapshot is taken under the lock. Iterating the TreeMap values gives key order,
            // and the LinkedHashSet keeps that order while dropping equal duplicates.
            items = new LinkedHashSet<> (mTempContacts.values ());
        }
        // Saves before the UI update, on the calling thread. Nothing is written if no earlier load
        // has set mIsDataLoaded.
        saveData (items);

        // Update UI
        if (mFragment != null)
        {
            if (mFragment.getActivity () != null && !mFragment.getActivity ().isFinishing ())
            {
                mFragment.getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        // Same UI-thread handoff as the no-saved-data path in onCacheLoaded, using
                        // the captured snapshot rather than the live map.
                        mIsLoadingData = false;
                        mIsDataLoaded = true;
                        set (items);
                        notifyDataSetChangedImpl ();
                        if (postExecute != null)
                        {
                            postExecute.onContactListLoaded ();
                        }

                        // Replays a load that was requested while this one was running, reusing
                        // this load's callback. loadData clears the flag again.
                        if (mHasPendingLoadData)
                        {
                            loadData (postExecute);
                        }
                    }
                });
            }
        }
    }

    /**
     * Keys start at 1 for an empty map. Otherwise the next key is the current maximum plus 1, for
     * example keys {0, 2, 5} give 6. Gaps left by dropped entries are never filled.
     */
    private void appendToTempContacts (final ContactListContact contactItem)
    {
        synchronized (CONTACTS_LOCK)
        {
            int nextKey;

            if (mTempContacts.isEmpty ())
            {
                nextKey = 0;
            }
            else
            {
                nextKey = Collections.max (mTempContacts.keySet ());
            }

            mTempContacts.put (nextKey + 1, contactItem);
        }
    }

    /**
     * Used only when there is no saved order. It keeps every starred contact that passes
     * matchesSearch, and the HashSet order means sortContacts must run afterwards.
     */
    private Set<Contact> selectContacts (Set<Contact> sourceContacts)
    {
        final Set<Contact> selectedContacts = new HashSet<> ();
        for (Contact c : sourceContacts)
        {
            if (c.isStarred () && matchesSearch (c))
            {
                selectedContacts.add (c);
            }
        }

        return selectedContacts;
    }

    /**
     * Method used to transform a Contact object into a ContactListContact object
     *
     * @param contacts
     * @return List<ContactListContact>
     */
    private List<ContactListContact> getListItems (Set<? extends BaseContact> contacts)
    {
        // Wraps each contact one to one in a list item, in the iteration order of the given set.
        List<ContactListContact> items = new ArrayList<> ();
        for (BaseContact contact : contacts)
        {
            ContactListContact item = new ContactListContact (contact);
            items.add (item);
        }
        return items;
    }

    /**
     * Method used to sort a contact list
     *
     * @param items
     */
    private void sortContacts (List<ContactListContact> items)
    {
        // Sort the list, if needed
        if (items.size () <= 1)
        {
            // Lists of zero or one item are left as they are.
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "sortContacts: Sorting is not needed");
        }
        else
        {
            long init = System.currentTimeMillis ();
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "sortContacts: Sorting contacts by name");
            // The comparator depends on the user's sort preference and the fragment's filter. If
            // the factory returns null, the list keeps its incoming order.
            ContactValues.ContactsSortMode sortMode = Preferences.getContactsSortMode ();
            Comparator<BaseContactListItem> comparator =
                    ContactListItemComparatorFactory.makeComparator (sortMode, mFragment.getListFilter ());
            if (comparator != null)
            {
                Collections.sort (items, comparator);
            }
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "sortContacts: " + items.size () + " items sorted in " + (System.currentTimeMillis () - init) + " millisecons");
        }
    }

    /**
     * Method used to know if the data has already been loaded
     *
     * @return boolean
     */
    public boolean isDataLoaded ()
    {
        // Written on the UI thread by the load paths, and read by saveData and external callers.
        return mIsDataLoaded;
    }

    private boolean matchesSearch (Contact c)
    {
        // Delegates to SearchHelper with the current criteria. The outcome for null or empty
        // criteria depends on SearchHelper.
        return SearchHelper.search (c, mSearchCriteria, false).matches ();
    }

    /**
     * Method used to apply a filter to the contacts that are being shown
     *
     * @param criteria
     */
    public void setSearchCriteria (final String criteria)
    {
        // Only stores the criteria. Loaded or displayed items are not filtered again until the
        // next loadData.
        mSearchCriteria = criteria;
    }

    /**
     * Method used to know which criteria is being used to filter contact results
     *
     * @return String
     */
    public String getSearchCriteria ()
    {
        return mSearchCriteria;
    }

    /**
     * Method used to know if are there any filters being applied
     *
     * @return boolean
     */
    public boolean isSearchFilterActive ()
    {
        // True only for non-null, non-empty criteria.
        return !TextUtils.isEmpty (mSearchCriteria);
    }

    /**
     * Method used to apply capability changes
     *
     * @param numbers
     */
    public void applyCapabilityChanges (final Set<URI> numbers)
    {
        // Refreshes only if a changed number belongs to a contact in the visible range. While the
        // dataset is locked, it flags a refresh for unlockDataset instead.
        if (!mDatasetIsLocked)
        {
            boolean refresh = false;
            for (URI number : numbers)
            {
                // Numbers are converted to their international form before the cache lookup by
                // number.
                String internationalNumber = ChatUtils.getInternationalUsername (number);
                Set<Contact> contacts =
                        ContactManager.getInstance ().getCachedContactsByNumber (internationalNumber);

                Set<Long> contactIds = new HashSet<> ();
                for (Contact contact : contacts)
                {
                    contactIds.add (contact.getId ());
                }

                // Stops at the first visible match, because one match is enough to refresh.
                if (isContactVisible (contactIds))
                {
                    refresh = true;
                    break;
                }
            }

            // Changes to contacts that are off screen are dropped, not deferred. Their rows bind
            // fresh data when they scroll into view.
            if (!refresh)
            {
                // Don't refresh the list since the user is not seeing the changes
                ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                        "applyCapabilityChanges. Contacts are not visible. Operation will be ignored.");
                return;
            }

            if (mFragment != null)
            {
                if (mFragment.getActivity () != null && !mFragment.getActivity ().isFinishing ())
                {
                    // The notify is posted to the UI thread because this method can be called from
                    // any thread.
                    mFragment.getActivity ().runOnUiThread (new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
                            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                                    "applyCapabilityChanges. numbers=" + numbers);
                            notifyDataSetChangedImpl ();
                        }
                    });
                }
            }
        }
        else
        {
            // The dataset is being viewed by the user, so postpone the refresh
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "applyCapabilityChanges. Dataset is locked. Operation will be postponed");
            mHasPendingRefresh = true;
        }
    }

    /**
     * Method used to apply contact information changes
     *
     * @param contactIds
     */
    public void applyInfoChanges (final Set<Long> contactIds)
    {
        // Unlike applyCapabilityChanges, this checks the lock first and returns early, but the
        // outcome is the same pending-refresh flag.
        if (mDatasetIsLocked)
        {
            // The dataset is being viewed by the user, so postpone the refresh
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "applyInfoChanges. Dataset is locked. Operation will be postponed");
            mHasPendingRefresh = true;
            return;
        }

        // Only the visible positions are checked, through isContactVisible.
        if (!isContactVisible (contactIds))
        {
            // Don't refresh the list since the user is not seeing the changes
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "applyInfoChanges. Contacts are not visible. Operation will be ignored.");
            return;
        }

        if (mFragment != null)
        {
            if (mFragment.getActivity () != null && !mFragment.getActivity ().isFinishing ())
            {
                // The UI work is posted only while the activity is alive and not finishing.
                // Otherwise the change is dropped.
                mFragment.getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                                "applyInfoChanges. contactIds=" + contactIds);
                        notifyDataSetChangedImpl ();
                    }
                });
            }
        }
    }

    /**
     * Runs deferred work after the base class releases the lock. A pending load wins over a
     * pending refresh, because a reload also notifies.
     */
    @Override
    public void unlockDataset ()
    {
        super.unlockDataset ();

        // The replayed load uses a callback that only notifies, because the caller that originally
        // asked for the load is not known here.
        if (mHasPendingLoadData)
        {
            loadData (new IContactListLoadedCallback ()
            {
                @Override
                public void onContactListLoaded ()
                {
                    notifyDataSetChangedImpl ();
                }
            });
        }
        else if (mHasPendingRefresh)
        {
            // A pending refresh only re-notifies the visible range, or the whole list, without
            // reloading data.
            if (mFragment.getActivity () != null && !mFragment.getActivity ().isFinishing ())
            {
                mFragment.getActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        notifyDataSetChangedImpl ();
                    }
                });
            }
        }
    }

    @Override
    public BasicHomeScreenViewHolder onCreateViewHolderImpl (ViewGroup parent, int viewType)
    {
        // Inflates each grid cell without attaching it to the parent, because the RecyclerView
        // attaches it.
        View view = LayoutInflater.from (parent.getContext ()).inflate (
                R.layout.contacts_smart_home_screen_grid_item, parent, false);
        return new BasicHomeScreenViewHolder (view);
    }

    /**
     * Reports whether any of the given contact ids is shown in a position the grid layout reports
     * as visible. Returns false when the recycler or its layout manager is missing.
     */
    private boolean isContactVisible (Set<Long> contactIds)
    {
        RecyclerView recyclerView = mFragment.getRecyclerView ();
        if (recyclerView != null && recyclerView.getLayoutManager () != null)
        {
            // Assumes the recycler uses a GridLayoutManager. Any other layout manager type makes
            // this cast throw ClassCastException.
            int min = ((GridLayoutManager) recyclerView.getLayoutManager ()).findFirstVisibleItemPosition ();
            int max = ((GridLayoutManager) recyclerView.getLayoutManager ()).findLastVisibleItemPosition ();

            // Positions beyond the current item count are skipped, and only CONTACT-type items are
            // compared by contact id.
            for (int i = min; i <= max; i++)
            {
                if (getItemCount () > i)
                {
                    BaseContactListItem item = getItem (i);
                    if (item != null)
                    {
                        if (item.getType () == BaseContactListItem.ContactItemType.CONTACT)
                        {
                            ContactListContact contactItem = (ContactListContact) item;
                            if (contactIds.contains (contactItem.getContactId ()))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Method used to persist the list of recent contacts
     */
    public synchronized void saveData ()
    {
        // Public entry point that saves the adapter's current items.
        saveData (getItems ());
    }

    /**
     * Writes each item's contact reference as JSON in the given order. Items whose contact is no
     * longer cached, or whose reference fails to serialize, are dropped from the saved array.
     */
    private synchronized void saveData (Collection<ContactListContact> items)
    {
        if (mIsDataLoaded)
        {
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "saveData. " + items.size () + " contacts will be saved");
            long init = System.currentTimeMillis ();

            JSONArray jsonArr = new JSONArray ();

            List<ContactListContact> contactItems = new ArrayList<> ();
            // The items are copied under CONTACTS_LOCK because the caller may pass a live view of
            // mTempContacts. The slower cache lookups and JSON work then run on the copy.
            synchronized (CONTACTS_LOCK)
            {
                for (ContactListContact contact : items)
                {
                    contactItems.add (contact);
                }
            }

            for (ListIterator<ContactListContact> it = contactItems.listIterator (); it.hasNext (); )
            {
                ContactListContact listItem = it.next ();
                // The reference is taken from the cached Contact, not from the list item, so it
                // reflects the cache's current contact data.
                Contact contact = ContactManager.getInstance ().getCachedContactById (listItem.getContactId ());
                if (contact != null)
                {
                    ContactReference ref = contact.getReference ();
                    JSONObject jsonObj;
                    try
                    {
                        jsonObj = ref.toJson ();
                    }
                    catch (JSONException e)
                    {
                        ReportManagerAPI.warn ("BasicHomeScreenListAdapter",
                                               "Failed building the json object: " + ref);
                        continue;
                    }

                    jsonArr.put (jsonObj);
                }
            }

            // The array replaces whatever was stored before. An empty array is stored as an empty
            // JSON array, which later loads treat as a saved, empty order.
            Preferences.setBasicHomeScreenContacts (jsonArr.toString ());
            ReportManagerAPI.debug ("BasicHomeScreenListAdapter",
                                    "saveData. " + jsonArr.length () + " contacts saved in " + (System.currentTimeMillis () - init) + "ms");
        }
    }

    /**
     * This method tries to load the cached home screen contacts
     *
     * @return a json array with the contacts or null if no contacts are cached
     */
    private JSONArray loadSavedData ()
    {
        // Empty or missing preference text and unparsable text both produce null, which makes
        // onCacheLoaded rebuild from the cache.
        final String jsonArrString = Preferences.getBasicHomeScreenContacts ();
        JSONArray array = null;
        if (!TextUtils.isEmpty (jsonArrString))
        {
            try
            {
                array = new JSONArray (jsonArrString);
            }
            catch (JSONException e)
            {
                ReportManagerAPI.warn ("BasicHomeScreenListAdapter",
                                       "Failed parsing the json array: " + jsonArrString);
            }
        }

        return array;
    }

    @Override
    public void onBindViewHolder (BasicHomeScreenViewHolder holder, int position)
    {
        // A recycled holder might have been hidden before, so it is made visible again before
        // binding.
        if (holder.itemView.getVisibility () != View.VISIBLE)
        {
            holder.itemView.setVisibility (View.VISIBLE);
        }

        // Positions with no item, or whose contact is no longer cached, are left with whatever the
        // recycled view showed before.
        final BaseContactListItem item = getItem (position);
        if (item == null)
        {
            ReportManagerAPI.warn ("BasicHomeScreenListAdapter",
                                   "onBindViewHolder: Invalid contact item found. Contact item won't be shown");
            return;
        }

        final ContactListContact contactItem = (ContactListContact) item;
        // The cached contact supplies the name, capability and avatar, so a bind reflects the
        // current cache rather than the item's own copy.
        final Contact cachedContact = ContactUtils.getCachedContact (contactItem);
        if (cachedContact == null)
        {
            ReportManagerAPI.warn ("BasicHomeScreenListAdapter",
                                   "onBindViewHolder: Invalid contact item found. Contact item won't be shown");
            return;
        }

        final ContactValues.ContactsViewMode viewMode = Preferences.getContactsViewMode ();
        String contactName = "";
        // First-name order, or an empty surname, uses the display name. Surname order gives
        // "Surname, FirstName". Any other view mode leaves the name empty.
        if (viewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST
            || TextUtils.isEmpty (cachedContact.getSurname ()))
        {
            contactName = cachedContact.getDisplayName ();
        }
        else if (viewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
        {
            StringBuilder builder = new StringBuilder ();
            builder.append (cachedContact.getSurname ()).append (", ").append (cachedContact.getFirstName ());
            contactName = builder.toString ();
        }

        // The name goes through the emoticon manager, so emoticon text in contact names is shown
        // as images.
        holder.mContactName.setText (EmoticonManager.getInstance ()
                                             .replaceEmoticonsWithImages (mFragment.getContext (),
                                                                          contactName,
                                                                          2131231157));

        // When status display is disabled, the status icon keeps the visibility from its layout or
        // an earlier bind.
        if (mDisplayRcsStatus)
        {
            holder.mRCSEStatus.setVisibility (ContactUtils.isRcs (cachedContact) ? View.VISIBLE : View.GONE);
        }

        // The avatar shape and placeholder style both come from the contact_avatar_style theme
        // attribute. The grid holds this one contact id and is loaded into the holder's photo
        // view.
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params ()
                .setShape (AvatarGridBuilder.Shape.fromConfig (R.attr.contact_avatar_style))
                .setPlaceholderStyle (AvatarGridBuilder.PlaceholderStyle.fromConfig (R.attr.contact_avatar_style))
                .addContact (cachedContact.getId ());
        AvatarGridBuilder.start (params, holder.mContactPic);
    }

    /**
     * Holds the cell's name text, capability icon and photo view, looked up once per inflated
     * cell.
     */
    static class BasicHomeScreenViewHolder extends RecyclerView.ViewHolder
    {
        TextView mContactName;
        ImageView mRCSEStatus;
        ContactPhotoView mContactPic;

        public BasicHomeScreenViewHolder (View itemView)
        {
            super (itemView);
            mContactName = (TextView) itemView.findViewById (2131624146);
            mRCSEStatus = (ImageView) itemView.findViewById (2131624433);
            mContactPic = (ContactPhotoView) itemView.findViewById (2131624432);
        }
    }
}
