/*
 * Turns a map of contacts to search results into a list with one row per phone number. setData
 * stores the map and rebuilds mLookupTable, and getView then uses a row's table entry to fetch its
 * contact, number and match result. The first row of each contact uses a full layout with avatar
 * and name. The contact's other rows use a number-only layout, and a view-tag flag keeps recycled
 * views from being reused across the two layouts. For a number match, only the matching numbers
 * get rows; for any other match, every number of the contact does.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter for the search results
 */
public class ContactSearchResultsAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    /**
     * Built once from the theme's highlight color and reused for every highlighted name and
     * number.
     */
    private final ForegroundColorSpan mHighlightColor;

    /**
     * Starts as an empty TreeMap. setData replaces it with the caller's map, so the row order
     * follows that map's iteration order.
     */
    private Map<ContactListContact, SearchHelper.Result> mItems;
    /**
     * One entry per visible row, rebuilt from mItems by generateLookupTable.
     */
    private List<ContactRef> mLookupTable;

    /**
     * Constructor
     *
     * @param activity the activity associated with this adapter
     */
    public ContactSearchResultsAdapter(Activity activity)
    {
        mItems = new TreeMap<>();
        mLookupTable = new ArrayList<>();
        mInflater = LayoutInflater.from(activity);

        int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.highlightedTextColor));
        mHighlightColor = new ForegroundColorSpan(color);
    }

    /**
     * Set the collection of search results on the adapter.
     *
     * @param items map of contacts to their search results
     */
    public void setData(Map<ContactListContact, SearchHelper.Result> items)
    {
        // The caller's map is kept by reference. The lookup table must be rebuilt before the
        // notify call, so getCount already matches the new data.
        mItems = items;

        generateLookupTable();
        notifyDataSetChanged();
    }

    private void generateLookupTable()
    {
        mLookupTable.clear();
        for (Map.Entry<ContactListContact, SearchHelper.Result> entry : mItems.entrySet())
        {
            // Contacts missing from the cache get no rows at all.
            Contact contact = ContactUtils.getCachedContact(entry.getKey());
            if (contact != null)
            {
                if (entry.getValue().match == SearchHelper.Match.MATCH_NUMBER)
                {
                    // only add matching number to our adapter
                    final List<PhoneNumber> phoneNumberList = contact.getNumbers();
                    // Rows come from numbers whose normalized value equals the matched source. For
                    // example, with numbers [X, Y, Z] where only Y matches, a single row is added
                    // with index 1 and marked first.
                    boolean isFirst = true;
                    for (int j = 0; j < phoneNumberList.size(); j++)
                    {
                        if (entry.getValue().source.equals(phoneNumberList.get(j).getNormalizedValue()))
                        {
                            mLookupTable.add(new ContactRef(entry.getKey(), j, isFirst));
                            // If several numbers match, only the first of them gets the full
                            // layout.
                            isFirst = false;
                        }
                    }
                }
                else
                {
                    // For name or other matches, every number gets a row, with index 0 marked
                    // first. A contact with no numbers gets no rows.
                    for (int j = 0; j < contact.getNumbersCount(); j++)
                    {
                        mLookupTable.add(new ContactRef(entry.getKey(), j, j == 0));
                    }
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        return mLookupTable.size();
    }

    @Override
    public ContactRef getItem(int position)
    {
        // A position at or past the end returns null.
        return mLookupTable.size() > position ? mLookupTable.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The row position is also the item id, so ids change whenever setData rebuilds the table.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ContactRef contactRef = getItem(position);
        SearchHelper.Result result = mItems.get(contactRef.contactItem);
        // The contact is looked up in the cache again because it may have left the cache since the
        // table was built.
        Contact contact = ContactUtils.getCachedContact(contactRef.contactItem);
        if (contact == null)
        {
            // Invalid view - handle it
            return handleInvalidView(convertView);
        }

        ContactViewHolder holder;
        // A recycled view is reused only when its stored first-row flag matches this row. A full
        // row is therefore never reused as a number-only row, or the other way round.
        if (convertView == null || !Boolean.valueOf(contactRef.isFirst).equals(convertView.getTag(R.id.first_view)))
        {
            convertView = mInflater.inflate(contactRef.isFirst
                                            ? R.layout.contacts_search_result_row
                                            : R.layout.contacts_search_result_number_row, parent, false);
            holder = new ContactViewHolder();

            // If it's the first number we will present the whole row
            // Otherwise, we will only show the number, label and rcse icon
            if (contactRef.isFirst)
            {
                // In surname-first mode the holder fields point at swapped views, so the first
                // name is written into the view with the surname id and the surname into the
                // first-name view.
                ContactValues.ContactsViewMode viewMode = Preferences.getContactsViewMode();
                holder.ivAvatar = (ContactPhotoView) convertView.findViewById(R.id.ivAvatar);
                // Check to which text view the first and surname should be set
                if (viewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
                {
                    holder.tvFirstName = (TextView) convertView.findViewById(R.id.tvContactFirstName);
                    holder.tvSurname = (TextView) convertView.findViewById(R.id.tvContactSurname);
                }
                else if (viewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
                {
                    holder.tvFirstName = (TextView) convertView.findViewById(R.id.tvContactSurname);
                    holder.tvSurname = (TextView) convertView.findViewById(R.id.tvContactFirstName);
                }
            }

            // These three views exist in both layouts, so they are looked up for every new view.
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tvContactNumber);
            holder.tvNumberType = (TextView) convertView.findViewById(R.id.tvContactNumberType);
            holder.ivRcse = (ImageView) convertView.findViewById(R.id.ivRcse);

            // The holder is stored under its own tag id, separate from the first-row flag.
            convertView.setTag(R.id.holder_view, holder);
        }
        else
        {
            holder = (ContactViewHolder) convertView.getTag(R.id.holder_view);
        }

        if (contactRef.isFirst)
        {
            AvatarGridBuilder.Params gridParams = new AvatarGridBuilder.Params().setShape(AvatarGridBuilder.Shape.ROUND)
                                                                                .setPlaceholderStyle(AvatarGridBuilder
                                                                                                             .PlaceholderStyle
                                                                                                             .fromConfig(
                                                                                                                     R.attr.chat_avatar_style))
                                                                                .addContact(contact.getId());
            AvatarGridBuilder.start(gridParams, holder.ivAvatar);

            holder.tvFirstName.setText(SearchHelper.getFirstname(contact, result, mHighlightColor));
            ContactValues.ContactsViewMode viewMode = Preferences.getContactsViewMode();
            if (viewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
            {
                holder.tvSurname.setText(SearchHelper.getSurname(contact, result, mHighlightColor));
            }
            else if (viewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
            {
                // In surname-first mode an empty surname hides its view. A recycled view that was
                // hidden is made visible again once a surname is present.
                if (TextUtils.isEmpty(contact.getSurname()))
                {
                    holder.tvSurname.setVisibility(View.GONE);
                }
                else
                {
                    if (holder.tvSurname.getVisibility() != View.VISIBLE)
                    {
                        holder.tvSurname.setVisibility(View.VISIBLE);
                    }

                    holder.tvSurname.setText(SearchHelper.getSurname(contact, result, mHighlightColor));
                }
            }
        }

        // numberIndex was taken from the same contact's number list when the table was built.
        final PhoneNumber number = contact.getNumbers().get(contactRef.numberIndex);
        CharSequence numberText = number.getNormalizedValue();

        // The number is highlighted only when the search source equals its normalized value,
        // ignoring case; otherwise the plain normalized value is shown.
        if (result.source.equalsIgnoreCase(number.getNormalizedValue()))
        {
            numberText = SearchHelper.highlightNumber(number, result, mHighlightColor);
        }

        holder.tvNumberType.setText(number.getLabel() + ": ");
        holder.tvNumber.setText(numberText);

        holder.ivRcse.setVisibility(ContactUtils.isRcs(contact) ? View.VISIBLE : View.GONE);

        // Records which layout this view holds, for the reuse check on later getView calls.
        convertView.setTag(R.id.first_view, contactRef.isFirst);
        return convertView;
    }

    private View handleInvalidView(View convertView)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "SearchResultsAdapter",
                             "getView: Invalid contact found. Contact row won't be shown");
        // Asks the list to redraw, and returns either a placeholder row or the recycled view
        // unchanged.
        notifyDataSetChanged();
        return convertView == null ? mInflater.inflate(R.layout.null_item, null) : convertView;
    }

    /**
     * View holder for a search result row
     */
    static class ContactViewHolder
    {
        public ContactPhotoView ivAvatar;
        public TextView tvFirstName;
        public TextView tvSurname;
        public TextView tvNumber;
        public TextView tvNumberType;
        public ImageView ivRcse;
    }

    /**
     * Entry of the lookup table: a contact, the index of one of its numbers
     * and whether it is the first row shown for that contact
     */
    static class ContactRef
    {
        public ContactListContact contactItem;
        /**
         * Index into the contact's getNumbers list for the number shown in this row.
         */
        public int numberIndex;
        /**
         * True only for the row that uses the full layout with avatar and name.
         */
        public boolean isFirst;

        public ContactRef(ContactListContact contactItem, int numberIndex, boolean isFirst)
        {
            this.contactItem = contactItem;
            this.numberIndex = numberIndex;
            this.isFirst = isFirst;
        }
    }
}
