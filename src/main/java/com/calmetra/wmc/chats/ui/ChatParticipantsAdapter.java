package com.calmetra.wmc.chats.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter to manage group chat participants information
 */
public class ChatParticipantsAdapter extends BaseAdapter
{

	private ChatParticipantsFragment mFragment;

	private LayoutInflater mInflater;

	private List<ParticipantItem> mParticipants;

	private GroupChatInfo.GroupChatType mType;

	/**
	 * Object to hold the information of the participant
	 */
	public static class ParticipantItem implements Comparable<ParticipantItem>
	{
		/**
		 * The type of the participant
		 */
		public enum Type
		{
			PARTICIPANT_ME,
			PARTICIPANT
		}

		private Type mType;

		private GroupChatParticipant mParticipant;

		/**
		 * Constructor
		 * 
		 * @param type The type of the participant
		 * @param participant The participant object
		 */
		public ParticipantItem(Type type, GroupChatParticipant participant)
		{
			this.mType = type;
			this.mParticipant = participant;
		}

		/**
		 * Creates a new participant item
		 * 
		 * @param participant The participant object
		 * @return The new participant item
		 */
		public static ParticipantItem newParticipant(GroupChatParticipant participant)
		{
			return new ParticipantItem(Type.PARTICIPANT, participant);
		}

		/**
		 * @return the mType
		 */
		public Type getType()
		{
			return mType;
		}

		/**
		 * @return the mParticipant
		 */
		public GroupChatParticipant getParticipant()
		{
			return mParticipant;
		}

		/**
		 * Sorts by URI username. A null participant sorts after a non-null one, so items without a
		 * participant end up at the end of the list.
		 */
		@Override
		public int compareTo(ParticipantItem another)
		{
			if (getParticipant() != null && another.getParticipant() != null)
			{
				return getParticipant().getUri().getUsername()
						.compareTo(another.getParticipant().getUri().getUsername());
			}
			else if (getParticipant() == null)
			{
				return 1;
			}

			return -1;
		}

		@Override
		public String toString()
		{
			return "ParticipantItem [mType=" + mType + ", mParticipant=" + mParticipant + "]";
		}
	}

	/**
	 * Constructor
	 * 
	 * @param fragment The group chat participants fragment
	 * @param type The group chat type
	 */
	public ChatParticipantsAdapter(ChatParticipantsFragment fragment, GroupChatInfo.GroupChatType type)
	{
		this.mFragment = fragment;
		this.mInflater = LayoutInflater.from(fragment.getActivity());
		this.mParticipants = new ArrayList<ChatParticipantsAdapter.ParticipantItem>();
		this.mType = type;
	}

	/**
	 * Fills the list of participants with the given URI
	 * 
	 * @param peer The URI to be added
	 */
	public void setParticipants(URI peer)
	{
		// Replaces the whole list with a single entry for the given peer. No "me" item is added
		// here.
		mParticipants = new ArrayList<ParticipantItem>();
		GroupChatParticipant participant = new GroupChatParticipant();
		participant.setUri(peer);

		mParticipants.add(ParticipantItem.newParticipant(participant));
		applyDataSetUpdate();
	}

	/**
	 * Fills the list of participants with the given group chat information
	 * 
	 * @param gcInfo The group chat information
	 */
	public void setParticipants(GroupChatInfo gcInfo)
	{
		// The list is rebuilt rather than merged, so participants missing from gcInfo drop out.
		// The order from gcInfo is lost once the list is sorted.
		mParticipants = new ArrayList<ParticipantItem>();
		for (GroupChatParticipant participant : gcInfo.getParticipants())
		{
			mParticipants.add(ParticipantItem.newParticipant(participant));
		}
		mParticipants.add(new ParticipantItem(ParticipantItem.Type.PARTICIPANT_ME, null));

		applyDataSetUpdate();
	}

	/**
	 * Updates participants list with the existing information
	 */
	private void applyDataSetUpdate()
	{
		ReportManagerAPI.debug("ChatParticipantsAdapter", "applyDataSetUpdate. mParticipants=" + mParticipants);

		// Sort items (by username)
		Collections.sort(mParticipants);

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mParticipants.size();
	}

