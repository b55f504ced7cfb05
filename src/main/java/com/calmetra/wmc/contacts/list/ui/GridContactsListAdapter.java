/*
 * Displays the contact list as a grid by grouping the flat item list mItems into rows of up to
 * mCols entries. Separator items start new rows and supply header text. generateLookupTable turns
 * mItems into mSectionLookupTable, which holds one ContactListItemSetRef index range per row, and
 * into mHeaders, which maps a row index to the header shown above that row. getView reuses or
 * inflates a row view and hands it to getContactsView, which fills each child slot from the row's
 * range and routes its click to mContactListPage. The column count is read from the children of
 * the inflated row layout, and it is read again when a recycled row was built under a different
 * orientation than the one last stored.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleEmail;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListItemSetRef;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adapter for showing a grid of contacts
 */
public class GridContactsListAdapter extends AbstractSublistContactsListAdapter {
    // Header texts by row index
    private Map<Integer, String> mHeaders = new TreeMap<>();
    // Number of contact entries per row
    private int mCols;
    // Current orientation
    private int mOrientation = -1;

    /**
     * Constructor.
     *
     * @param fragment Reference to fragment
     */
    public GridContactsListAdapter(ContactsListFragment fragment) {
        // setColsCount runs only after super(fragment), since it uses mInflater and
        // mContactListPage, which this class never assigns.
        super(fragment);

        mTag = "GridContactsListAdapter";
        mHeaders = new TreeMap<>();
        setColsCount();
    }

    /**
     * Only records the value. Rows are rebuilt lazily in getView, which compares this value with
     * the orientation stored in each recycled row's holder. Both start at -1, so rows match until
     * this is first called with another value.
     */
    public void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Derives mCols from the row layout rather than from a constant, so the grid width follows
     * whichever layout getLayout picks for the current list mode.
     */
    private void setColsCount() {
        // Get column count from layout
        mCols = 0;
        View row = mInflater.inflate(getLayout(), null);
        // If inflation or the container lookup yields nothing, mCols stays 0. generateLookupTable
        // then never meets cols == mCols, so rows break only at separators, and getContactsView
        // fills no slots.
        if (row != null) {
            ViewGroup holder = (ViewGroup) row.findViewById(R.id.row_contact_container);
            if (holder != null) {
                mCols = holder.getChildCount();
            }
        }
    }

    /**
     * The grid ignores most-used contacts: this override does nothing with the given list.
     */
    @Override
    public void setMostUsedContacts(List<Contact> mMostUsedContacts) {
    }

    /**
     * Blocked-contacts management uses the settings grid row and every other mode uses the
     * standard one. Both getView and setColsCount inflate through here, so columns are counted on
     * the same layout that rows are inflated from.
     */
    private int getLayout() {
        return mContactListPage.getListData().getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS ? R.layout.contact_row_grid_settings :
                R.layout.contact_row_grid;
    }

    /**
     * No contact is filtered out of the grid: any set of ids counts as visible.
     */
    @Override
    protected boolean isContactVisible(Set<Long> ids) {
        return true;
    }

