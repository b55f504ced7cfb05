/*
 * Caches presence data and circle-clipped avatar bitmaps per contact URI and keeps them current
 * from server responses and pushed update events. loadCacheForURIs requests only the URIs not yet
 * known. A main-looper handler collects those URIs for 500 ms and fetches them in one batch, and
 * the response fills both caches on a single background executor before releasing the waiting
 * ICacheLoadedCallbacks. Profile saves and update events go through the same executor, which also
 * decodes bitmaps, and update events notify the views subscribed to the changed URI. URIs known to
 * have no photo are recorded too, so they count as loaded and are not requested again.
 */
package com.calmetra.wmc.presence;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Class to handle presence service data.
 *
 */
public class PresenceManagerImpl implements PresenceAPI.EventPresenceDataUpdatedCallback, IPresenceManager {

    /**
     * Budget for the photo cache, counted in the units BitmapUtils.getBitmapSize returns:
     * getMemClass() * 1024 * 1024 is computed in int, divided by 8, then scaled by 0.4; a
     * getMemClass() of 256 gives 33554432 * 0.4, truncated to 13421772.
     */
    private static final int MAX_CACHE_SIZE = (int) (Utils.getMemClass() * 1024 * 1024 / 8 * 0.4);

    /**
     * Filled lazily by getMyProfile and replaced by saves and by update events for the preferred
     * identity.
     */
    private PresenceData mMyProfileCached;

    /**
     * Decides whether loadCacheForURIs must fetch a URI: it holds the avatars plus markers for
     * URIs that have no photo.
     */
    private CustomLruCache mCachedPhotos = new CustomLruCache(MAX_CACHE_SIZE);

    private ConcurrentHashMap<URI, PresenceData> mPresenceCache = new ConcurrentHashMap<>();
    /**
     * Each view's list is stored as given and checked by notifyViews on every update event;
     * subscribing the same view again replaces its earlier list.
     */
    private ConcurrentHashMap<IPhotoUpdateListener, ArrayList<URI>> mSubscribedViews = new ConcurrentHashMap<>();

    /**
     * Callbacks waiting for the next batch response; all of them are released together, whichever
     * URIs they asked for.
     */
    private List<ICacheLoadedCallback> mRetrievePresenceDataCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Batching and the retrieve request run on the main looper; the response callback hands its
     * work to mExecutor.
     */
    private RetrievePresenceDataHandler mHandler = new RetrievePresenceDataHandler(Looper.getMainLooper(), getPresenceDataListCallback());

    /**
     * A single worker thread: cache writes from responses and events, bitmap decoding, and the
     * callbacks and view notifications they trigger run on it in submission order.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Constructor
     */
    public PresenceManagerImpl() {
        // Pushed presence changes arrive in onEventPresenceDataUpdated.
        PresenceAPI.subscribePresenceDataUpdatedEvent(this);
    }


