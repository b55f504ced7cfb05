/*
 * Binds a list of contacts to rows that show a name in the user's chosen order, an optional RCS
 * indicator and an avatar. The dialog passes itself and its contact list, and the adapter reads
 * that list on every call, so changes to it appear after notifyDataSetChanged. The RCS flag is
 * read once from the module configuration when the adapter is built.
 */
package com.calmetra.wmc.contacts;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

/**
 * <h1>com.calmetra.wmc.contacts</h1>
 * <p>
 * Fast contact discovery adapter used in {@link FastContactsDiscoveryDialog}.
 * </p>
 */
public class FastContactsDiscoveryAdapter extends BaseAdapter {

    // Fragment
    private Fragment mFragment;

    // Layout Inflater
    private LayoutInflater mInflater;

    // Contacts
    private ArrayList<Contact> mContacts;

    // Display RCS Status
    private boolean mDisplayRcsStatus;

    /**
     * Create a new {@link FastContactsDiscoveryAdapter}.
     * @param fragment Base fragment
     * @param contacts List of contacts to present
     */
    public FastContactsDiscoveryAdapter(Fragment fragment, ArrayList<Contact> contacts) {
        mFragment = fragment;
        // The list is held by reference, not copied, so the caller and this adapter share it.
        mContacts = contacts;
        // The fragment must already be attached here, because getActivity() has to return an
        // activity.
        mInflater = mFragment.getActivity().getLayoutInflater();
        // Read only once, so a later configuration change does not affect rows of an existing
        // adapter.
        mDisplayRcsStatus = ModuleManager.getInstance().isBoolArgumentEnabled("Contacts",
                "display_rcs_status_icon");
    }

    /**
     * Get a view to be shown on the adapter's <code>position</code>
     * @param position Adapter's position
     * @param convertView {@link View} to be populated
     * @param parent Parent view group
     * @return The {@link View} to be shown
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, and the name, avatar and, when enabled, the RCS indicator are
        // all set again, so no value is left over from a previous contact.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.fast_contacts_discovery_contact, parent, false);

        // An out-of-range position throws inside ArrayList.get, so null here only happens when the
        // list itself holds null.
        Contact item = getItem(position);
        if (item == null) {
            ReportManagerAPI.warn("FastContactDiscoveryAdapter",
                    "getView: Invalid contact item found. Contact item won't be shown");

            if (convertView == null)
                convertView = mInflater.inflate(R.layout.null_item, null);
        }
        else {
            // Displays the contact's DisplayName
            String contactName = "";
            ContactValues.ContactsViewMode contactsViewMode = Preferences.getContactsViewMode();
            // An empty surname always falls back to the display name, whatever the mode. With
            // SURNAME_FIRST, surname S and first name F give "S, F".
            if (contactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST || TextUtils.isEmpty(item.getSurname()))
                contactName = item.getDisplayName();
            else if (contactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
                contactName = new StringBuilder(item.getSurname()).append(", ").append(item.getFirstName()).toString();

            // Contact Information
            final TextView txtName = ViewHolder.get(convertView, R.id.txt_name);
            txtName.setText(contactName);

            // Display RCS Status
            if (mDisplayRcsStatus) {
                final View indicatorRcsStatus = ViewHolder.get(convertView, R.id.indicator_rcs_status);
                // GONE rather than INVISIBLE, so non-RCS rows do not keep space for the indicator.
                final int rcsVisibility = ContactUtils.isRcs(item) ? View.VISIBLE : View.GONE;
                indicatorRcsStatus.setVisibility(rcsVisibility);
            }

            // Show the contact avatar
            ContactPhotoView ivAvatar = ViewHolder.get(convertView, R.id.iv_avatar);
            // Shape and placeholder style come from the same theme attribute, and the border width
            // is converted to pixels through the fragment's resources. The grid holds only this
            // row's contact id.
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style))
                    .setCircleStrokeWidth(mFragment.getResources().getDimensionPixelSize(R.dimen.contact_photo_size_border))
                    .setCircleStrokeColor(CompatibilityUtils.getColor(R.color.list_separator))
                    .addContact(item.getId());
            AvatarGridBuilder.start(params, ivAvatar);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // The count is read from the shared list each time, so it follows changes to that list.
        return mContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }
}
