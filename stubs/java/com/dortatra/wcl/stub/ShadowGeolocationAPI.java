package com.dortatra.wcl.stub;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: Robolectric shadow for the natives of GeolocationAPI. Favourite places and
 * location shares live in the in-process engine (shares as LocationEntry items of its history);
 * events reach the subscribers through the main Looper. An outgoing share is TRANSFERRED when the
 * engine takes it; DELIVERED and DISPLAYED come only from the network side ({@link Network}).
 */
@Implements(GeolocationAPI.class)
public class ShadowGeolocationAPI
{
	/** One event subscription: its kind, callback, method mask and optional filter (URI or id). */
	private static final class Subscription
	{
		final int kind;
		final Object callback;
		final int methodMask;
		final Object filter;

		Subscription(int kind, Object callback, int methodMask, Object filter)
		{
			this.kind = kind;
			this.callback = callback;
			this.methodMask = methodMask;
			this.filter = filter;
		}
	}

	private static final int STATE_CHANGED = 0;
	private static final int PROGRESS = 1;
	private static final int INCOMING = 2;

	private static Map<Long, Subscription> subscriptions()
	{
		return Engine.get().map("geolocation.subscriptions");
	}

	private static List<Place> places()
	{
		return Engine.get().list("geolocation.places");
	}

	// -- places

	@Implementation
	protected static void listPlaces(final GeolocationAPI.PlaceListCallback cb)
	{
		final List<Place> places = new ArrayList<Place>(places());
		Engine.get().post(new Runnable()
		{
			@Override
			public void run()
			{
				cb.onPlaceList(places);
			}
		});
	}

	@Implementation
	protected static void updatePlace(final GeolocationAPI.PlaceUpdateCallback cb, final Place place)
	{
		List<Place> places = places();
		if (place.getId() <= 0)
		{
			place.setId(Engine.get().nextId());
		}
		else
		{
			for (Place stored : places)
			{
				if (stored.getId() == place.getId())
				{
					places.remove(stored);
				}
			}
		}
		places.add(place);
		if (cb != null)
		{
			Engine.get().post(new Runnable()
			{
				@Override
				public void run()
				{
					cb.onPlaceUpdate(place);
				}
			});
		}
	}

	@Implementation
	protected static void removePlace(Place place)
	{
		for (Place stored : places())
		{
			if (stored.getId() == place.getId())
			{
				places().remove(stored);
			}
		}
	}

	// -- outgoing shares

	@Implementation
	protected static void startPlaceShare(GeolocationAPI.SendLocationCallback cb, URI destination, Place place, int methodMask)
	{
		send(cb, destination, Location.LocationType.LOC_PLACE, place.getName(), place.getLatitude(), place.getLongitude(),
				place.getPrecision(), place.getAddress(), place.getUrl(), methodMask);
	}

	@Implementation
	protected static void startMyLocationShare(GeolocationAPI.SendLocationCallback cb, URI destination, Location myLocation, int methodMask)
	{
		send(cb, destination, Location.LocationType.LOC_OWN_LOCATION, myLocation.getLocationLabel(), myLocation.getLatitude(),
				myLocation.getLongitude(), myLocation.getPrecision(), myLocation.getAddress(), myLocation.getUrl(), methodMask);
	}

	private static void send(final GeolocationAPI.SendLocationCallback cb, URI destination, Location.LocationType type, String label,
			double latitude, double longitude, float precision, String address, String url, int methodMask)
	{
		final Location location = new Location();
		location.setLocationType(type);
		location.setLocationLabel(label);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setPrecision(precision);
		location.setAddress(address);
		location.setUrl(url);
		location.setId(Engine.get().nextId());
		location.setIncoming(false);
		location.setPeer(destination);
		location.setFrom(Engine.get().msisdn != null ? new URI("tel:" + Engine.get().msisdn) : null);
		location.setNetworkId("loc-" + location.getId());
		location.setTimestamp(new Date());
		location.setState(FileTransferInfo.State.FT_STATE_TRANSFERRED);
		Engine.get().addEntry(new LocationEntry(location));
		if (cb != null)
		{
			Engine.get().post(new Runnable()
			{
				@Override
				public void run()
				{
					cb.onLocationSent(location);
				}
			});
		}
		stateChanged(location, methodMask);
	}