    private PresenceAPI.PresenceDataListCallback getPresenceDataListCallback() {
        return new PresenceAPI.PresenceDataListCallback() {
            @Override
            public void onPresenceDataList(final ArrayList<PresenceData> arrayList,
                    final PresenceDefinitions.PresenceDataResult presenceDataResult) {

                ReportManagerAPI.debug("PresenceManager", "onPresenceDataList: " + arrayList.size() + "-> " + presenceDataResult);

                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (presenceDataResult == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS) {
                            for (PresenceData presenceData : arrayList) {
                                mPresenceCache.put(presenceData.getPeer(), presenceData);
                                // An empty picture path stores a no-photo marker, so the URI
                                // counts as cached and is not requested again; otherwise the
                                // picture is decoded here on the worker thread.
                                if (!TextUtils.isEmpty(presenceData.getPicture().getPath())) {
                                    Bitmap bitmap = BitmapUtils.getBitmap(presenceData.getPicture());
                                    mCachedPhotos.add(presenceData.getPeer(), bitmap);
                                } else {
                                    mCachedPhotos.add(presenceData.getPeer(), null);
                                }
                            }
                        }

                        // Every waiting callback is released by any batch response, including a
                        // failed one and one that does not cover its URIs. Only the copied entries
                        // are removed, so callbacks registered after the copy, including during
                        // onCacheLoaded, wait for a later batch.
                        List<ICacheLoadedCallback> callbacks = new CopyOnWriteArrayList<>(mRetrievePresenceDataCallbacks);
                        for (ICacheLoadedCallback copied : callbacks) {
                            mRetrievePresenceDataCallbacks.remove(copied);
                        }
                        for (ICacheLoadedCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onCacheLoaded();
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public PresenceData getMyProfile() {
        // The first call fetches the own profile synchronously on the caller's thread and seeds
        // both caches; unlike the other paths, an empty picture path leaves no no-photo marker
        // here.
        if (mMyProfileCached == null) {
            mMyProfileCached = PresenceAPI.getOwnPresenceData();
            mPresenceCache.put(mMyProfileCached.getPeer(), mMyProfileCached);
            if (!TextUtils.isEmpty(mMyProfileCached.getPicture().getPath())) {
                mCachedPhotos.add(mMyProfileCached.getPeer(), BitmapUtils.getBitmap(mMyProfileCached.getPicture()));
            }
        }
        return mMyProfileCached;
    }

    @Override
    public PresenceData getPresenceData(URI uri) {
        // Null for any URI whose data has not arrived through a batch response, a save, an update
        // event or getMyProfile.
        return mPresenceCache.get(uri);
    }

    @Override
    public void subscribeViewForURIChanges(IPhotoUpdateListener view, ArrayList<URI> uris) {
        mSubscribedViews.put(view, uris);
    }

    @Override
    public void unsubscribeViewForURIChanges(IPhotoUpdateListener view) {
        // Unsubscribing a view that is not subscribed does nothing.
        if (mSubscribedViews.containsKey(view)) {
            mSubscribedViews.remove(view);
        }
    }

    @Override
    public boolean loadCacheForURIs(ArrayList<URI> uris, ICacheLoadedCallback cacheLoadedCallback) {
        // Null URIs count as cached (see hasCachedPhotoForContact), so they are never requested.
        ArrayList<URI> notCachedURIS = new ArrayList<>();
        for (URI uri : uris) {
            if (!hasCachedPhotoForContact(uri)) {
                notCachedURIS.add(uri);
            }
        }

        if (!notCachedURIS.isEmpty()) {
            Iterator<URI> it = notCachedURIS.iterator();
            while (it.hasNext()) {
                URI uri = it.next();
                // A username that is not a valid number gets a no-photo marker and is dropped, so
                // it counts as loaded now and on later calls. For example, one cached URI, one
                // invalid and one unknown valid URI give a one-URI request and a false result.
                if (!PhoneNumberUtils.isValidNumber(uri.getUsername())) {
                    ReportManagerAPI.warn("PresenceManager", "loadCacheForURIs. Discarding invalid URI: " + uri);
                    mCachedPhotos.add(uri, null);
                    it.remove();
                }
            }
        }

        boolean result;
        // When everything is already known, the callback is neither stored nor called, and the
        // caller has only the true result. Otherwise the callback fires on the executor thread
        // after the next batch response, which may answer a batch started by another caller.
        if (notCachedURIS.isEmpty()) {
            result = true;
        } else {
            result = false;
            mRetrievePresenceDataCallbacks.add(cacheLoadedCallback);
            // Duplicates across calls are not removed, so one URI can appear twice in a batch.
            mHandler.scheduleRetrievePresenceData(notCachedURIS);
        }

        return result;
    }

    private boolean hasCachedPhotoForContact(URI uri) {
        return uri == null || mCachedPhotos.isCached(uri);
    }

    @Override
    public void saveProfile(PresenceData data) {
        // The cached profile and presence entry change immediately to the data passed in, before
        // the server answers; the asynchronous response may later replace them with the server's
        // version, and only the response updates the photo cache.
        saveProfile(data, null);
        mMyProfileCached = data;
        mPresenceCache.put(data.getPeer(), data);
    }

    @Override
    public void saveProfile(final PresenceData data, final PresenceAPI.PresenceDataCallback callback) {
        PresenceAPI.updateOwnPresenceData(new PresenceAPI.PresenceDataCallback() {
            @Override
            public void onPresenceData(final PresenceData presenceData, final PresenceDefinitions.PresenceDataResult presenceDataResult) {
                ReportManagerAPI.info("PresenceManager", "Profile saved " + ObjectPrinter.toString(presenceData) + " ----  " + presenceDataResult);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful result with an id other than -1 updates the caches and
                        // the stored alias; the caller's callback runs on the executor in every
                        // case, failures included.
                        if (presenceDataResult == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS
                            && presenceData.getId() != -1) {
                            mMyProfileCached = presenceData;
                            String newAlias = mMyProfileCached.getAlias();
                            ReportManagerAPI.debug("PresenceManager", "new stored alias: " + newAlias);
                            Preferences.setStoredAlias(newAlias);
                            mPresenceCache.put(presenceData.getPeer(), presenceData);
                            if (!TextUtils.isEmpty(presenceData.getPicture().getPath())) {
                                Bitmap bitmap = BitmapUtils.getBitmap(presenceData.getPicture());
                                mCachedPhotos.add(presenceData.getPeer(), bitmap);
                            } else {
                                mCachedPhotos.add(presenceData.getPeer(), null);
                            }
                        }

                        if (callback != null) {
                            callback.onPresenceData(presenceData, presenceDataResult);
                        }
                    }
                });
            }
        }, data);
    }

    @Override
    public Bitmap getBitmapForURI(URI uri) {
        // Null for a null URI, a URI with no photo, and an entry never loaded or already evicted;
        // a hit is the circle-clipped avatar, not the original image.
        return uri != null ? mCachedPhotos.get(uri) : null;
    }

    /**
     * Callback executed after presence data change.
     */
    @Override
    public void onEventPresenceDataUpdated(final PresenceData presenceData, final PresenceDefinitions.PresenceDataResult presenceDataResult) {
        ReportManagerAPI.debug("PresenceManager", "onEventPresenceDataUpdated: " + ObjectPrinter.toString(presenceData) + "-> " + presenceDataResult);
        // Failed results and events without a peer leave the caches untouched.
        if (presenceDataResult == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS) {
            if (presenceData.getPeer() != null) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The own profile is replaced only when the event's peer equals the
                        // preferred identity.
                        URI myUri = ConfigurationCache.INSTANCE.getPreferredIdentity();
                        if (presenceData.getPeer().equals(myUri)) {
                            mMyProfileCached = presenceData;
                        }
                        mPresenceCache.put(presenceData.getPeer(), presenceData);
                        if (!TextUtils.isEmpty(presenceData.getPicture().getPath())) {
                            Bitmap bitmap = BitmapUtils.getBitmap(presenceData.getPicture());
                            mCachedPhotos.add(presenceData.getPeer(), bitmap);
                        } else {
                            mCachedPhotos.add(presenceData.getPeer(), null);
                        }

                        // Views are notified on the executor thread, after both caches hold the
                        // new data.
                        notifyViews(presenceData.getPeer());
                    }
                });
            }
        }
    }

    private void notifyViews(URI uri) {
        // ConcurrentHashMap iteration tolerates concurrent subscribe and unsubscribe calls; a view
        // added during the loop may or may not be notified.
        for (Map.Entry<IPhotoUpdateListener, ArrayList<URI>> entry : mSubscribedViews.entrySet()) {
            if (entry.getValue().contains(uri)) {
                entry.getKey().onPhotoUpdated();
            }
        }
    }

    @Override
    public void getCleanPhoto(URI uri, final IPhotoLoadedCallback callback) {
        // Decodes the full picture again rather than using the cached circle. With a picture, the
        // callback runs on the executor thread; without cached data or a picture path, it runs at
        // once on the caller's thread with null.
        final PresenceData data = mPresenceCache.get(uri);
        if (data != null && data.getPicture() != null && !TextUtils.isEmpty(data.getPicture().getPath())) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapUtils.getBitmap(data.getPicture());
                    callback.onPhotoLoaded(bitmap);
                }
            });
        } else {
            callback.onPhotoLoaded(null);
        }
    }

    public interface ICacheLoadedCallback {
        /**
         * Callback executed after the cache is loaded.
         */
        void onCacheLoaded();
    }

    public interface IPhotoLoadedCallback {
        /**
         * Photo Loaded
         */
        void onPhotoLoaded(final Bitmap bitmap);
    }

    public interface IPhotoUpdateListener {
        /**
         * Photo updated
         */
        void onPhotoUpdated();
    }

    /**
     * Batches retrieve requests: URIs that arrive within 500 ms of the first one in a window are
     * sent together in one retrievePresenceDataList call.
     */
    private static class RetrievePresenceDataHandler extends Handler {

        private final static int RETRIEVE_PRESENCE_DATA_MSG = 1;

        private final static long RETRIEVE_INTERVAL = 500;

        private long mNextRetrievePresenceDataTimestamp = 0;

        private PresenceAPI.PresenceDataListCallback mCallback = null;

        private List<URI> mPendingRetrieveOperations = new CopyOnWriteArrayList<>();

        public RetrievePresenceDataHandler(Looper looper, PresenceAPI.PresenceDataListCallback callback) {
            super(looper);
            this.mCallback = callback;
        }

        /**
         * schedule a message to trigger a retrieve presence data call
         */
        public long scheduleRetrievePresenceData(List<URI> uris) {
            // Returns the milliseconds until the pending batch is sent. Later calls do not extend
            // the window: a first call at t=0 schedules t=500, and a call at t=200 joins that
            // batch and gets 300.
            long timeToNextPresenceCheck = RETRIEVE_INTERVAL;
            mPendingRetrieveOperations.addAll(uris);
            if (!this.hasMessages(RETRIEVE_PRESENCE_DATA_MSG)) {
                this.sendEmptyMessageDelayed(RETRIEVE_PRESENCE_DATA_MSG, RETRIEVE_INTERVAL);
                mNextRetrievePresenceDataTimestamp = System.currentTimeMillis() + RETRIEVE_INTERVAL;
            } else {
                timeToNextPresenceCheck = mNextRetrievePresenceDataTimestamp - System.currentTimeMillis();
            }
            return timeToNextPresenceCheck;
        }

        /**
         * handles all retrieve presence data messages
         */
        @Override
        public void handleMessage(Message message) {
            // Snapshots and then clears the pending list, so URIs scheduled after this point start
            // a new batch; an empty list sends no request.
            if (message.what == RETRIEVE_PRESENCE_DATA_MSG && !mPendingRetrieveOperations.isEmpty()) {
                ArrayList<URI> uris = new ArrayList<>(mPendingRetrieveOperations);
                mPendingRetrieveOperations.clear();
                PresenceAPI.retrievePresenceDataList(mCallback, uris);
            }
        }
    }


    /**
     * Custom LruCache implementation, in order to support storing
     * null values. If value is null, add the key to a set, so that
     * anyone can verify that the key exists with a null value
     */
    protected static class CustomLruCache extends LruCache<URI, Bitmap> {

        /**
         * URIs known to have no photo; they are kept out of the LruCache itself, so they use none
         * of the budget and are never evicted.
         */
        private Set<URI> mKeys = new HashSet<>();

        public CustomLruCache(int size) {
            super(size);
        }

        @Override
        protected int sizeOf(URI key, Bitmap bitmap) {
            // Weighs entries with BitmapUtils.getBitmapSize, so eviction keeps the total under
            // MAX_CACHE_SIZE in the same units.
            return bitmap == null ? 0 : BitmapUtils.getBitmapSize(bitmap);
        }

        public boolean isCached(URI uri) {
            // A bitmap evicted by the LruCache no longer counts as cached, so loadCacheForURIs
            // fetches its URI again; a hit also marks the entry as recently used.
            return mKeys.contains(uri) || get(uri) != null;
        }

        public void add(URI uri, Bitmap bitmap) {
            if (uri != null) {
                // A null bitmap drops any stored image and marks the URI as having no photo; a
                // real bitmap clears that mark and stores a 140 by 140 circle-clipped copy. Null
                // URIs are ignored.
                if (bitmap == null) {
                    mKeys.add(uri);
                    remove(uri);
                } else {
                    if (mKeys.contains(uri)) {
                        mKeys.remove(uri);
                    }
                    put(uri, BitmapUtils.getBitmapClippedCircle(bitmap, PresenceManager.AVATAR_SIZE, PresenceManager.AVATAR_SIZE));
                }
            }
        }
    }
}
