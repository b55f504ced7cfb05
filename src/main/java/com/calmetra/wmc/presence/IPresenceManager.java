package com.calmetra.wmc.presence;

import android.graphics.Bitmap;

import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.URI;

import java.util.ArrayList;

/**
 * Presence lookups, photo caching and saving of the user's own profile. Instances are obtained
 * through PresenceManager.getInstance().
 */
public interface IPresenceManager {

    /**
     * Returns user's own profile
     */
    PresenceData getMyProfile();

    /**
     * Returns URI related presence data.
     *
     * @param uri
     */
    PresenceData getPresenceData(URI uri);

    /**
     * A second call for the same view replaces its earlier URI list rather than extending it.
     */
    void subscribeViewForURIChanges(PresenceManagerImpl.IPhotoUpdateListener view, ArrayList<URI> uris);

    /**
     * Unsubscribing a view that was never subscribed has no effect.
     */
    void unsubscribeViewForURIChanges(PresenceManagerImpl.IPhotoUpdateListener view);

    /**
     * Retrieve information from the presence server for the given URIs. This information will be cached to optimize
     * photos retrieval.
     *
     * @param uris
     * @param cacheLoadedCallback
     * @return true if the data was already cached
     */
    boolean loadCacheForURIs(ArrayList<URI> uris, PresenceManagerImpl.ICacheLoadedCallback cacheLoadedCallback);

    /**
     * Saves user's profile.
     *
     * @param myProfile the user's profile to be saved.
     */
    void saveProfile(PresenceData myProfile);

    /**
     * Saves user's profile.
     *
     * @param myProfile the user's profile to be saved.
     * @param callback the callback that will be called when the request is complete.
     */
    void saveProfile(PresenceData myProfile, PresenceAPI.PresenceDataCallback callback);

    /**
     * Returns a cached photo for the given contact.
     *
     * @param uri contact uri to be retrieved
     * @return cached presence bitmap for the given contact
     */
    Bitmap getBitmapForURI(URI uri);

    /**
     * Fetches the given URI original photo.
     *
     * @param uri contact uri to be retrieved
     * @param callback callback to return bitmap
     */
    void getCleanPhoto(URI uri, final PresenceManagerImpl.IPhotoLoadedCallback callback);

}
