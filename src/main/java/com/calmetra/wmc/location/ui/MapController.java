package com.calmetra.wmc.location.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Sits between the location view and GeolocationAPI. It keeps local copies of the favorites and
 * nearby places and builds the map dialogs. Calls that reach the view are skipped once destroy()
 * has cleared it.
 */
public class MapController implements SearchNearbyPlacesCallback {

    private final String TAG = "MapController";

    /**
     * Reference to location view
     */
    private MapControllerCallback mView = null;

    /**
     * Reference for favorites list callback
     */
    private FavoritesListLoadedCallback mFavoritesListCallback = null;

    /**
     * Favorite locations of a user
     */
    private List<Place> mFavorites = new ArrayList<>();

    /**
     * Nearby locations
     */
    private List<Place> mNearbyPlaces = new ArrayList<>();

    /**
     * Constructor
     *
     * @param view                The related view of this controller.
     * @param listLoadedCallback  The callback notified when the favorites list is loaded.
     */
    public MapController(MapControllerCallback view,
                         FavoritesListLoadedCallback listLoadedCallback) {
        mView = view;
        mFavoritesListCallback = listLoadedCallback;
    }

    /**
     * Destroy controller processes.
     */
    public void destroy() {
        // Later backend and search callbacks check these fields, so after this they skip the view
        // and listener updates.
        mView = null;
        mFavoritesListCallback = null;
    }

    /**
     * Returns list of favorite locations
     *
     * @return List<Place>, List of favorite locations
     */
    public List<Place> getFavoriteLocations() {
        // This is the live list, not a copy. Each reload replaces it entirely, so a reference held
        // across a reload goes stale.
        return mFavorites;
    }

