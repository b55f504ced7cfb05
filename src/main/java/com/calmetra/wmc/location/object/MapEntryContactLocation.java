/*
 * Builds a list row for a location sent by a contact, identified by the sender URI carried on the
 * library Location object. The constructor fixes the coordinates and the sender once. getView then
 * works out the row title each time it draws, labelling the device's own number as "me" and
 * otherwise formatting the contact's name. It also loads that peer's avatar into the icon view.
 */
package com.calmetra.wmc.location.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Contact location entry that will be displayed on Location Map
 */
public class MapEntryContactLocation extends MapEntryLocation {

    private URI mPeer;

    public MapEntryContactLocation(LocationFragment baseLocationFragment, com.dortatra.wcl.Location location) {
        super(baseLocationFragment);
        // Coordinates are copied into a LatLng once, so the base getLocation returns this fixed
        // point unless updateEntry(LatLng) replaces it.
        mLocation = new LatLng(location.getLatitude(), location.getLongitude());
        mPeer = location.getFrom();
        // A location without a sender is attributed to the device's own number, which getView then
        // shows with the "me" label.
        if (mPeer == null || mPeer.equals("")) {
            mPeer = Utils.getMyPhoneNumber();
        }
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.CONTACT_LOCATION;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment locationFragment) {

        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_contact_entry, parent, false);

        // Set the contact name or "me" label
        URI phoneNumber = Utils.getMyPhoneNumber();
        // The title is recomputed on every draw and written to mTitle by setViewTitle, so a title
        // passed to updateEntry is replaced when the row is shown.
        if (phoneNumber != null && mPeer.equals(phoneNumber))
            mTitle = mContext.getString(R.string.location_me);
        else {
            // Other senders get a name built by ContactNameFormatter from the peer URI and its
            // cached contact record.
            ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                    .setPeer(mPeer)
                    .setContact(ContactUtils.getCachedContact(mPeer));
            mTitle = ContactNameFormatter.start(nameParams).toString();
        }
        setViewTitle(view, mTitle);
        setViewSubtitle(view, mSubtitle);

        // Set contact photo
        AvatarGridBuilder.Params paramsVertical = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeer(mPeer);

        // In the contact row layout the icon id refers to a ContactPhotoView, which the avatar
        // builder fills with this single peer's avatar using the chat avatar shape and placeholder
        // style.
        ContactPhotoView ivContactPhoto = (ContactPhotoView) ViewHolder.get(view, R.id.icon);
        AvatarGridBuilder.start(paramsVertical, ivContactPhoto);

        setViewCheck(view, mIsSelected);
        // Passing -1 with GONE hides the count and the arrow, which only the favorites row shows.
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }

    public URI getContactURI() {
        return mPeer;
    }
}
