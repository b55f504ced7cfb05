/*
 * Turns a list of participant URIs into grid cells. getView reuses a recycled cell or inflates a
 * call_participant_entry layout, then setParticipantView fills it with an avatar, a styled name
 * and a tap handler. The list is held as the fragment passes it, and the fragment is kept so tap
 * handlers can start screens from it. A tap opens the cached contact's profile, or an add-or-edit
 * contact screen when no contact is cached for that URI.
 */
package com.calmetra.wmc.calls.conference;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.StringFormatter;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * The ConferenceParticipantsAdapter provides the data for the UI.
 */
public class ConferenceParticipantsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Grid positions index straight into this list, so getCount and getItem reflect whatever it
     * holds when they are called.
     */
    private List<URI> mParticipants;

    /**
     * Used for its activity context and to start the profile or contact-editing screens from tap
     * handlers.
     */
    private ConferenceParticipantsFragment mFragment;

    /**
     * Class constructor.
     *
     * @param fragment     the conference participants fragment
     * @param participants the participants.
     */
    public ConferenceParticipantsAdapter(ConferenceParticipantsFragment fragment, List<URI> participants) {
        mFragment = fragment;
        // The inflater comes from the fragment's activity at construction, so the fragment must
        // already be attached when the adapter is built.
        mInflater = LayoutInflater.from(fragment.getActivity());
        mParticipants = participants;
    }

    @Override
    public int getCount() {
        return mParticipants.size();
    }

    @Override
    public Object getItem(int position) {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell still carries the previous participant's avatar, name and tap listener
        // until setParticipantView overwrites all three below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.call_participant_entry, parent, false);
        }

        setParticipantView(convertView, mParticipants.get(position));

        return convertView;
    }

    /**
     * Fill a participant view with the participant data.
     *
     * @param convertView the view to be set
     * @param uri         the contact uri
     */
    private void setParticipantView(View convertView, final URI uri) {

        // Get the avatar grid builder parameters
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeer(uri);
        // The avatar is built from a single peer, this participant's URI.
        ContactPhotoView participantPhoto = (ContactPhotoView) convertView.findViewById(R.id.avatarImageView);
        // Start the avatar grid builder
        AvatarGridBuilder.start(params, participantPhoto);

        // Get the name formatter parameters
        StringFormatter.Style firstNameStyle = StringFormatter.Style.fromConfig(R.attr.chatParticipantsFirstNameTextStyle);
        StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(R.attr.chatParticipantsSurnameTextStyle);
        ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                .setPeer(uri)
                .setFirstNameStyle(firstNameStyle)
                .setSurnameStyle(surnameStyle);
        // Start the name formatter
        CharSequence name = ContactNameFormatter.start(nameParams);
        // Set the participant name
        TextView tvName = (TextView) convertView.findViewById(R.id.nameTextView);
        tvName.setText(name);

        // The tappable area is optional in the layout; without it the cell shows data but ignores
        // taps.
        View participantLayout = convertView.findViewById(R.id.participantLayout);
        if (participantLayout != null) {
            // Define the profile "on click" listener
            participantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cache lookup runs at tap time, not bind time, so a contact cached after
                    // the cell was drawn still opens its profile.
                    Contact contact = ContactUtils.getCachedContact(uri);
                    if (contact != null) {
                        mFragment.startActivity(IntentCreator.Contacts.openContactProfile(mFragment.getActivity(), contact));
                    } else {
                        // A participant with no cached contact opens the add-or-edit screen, given
                        // only the username part of the URI.
                        mFragment.startActivity(IntentCreator.Contacts.addOrEditContact(mFragment.getActivity(), uri.getUsername()));
                    }
                }
            });
        }
    }
}