	@Override
	public ParticipantItem getItem(int position)
	{
		return mParticipants.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position is used as the id, so ids are not stable after the list is replaced or
		// re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ParticipantItem item = getItem(position);
		View view = initConvertView(item, convertView, parent, R.layout.chat_participant_entry);

		switch (item.getType())
		{
			case PARTICIPANT_ME:
				setMeView(view);
				break;
			case PARTICIPANT:
				setParticipantView(item, view);
				break;
			default:
				break;
		}

		return view;
	}

	private View initConvertView(ParticipantItem item, View convertView, ViewGroup parent, int layout)
	{
		// A recycled view is reused only when its tag holds the same item type ordinal. Untagged
		// views and views of the other type are inflated again, so a row built for one type is
		// never reused for the other.
		if (convertView == null || convertView.getTag(R.id.view_tag_conversation_item_type) == null
				|| (Integer) convertView.getTag(R.id.view_tag_conversation_item_type) != item.getType().ordinal())
		{
			convertView = mInflater.inflate(layout, parent, false);

			convertView.setTag(R.id.view_tag_conversation_item_type, item.getType().ordinal());
		}
		return convertView;
	}

	private void setMeView(View convertView)
	{
		// Set the avatar view
		AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
				.setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
				.setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
				// Set the peer
				.addPeer(Utils.getMyPhoneNumber());

		ContactPhotoView participantPhoto = (ContactPhotoView) convertView
				.findViewById(R.id.group_chat_participant_photo);
		AvatarGridBuilder.start(params, participantPhoto);

		// Set the participant display name
		TextView tvName = (TextView) convertView.findViewById(R.id.group_chat_participant_name);
		String storedUserAlias = Preferences.getStoredUserAlias();
		// The user's stored alias takes priority. An empty or missing alias falls back to the
		// localized "me" label.
		if (!TextUtils.isEmpty(storedUserAlias))
		{
			tvName.setText(storedUserAlias);
		}
		else
		{
			tvName.setText(mFragment.getString(R.string.groupchat_participant_me));
		}

		// Not visible in this item type
		TextView tvNumber = (TextView) convertView.findViewById(R.id.group_chat_participant_number);
		tvNumber.setVisibility(View.GONE);

		TextView tvState = ((TextView) convertView.findViewById(R.id.group_chat_participant_state));
		tvState.setVisibility(View.GONE);
	}

	private void setParticipantView(ParticipantItem item, View convertView)
	{
		GroupChatParticipant participant = item.getParticipant();

		// Set the avatar view
		AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
				.setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
				.setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
				// Set the peer
				.addPeer(participant.getUri());

		ContactPhotoView participantPhoto = (ContactPhotoView) convertView
				.findViewById(R.id.group_chat_participant_photo);
		AvatarGridBuilder.start(params, participantPhoto);

		// Add the international prefix to the URI
		URI participantUri = participant.getUri();
		// The cache lookup uses the international form, so a locally formatted URI still matches a
		// stored contact.
		String internationalNumber = ChatUtils.getInternationalUsername(participantUri);

		// Get the contact to retrieve first name / surname and check if participant exists in real contacts
		Contact contact = ContactUtils.getCachedContact(internationalNumber);

		// Set the participant display name
		final StringFormatter.Style firstNameStyle = StringFormatter.Style.fromConfig(R.attr.chatParticipantsFirstNameTextStyle);
		final StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(R.attr.chatParticipantsSurnameTextStyle);
		ContactNameFormatter.Params nParams = new ContactNameFormatter.Params()
				// Set the peer
				.setPeer(participant.getUri())
				// Set the contact (optional)
				.setContact(contact)
				// Set the first name style
				.setFirstNameStyle(firstNameStyle)
				// Set the surname style
				.setSurnameStyle(surnameStyle);

		// Start formatter
		CharSequence name = ContactNameFormatter.start(nParams);
		TextView tvName = (TextView) convertView.findViewById(R.id.group_chat_participant_name);
		tvName.setText(name);

		TextView tvNumber = (TextView) convertView.findViewById(R.id.group_chat_participant_number);
		// The number line appears only for known contacts. It shows the contact's matching number
		// if one exists, and the raw URI username otherwise.
		boolean existsInContacts = contact != null;
		if (existsInContacts)
		{
			// Get the phone number to be used in number field
			PhoneNumber phoneNumber = getPhoneNumber(contact, internationalNumber);
			tvNumber.setText(phoneNumber != null ? phoneNumber.getValue() : participantUri.getUsername(false));
			tvNumber.setVisibility(View.VISIBLE);
		}
		else
		{
			tvNumber.setVisibility(View.GONE);
		}

		TextView tvState = ((TextView) convertView.findViewById(R.id.group_chat_participant_state));
		if (item.getParticipant() != null)
		{
			tvState.setText(getParticipantStateText(item.getParticipant().getState()));
			tvState.setVisibility(View.VISIBLE);
		}
		else
		{
			// Not visible in this case
			tvState.setVisibility(View.GONE);
		}
	}

