// Stand-in for the device's geocoder (the system's geocoding service, which asks a web service that
// can't be had here): Robolectric's Geocoder answers no address. Registered in robolectric.properties.
package com.calmetra.device;

import android.location.Address;
import android.location.Geocoder;

import com.google.maps.PlacesWebService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's Geocoder: it is present, and the address of a point is made from the
 * places it knows (the host's part adds them, the same the places service knows), nearest first
 * within 50 km: the place's name and its town as the address lines, the town as the locality, the
 * country's name in the default language. Farther from every place, there is no address.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final double REACH_METRES = 50000;
    private static final List<Object[]> sPlaces = new CopyOnWriteArrayList<>();

    /** Adds a place: its name, its town, its country's ISO code and where it is. */
    public static void addPlace(String name, String town, String country, double latitude, double longitude) {
        sPlaces.add(new Object[] {name, town, country, latitude, longitude});
    }

    public static void clearPlaces() {
        sPlaces.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Object[]> near = new ArrayList<>();
        for (Object[] place : sPlaces) {
            if (distance(latitude, longitude, place) <= REACH_METRES) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> distance(latitude, longitude, place)));
        List<Address> addresses = new ArrayList<>();
        for (Object[] place : near.subList(0, Math.min(maxResults, near.size()))) {
            Address address = new Address(Locale.getDefault());
            address.setFeatureName((String) place[0]);
            address.setAddressLine(0, (String) place[0]);
            address.setAddressLine(1, (String) place[1]);
            address.setLocality((String) place[1]);
            address.setCountryCode((String) place[2]);
            address.setCountryName(new Locale("", (String) place[2]).getDisplayCountry(Locale.getDefault()));
            address.setLatitude((double) place[3]);
            address.setLongitude((double) place[4]);
            addresses.add(address);
        }
        return addresses;
    }

    /** Great-circle distance in metres from a point to a place. */
    private static double distance(double latitude, double longitude, Object[] place) {
        return PlacesWebService.distance(new double[] {latitude, longitude}, new double[] {(double) place[3], (double) place[4]});
    }
}
