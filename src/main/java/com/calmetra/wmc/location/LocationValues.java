package com.calmetra.wmc.location;

/**
 * enumerators for Map and Location services
 */
public class LocationValues {
    /**
     * Location Modes.
     */
    public enum LocationMode {
        /**
         * Adding or reordering constants shifts the ordinal() values of the entries that follow.
         */
        MODE_FAVORITES_LOCATIONS, MODE_CURRENT_LOCATION, MODE_PLACE_ON_MAP,
        MODE_SHOW_LOCATION_ON_MAP, MODE_SHOW_US_ON_MAP;
    }

    /**
     * types of map entries
     */
    public enum MapEntryType {
        CURRENT_LOCATION,
        FAVORITES,
        FAVORITE_LOCATION,
        NEARBY_PLACE,
        CONTACT_LOCATION,
        DROPPED_PIN,
        RECEIVED_LOCATION;
    }
}