    /**
     * Returns true is a specific location position/title exists on the favorites list
     * Otherwise returns false
     *
     * @param latLng The location coordinates
     * @param name The location title
     * @return boolean if a specific location position exists on the favorites list
     */
    public boolean isFavoritePlace(LatLng latLng, String name) {
        boolean favoritePlace = false;

        // A null position always yields false, even if the name matches. Otherwise a name match
        // alone is enough, or coordinates compared with ==, which matches only identical doubles.
        if (latLng != null) {
            for (Place place : mFavorites) {
                if (place.getName().equals(name) ||
                        place.getLatitude() == latLng.latitude &&
                        place.getLongitude() == latLng.longitude) {
                    favoritePlace = true;

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, name + " is a favorite location");
                    break;
                }
            }

            if (!favoritePlace) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, name + " is not a favorite place");
            }
        }

        return favoritePlace;
    }

    /**
     * Update favorite locations
     *
     * @param callback The update list callback
     */
    public void updateFavoritesList(final GeolocationAPI.PlaceListCallback callback) {
        GeolocationAPI.listPlaces(new GeolocationAPI.PlaceListCallback() {
            @Override
            public void onPlaceList(List<Place> places) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPlaceList | places=" + places);

                // A null reply becomes an empty list, so mFavorites can always be sized and
                // iterated. The caller's callback below still gets the raw value, which may be
                // null.
                mFavorites = places == null ? new ArrayList<Place>() : places;

                // The listener gets only the new count, not the list.
                if (mFavoritesListCallback != null) {
                    mFavoritesListCallback.onFavoritesListLoaded(mFavorites.size());
                }

                if (callback != null) {
                    callback.onPlaceList(places);
                }
            }
        });
    }

    /**
     * Updates current favorite location
     *
     * @param currentLocation Favorite location to be updated
     * @param name Favorite location name
     * @param address Favorite location address
     */
    public void updateFavoriteLocation(Place currentLocation, String name, String address) {
        // A null place is logged and ignored, and no backend call is made.
        if (currentLocation == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to update location: location is null");
        } else {
            // The Place is edited in place, so if it came from mFavorites the local entry changes
            // at once. The full reload runs only after the backend confirms the update.
            currentLocation.setName(name);
            currentLocation.setAddress(address);
            currentLocation.setLatitude(currentLocation.getLatitude());
            currentLocation.setLongitude(currentLocation.getLongitude());
            currentLocation.setPrecision(0);

            GeolocationAPI.updatePlace(new GeolocationAPI.PlaceUpdateCallback() {
                @Override
                public void onPlaceUpdate(Place place) {
                    updateFavoritesList(null);
                }
            }, currentLocation);
        }
    }

    /**
     * Removes a location on favorite locations list.
     *
     * @param position Position of favorite location
     */
    public void removeFavoriteLocation(int position) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Remove location");

        // Out-of-range positions are logged and ignored.
        if (position < 0 || position >= mFavorites.size()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to remove the location");
        } else {
            // The backend and the local list are both updated at once, without waiting for a
            // reload. The position must index the list as last loaded.
            GeolocationAPI.removePlace(mFavorites.get(position));

            mFavorites.remove(position);
            if (mFavoritesListCallback != null) {
                mFavoritesListCallback.onFavoritesListLoaded(mFavorites.size());
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location removed");
        }
    }

    /**
     * Removes a location on favorite locations list.
     *
     * @param local The location coordinates
     * @param name The location title
     */
    public void removeFavoriteLocation(LatLng local, String name) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Remove location");

        if (local == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to remove the location: local is null");
        } else {
            // Every entry matching by name or exact coordinates is removed, not just the first.
            // The listener fires once per removed entry. Removing through the iterator keeps the
            // loop valid while the list shrinks.
            Iterator<Place> iterator = mFavorites.iterator();
            while (iterator.hasNext()) {
                Place place = iterator.next();

                if (place.getName().equals(name) ||
                        place.getLatitude() == local.latitude &&
                        place.getLongitude() == local.longitude) {
                    GeolocationAPI.removePlace(place);

                    iterator.remove();
                    if (mFavoritesListCallback != null) {
                        mFavoritesListCallback.onFavoritesListLoaded(mFavorites.size());
                    }

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location removed, name: " + name);
                }
            }
        }
    }

    /**
     * Save or update a location on the favorite locations list
     *
     * @param local Location to be saved
     * @param locationName Favorite location name
     * @param address Favorite location address
     */
    public void saveFavoriteLocation(LatLng local, String locationName, String address) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Storing/updating location name: " + locationName);

        if (local == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to save the location: Local is null");
        } else {
            // A new Place is always built and sent through updatePlace. It shows up locally only
            // after the reload triggered in the callback.
            Place placeToSave = new Place();
            placeToSave.setName(locationName);
            placeToSave.setAddress(address);
            placeToSave.setLatitude(local.latitude);
            placeToSave.setLongitude(local.longitude);
            placeToSave.setPrecision(0);

            GeolocationAPI.updatePlace(new GeolocationAPI.PlaceUpdateCallback() {
                @Override
                public void onPlaceUpdate(Place place) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location saved");
                    updateFavoritesList(null);
                }
            }, placeToSave);
        }
    }

    /**
     * Returns nearby places list.
     *
     * @return nearby places list
     */
    public List<Place> getNearbyPlacesList() {
        return mNearbyPlaces;
    }

    /**
     * Search for nearby places from a location coordinates
     *
     * @param local The location coordinates
     */
    public void searchNearbyPlaces(LatLng local) {
        // This controller is the callback, so results are cached in mNearbyPlaces and passed to
        // the view. SERIAL_EXECUTOR runs the tasks one at a time in submission order.
        new SearchNearbyPlacesTask(local, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Search for nearby places from a location coordinates that match the specific keyWords
     *
     * @param local The location coordinates
     * @param keyWords The Keywords that the places should match
     * @param callback The search nearby places callback
     */
    public void searchNearbyPlaces(LatLng local, String keyWords, SearchNearbyPlacesCallback callback) {
        // Results go only to the given callback. mNearbyPlaces and the view are left untouched.
        new SearchNearbyPlacesTask(local, keyWords, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.location.ui.SearchNearbyPlacesCallback#onSearchNearbyPlacesFinish(java.util.List)
     */
    @Override
    public void onSearchNearbyPlacesFinish(List<Place> places) {
        // Results that arrive after destroy() are dropped and not cached.
        if (mView != null) {
            mNearbyPlaces = places;
            mView.onNearbyPlacesListChanged(places);
        }
    }

    /**
     * Navigates from current location to specific place
     *
     * @param destination Navigation destination
     */
    public void navigateTo(LatLng destination) {
        // destination must not be null.
        Intent startNavigation =
                IntentCreator.Location.startNavigation(destination.latitude, destination.longitude);

        // When no app can handle the intent, a toast is shown instead of calling startActivity,
        // which would throw ActivityNotFoundException.
        if (Utils.hasActivityForIntent(startNavigation)) {
            if (mView != null) {
                mView.getFragment().startActivity(startNavigation);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error starting navigation, mView is null");
            }
        } else {
            if (mView != null) {
                Context context = mView.getFragment().getActivity();
                Toast.makeText(context,
                        context.getString(R.string.contacts_action_cannot_be_started),
                        Toast.LENGTH_SHORT).show();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "Error starting navigation, no activity for intent and mView is null");
            }
        }
    }

    /**
     * Reverse geocoding coordinates to address using the Geocoder
     *
     * @param activity     The context
     * @param latLng       Coordinates
     * @param locationType Location type
     * @param handler      The handler callback to process the result
     */
    public void reverseGeocodingLocation(final FragmentActivity activity, final LatLng latLng,
                                         final int locationType,
                                         final Handler handler) {
        // Without a Geocoder backend the request is dropped silently, and neither the handler nor
        // a callback is ever called.
        if (Geocoder.isPresent()) {
            new ReverseGeocodingTask(activity, latLng, locationType, handler)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Reverse geocoding coordinates to address using the Geocoder
     *
     * @param activity The context
     * @param latLng   Coordinates
     * @param callback The callback to process the result
     */
    public void reverseGeocodingLocation(final FragmentActivity activity, final LatLng latLng,
                                         final LocationReverseGeocodingLocationCallback callback) {
        if (Geocoder.isPresent()) {
            new ReverseGeocodingTask(activity, latLng, callback)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Create dialog to show a list to introduce selected Map Mode
     */
    public void createLayersDialog() {
        if (mView != null) {
            DialogParams.Builder dialogBuilder =
                    new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                            DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Location layers")
                            .title(mView.getFragment().getString(R.string.location_layers));

            dialogBuilder.addItem(mView.getFragment().getString(R.string.location_map),
                    "", -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // mView is read when the item is picked, not when the dialog is
                            // opened.
                            if (mView != null) {
                                mView.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            }
                        }
                    }, false);

            dialogBuilder.addItem(mView.getFragment().getString(R.string.location_hybrid),
                    "", -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (mView != null) {
                                mView.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            }
                        }
                    }, false);

            dialogBuilder.addItem(mView.getFragment().getString(R.string.location_satellite),
                    "", -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (mView != null) {
                                mView.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            }
                        }
                    }, false);

            DialogManager.createDialog(dialogBuilder.build());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error showing dialog, mView is null");
        }
    }

    /**
     * Create dialog to choose an action (rename or delete)
     *
     * @param position position of the location in the favorites list
     */
    public void createFavoriteLocationsDialog(final int position) {
        if (mView != null) {
            DialogParams.Builder dialogBuilder =
                    new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                            DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Location Action")
                            .title(mView.getFragment().getString(R.string.location_favorite_action));

            dialogBuilder.addItem(mView.getFragment().getString(R.string.location_rename),
                    "", -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // position is looked up in mFavorites when the item is picked, so it
                            // refers to whichever entry holds that index at that moment.
                            createRenameFavoriteDialog(mFavorites.get(position));
                        }
                    }, false);

            dialogBuilder.addItem(mView.getFragment().getString(R.string.location_favorite_action_delete),
                    "", -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            removeFavoriteLocation(position);
                        }
                    }, false);

            DialogManager.createDialog(dialogBuilder.build());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error showing dialog, mView is null");
        }
    }

    /**
     * Create dialog to rename the location name
     *
     * @param place The place
     */
    public void createRenameFavoriteDialog(final Place place) {
        if (mView != null) {
            DialogParams.Builder dialogBuilder =
                    new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                            DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Location Rename")
                            .title(mView.getFragment().getString(R.string.location_rename))
                            .viewType(DialogParams.ViewType.INPUT_TEXT)
                            .componentMessage(place.getName())
                            .componentMessageHint(mView.getFragment()
                                    .getString(R.string.dialog_location_favorite_placeholder))
                            .persistent(true)
                            .addButton(mView.getFragment().getString(R.string.dialog_save),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            // Empty or whitespace-only names are rejected. Because
                                            // the dialog is persistent, it stays open for another
                                            // try. The existing address is kept.
                                            String title = ((CustomButtonDialog) dialog).getEditTextValue().trim();

                                            if (!TextUtils.isEmpty(title)) {
                                                DialogManager.dismissDialog(dialog);
                                                updateFavoriteLocation(place, title, place.getAddress());
                                            }
                                        }
                                    });

            DialogManager.createDialog(dialogBuilder.build());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error showing dialog, mView is null");
        }
    }

    /**
     * Class responsible for reverse geocoding a Location to an address.
     */
    private static class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

        /**
         * Corresponding activity
         */
        private FragmentActivity mActivity = null;

        /**
         * Location to be reverse geocoded
         */
        private LatLng mLatLng = null;

        /**
         * Type of the location to be shown
         */
        private int mLocationType;

        /** Reverse geocoding handler callback */
        private Handler mHandler;

        /** Reverse geocoding callback */
        private LocationReverseGeocodingLocationCallback mCallback;

        /**
         * Class constructor specifying the location to be reverse geocoded
         *
         * @param activity     The parent activity
         * @param latLng       The location
         * @param locationType The location type to be shown
         * @param handler      The handler to return the location obtained
         */
        public ReverseGeocodingTask(FragmentActivity activity, LatLng latLng, int locationType,
                                    Handler handler) {
            // This constructor leaves mCallback null, so results are reported only through the
            // handler.
            mLocationType = locationType;
            mActivity = activity;
            mHandler = handler;
            mLatLng = latLng;
        }

        /**
         * Class constructor specifying the location to be reverse geocoded
         *
         * @param activity The parent activity
         * @param latLng   The location
         * @param callback The callback to return the location obtained
         */
        public ReverseGeocodingTask(FragmentActivity activity, LatLng latLng, LocationReverseGeocodingLocationCallback callback) {
            // mHandler stays null here, so results reach only the callback via onPostExecute.
            // mLocationType stays 0.
            mActivity = activity;
            mLatLng = latLng;
            mCallback = callback;
        }

        /**
         * Runs off the UI thread. Handler messages are delivered on the handler's own looper,
         * while the callback waits for onPostExecute on the UI thread.
         */
        @Override
        protected String doInBackground(LatLng... params) {
            // Without an activity there is no context for the Geocoder, and the task ends with a
            // null result.
            if (mActivity == null) {
                return null;
            }

            String location = null;

            Geocoder geoCoder = new Geocoder(mActivity, Locale.getDefault());
            List<Address> matches = null;

            if (mLatLng != null) {
                // The location is stored before the lookup, so it is saved even if geocoding
                // fails. It is narrowed to float, which loses some precision.
                Preferences.setLastLocation((float) mLatLng.latitude, (float) mLatLng.longitude);
            }

            try {
                // Only one result is requested, so matches.get(0) below is the only candidate.
                matches = geoCoder.getFromLocation(mLatLng.latitude, mLatLng.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();

                // On I/O failure the handler gets the same what=1 as on success, with a localized
                // error text in obj and the location type in arg1. The callback path then receives
                // null.
                if (mHandler != null) {
                    Message.obtain(mHandler, 1, mLocationType, 0,
                            mActivity.getString(R.string.location_unable_acquire_address))
                            .sendToTarget();
                }
            }

            if (matches != null && matches.size() > 0) {
                Address bestMatch = matches.get(0);
                String address = "";
                String subAddress = "";
                String country = "";

                if (bestMatch.getMaxAddressLineIndex() >= 0) {
                    address = bestMatch.getAddressLine(0);
                }

                // Locality is preferred, and the second address line is the fallback.
                subAddress = bestMatch.getLocality() != null ? bestMatch.getLocality()
                        : (bestMatch.getMaxAddressLineIndex() > 1) ? bestMatch.getAddressLine(1) : "";

                country = bestMatch.getCountryName();

                // Parts are joined with ", " and empty parts are skipped. For example "Main St 1",
                // "Lisbon" and "Portugal" give "Main St 1, Lisbon, Portugal". Without the first
                // part the result is "Lisbon, Portugal".
                if (subAddress != null && subAddress.length() > 0) {
                    if (address.length() > 0) {
                        address += ", ";
                    }

                    address += subAddress;
                }

                if (country != null && country.length() > 0) {
                    if (address.length() > 0) {
                        address += ", ";
                    }

                    address += country;
                }

                // An empty string is still sent when no part was found. Only a missing match
                // leaves the result null.
                if (mHandler != null) {
                    Message.obtain(mHandler, 1, mLocationType, 0, address)
                            .sendToTarget();
                }

                location = address;
            }

            return location;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. result is null when there was no activity, no match, or an
            // I/O error.
            if (mCallback != null) {
                mCallback.onReverseGeocodingLocation(result);
            }

            super.onPostExecute(result);
        }

    }

}
