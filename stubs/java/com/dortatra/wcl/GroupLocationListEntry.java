package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Engine stand-in: the chat-list entry of a group chat whose last item is a location share
 * (type 2048): the location with the group's subject, type, state, features and participants.
 */
public class GroupLocationListEntry extends TemplatedEntry<Location>
{
	public static final int TYPE = 2048;

	private String mSubject;
	private GroupChatInfo.GroupChatType mGroupChatType;
	private GroupChatInfo.GroupChatState mState;
	private Set<String> mSupportedFeatures = new HashSet<String>();
	private List<URI> mParticipants = new ArrayList<URI>();

	public GroupLocationListEntry(Location location, String subject, GroupChatInfo.GroupChatType groupChatType,
			GroupChatInfo.GroupChatState state, Set<String> supportedFeatures, List<URI> participants)
	{
		super(TYPE, location.getPeer(), location.isIncoming(), location);
		setId(location.getId());
		setTimestamp(location.getTimestamp());
		mSubject = subject;
		mGroupChatType = groupChatType;
		mState = state;
		mSupportedFeatures = supportedFeatures;
		mParticipants = participants;
	}

	public String getSubject() { return mSubject; }

	public GroupChatInfo.GroupChatType getGroupChatType() { return mGroupChatType; }

	public GroupChatInfo.GroupChatState getState() { return mState; }

	public Set<String> getSupportedFeatures() { return mSupportedFeatures; }

	public List<URI> getParticipants() { return mParticipants; }

	@Override
	public boolean isDisplayed()
	{
		return getData().isDisplayed();
	}
}
