/*
 * Static entry point to native geolocation features: managing saved places, starting, answering
 * and ending location shares by share id, and listing last known locations, with results delivered
 * through the small callback interfaces. Event listeners go through six subscription collections,
 * one per event kind and filter (method mask alone, mask plus contact URI, or mask plus id). A
 * subscribe call registers natively and stores the returned long reference under the callback; the
 * matching unsubscribe removes the callback's entries and hands each stored reference back to the
 * native unsubscribe of the same kind. Each collection is locked on itself while it is checked and
 * changed.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.List;

public class GeolocationAPI
{

    // ---------------
    // - Definitions -
    // ---------------
	public static final int METHOD_MESSAGE = 0x00000001;
	/**
	 * The two method values are distinct bits, so they can be ORed into the methodMask parameters
	 * below; METHOD_MESSAGE | METHOD_FILE_TRANSFER gives 0x3, which holds both bits.
	 */
	public static final int METHOD_FILE_TRANSFER = 0x00000002;

    // --------------------------------
    // - Geolocation related functions -
    // --------------------------------
	public static native void 
	listPlaces(PlaceListCallback cb);

	/**
	 * The updated place comes back through PlaceUpdateCallback rather than as a return value.
	 */
	public static native void 
	updatePlace(PlaceUpdateCallback cb, Place place);

	/**
	 * Unlike the other place calls, this one takes no callback, so the caller gets no result from
	 * it.
	 */
	public static native void 
	removePlace(Place place);

	/**
	 * The callback receives the sent Location; methodMask uses the METHOD_ bits defined above.
	 */
	public static native void 
	startPlaceShare(SendLocationCallback cb, URI destination, Place place, int methodMask);

	@Deprecated
	public static void 
	startPlaceShare(URI destination, Place place, int methodMask)
	{
		// Forwards with a null callback, so a caller of this overload supplies no
		// SendLocationCallback and gets no onLocationSent from it.
		startPlaceShare(null, destination, place, methodMask);
	}

	public static native void 
	startMyLocationShare(SendLocationCallback cb, URI destination, Location myLocation, int methodMask);

	@Deprecated
	public static void 
	startMyLocationShare(URI destination, Location myLocation, int methodMask)
	{
		// Same forwarding as the place overload: the callback argument is null.
		startMyLocationShare(null, destination, myLocation, methodMask);
	}

	/**
	 * shareId is the same integer the location events pass as their first argument; the share
	 * arrives in onLocationRetrieved.
	 */
	public static native void 
	getLocationShare(LocationGetCallback cb, int shareId);

	/**
	 * This call and the share calls after it act on an existing share by id and take no callback,
	 * so nothing is returned to the caller.
	 */
	public static native void 
	acceptLocationShare(int shareId);

	public static native void 
	setLocationShareDisplayed(int shareId);

	public static native void
	rejectLocationShare(int shareId);

	public static native void 
	resumeLocationShare(int shareid);

	public static native void 
	terminateLocationShare(int shareId);

	/**
	 * Filters by the given contact URIs, the location type and the method mask; the matches arrive
	 * as one list in onLocationList.
	 */
	public static native void 
	listLastLocations(LocationListCallback cb, List<URI> uris, Location.LocationType filterLocationType, int methodMask);

	@Deprecated
	public static void 
	listLastLocations(LocationListCallback cb, List<URI> uris, Location.LocationType filterLocationType)
	{
		// Forwards with a mask of 0, in which neither METHOD_ bit is set; how the native side
		// reads 0 is decided there.
		listLastLocations(cb, uris, filterLocationType, 0);
	}

	public static native void 
	listLastLocationsGroupChat(LocationListCallback cb, URI ownerUri, Location.LocationType filterLocationType, int methodMask);

	@Deprecated
	public static void 
	listLastLocationsGroupChat(LocationListCallback cb, URI ownerUri, Location.LocationType filterLocationType)
	{
		// Same as the other deprecated listing overload: methodMask is passed as 0.
		listLastLocationsGroupChat(cb, ownerUri, filterLocationType, 0);
	}


	// - Callbacks -
	public interface PlaceListCallback
	{
		public void onPlaceList(List<Place> places);
	}

	public interface PlaceUpdateCallback
	{
		public void onPlaceUpdate(Place place);
	}

	public interface SendLocationCallback
	{
		public void onLocationSent(Location sentLocation);
	}

	public interface LocationGetCallback
	{
		public void onLocationRetrieved(Location location);
	}

	public interface LocationListCallback
	{
		public void onLocationList(List<Location> locations);
	}

	// - Events -
	public interface EventLocationStateChangedCallback
	{
		public void onEventLocationStateChanged(int shareId, Location location);
	}

	/**
	 * Entries are keyed by callback and method mask; the third type parameter is Void because this
	 * kind has no further filter, and each entry keeps the reference returned by the native
	 * subscribe.
	 */
	private static FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, Void> locationStateChangedEventSubscriptions = new FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, Void>();

	public interface EventLocationProgressCallback
	{
		public void onEventLocationProgress(int shareId, int method, long finishedSteps, long totalSteps);
	}

	private static FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Void> locationProgressEventSubscriptions = new FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Void>();

	public interface EventIncomingLocationCallback
	{
		public void onEventIncomingLocation(int shareId, Location location, int methodMask);
	}

	private static FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, Void> incomingLocationEventSubscriptions = new FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, Void>();

	/**
	 * The ByURI and ById collections add a third key (contact URI or integer id), so a single
	 * callback can hold several entries that differ only in that key.
	 */
	private static FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, URI> locationStateChangedEventByURISubscriptions = new FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, URI>();

	private static FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Integer> locationProgressEventByIdSubscriptions = new FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Integer>();

	private static FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, URI> incomingLocationEventByURISubscriptions = new FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, URI>();

	/**
	 * The contains check and the put share one synchronized block, so two threads cannot both pass
	 * the check and register the same callback and mask natively twice. The same callback with
	 * another mask does not match the check and is registered again.
	 */
	public static void subscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int methodmask)
	{
		synchronized(locationStateChangedEventSubscriptions)
		{
			// avoid double subscription for the same callback
			if(!locationStateChangedEventSubscriptions.contains(cb, methodmask))
			{
				locationStateChangedEventSubscriptions.put(cb, methodmask, jniSubscribeLocationStateChangedEvent(cb, methodmask));
			}
		}
	};

	public static void subscribeLocationProgressEvent(EventLocationProgressCallback cb, int methodmask)
	{
		synchronized(locationProgressEventSubscriptions)
		{
			// avoid double subscription for the same callback
			if(!locationProgressEventSubscriptions.contains(cb, methodmask))
			{
				locationProgressEventSubscriptions.put(cb, methodmask, jniSubscribeLocationProgressEvent(cb, methodmask));
			}
		}
	};

	public static void subscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int methodmask)
	{
		synchronized(incomingLocationEventSubscriptions)
		{
			// avoid double subscription for the same callback
			if(!incomingLocationEventSubscriptions.contains(cb, methodmask))
			{
				incomingLocationEventSubscriptions.put(cb, methodmask, jniSubscribeIncomingLocationEvent(cb, methodmask));
			}
		}
	};

	/**
	 * The duplicate check includes the contact, so subscribing one callback for two contacts
	 * creates two native subscriptions and two stored references.
	 */
	public static void subscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int methodmask, URI contact)
	{
		synchronized(locationStateChangedEventByURISubscriptions)
		{
			// avoid double subscription for the same callback
			if(!locationStateChangedEventByURISubscriptions.contains(cb, methodmask, contact))
			{
				locationStateChangedEventByURISubscriptions.put(cb, methodmask, contact, jniSubscribeLocationStateChangedEventByURI(cb, methodmask, contact));
			}
		}
	};

	/**
	 * id works as the contact URI does in the ByURI methods: it is part of the duplicate check and
	 * is passed on to the native subscribe.
	 */
	public static void subscribeLocationProgressEventById(EventLocationProgressCallback cb, int methodmask, int id)
	{
		synchronized(locationProgressEventByIdSubscriptions)
		{
			// avoid double subscription for the same callback
			if(!locationProgressEventByIdSubscriptions.contains(cb, methodmask, id))
			{
				locationProgressEventByIdSubscriptions.put(cb, methodmask, id, jniSubscribeLocationProgressEventById(cb, methodmask, id));
			}
		}
	};

	public static void subscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int methodmask, URI contact)
	{
		synchronized(incomingLocationEventByURISubscriptions)
		{
			// avoid double subscription for the same callback
			if(!incomingLocationEventByURISubscriptions.contains(cb, methodmask, contact))
			{
				incomingLocationEventByURISubscriptions.put(cb, methodmask, contact, jniSubscribeIncomingLocationEventByURI(cb, methodmask, contact));
			}
		}
	};

	/**
	 * Unsubscribing takes only the callback, so every entry for it is removed whatever mask it was
	 * stored under. Each returned reference is released natively while the lock is still held,
	 * which keeps a concurrent subscribe from interleaving with the release.
	 */
	public static void unsubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb)
	{
		synchronized(locationStateChangedEventSubscriptions)
		{
			List<Long> refs = locationStateChangedEventSubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeLocationStateChangedEvent(ref);
			}
		}
	};

	public static void unsubscribeLocationProgressEvent(EventLocationProgressCallback cb)
	{
		synchronized(locationProgressEventSubscriptions)
		{
			List<Long> refs = locationProgressEventSubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeLocationProgressEvent(ref);
			}
		}
	};

	public static void unsubscribeIncomingLocationEvent(EventIncomingLocationCallback cb)
	{
		synchronized(incomingLocationEventSubscriptions)
		{
			List<Long> refs = incomingLocationEventSubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeIncomingLocationEvent(ref);
			}
		}
	};

	/**
	 * Removes the callback's entries for every contact at once; a single contact cannot be
	 * unsubscribed alone.
	 */
	public static void unsubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb)
	{
		synchronized(locationStateChangedEventByURISubscriptions)
		{
			List<Long> refs = locationStateChangedEventByURISubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeLocationStateChangedEventByURI(ref);
			}
		}
	};

	/**
	 * As with the other kinds, the stored references are released one by one with the native call
	 * for this same kind.
	 */
	public static void unsubscribeLocationProgressEventById(EventLocationProgressCallback cb)
	{
		synchronized(locationProgressEventByIdSubscriptions)
		{
			List<Long> refs = locationProgressEventByIdSubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeLocationProgressEventById(ref);
			}
		}
	};

	public static void unsubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb)
	{
		synchronized(incomingLocationEventByURISubscriptions)
		{
			List<Long> refs = incomingLocationEventByURISubscriptions.remove(cb);
			for(long ref : refs)
			{
				jniUnsubscribeIncomingLocationEventByURI(ref);
			}
		}
	};

	// - C++ entrypoint -
    private static native long jniSubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int methodmask);
    private static native long jniSubscribeLocationProgressEvent(EventLocationProgressCallback cb, int methodmask);
    private static native long jniSubscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int methodmask);
    private static native long jniSubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int methodmask, URI contact);
    private static native long jniSubscribeLocationProgressEventById(EventLocationProgressCallback cb, int methodmask, int id);
    private static native long jniSubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int methodmask, URI contact);

    /**
     * Each takes one reference produced by the subscribe call of the same kind.
     */
    private static native void jniUnsubscribeLocationStateChangedEvent(long ref);
    private static native void jniUnsubscribeLocationProgressEvent(long ref);
    private static native void jniUnsubscribeIncomingLocationEvent(long ref);
    private static native void jniUnsubscribeLocationStateChangedEventByURI(long ref);
    private static native void jniUnsubscribeLocationProgressEventById(long ref);
    private static native void jniUnsubscribeIncomingLocationEventByURI(long ref);
}
