/*
 * Builds and renders the dial pad's contact list, where each row is one contact paired with one
 * phone number, grouped under "most used" and "all contacts" separator rows. loadData stores a
 * callback and subscribes to the ContactManager cache; onCacheLoaded unsubscribes and splits every
 * cached and most-used contact into single-number clones filtered by the search criteria. It then
 * drops duplicates from the all-contacts part, adds separators and publishes the list to mItems on
 * the UI thread. setMostUsedContacts and setSearchCriteria must be called before the cache
 * callback to affect filtering, though getView also reads the criteria to highlight matches.
 * getView reuses rows through view holders stored as view tags.
 */
package com.calmetra.wmc.calls.ui.dialer;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.calls.ui.CallsBaseDialerFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.ui.IContactsListAdapter;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter class to list all contacts on the dial pad
 */
public class CallsDialerContactsListAdapter extends BaseAdapter implements
    IContactCacheLoadedCallback, IContactsListAdapter{

  /**
   * Viewholder
   **/
  static class BaseContactViewHolder {

    /**
     * References to the views of one inflated contacts_search_dialer_row; the holder is kept as a
     * tag on the row so a recycled row skips the findViewById lookups.
     */
    public View vContainer;
    public ContactPhotoView ivContactImage;
    public ImageView ivRcseImage;
    public TextView tvContactFirstName;
    public TextView tvContactSurname;
    public TextView tvNumber;
    public TextView tvContactType;

    /**
     * Copies the view references from the holder stored on a recycled row into the fresh holder
     * getView created, so binding code always works on the caller's holder whichever path filled
     * it.
     */
    public void update(BaseContactViewHolder another) {
      this.vContainer = another.vContainer;
      this.ivContactImage = another.ivContactImage;
      this.ivRcseImage = another.ivRcseImage;
      this.tvContactFirstName = another.tvContactFirstName;
      this.tvContactSurname = another.tvContactSurname;
      this.tvNumber = another.tvNumber;
      this.tvContactType = another.tvContactType;
    }
  }

  static class SeparatorViewHolder {

    public TextView tvSeparator;

    /**
     * Same reuse scheme as the contact holder, for separator rows.
     */
    public void update(SeparatorViewHolder another) {
      this.tvSeparator = another.tvSeparator;
    }
  }

  /**
   * The ordinals are the view type ids returned by getItemViewType, and values().length gives
   * getViewTypeCount, so ListView keeps two separate pools of recycled rows.
   */
  public enum DialerContactItemType {
    CONTACT_SINGLE_NUMBER, SEPARATOR
  }

  /**
   * Null until the first onCacheLoaded publishes a list; it is then replaced as a whole on the UI
   * thread. While it is null, getCount is 0 and getItem returns null.
   */
  private List<BaseContactListItem> mItems;
  /**
   * Read only in onCacheLoaded, so a value set after the cache callback shows up only on the next
   * load.
   */
  private List<Contact> mMostUsedContacts;
  /**
   * Set in onCacheLoaded before mItems is posted to the UI thread, so isDataLoaded can be true
   * briefly while getCount is still 0.
   */
  private boolean mIsDataLoaded = false;
  /**
   * Null or empty means no filter, and every number is accepted. It is read both when the list is
   * built and on every row bind, for highlighting.
   */
  private String mSearchCriteria = null;

  private LayoutInflater mInflater;
  private FragmentActivity mActivity;
  /**
   * One span instance passed to every highlight call.
   */
  private ForegroundColorSpan mHighlightColor;

  /**
   * Set by loadData and invoked on the UI thread right after mItems is replaced.
   */
  private IContactListLoadedCallback mContactListLoadedCallback;

  /**
   * Constructor
   *
   * @param fragment fragment that will contain the adapter
   */
  public CallsDialerContactsListAdapter(CallsBaseDialerFragment fragment) {
    // The activity supplies the inflater here and runOnUiThread for the later list updates.
    mActivity = fragment.getActivity();
    mInflater = LayoutInflater.from(mActivity);

    // The highlight colour is resolved once from the theme attribute.
    int lHighlightColor =
        CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.highlightedTextColor));
    mHighlightColor = new ForegroundColorSpan(lHighlightColor);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    BaseContactListItem lItem = getItem(position);

    // getItem returns null when no list is loaded or the list is empty. A placeholder row is
    // returned so the ListView always gets a view, and notifyDataSetChanged makes it query the
    // count again.
    if (lItem == null) {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, CallsDialerContactsListAdapter.class.getSimpleName(),
          "getView: Invalid contact item found. " + "Contact row won't be shown");

      notifyDataSetChanged();
      return convertView != null ? convertView
          : mInflater.inflate(R.layout.null_item, parent, false);
    }

    switch (lItem.getType()) {

      case CONTACT_SINGLE_NUMBER: {

        ContactListContactSingleNumber lContactItem = (ContactListContactSingleNumber) lItem;

        // A cached contact is preferred; otherwise a bare Contact holding only the item's number
        // and names is built, so binding always has a contact with at least one number.
        Contact lContact = ContactUtils.getCachedContact(lContactItem);

        if (lContact == null) {
          // No cached contact: build one from the item's own data
          lContact = new Contact();
          lContact.addNumber(lContactItem.getNumber());
          lContact.setFirstName(lContactItem.getFirstName());
          lContact.setSurname(lContactItem.getSurname());
        }

        // A fresh holder is filled either from the recycled row's stored holder or from a newly
        // inflated row, so it is complete before setBaseAndroidContactView uses it.
        BaseContactViewHolder lHolder = new BaseContactViewHolder();
        convertView = getAndroidContactViewHolder(convertView, parent, lHolder, lContactItem);

        setBaseAndroidContactView(lHolder, lContactItem, lContact);
        break;
      }
      case SEPARATOR: {
        SeparatorViewHolder lHolder = new SeparatorViewHolder();
        convertView = getSeparatorViewHolder(convertView, parent, lHolder, lItem);
        setSeparatorView(lHolder, lItem);
        break;
      }
      default:
        break;
    }

    return convertView;
  }

  private View getAndroidContactViewHolder(View convertView, ViewGroup parent,
                                           BaseContactViewHolder viewHolder, BaseContactListItem item) {

    // A recycled view is reused only if it was tagged as a single-number contact row; == works
    // because the tag is an enum constant. Anything else, such as a separator row, triggers a new
    // inflation.
    if (convertView != null
        && convertView
        .getTag(R.id.contacts_list_viewholder_item_type) == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
      BaseContactViewHolder holder =
          (BaseContactViewHolder) convertView.getTag(R.id.contacts_list_viewholder);
      viewHolder.update(holder);
    } else {
      convertView = mInflater.inflate(R.layout.contacts_search_dialer_row, parent, false);

      viewHolder.vContainer = convertView.findViewById(R.id.vg_container);
      viewHolder.ivContactImage = (ContactPhotoView) convertView.findViewById(R.id.iv_contactImage);

      viewHolder.ivRcseImage = (ImageView) convertView.findViewById(R.id.iv_rcsLogo);

      viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_contactNumber);
      viewHolder.tvContactType = (TextView) convertView.findViewById(R.id.tv_contactType);

      // In SURNAME_FIRST mode the two name fields are swapped, so the surname goes into the
      // layout's first-name slot. If the mode is neither value, both name fields stay null. The
      // mode is read at inflation, and a recycled row keeps the mapping it had when inflated.
      ContactValues.ContactsViewMode lViewMode = Preferences.getContactsViewMode();
      if (lViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST) {

        viewHolder.tvContactFirstName =
            (TextView) convertView.findViewById(R.id.tv_contactFirstName);
        viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contactSurname);

      } else if (lViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST) {

        viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contactSurname);
        viewHolder.tvContactSurname =
            (TextView) convertView.findViewById(R.id.tv_contactFirstName);
      }

      // The type tag is what the reuse check above compares against; the holder tag is what update
      // copies from.
      convertView.setTag(R.id.contacts_list_viewholder_item_type, item.getType());
      convertView.setTag(R.id.contacts_list_viewholder, viewHolder);
    }

    return convertView;
  }

  private void setBaseAndroidContactView(BaseContactViewHolder viewHolder,
                                         ContactListContactSingleNumber item, Contact contact) {

    // The avatar is keyed by contact id, so the fallback contact built in getView gets whatever a
    // fresh Contact's id is.
    AvatarGridBuilder.Params params =
        new AvatarGridBuilder.Params().setShape(AvatarGridBuilder.Shape.ROUND)
            .setPlaceholderStyle(
                AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
            .addContact(contact.getId());

    AvatarGridBuilder.start(params, viewHolder.ivContactImage);

    // The clone is cut down to the displayed number, so the number search and its highlight
    // consider only that number and not the contact's others.
    Contact clonedContact = contact.clone();
    // getNumber needs the contact to have at least one number; the cached contact is left
    // unchanged because only the clone's numbers are replaced.
    PhoneNumber number = getNumber(contact, item);
    clonedContact.setNumbers(new ArrayList<PhoneNumber>());
    clonedContact.addNumber(number);

    SearchHelper.Result resultNumberSearch =
        SearchHelper.searchNumber(clonedContact, mSearchCriteria);
    SearchHelper.Result resultNameSearch = SearchHelper.searchName(clonedContact, mSearchCriteria);

    viewHolder.tvContactFirstName.setText(SearchHelper.getFirstname(clonedContact,
        resultNameSearch, mHighlightColor));
    // In FIRST_NAME_FIRST mode the surname field is always set; in SURNAME_FIRST mode it is hidden
    // when the surname is empty.
    ContactValues.ContactsViewMode lViewMode = Preferences.getContactsViewMode();
    if (lViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST) {
      viewHolder.tvContactSurname.setText(SearchHelper.getSurname(clonedContact, resultNameSearch,
          mHighlightColor));
    } else if (lViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST) {

      // if there is no surname the label should be hidden
      if (TextUtils.isEmpty(clonedContact.getSurname())) {
        viewHolder.tvContactSurname.setVisibility(View.GONE);
      } else {

        // A recycled row may still be GONE from an earlier contact with no surname, so visibility
        // has to be restored before setting the text.
        if (viewHolder.tvContactSurname.getVisibility() != View.VISIBLE) {
          viewHolder.tvContactSurname.setVisibility(View.VISIBLE);
        }

        viewHolder.tvContactSurname.setText(SearchHelper.getSurname(clonedContact,
            resultNameSearch, mHighlightColor));
      }
    }

    /*
     * NUMBER
     */
    viewHolder.tvNumber.setVisibility(View.VISIBLE);
    // Only a MATCH_NUMBER result gets the highlighted text; any other result, including a name
    // match, shows the plain normalized number.
    if (resultNumberSearch.match == SearchHelper.Match.MATCH_NUMBER) {
      CharSequence text =
          SearchHelper.highlightNumber(number, resultNumberSearch, mHighlightColor);
      viewHolder.tvNumber.setText(text);
    } else {
      viewHolder.tvNumber.setText(number.getNormalizedValue());
    }

    viewHolder.tvContactType.setVisibility(View.VISIBLE);
    // The number's label followed by ": " fills the type field, for example "Mobile: ".
    viewHolder.tvContactType.setText(number.getLabel() + ": ");

    viewHolder.ivRcseImage.setVisibility(ContactUtils.isRcs(contact) ? View.VISIBLE : View.GONE);
  }

  private View getSeparatorViewHolder(View convertView, ViewGroup parent,
                                      SeparatorViewHolder viewHolder, BaseContactListItem item) {

    // A recycled view is reused for a separator if its tag is SEPARATOR or SEPARATOR_BLACKLIST,
    // since both use the same separator layout and holder.
    if (convertView != null
        && (convertView
        .getTag(R.id.contacts_list_viewholder_item_type) == BaseContactListItem.ContactItemType.SEPARATOR || convertView
        .getTag(R.id.contacts_list_viewholder_item_type) == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)) {
      SeparatorViewHolder holder =
          (SeparatorViewHolder) convertView.getTag(R.id.contacts_list_viewholder);

      viewHolder.update(holder);
    } else {
      convertView = mInflater.inflate(R.layout.contacts_row_separator, parent, false);

      // Android's View.setOnClickListener and setOnLongClickListener mark the view clickable and
      // long-clickable even with a null listener, so taps on the separator are taken by the row
      // itself.
      convertView.setOnClickListener(null);
      convertView.setOnLongClickListener(null);

      viewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_separatorText);

      convertView.setTag(R.id.contacts_list_viewholder_item_type, item.getType());
      convertView.setTag(R.id.contacts_list_viewholder, viewHolder);
    }
    return convertView;
  }

  private void setSeparatorView(SeparatorViewHolder viewHolder, BaseContactListItem item) {
    // The cast relies on every SEPARATOR-type item being a ContactListSeparator.
    ContactListSeparator lSeparator = (ContactListSeparator) item;

    viewHolder.tvSeparator.setText(lSeparator.getText());
  }

  /**
   * Get the number to be displayed: the contact's number equal to the item's number, or the
   * contact's first number when none is equal.
   *
   * @param contact Contact
   * @param item list item holding the number
   * @return PhoneNumber to be displayed
   */
  private PhoneNumber getNumber(Contact contact, ContactListContactSingleNumber item) {
    // The displayed number is the contact's first number equal to the item's number by
    // PhoneNumber.equals, with the first stored number as the fallback; the list must not be
    // empty.
    List<PhoneNumber> lNumbers = contact.getNumbers();
    for (PhoneNumber num : lNumbers) {
      if (num.equals(item.getNumber())) {
        return num;
      }
    }

    PhoneNumber num = contact.getNumbers().get(0);

    return num;
  }

  @Override
  public void loadData(IContactListLoadedCallback postExecute) {
    // Nothing is built here; the list is assembled later in onCacheLoaded.
    mContactListLoadedCallback = postExecute;
    ContactManager.getInstance().subscribeCacheLoaded(this);
  }

  @Override
  public void onCacheLoaded() {
    // Unsubscribing first means each loadData gives one rebuild; a new search criteria needs
    // another loadData call to refilter the list.
    ContactManager.getInstance().unsubscribeCacheLoaded(this);

    mIsDataLoaded = true;

    /**
     * Get all contacts
     */
    Set<Contact> allContacts = ContactManager.getInstance().getCachedContacts();

    /**
     * Get a set by matching searching criteria
     */
    Set<Contact> selectedAllContacts = selectContacts(allContacts);

    Collection<Contact> selectedMostUsedContacts;
    if (mMostUsedContacts != null) {
      selectedMostUsedContacts = selectContacts(mMostUsedContacts);
    } else {
      selectedMostUsedContacts = new ArrayList<Contact>();
    }

    // Clones that appear in the most-used set are removed from the all-contacts set, which depends
    // on Contact.equals. For example, if contact A with numbers n1 and n2 is most used, A(n1) and
    // A(n2) are listed only under the most-used header.
    if (!selectedMostUsedContacts.isEmpty() &&
        !Collections.disjoint(selectedMostUsedContacts, selectedAllContacts)) {
      // remove the most used contacts from the list of all contacts so we
      // do not have duplicated entries on dialer in case the contact is
      // both in the list of all contacts and the most used contacts
      selectedAllContacts.removeAll(selectedMostUsedContacts);
    }

    // The final order is the most-used header, the most-used rows, the all-contacts header, then
    // the sorted rows. For example, 2 most-used rows and 5 others give 9 items; either header is
    // left out when its group is empty.
    final List<BaseContactListItem> localItems = addContactHeaders(selectedAllContacts,
        true);
    // most used contacts keep the order in which they were given
    final List<BaseContactListItem> localMostUsedItems = addContactHeaders(selectedMostUsedContacts,
        false);

    if (!localMostUsedItems.isEmpty()) {
      // We have the most used contacts so we add a separator at the
      // top of the list saying these are the "recently used contacts"
      ContactListSeparator recentUsedSeparator =
          new ContactListSeparator(WmcApplication.getInstance().getString(
              R.string.dialer_contact_list_header_most_used_contacts_header_title));

      localMostUsedItems.add(0, recentUsedSeparator);
    }

    // addContactHeaders returns a non-null list here, so only the emptiness test matters.
    if (localItems != null && !localItems.isEmpty()) {
      // there are other contacts which are not most used so we put above
      // the rest of contacts a separator that says "All contacts"
      ContactListSeparator contactsSeparator =
          new ContactListSeparator(WmcApplication.getInstance().getString(
              R.string.dialer_contact_list_header_contact_list_header_title));

      localMostUsedItems.add(contactsSeparator);
    }

    localMostUsedItems.addAll(localItems);

    // Only the swap of mItems and the callback run on the UI thread. No notifyDataSetChanged is
    // issued in this method.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mItems = localMostUsedItems;

        if (mContactListLoadedCallback != null) {
          mContactListLoadedCallback.onContactListLoaded();
        }
      }
    });
  }

  /**
   * Select all contacts that match a criteria
   *
   * @param source list of contacts
   * @return subset that match the criteria
   */
  private Set<Contact> selectContacts(Collection<Contact> source) {
    // A LinkedHashSet keeps the source order and drops clones that are equal under Contact.equals.
    Set<Contact> target = new LinkedHashSet<Contact>();

    if (source != null) {
      for (Contact lContact : source) {

        for (PhoneNumber lNumber : lContact.getNumbers()) {
          Contact clone = lContact.clone();

          clone.setNumbers(new ArrayList<PhoneNumber>());
          clone.addNumber(lNumber);

          // The match is tested on a single-number clone, so a contact contributes only those of
          // its numbers that match.
          if (matchesSearch(clone)) {
            // Contact matches the criteria
            target.add(clone);
          }
        }
      }
    }

    return target;
  }

  /**
   * Generate the list items for the given contacts
   *
   * @param source contacts to list
   * @param sort whether the list should be sorted
   * @return list items
   */
  private List<BaseContactListItem> addContactHeaders(Collection<? extends Contact> source,
                                                      boolean sort) {

    List<BaseContactListItem> items;
    if (source == null) {
      items = new ArrayList<>();
    } else {
      // The timestamp is taken only to log how long building and sorting took.
      long lTimestamp = System.currentTimeMillis();
      /**
       * Sort by name, when requested and a comparator is available.
       */
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, CallsDialerContactsListAdapter.class.getSimpleName(),
          "addContactHeaders: Sorting contacts by name");

      items = getListItems(source);

      // Items are sorted only when the caller asks and the factory returns a comparator; otherwise
      // they keep source order.
      Comparator<BaseContactListItem> comparator = ContactListItemComparatorFactory.makeComparator();
      if (comparator != null && sort) {
        java.util.Collections.sort(items, comparator);
      }

      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, CallsDialerContactsListAdapter.class.getSimpleName(),
          "addContactHeaders: " + source.size() + " items sorted in "
              + (System.currentTimeMillis() - lTimestamp) + " millisecons");
    }

    return items;
  }

  /**
   * Get a list of ContactListItems
   *
   * @param source list
   */
  private List<BaseContactListItem> getListItems(Collection<? extends Contact> source) {

    List<BaseContactListItem> target = new ArrayList<BaseContactListItem>();

    for (Contact item : source) {
      // Contacts reaching this point come from selectContacts and hold exactly one number, so
      // get(0) is the number the clone was made for.
      target.add(new ContactListContactSingleNumber(item, item.getNumbers().get(0)));
    }

    return target;
  }

  @Override
  public boolean isDataLoaded() {
    return mIsDataLoaded;
  }

  @Override
  public int getContactsCount() {
    // The count includes separator rows, not only contacts.
    return getCount();
  }

  @Override
  public String getSearchCriteria() {
    return mSearchCriteria;
  }

  private boolean matchesSearch(Contact contact) {
    boolean result = true;
    // With no criteria every contact passes. Otherwise a NO_MATCH or NO_CRITERIA result rejects
    // the contact and any other result accepts it.
    if (!TextUtils.isEmpty(mSearchCriteria)) {
      SearchHelper.Result resultSearch = SearchHelper.search(contact, mSearchCriteria);
      result =
          !((resultSearch.match == SearchHelper.Match.NO_MATCH) || (resultSearch.match == SearchHelper.Match.NO_CRITERIA));
    }

    return result;
  }

  @Override
  public boolean isSearchFilterActive() {
    return !TextUtils.isEmpty(mSearchCriteria);
  }

  @Override
  public void setSearchCriteria(String criteria) {
    // Only stored here: row highlighting in getView reflects it at once, but filtering changes
    // only at the next onCacheLoaded.
    mSearchCriteria = criteria;
  }

  /**
   * Refreshes the list on the UI thread after a capabilities update.
   *
   * @param updatedCapabilityUris set containing the uris that were updated as a result of a
   * capabilities update
   */
  @Override
  public void applyCapabilityChanges(Set<URI> updatedCapabilityUris) {
    // The updated URIs are not used; a finishing activity is skipped, and otherwise the visible
    // rows are simply rebound on the UI thread.
    if (mActivity != null && !mActivity.isFinishing()) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          notifyDataSetChanged();
        }
      });
    }
  }

  /**
   * Refreshes the list on the UI thread after a contacts update.
   *
   * @param updatedContactIds set containing the contact ids that were updated as a result of a
   * update in contacts
   */
  @Override
  public void applyInfoChanges(Set<Long> updatedContactIds) {
    // As with capabilities, the ids are not used; the visible rows are rebound and cached contacts
    // are looked up again in getView.
    if (mActivity != null && !mActivity.isFinishing()) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          notifyDataSetChanged();
        }
      });
    }
  }

  // BaseAdapter Interface implementation

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount() {
    return mItems == null ? 0 : mItems.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BaseContactListItem getItem(int position) {
    // Returns null for an empty or missing list; a position out of range on a non-empty list still
    // throws from List.get.
    if (mItems == null || mItems.size() == 0) {
      return null;
    }

    return mItems.get(position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getItemId(int position) {
    // The ids are positions, so they are not stable after the list is rebuilt.
    return position;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getViewTypeCount() {
    // This is two, one for each DialerContactItemType.
    return DialerContactItemType.values().length;
  }

  /**
   * {@inheritDoc}
   *
   * @see DialerContactItemType
   */
  @Override
  public int getItemViewType(int position) {
    BaseContactListItem item = getItem(position);

    int result = DialerContactItemType.CONTACT_SINGLE_NUMBER.ordinal();

    // Types not listed here, such as SEPARATOR_BLACKLIST, fall to the default and report the
    // contact-row type.
    switch (item.getType()) {
      case CONTACT_SINGLE_NUMBER:
        result = DialerContactItemType.CONTACT_SINGLE_NUMBER.ordinal();
        break;
      case SEPARATOR:
        result = DialerContactItemType.SEPARATOR.ordinal();
        break;
      default:
        break;
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMostUsedContacts(List<Contact> mostUsedContacts) {
    // The reference is stored as given and read at the next onCacheLoaded.
    mMostUsedContacts = mostUsedContacts;
  }
}
