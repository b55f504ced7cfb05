/*
 * Row for a location received from another party, built from an optional Place and an optional
 * peer URI. The Place supplies the coordinates, name and address. When a peer is known, its
 * display name replaces the place name as the title and its avatar fills the icon; otherwise the
 * dropped-pin icon is used. Title and subtitle are recomputed at each draw, so the order of steps
 * in getView decides what the row shows.
 */
package com.calmetra.wmc.location.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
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
 * Received location entry that will be displayed on Location Map
 */
public class MapEntryReceivedLocation extends MapEntryLocation {

    private Place mPlace;
    private URI mPeer;

    public MapEntryReceivedLocation(LocationFragment baseLocationFragment, Place place, URI peer) {
        super(baseLocationFragment);
        mPlace = place;
        mPeer = peer;
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.RECEIVED_LOCATION;
    }

    @Override
    public LatLng getLocation() {
        // Coordinates come from the Place when present and otherwise from mLocation.
        return (mPlace != null) ? new LatLng(mPlace.getLatitude(), mPlace.getLongitude()) : mLocation;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment baseLocationFragment) {

        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_contact_entry, parent, false);

        // Place text is applied first, so a peer, if present, can override the title while the
        // place address stays as the subtitle.
        if (mPlace != null) {
            mTitle = mPlace.getName();
            mSubtitle = mPlace.getAddress();
        }

        if (mPeer != null) {
            // Set the contact name or "me" label
            URI phoneNumber = Utils.getMyPhoneNumber();
            // A peer equal to the device's own number is labelled "me"; any other peer gets a name
            // formatted from its URI and cached contact.
            if (phoneNumber != null && mPeer.equals(phoneNumber))
                mTitle = mContext.getString(R.string.location_me);
            else {
                ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                        .setPeer(mPeer)
                        .setContact(ContactUtils.getCachedContact(mPeer));
                mTitle = ContactNameFormatter.start(nameParams).toString();
            }
        }

        // For example, a Place named "Cafe" with the peer set to the device's own number gives the
        // title "me" and the Cafe address as the subtitle.
        setViewTitle(view, mTitle);
        setViewSubtitle(view, mSubtitle);

        // The avatar is loaded only for a known peer, with the contact layout's icon view cast to
        // ContactPhotoView for it.
        if (mPeer != null) {
            // Set contact photo
            AvatarGridBuilder.Params paramsVertical = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                    .addPeer(mPeer);

            ContactPhotoView ivContactPhoto = (ContactPhotoView) ViewHolder.get(view, R.id.icon);
            AvatarGridBuilder.start(paramsVertical, ivContactPhoto);
        } else {
            // Without a peer, the same icon view shows the dropped-pin drawable taken from the
            // theme attribute.
            setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryDroppedPin));
        }

        setViewCheck(view, mIsSelected);
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }
}
