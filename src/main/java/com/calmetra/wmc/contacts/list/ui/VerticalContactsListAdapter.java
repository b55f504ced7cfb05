package com.calmetra.wmc.contacts.list.ui;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleEmail;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Adapter class for Contacts List view with Vertical scroll direction
 *
 */
public class VerticalContactsListAdapter extends AbstractSimpleContactsListAdapter {

    /**
     * mTag is the log tag for every warning this adapter writes.
     */
    public VerticalContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
        mTag = "VerticalContactsListAdapter";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseContactListItem listItem = getItem(position);

        // The position no longer maps to an item. A recycled row is handed back unchanged, or else
        // a placeholder layout is inflated.
        if (listItem == null) {
            ReportManagerAPI.log(LL_WARN, mTag, "getView: Invalid contact item - not found in the adapter dataset. Contact row won't be shown");
            return convertView != null ? convertView : mInflater.inflate(R.layout.null_item, parent, false);
        }

        ContactViewHolder contactViewHolder;
        ContactNumberViewHolder contactNumberViewHolder;
        ContactEmailViewHolder contactEmailViewHolder;
        BlockedContactViewHolder blockedContactViewHolder;
        SeparatorViewHolder separatorViewHolder;
        // Each case makes a new holder and passes it in. The get method either fills it from the
        // recycled row's stored holder, or fills it from a fresh inflation and stores it on that
        // new row.
        switch (listItem.getType()) {
            case MY_PROFILE:
                // My Profile shares the contact holder and layout, but its content comes from the
                // own contact rather than the cache.
                contactViewHolder = new ContactViewHolder();
                convertView = getMyProfileViewHolder(convertView, parent, contactViewHolder, listItem);
                setMyProfileView(contactViewHolder, listItem);
                break;
            case SEPARATOR_BLACKLIST:
                separatorViewHolder = new SeparatorViewHolder();
                convertView = getBlockedHeaderViewHolder(convertView, parent, separatorViewHolder, listItem);
                setBlockedHeaderView(separatorViewHolder, listItem);
                break;
            case SEPARATOR:
                separatorViewHolder = new SeparatorViewHolder();
                convertView = getSeparatorViewHolder(convertView, parent, separatorViewHolder, listItem);
                setSeparatorView(separatorViewHolder, listItem);
                break;
            case CONTACT_SINGLE_NUMBER:
                contactNumberViewHolder = new ContactNumberViewHolder();
                convertView = getContactNumberViewHolder(convertView, parent, contactNumberViewHolder, listItem);
                setContactNumberView(contactNumberViewHolder, (ContactListContactSingleNumber) listItem);
                break;
            case CONTACT:
                ContactListContact contactItem = (ContactListContact) listItem;
                Contact contact = ContactUtils.getCachedContact(contactItem);
                // The item has no entry in the contact cache. The row is skipped the same way as a
                // missing item, and a refresh is requested.
                if (contact == null) {
                    ReportManagerAPI.log(LL_WARN, mTag, "getView: Invalid contact - not found in Cache. Contact row won't be shown");
                    notifyDataSetChanged();
                    return convertView != null ? convertView : mInflater.inflate(R.layout.null_item, parent, false);
                }
                contactViewHolder = new ContactViewHolder();
                convertView = getAndroidContactViewHolder(convertView, parent, contactViewHolder, contactItem);
                setAndroidContactView(contactViewHolder, contact);
                break;
            case BLACKLIST_CONTACT:
                ContactListBlacklistContact blockedContactItem = (ContactListBlacklistContact) listItem;
                // contact is declared in the CONTACT case above; switch cases share one scope, so
                // here it is only reassigned, never redeclared.
                contact = ContactUtils.getCachedContact(blockedContactItem);
                if (contact == null) {
                    ReportManagerAPI.log(LL_WARN, mTag, "getView: Invalid contact - not found in Cache. Contact row won't be shown");
                    notifyDataSetChanged();
                    return convertView != null ? convertView : mInflater.inflate(R.layout.null_item, parent, false);
                }
                blockedContactViewHolder = new BlockedContactViewHolder();
                convertView = getBlockedAndroidContactViewHolder(convertView, parent, blockedContactViewHolder, blockedContactItem);
                setBlockedAndroidContactView(blockedContactViewHolder, contact, position);
                break;
            case CONTACT_SINGLE_EMAIL:
                contactEmailViewHolder = new ContactEmailViewHolder();
                convertView = getContactEmailViewHolder(convertView, parent, contactEmailViewHolder, listItem);
                setContactEmailView(contactEmailViewHolder, (ContactListContactSingleEmail) listItem);
                break;
            default:
                ReportManagerAPI.warn(mTag, "getView: Invalid item type: " + listItem.getType().name());
        }
        return convertView;
    }

    @Override
    public void setMostUsedContacts(List<Contact> contacts) {
        // We don't use most used contacts in this view.
    }

    /**
     * Get/Create a View Holder for My Profile item
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Contact View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getMyProfileViewHolder(View convertView, ViewGroup parent, ContactViewHolder holder, BaseContactListItem listItem) {
        // My Profile view has the same structure and properties as a Contact view. So we will get the view holder in the same way
        return getAndroidContactViewHolder(convertView, parent, holder, listItem);
    }

    /**
     * Get/Create a View Holder for Section header with the blocked header text
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Separator View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getBlockedHeaderViewHolder(View convertView, ViewGroup parent, SeparatorViewHolder holder, BaseContactListItem listItem) {
        // Either separator type passes this check. A recycled row keeps the layout it was first
        // inflated with, so a blocked header may show in the plain separator layout, and the
        // reverse.
        if (convertView != null
                && (convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.SEPARATOR
                || convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)) {
            holder.update((SeparatorViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row_separator_blocked, parent, false);

            // On Android a setter given a null listener still makes the view clickable and
            // long-clickable. The header then takes taps and long presses itself, so the list's
            // item click handlers do not fire for it.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            holder.tvSeparator = (TextView) convertView.findViewById(R.id.contacts_separator);

            // contacts_row holds the item type used by the reuse checks. contacts_row_holder holds
            // the holder whose references a later row copies.
            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Get/Create a View Holder for Section header with the correspondent text header
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Separator View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getSeparatorViewHolder(View convertView, ViewGroup parent, SeparatorViewHolder holder, BaseContactListItem listItem) {
        // Either separator type passes this check. A recycled row keeps whichever of the two
        // separator layouts it was first inflated with.
        if (convertView != null
                && (convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.SEPARATOR
                || convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)) {
            holder.update((SeparatorViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row_separator, parent, false);

            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            holder.tvSeparator = (TextView) convertView.findViewById(R.id.contacts_separator);

            // contacts_row holds the item type used by the reuse checks. contacts_row_holder holds
            // the holder whose references a later row copies.
            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Get/Create a View Holder for a Contact item Single Email data
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Contact View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getContactEmailViewHolder(View convertView, ViewGroup parent, ContactEmailViewHolder holder, BaseContactListItem listItem) {
        // Email rows are only reused from email rows, even though contacts_row is shared. The
        // holder stored on other rows is not a ContactEmailViewHolder, so the cast below depends
        // on this check.
        if (convertView != null
                && convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
            holder.update((ContactEmailViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row, parent, false);

            holder.vContainer = convertView.findViewById(R.id.contacts_row_container);

            holder.ivContactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.rcse_status);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.contacts_selected_indicator);

            // Get Contacts View Mode
            final ContactsViewMode viewMode = Preferences.getContactsViewMode();

            // First Name and Surname
            if (viewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                // The name views are bound once, when the row is inflated. A recycled row keeps
                // the binding from that moment even if the view mode preference has changed since.
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_first);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_last);
            }
            // Surname and First Name
            else if (viewMode == ContactsViewMode.SURNAME_FIRST) {
                // In surname-first mode the fields are crossed: tvContactFirstName points at the
                // second name slot and tvContactSurname at the first. The setters therefore write
                // into the same fields in both modes.
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_last);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_first);
            }

            // Plain contact rows inflate the same layout and never touch contact_info. Only email
            // and number rows make it visible.
            holder.tvEmail = (TextView) convertView.findViewById(R.id.contact_info);
            holder.tvEmail.setVisibility(View.VISIBLE);

            // contacts_row holds the item type used by the reuse checks. contacts_row_holder holds
            // the holder whose references a later row copies.
            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Get/Create a View Holder for a Contact item Single Number data
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Contact View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getContactNumberViewHolder(View convertView, ViewGroup parent, ContactNumberViewHolder holder, BaseContactListItem listItem) {
        // Number rows are only reused from number rows, even though contacts_row is shared. The
        // holder stored on other rows is not a ContactNumberViewHolder, so the cast below depends
        // on this check.
        if (convertView != null
                && convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
            holder.update((ContactNumberViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row, parent, false);

            holder.vContainer = convertView.findViewById(R.id.contacts_row_container);

            holder.ivContactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.rcse_status);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.contacts_selected_indicator);

            // Get Contacts View Mode
            final ContactsViewMode viewMode = Preferences.getContactsViewMode();

            // First Name and Surname
            if (viewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_first);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_last);
            }
            // Surname and First Name
            else if (viewMode == ContactsViewMode.SURNAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_last);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_first);
            }

            // Plain contact rows inflate the same layout and never touch contact_info. Only email
            // and number rows make it visible.
            holder.tvNumber = (TextView) convertView.findViewById(R.id.contact_info);
            holder.tvNumber.setVisibility(View.VISIBLE);

            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Get/Create a View Holder for a Contact item
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Contact View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getAndroidContactViewHolder(View convertView, ViewGroup parent, ContactViewHolder holder, BaseContactListItem listItem) {
        // My Profile rows are tagged MY_PROFILE but use this same holder and layout, so either tag
        // may be reused here.
        if (convertView != null
                && (convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.CONTACT
                || convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.MY_PROFILE)) {
            holder.update((ContactViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row, parent, false);

            holder.vContainer = convertView.findViewById(R.id.contacts_row_container);

            holder.ivContactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.rcse_status);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.contacts_selected_indicator);

            // Get Contacts View Mode
            final ContactsViewMode viewMode = Preferences.getContactsViewMode();

            // First Name and Surname
            if (viewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_first);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_last);
            }
            // Surname and First Name
            else if (viewMode == ContactsViewMode.SURNAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_last);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_first);
            }

            // The stored type is either CONTACT or MY_PROFILE, and both pass this method's reuse
            // check.
            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Get/Create a View Holder for a blocked contact
     *
     * @param convertView Item's Views
     * @param parent      View's Parent ViewGroup
     * @param holder      Blocked Contact View Holder
     * @param listItem    List item
     * @return View Item
     */
    private View getBlockedAndroidContactViewHolder(View convertView, ViewGroup parent, BlockedContactViewHolder holder, BaseContactListItem listItem) {
        if (convertView != null
                && (convertView.getTag(R.id.contacts_row) == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT)) {
            holder.update((BlockedContactViewHolder) convertView.getTag(R.id.contacts_row_holder));
        } else {
            convertView = mInflater.inflate(R.layout.contacts_row_blocked, parent, false);

            holder.vContainer = convertView.findViewById(R.id.contacts_row_container);

            holder.ivContactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.ivBlockedStatus = (ImageView) convertView.findViewById(R.id.blocked_status);

            // Get Contacts View Mode
            final ContactsViewMode viewMode = Preferences.getContactsViewMode();

            // First Name and Surname
            if (viewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_first);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_last);
            }
            // Surname and First Name
            else if (viewMode == ContactsViewMode.SURNAME_FIRST) {
                holder.tvContactFirstName = (TextView) convertView.findViewById(R.id.contacts_name_last);
                holder.tvContactSurname = (TextView) convertView.findViewById(R.id.contacts_name_first);
            }


            // Only BLACKLIST_CONTACT rows are reused for blocked contacts, because the layout and
            // holder differ from normal contact rows.
            convertView.setTag(R.id.contacts_row, listItem.getType());
            convertView.setTag(R.id.contacts_row_holder, holder);
        }
        return convertView;
    }

    /**
     * Set the content of My Profile View
     *
     * @param holder   Contact View Holder
     * @param listItem List item
     */
    private void setMyProfileView(ContactViewHolder holder, BaseContactListItem listItem) {

        // Set the Contact Information
        ContactListContactMyProfile myProfileItem = (ContactListContactMyProfile) listItem;
        holder.tvContactFirstName.setText(myProfileItem.getFirstName());

        // Get the correct order for the Name
        final ContactsViewMode order = Preferences.getContactsViewMode();

        // First Name and Surname
        if (order == ContactsViewMode.FIRST_NAME_FIRST) {
            holder.tvContactSurname.setText(myProfileItem.getSurname());
        }
        // Surname and First Name
        else if (order == ContactsViewMode.SURNAME_FIRST) {
            if (TextUtils.isEmpty(myProfileItem.getSurname())) {
                holder.tvContactSurname.setVisibility(View.GONE);
            } else {
                // The row may be recycled from one whose empty surname hid this view, so it has to
                // be shown again.
                if (holder.tvContactSurname.getVisibility() != View.VISIBLE) {
                    holder.tvContactSurname.setVisibility(View.VISIBLE);
                }
                // The surname sits in the first slot, so a trailing comma separates it from the
                // first name that follows.
                holder.tvContactSurname.setText(myProfileItem.getSurname() + ",");
            }
        }

        // We need to get the details of the contact mine contact
        MyContact myContact = ContactUtils.getMyContact();
        // Stays null when there is no own contact, which sends the image to the volatile photo
        // path below.
        Bitmap contactImage = null;

        // Verify if the contact is available
        if (myContact != null) {
            // Set the Contact Image or check if there is a volatile contact image
            contactImage = myContact.getPhoto();
        }

        // If the contact doesn't have a image, we will check if is there temporary images
        if (contactImage == null) {
            ContactUtils.loadVolatilePhoto(holder.ivContactImage);
        } else {
            holder.ivContactImage.setImageBitmap(contactImage);
        }

        // Get the mine contact numbers
        if (myContact != null && myContact.getNumbersCount() != 0) {
            PhoneNumber myContactInternationalNumber = myContact.getNumbers().get(0);
            // Verify if the contact is selected
            holder.vContainer.setSelected(mContactListPage.isSelected(myContactInternationalNumber));
        }
    }

    /**
     * Set the content of the Section header with the blocked text header
     *
     * @param holder   Separator View Holder
     * @param listItem List item
     */
    private void setBlockedHeaderView(SeparatorViewHolder holder, BaseContactListItem listItem) {

        // Set Section name
        ContactListSeparatorBlacklist sectionItem = (ContactListSeparatorBlacklist) listItem;
        holder.tvSeparator.setText(sectionItem.getText());
    }

    /**
     * Set the content of the Section header
     *
     * @param holder   Separator View Holder
     * @param listItem List item
     */
    private void setSeparatorView(SeparatorViewHolder holder, BaseContactListItem listItem) {

        // Set Section name
        ContactListSeparator sectionItem = (ContactListSeparator) listItem;
        holder.tvSeparator.setText(sectionItem.getText());
    }

    /**
     * Set the content of a Contact item
     *
     * @param holder  Contact View Holder
     * @param contact Contact Entity
     */
    private void setAndroidContactView(ContactViewHolder holder, Contact contact) {
        // Name and photo go first, then the RCS icon and selection state, which are specific to
        // normal contact rows.
        setBaseAndroidContactView(holder, contact);

        // Verify if contact is a RCS Contact
        if (mDisplayRcsStatus) {
            final int visibility = (ContactUtils.isRcs(contact) ? View.VISIBLE : View.GONE);
            holder.ivRcseStatus.setVisibility(visibility);
        }

        // Verify if the contact is selected
        final boolean contactSelected = mContactListPage.isSelected(contact);
        // Both the container state and the indicator are set on every bind, so a recycled row
        // never keeps the previous contact's selection.
        holder.vContainer.setSelected(contactSelected);
        holder.ivSelected.setVisibility(contactSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the content of a Contact item Single Email data
     *
     * @param holder Contact Email View Holder
     * @param item   List item
     */
    private void setContactEmailView(ContactEmailViewHolder holder,
                                     ContactListContactSingleEmail item) {

        Contact contact = ContactManager.getInstance().getCachedContactById(item.getContactId());

        // A missing cached contact leaves the row showing its previous contents. Only a dataset
        // refresh is requested.
        if (contact == null) {
            ReportManagerAPI.log(LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
            notifyDataSetChanged();
        } else {
            setBaseAndroidContactView(holder, contact);

            // Get the selected status
            boolean isSelected = mContactListPage.isSelected(item.getEmail());
            // Both the container state and the indicator are set on every bind, so a recycled row
            // never keeps the previous row's selection.
            holder.vContainer.setSelected(isSelected);
            holder.ivSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            holder.tvEmail.setText(item.getEmail().getValue());
        }
    }

    /**
     * Set the content of a Contact item Single Number data
     *
     * @param holder Contact Number View Holder
     * @param item   List item
     */
    private void setContactNumberView(ContactNumberViewHolder holder,
                                      ContactListContactSingleNumber item) {

        final Contact contact;
        // -3 marks a volatile contact, one not stored in the contacts cache
        if (item.getContactId() == -3L) {
            // The volatile contact is built from the list item's own number and names, so it shows
            // without a cache lookup.
            contact = new VolatileContact(item.getNumber(), item.getFirstName(), item.getSurname());
        } else {
            contact = ContactManager.getInstance().getCachedContactById(item.getContactId());
        }

        // A missing cached contact leaves the row showing its previous contents. Only a dataset
        // refresh is requested.
        if (contact == null) {
            ReportManagerAPI.log(LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
            notifyDataSetChanged();
        } else {
            setBaseAndroidContactView(holder, contact);

            // Verify if contact is a RCS Contact
            if (mDisplayRcsStatus) {
                // A null capabilities result counts as not RCS and hides the status icon.
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(item.getNumber(), false, null);
                final int visibility = (capabilities != null && capabilities.isRCSe() ? View.VISIBLE : View.GONE);
                holder.ivRcseStatus.setVisibility(visibility);
            }

            // Verify is list is in multi numbers mode
            if (mContactListPage.getListData().getListMode() == ContactsListMode.PICK_MULTI_PHONE_NUMBER) {

                // Get the selected status
                boolean isSelected = mContactListPage.isSelected(item.getNumber());
                holder.vContainer.setSelected(isSelected);
                holder.ivSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            }

            // Set the contact number
            holder.tvNumber.setText(item.getNumber().getValue());
        }
    }

    /**
     * Set the content of a blocked Contact item
     *
     * @param holder   Contact View Holder
     * @param contact  Contact Entity
     * @param position item position on the adapter
     */
    private void setBlockedAndroidContactView(BlockedContactViewHolder holder, Contact contact, int position) {
        // Blocked rows have no RCS or selection views, only the blocked status icon.
        setBaseAndroidContactView(holder, contact);

        // Verify what is the correct visibility for the blocked status
        final int visibility = (position < mUnblockedHeaderIndex ? View.VISIBLE : View.GONE);
        holder.ivBlockedStatus.setVisibility(visibility);
    }

    /**
     * Set the contact's name and image
     *
     * @param holder  Base Contact View Holder
     * @param contact Contact Entity
     */
    private void setBaseAndroidContactView(BaseContactViewHolder holder, Contact contact) {
        // Load contact picture
        loadContactPhoto(holder.ivContactImage, contact);

        // Set the Contact Name
        holder.tvContactFirstName.setText(contact.getFirstName());

        // Get the correct order for the Name
        final ContactsViewMode order = Preferences.getContactsViewMode();

        // First Name and Surname
        if (order == ContactsViewMode.FIRST_NAME_FIRST) {
            holder.tvContactSurname.setText(contact.getSurname());
        }
        // Surname and First Name
        else if (order == ContactsViewMode.SURNAME_FIRST) {
            if (TextUtils.isEmpty(contact.getSurname())) {
                holder.tvContactSurname.setVisibility(View.GONE);
            } else {
                // The row may be recycled from a contact whose empty surname hid this view, so it
                // has to be shown again before text is set.
                if (holder.tvContactSurname.getVisibility() != View.VISIBLE) {
                    holder.tvContactSurname.setVisibility(View.VISIBLE);
                }
                // The surname sits in the first slot with a trailing comma. For example, surname
                // "Silva" and first name "Ana" read "Silva," then "Ana".
                holder.tvContactSurname.setText(contact.getSurname() + ",");
            }
        }
    }

    /**
     * Abstract Base View Holder
     */
    abstract static class BaseContactViewHolder {

        /**
         * These fields are the ones setBaseAndroidContactView fills for every contact-like row
         * kind.
         */
        public View vContainer;

        public ImageView ivContactImage;

        public TextView tvContactFirstName;
        public TextView tvContactSurname;
    }

    /**
     * Contact's View Holder
     */
    static class ContactViewHolder extends BaseContactViewHolder {

        public ImageView ivRcseStatus;
        public ImageView ivSelected;

        /**
         * Copies the view references held by the recycled row's stored holder, so this new holder
         * points at the same views.
         */
        public void update(ContactViewHolder holder) {
            vContainer = holder.vContainer;
            ivContactImage = holder.ivContactImage;
            tvContactFirstName = holder.tvContactFirstName;
            tvContactSurname = holder.tvContactSurname;

            ivRcseStatus = holder.ivRcseStatus;
            ivSelected = holder.ivSelected;
        }
    }

    /**
     * Blocked Contact's View Holder
     */
    static class BlockedContactViewHolder extends BaseContactViewHolder {

        public ImageView ivBlockedStatus;

        /**
         * Copies the view references held by the recycled row's stored holder, so this new holder
         * points at the same views.
         */
        public void update(BlockedContactViewHolder holder) {
            vContainer = holder.vContainer;
            ivContactImage = holder.ivContactImage;
            tvContactFirstName = holder.tvContactFirstName;
            tvContactSurname = holder.tvContactSurname;

            ivBlockedStatus = holder.ivBlockedStatus;
        }
    }

    /**
     * Separators's View Holder
     */
    static class SeparatorViewHolder {

        public TextView tvSeparator;

        public void update(SeparatorViewHolder holder) {
            tvSeparator = holder.tvSeparator;
        }
    }

    /**
     * Contact Email View Holder
     */
    static class ContactEmailViewHolder extends ContactViewHolder {

        public TextView tvEmail;

        /**
         * This overloads the parent's update rather than overriding it, because the parameter type
         * differs. The caller's cast to ContactEmailViewHolder is what selects this version, which
         * also copies tvEmail.
         */
        public void update(ContactEmailViewHolder holder) {
            vContainer = holder.vContainer;
            ivContactImage = holder.ivContactImage;
            tvContactFirstName = holder.tvContactFirstName;
            tvContactSurname = holder.tvContactSurname;
            ivRcseStatus = holder.ivRcseStatus;
            ivSelected = holder.ivSelected;
            tvEmail = holder.tvEmail;
        }
    }

    /**
     * Contact Number View Holder
     */
    static class ContactNumberViewHolder extends ContactViewHolder {

        public TextView tvNumber;

        /**
         * This overloads the parent's update rather than overriding it, because the parameter type
         * differs. The caller's cast to ContactNumberViewHolder is what selects this version,
         * which also copies tvNumber.
         */
        public void update(ContactNumberViewHolder holder) {
            vContainer = holder.vContainer;
            ivContactImage = holder.ivContactImage;
            tvContactFirstName = holder.tvContactFirstName;
            tvContactSurname = holder.tvContactSurname;
            ivRcseStatus = holder.ivRcseStatus;
            ivSelected = holder.ivSelected;
            tvNumber = holder.tvNumber;
        }
    }


}