	// -- shares in the history

	/** The location share with this id, or null. */
	public static Location find(int shareId)
	{
		Entry entry = Engine.get().findEntry(LocationEntry.TYPE, shareId);
		return entry instanceof LocationEntry ? ((LocationEntry) entry).getData() : null;
	}

	@Implementation
	protected static void getLocationShare(final GeolocationAPI.LocationGetCallback cb, int shareId)
	{
		final Location location = find(shareId);
		Engine.get().post(new Runnable()
		{
			@Override
			public void run()
			{
				cb.onLocationRetrieved(location);
			}
		});
	}

	@Implementation
	protected static void acceptLocationShare(int shareId)
	{
		changeState(shareId, FileTransferInfo.State.FT_STATE_TRANSFERRED);
	}

	@Implementation
	protected static void setLocationShareDisplayed(int shareId)
	{
		Location location = find(shareId);
		if (location != null && !location.isDisplayed())
		{
			location.setDisplayed(true);
			HistoryAPI.notifyUnreadCount();
		}
	}

	@Implementation
	protected static void rejectLocationShare(int shareId)
	{
		changeState(shareId, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY);
	}

	@Implementation
	protected static void resumeLocationShare(int shareId)
	{
		changeState(shareId, FileTransferInfo.State.FT_STATE_TRANSFERRED);
	}

	@Implementation
	protected static void terminateLocationShare(int shareId)
	{
		changeState(shareId, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY);
	}

	/** Moves a share to a new state and tells the subscribers; false when there is no such share. */
	public static boolean changeState(int shareId, FileTransferInfo.State state)
	{
		Location location = find(shareId);
		if (location == null)
		{
			return false;
		}
		location.setState(state);
		stateChanged(location, GeolocationAPI.METHOD_MESSAGE);
		return true;
	}

	/** The last location of each uri (of the given type; any type when null), newest first. */
	@Implementation
	protected static void listLastLocations(final GeolocationAPI.LocationListCallback cb, List<URI> uris, Location.LocationType filterLocationType, int methodMask)
	{
		List<Location> all = locations(filterLocationType);
		final List<Location> result = new ArrayList<Location>();
		for (URI uri : uris)
		{
			for (int i = all.size() - 1; i >= 0; i--)
			{
				Location location = all.get(i);
				URI owner = location.isIncoming() ? location.getFrom() : null;
				if (owner != null && sameUser(owner, uri))
				{
					result.add(location);
					break;
				}
			}
		}
		deliver(cb, result);
	}

	/** The last location each participant shared in the group chat ownerUri, newest first. */
	@Implementation
	protected static void listLastLocationsGroupChat(final GeolocationAPI.LocationListCallback cb, URI ownerUri, Location.LocationType filterLocationType, int methodMask)
	{
		List<Location> all = locations(filterLocationType);
		final List<Location> result = new ArrayList<Location>();
		List<String> seen = new ArrayList<String>();
		for (int i = all.size() - 1; i >= 0; i--)
		{
			Location location = all.get(i);
			if (location.getPeer() != null && location.getPeer().equals(ownerUri) && location.getFrom() != null
					&& !seen.contains(location.getFrom().getUsername()))
			{
				seen.add(location.getFrom().getUsername());
				result.add(location);
			}
		}
		deliver(cb, result);
	}

	private static List<Location> locations(Location.LocationType type)
	{
		List<Location> locations = new ArrayList<Location>();
		for (Entry entry : Engine.get().history())
		{
			if (entry instanceof LocationEntry)
			{
				Location location = ((LocationEntry) entry).getData();
				if (type == null || location.getLocationType() == type)
				{
					locations.add(location);
				}
			}
		}
		return locations;
	}

	private static boolean sameUser(URI a, URI b)
	{
		String ua = a.getUsername();
		String ub = b.getUsername();
		return ua != null && ub != null && (ua.endsWith(ub) || ub.endsWith(ua));
	}

	private static void deliver(final GeolocationAPI.LocationListCallback cb, final List<Location> locations)
	{
		Engine.get().post(new Runnable()
		{
			@Override
			public void run()
			{
				cb.onLocationList(locations);
			}
		});
	}

	// -- events

