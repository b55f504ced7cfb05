package com.dortatra.wcl;

/**
 * Engine stand-in: the history entry of one location share (type 16), one-to-one or in a group
 * chat. Its id, peer, direction and displayed mark are those of the location it carries.
 */
public class LocationEntry extends TemplatedEntry<Location>
{
	public static final int TYPE = 16;

	public LocationEntry(Location location)
	{
		super(TYPE, location.getPeer(), location.isIncoming(), location);
		setId(location.getId());
		setTimestamp(location.getTimestamp());
		setHistoryTimestamp(location.getHistoryTimestamp());
	}

	@Override
	public boolean isDisplayed()
	{
		return getData().isDisplayed();
	}

	@Override
	public void setDisplayed(boolean displayed)
	{
		super.setDisplayed(displayed);
		if (getData() != null)
		{
			getData().setDisplayed(displayed);
		}
	}
}