	/**
	 * Retrieves the {@link PhoneNumber} object associated to the participant number.
	 * 
	 * @param contact The contact
	 * @param internationalNumber The international formatted number associated to the participant
	 * @return The phone number object associated to this item
	 */
	private PhoneNumber getPhoneNumber(Contact contact, String internationalNumber)
	{
		// Returns the first of the contact's numbers that sameAs matches, or null when none match.
		List<PhoneNumber> numbers = contact.getNumbers();
		for (PhoneNumber phoneNumber : numbers)
		{
			if (phoneNumber.sameAs(internationalNumber))
			{
				return phoneNumber;
			}
		}
		return null;
	}

	/**
	 * Gets the number of participants in the list
	 * 
	 * @return The number of participants
	 */
	public int getParticipantsCount()
	{
		return getCount();
	}

	/**
	 * Returns the maximum number of participants allowed
	 * 
	 * @return The maximum number of participants
	 */
	public int getMaxParticipants()
	{
		// Broadcast lists return -1 instead of the configured group size, so callers must not
		// treat the result as a plain count.
		return mType == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? -1 : ConfigurationCache.INSTANCE
				.getMaxGroupChatSize();
	}

	@Override
	public boolean isEnabled(int position)
	{
		ParticipantItem item = getItem(position);
		boolean enabled;
		switch (item.getType())
		{
			case PARTICIPANT_ME:
				// The "me" row is clickable only while the MyProfile module is enabled. Other
				// participants are always clickable.
				enabled = ModuleManager.getInstance().isModuleEnabled("MyProfile");
				break;
			case PARTICIPANT:
				enabled = true;
				break;

			default:
				enabled = super.isEnabled(position);
				break;
		}

		return enabled;
	}

	/**
	 * Gets a string associated with a state
	 * 
	 * @param participantState The state
	 * @return The participant state
	 */
	private String getParticipantStateText(GroupChatParticipant.GroupChatParticipantState participantState)
	{
		String stateText = null;
		// Indexes 0 to 4 of groupchat_participants_states map to invited, connected, disconnected,
		// left and any other state, so the array must keep this order and hold at least five
		// entries. A null state makes the switch throw.
		switch (participantState)
		{
			case GCP_STATE_INVITED:
				stateText = mFragment.getResources().getStringArray(
						R.array.groupchat_participants_states)[0];
				break;
			case GCP_STATE_CONNECTED:
				stateText = mFragment.getResources().getStringArray(
						R.array.groupchat_participants_states)[1];
				break;
			case GCP_STATE_DISCONNECTED:
				stateText = mFragment.getResources().getStringArray(
						R.array.groupchat_participants_states)[2];
				break;
			case GCP_STATE_LEFT:
				stateText = mFragment.getResources().getStringArray(
						R.array.groupchat_participants_states)[3];
				break;
			default:
				stateText = mFragment.getResources().getStringArray(
						R.array.groupchat_participants_states)[4];
				break;
		}

		return stateText;
	}
}