    @Override
    protected void generateLookupTable() {
        long init = System.currentTimeMillis();
        mHeaders.clear();
        List<BaseContactListItem> tmpList = new ArrayList<>();
        // start is the index of the first item of the row being built, and -1 means no row is open
        // yet. cols counts items since the last break, separators included.
        int start = -1;
        int cols = 0;
        for (int i = 0; i < mItems.size(); i++) {
            cols += 1;

            // Check if we finished with the columns or we found a seperator
            if (cols == mCols || (mItems.get(i)).getType() == ContactItemType.SEPARATOR ||
                    (mItems.get(i)).getType() == ContactItemType.SEPARATOR_BLACKLIST) {
                cols = 0;

                if (start != -1) {
                    // The range closes at i itself. getContactsView later decides whether the item
                    // at the end index belongs to the row: a full row keeps its last contact,
                    // while a row cut short by a separator leaves the separator out.
                    tmpList.add(new ContactListItemSetRef(start, i));
                }

                if (mItems.size() > i) {
                    // The next row opens right after the item that caused the break.
                    start = i + 1;
                } else {
                    start = i;
                }

                // The header key is the number of rows recorded so far, which is the index of the
                // row this separator opens. Example with mCols 3 and items [SEP A, c1, c2, c3, c4,
                // SEP B, c5]: at i=0 header 0 = A is stored and start becomes 1. At i=3 the row is
                // full and (1,3) is added. At i=5, (4,5) is added and header 2 = B is stored. The
                // tail then adds (6,7).
                if ((mItems.get(i)).getType() == ContactItemType.SEPARATOR) {
                    mHeaders.put(tmpList.size(), ((ContactListSeparator) (mItems.get(i))).getText());
                } else if ((mItems.get(i)).getType() == ContactItemType.SEPARATOR_BLACKLIST) {
                    mHeaders.put(tmpList.size(), ((ContactListSeparatorBlacklist) (mItems.get(i))).getText());
                }
            }
        }
        // Closes the last open row at mItems.size(), one past the last index, so the end check in
        // getContactsView stops there.
        if (start != -1) {
            tmpList.add(new ContactListItemSetRef(start, mItems.size()));
        }

        // Assigns a new copy, so the field is replaced rather than changed in place while rows are
        // built.
        mSectionLookupTable = new ArrayList<>(tmpList);

        long end = System.currentTimeMillis();
        // Elapsed time is only logged at debug level and has no effect on the table.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, mTag, "generateLookupTable: Lookup tablet generated in " + (end - init) + " ms");
    }