	/** Tells the state-changed subscribers (by mask, and by URI for the share's peer). */
	static void stateChanged(final Location location, int methodMask)
	{
		for (final Subscription s : new ArrayList<Subscription>(subscriptions().values()))
		{
			if (s.kind == STATE_CHANGED && (s.methodMask & methodMask) != 0
					&& (s.filter == null || s.filter.equals(location.getPeer())))
			{
				Engine.get().post(new Runnable()
				{
					@Override
					public void run()
					{
						((GeolocationAPI.EventLocationStateChangedCallback) s.callback).onEventLocationStateChanged(location.getId(), location);
					}
				});
			}
		}
	}

	/**
	 * Stores an incoming share in the history and tells the incoming and state subscribers, with the
	 * additional status: not enough space where the device has no room for the share's file.
	 */
	static void incoming(final Location location, final int methodMask)
	{
		Engine.get().addEntry(new LocationEntry(location));
		final int additional = COMLib.getContext() == null || COMLib.getContext().getFilesDir().getUsableSpace() > location.getFileSize()
				? FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NONE.value()
				: FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value();
		for (final Subscription s : new ArrayList<Subscription>(subscriptions().values()))
		{
			if (s.kind == INCOMING && (s.methodMask & methodMask) != 0
					&& (s.filter == null || s.filter.equals(location.getPeer())))
			{
				Engine.get().post(new Runnable()
				{
					@Override
					public void run()
					{
						((GeolocationAPI.EventIncomingLocationCallback) s.callback).onEventIncomingLocation(location.getId(), location, additional);
					}
				});
			}
		}
		stateChanged(location, methodMask);
		HistoryAPI.notifyUnreadCount();
	}

	private static long subscribe(int kind, Object cb, int methodMask, Object filter)
	{
		long ref = Engine.get().nextId();
		subscriptions().put(ref, new Subscription(kind, cb, methodMask, filter));
		return ref;
	}

	@Implementation
	protected static long jniSubscribeLocationStateChangedEvent(GeolocationAPI.EventLocationStateChangedCallback cb, int methodmask)
	{
		return subscribe(STATE_CHANGED, cb, methodmask, null);
	}

	@Implementation
	protected static long jniSubscribeLocationProgressEvent(GeolocationAPI.EventLocationProgressCallback cb, int methodmask)
	{
		return subscribe(PROGRESS, cb, methodmask, null);
	}

	@Implementation
	protected static long jniSubscribeIncomingLocationEvent(GeolocationAPI.EventIncomingLocationCallback cb, int methodmask)
	{
		return subscribe(INCOMING, cb, methodmask, null);
	}

	@Implementation
	protected static long jniSubscribeLocationStateChangedEventByURI(GeolocationAPI.EventLocationStateChangedCallback cb, int methodmask, URI contact)
	{
		return subscribe(STATE_CHANGED, cb, methodmask, contact);
	}

	@Implementation
	protected static long jniSubscribeLocationProgressEventById(GeolocationAPI.EventLocationProgressCallback cb, int methodmask, int id)
	{
		return subscribe(PROGRESS, cb, methodmask, id);
	}

	@Implementation
	protected static long jniSubscribeIncomingLocationEventByURI(GeolocationAPI.EventIncomingLocationCallback cb, int methodmask, URI contact)
	{
		return subscribe(INCOMING, cb, methodmask, contact);
	}

	@Implementation
	protected static void jniUnsubscribeLocationStateChangedEvent(long ref)
	{
		subscriptions().remove(ref);
	}

	@Implementation
	protected static void jniUnsubscribeLocationProgressEvent(long ref)
	{
		subscriptions().remove(ref);
	}

	@Implementation
	protected static void jniUnsubscribeIncomingLocationEvent(long ref)
	{
		subscriptions().remove(ref);
	}

	@Implementation
	protected static void jniUnsubscribeLocationStateChangedEventByURI(long ref)
	{
		subscriptions().remove(ref);
	}

	@Implementation
	protected static void jniUnsubscribeLocationProgressEventById(long ref)
	{
		subscriptions().remove(ref);
	}

	@Implementation
	protected static void jniUnsubscribeIncomingLocationEventByURI(long ref)
	{
		subscriptions().remove(ref);
	}
}