    /**
     * Row views are recycled through the RowViewHolder stored as their tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder rowViewHolder;

        // Check if we already have the view created
        if (convertView == null || convertView.getTag() == null) {
            // The view doesn't exist, create it
            convertView = mInflater.inflate(getLayout(), parent, false);
            // A freshly inflated view has no tag until getContactsView sets one at the end of a
            // complete bind.
            rowViewHolder = setRowViewHolder(convertView);
        } else {
            rowViewHolder = (RowViewHolder) convertView.getTag();

            // Check if the orientation has changed
            if (rowViewHolder.orientation != mOrientation) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, mTag, "getView: Orientation changed. " +
                        "Contact list will be redrawn");
                // The holder was built under another orientation, so the column count is read
                // again and the adapter notified before a fresh row is inflated. The old view
                // would still carry its old number of child slots.
                setColsCount();
                notifyDataSetChanged();
                convertView = mInflater.inflate(getLayout(), parent, false);
                rowViewHolder = setRowViewHolder(convertView);
            }
        }

        getContactsView(position, convertView, rowViewHolder);

        return convertView;
    }

    /**
     * Binds one grid row: slot k shows mItems[start + k] when that index belongs to the row's
     * range, and the slot is hidden otherwise. A position past the lookup table only triggers
     * notifyDataSetChanged and leaves the view unbound and untagged.
     */
    private void getContactsView(int position, View convertView, final RowViewHolder rowViewHolder) {
        if (position >= mSectionLookupTable.size()) {
            notifyDataSetChanged();
        } else {
            // Set the header visibility
            if (mHeaders.containsKey(position)) {
                rowViewHolder.tvSeparator.setVisibility(View.VISIBLE);
                rowViewHolder.tvSeparator.setText(mHeaders.get(position));
            } else {
                rowViewHolder.tvSeparator.setVisibility(View.GONE);
            }

            // position is used directly as the row index, both in mSectionLookupTable and in
            // mHeaders.
            final ContactListItemSetRef item = (ContactListItemSetRef) mSectionLookupTable.get(position);

            int viewSubIdx = 0;
            int start = item.getStartIndex();
            // Walks up to mCols item indices from the row start. The holder-length check below
            // skips indices that have no slot instead of indexing past the array.
            for (int i = start; i < start + mCols; i++) {
                // Ensure we're still within the bounds of the row's view holders
                if (rowViewHolder.contactsViewHolder.length > viewSubIdx) {
                    // The end index belongs to the row only when it holds one of the four contact
                    // types. A separator there, or an end equal to mItems.size(), is left out.
                    // Example: for row (4,5) with mCols 3 where item 5 is a separator, the row
                    // shows item 4 and hides the slots for items 5 and 6.
                    if (i < item.getEndIndex() || (i == item.getEndIndex() && mItems.size() > item.getEndIndex() &&
                            (mItems.get(item.getEndIndex()).getType() == ContactItemType.CONTACT ||
                                    mItems.get(item.getEndIndex()).getType() == ContactItemType.BLACKLIST_CONTACT ||
                                    mItems.get(item.getEndIndex()).getType() == ContactItemType.CONTACT_SINGLE_NUMBER ||
                                    mItems.get(item.getEndIndex()).getType() == ContactItemType.CONTACT_SINGLE_EMAIL))) {
                        rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setVisibility(View.VISIBLE);

                        ImageView ivPhoto;
                        String firstName;
                        String surname;

                        switch (mItems.get(i).getType()) {
                            case CONTACT:
                            case CONTACT_SINGLE_NUMBER:
                            case BLACKLIST_CONTACT:
                            case CONTACT_SINGLE_EMAIL:
                                final ContactListContact contactItem = (ContactListContact) mItems.get(i);
                                Contact contact = ContactUtils.getCachedContact(contactItem);
                                // Returning here leaves the later slots as they were and skips
                                // setTag, so a freshly inflated row stays untagged and is inflated
                                // again when it is offered for reuse.
                                if (!isValidViewObj(contact)) {
                                    // The contact is not available
                                    return;
                                }

                                ivPhoto = rowViewHolder.contactsViewHolder[viewSubIdx].ivContactImage;
                                firstName = contact.getFirstName();
                                surname = contact.getSurname();

                                // The blocked-status icon is shown only for blacklist items whose
                                // index is below mUnblockedHeaderIndex, and hidden for the rest.
                                if (mItems.get(i).getType() == ContactItemType.BLACKLIST_CONTACT && rowViewHolder.contactsViewHolder[viewSubIdx] instanceof ContactViewHolder) {
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).ivBlockedStatus
                                            .setVisibility(i < mUnblockedHeaderIndex ? View.VISIBLE : View.GONE);
                                }

                                // Set the RCS status if needed
                                if (mDisplayRcsStatus && rowViewHolder.contactsViewHolder[viewSubIdx] instanceof ContactViewHolder) {
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).ivRcseStatus
                                            .setVisibility(ContactUtils.isRcs(contact) ? View.VISIBLE : View.GONE);
                                }

                                loadContactPhoto(ivPhoto, contact);

                                // Single-number and single-email entries show their one value
                                // under the name, and other entries hide that line. Every slot
                                // holder is created as a ContactViewHolder, so these casts hold.
                                if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER) {
                                    final ContactListContactSingleNumber singleNumItem = (ContactListContactSingleNumber) contactItem;
                                    final PhoneNumber number = singleNumItem.getNumber();
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).tvNumber.setText(number.getValue());
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).tvNumber.setVisibility(View.VISIBLE);
                                } else if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_EMAIL) {
                                    final ContactListContactSingleEmail singleEmailItem = (ContactListContactSingleEmail) contactItem;
                                    final Email email = singleEmailItem.getEmail();
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).tvNumber.setText(email.getValue());
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).tvNumber.setVisibility(View.VISIBLE);
                                } else {
                                    TextView tvNumber = ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewSubIdx]).tvNumber;
                                    if (tvNumber != null) {
                                        tvNumber.setVisibility(View.GONE);
                                    }
                                }

                                rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mContactListPage.onItemClickForGrid(contactItem);
                                    }
                                });

                                rowViewHolder.contactsViewHolder[viewSubIdx].tvContactFirstName.setText(firstName);

                                // An empty or null surname hides its view. Otherwise surname-first
                                // mode adds a comma, so surname S shows as "S,". Which layout view
                                // holds the surname depends on how setContactViewHolder bound it
                                // when the row was created.
                                if (TextUtils.isEmpty(surname)) {
                                    rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setVisibility(View.GONE);
                                } else {
                                    ContactsViewMode mode = Preferences.getContactsViewMode();
                                    rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setVisibility(View.VISIBLE);
                                    if (mode == ContactsViewMode.FIRST_NAME_FIRST) {
                                        rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setText(surname);
                                    } else {
                                        rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.
                                                setText(surname + ",");
                                    }
                                }

                                // Selected marker in multiselect mode
                                if (mContactListPage.getListData().getListMode()
                                        == ContactsListMode.PICK_MULTI_PHONE_NUMBER) {
                                    contact = ContactUtils.getCachedContact(contactItem);

                                    // In phone-number picking, a single-number tile is marked when
                                    // its own number is chosen. A whole contact is marked when any
                                    // one of its numbers is chosen, and a single-email tile uses
                                    // its email.
                                    boolean selected = false;
                                    if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER) {
                                        final ContactListContactSingleNumber singleNumItem = (ContactListContactSingleNumber) contactItem;
                                        final PhoneNumber number = singleNumItem.getNumber();
                                        selected = mContactListPage.isSelected(number);
                                    } else if (contactItem.getType() != ContactItemType.CONTACT_SINGLE_EMAIL) {
                                        for (PhoneNumber number : contact.getNumbers()) {
                                            if (mContactListPage.isSelected(number)) {
                                                selected = true;
                                                break;
                                            }
                                        }
                                    } else if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_EMAIL) {
                                        final ContactListContactSingleEmail singleEmailItem = (ContactListContactSingleEmail) contactItem;
                                        selected = mContactListPage.isSelected(singleEmailItem.getEmail());
                                    }

                                    rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setSelected(selected);
                                } else if (mContactListPage.getListData().getListMode()
                                        == ContactsListMode.PICK_MULTI_CONTACT) {
                                    contact = ContactUtils.getCachedContact(contactItem);
                                    // In contact picking, selection follows the whole contact,
                                    // whatever kind of item the tile is.
                                    boolean selected = mContactListPage.isSelected(contact);
                                    rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setSelected(selected);
                                } else if (mContactListPage.getListData().getListMode()
                                        == ContactsListMode.PICK_MULTI_EMAIL) {
                                    // This mode casts every item to a single-email item, so the
                                    // list must hold only such items here.
                                    final ContactListContactSingleEmail singleEmailItem = (ContactListContactSingleEmail) contactItem;
                                    boolean selected = mContactListPage.isSelected(singleEmailItem.getEmail());
                                    rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setSelected(selected);
                                }
                                break;
                            case MY_PROFILE:
                                final ContactListContactMyProfile contactItemMyProfile = (ContactListContactMyProfile) mItems.get(i);
                                ivPhoto = rowViewHolder.contactsViewHolder[viewSubIdx].ivContactImage;
                                firstName = contactItemMyProfile.getFirstName();
                                surname = contactItemMyProfile.getSurname();
                                // The profile tile takes its names from the list item and its
                                // photo from ContactUtils.getMyContact. It falls back to
                                // loadVolatilePhoto when there is no profile or no photo.
                                MyContact myContact = ContactUtils.getMyContact();
                                Bitmap photo = myContact != null ? myContact.getPhoto() : null;
                                if (photo == null) {
                                    ContactUtils.loadVolatilePhoto(ivPhoto);
                                } else {
                                    ivPhoto.setImageBitmap(photo);
                                }
                                rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mContactListPage.onItemClickForGrid(contactItemMyProfile);
                                    }
                                });
                                // In first-name-first mode the surname text is set even when
                                // empty, and its visibility is left as it was.
                                ContactsViewMode mode = Preferences.getContactsViewMode();
                                rowViewHolder.contactsViewHolder[viewSubIdx].tvContactFirstName.setText(firstName);
                                if (mode == ContactsViewMode.FIRST_NAME_FIRST) {
                                    rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setText(surname);
                                } else if (mode == ContactsViewMode.SURNAME_FIRST) {
                                    if (TextUtils.isEmpty(surname)) {
                                        rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setVisibility(View.GONE);
                                    } else {
                                        if (rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.getVisibility() != View.VISIBLE) {
                                            rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setVisibility(View.VISIBLE);
                                        }
                                        rowViewHolder.contactsViewHolder[viewSubIdx].tvContactSurname.setText(surname + ",");
                                    }
                                }
                                break;
                        }
                    } else {
                        // Hide the view
                        rowViewHolder.contactsViewHolder[viewSubIdx].vContainer.setVisibility(View.GONE);
                    }

                    // viewSubIdx grows for shown and hidden slots alike, which keeps slot k tied
                    // to item index start + k.
                    viewSubIdx++;
                }
            }

            // Clear click listeners
            convertView.setOnClickListener(null);

            // The tag is set only after a complete bind, and getView reads it back as the
            // RowViewHolder when the view is reused.
            convertView.setTag(rowViewHolder);
        }
    }

    /**
     * Creates a holder for the row
     *
     * @param convertView Views referenced in this holder
     * @return Holder pointing to the view references
     */
    private RowViewHolder setRowViewHolder(View convertView) {
        final RowViewHolder itemViewHolder = new RowViewHolder();
        // Stores the orientation in effect when the row is created. getView compares it with
        // mOrientation to find rows built before an orientation change.
        itemViewHolder.orientation = mOrientation;
        itemViewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.id_contacts_list_separator);
        itemViewHolder.llContainer = (LinearLayout) convertView.findViewById(R.id.row_contact_container);
        // Clicks are handled on each slot's own container in getContactsView, not on the row
        // container.
        itemViewHolder.llContainer.setOnClickListener(null);

        // Set the holder for each child
        itemViewHolder.contactsViewHolder = setContactViewHolder(itemViewHolder.llContainer);

        return itemViewHolder;
    }

    /**
     * Initialize the holder for each child contact element of the row
     *
     * @param container Container view
     * @return Holder for the child elements
     */
    private ContactViewHolder[] setContactViewHolder(ViewGroup container) {
        // The mode is read once per row, so the name views bound here stay fixed for the row's
        // lifetime even if the preference changes later.
        final ContactsViewMode mode = Preferences.getContactsViewMode();
        // One holder per child of the container, so the slot count equals mCols when the row comes
        // from the layout that setColsCount counted.
        final ContactViewHolder[] contactViewHolder = new ContactViewHolder[container.getChildCount()];

        for (int i = 0; i < container.getChildCount(); i++) {
            View parent = container.getChildAt(i);
            contactViewHolder[i] = new ContactViewHolder();
            contactViewHolder[i].vContainer = parent.findViewById(R.id.complete_row_contact_container);
            contactViewHolder[i].ivContactImage = (ImageView) parent.findViewById(R.id.id_partial_cim);
            contactViewHolder[i].ivBlockedStatus = (ImageView) parent.findViewById(R.id.id_blocked_status);
            contactViewHolder[i].ivRcseStatus = (ImageView) parent.findViewById(R.id.id_contacts_partial_rcse_status);
            if (mode == ContactsViewMode.FIRST_NAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.id_partial_cdntn);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.id_partial_cln);
            } else if (mode == ContactsViewMode.SURNAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.id_partial_cln);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.id_partial_cdntn);
            }
            contactViewHolder[i].tvNumber = (TextView) parent.findViewById(R.id.id_partial_number);
        }

        return contactViewHolder;
    }

    /**
     * Auxiliary class used for holding references to views
     */
    static class RowViewHolder {
        /**
         * Shown above the row only when mHeaders has an entry for the row's index.
         */
        public TextView tvSeparator;
        public LinearLayout llContainer;
        /**
         * One entry per child slot of llContainer, each created as a ContactViewHolder by
         * setContactViewHolder.
         */
        public BaseContactViewHolder[] contactsViewHolder;
        /**
         * Orientation the row was inflated under. The default of -1 matches the adapter's initial
         * mOrientation.
         */
        public int orientation = -1;
    }

    /**
     * Auxiliary abstract class used for holding references to common views
     * of the child contact elements
     */
    static abstract class BaseContactViewHolder {
        /**
         * Root of one slot. Its visibility hides the whole tile, and it carries the tile's click
         * listener and selected state.
         */
        public View vContainer;
        public ImageView ivContactImage;
        /**
         * These two name fields are bound to different layout views, depending on the contacts
         * view mode when the holder was created.
         */
        public TextView tvContactFirstName;
        public TextView tvContactSurname;
    }

    /**
     * Auxiliary class used for holding references to views
     * of the contact entry
     */
    static class ContactViewHolder extends BaseContactViewHolder {
        /**
         * Visible only for blacklist items whose index is below mUnblockedHeaderIndex.
         */
        public ImageView ivBlockedStatus;
        /**
         * Shows the phone number or email of single-value items and is hidden for other contact
         * items.
         */
        public TextView tvNumber;
        /**
         * Shown when mDisplayRcsStatus is set and ContactUtils.isRcs returns true for the contact.
         */
        public ImageView ivRcseStatus;
    }

}
