/*
 * Static helpers for location sharing: they build Google Maps links and Static Maps image URLs,
 * download a map image, check whether a contact's capabilities allow location push, and draw a
 * contact photo into a round map marker. Marker drawing runs from getResizedPhotoMarker, which
 * scales the photo, through getRenderedPhoto, which puts it rounded into an inflated marker
 * layout, to loadBitmapFromView, which measures, lays out and draws that view into a bitmap of the
 * marker's dimensions. getGoogleMapImage depends on getGoogleMapURL placing the API key last.
 */
package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.config.ConfigurationCache;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Class with static methods to handle location logic
 */
public class LocationUtils {

    private static String TAG = "LocationUtils";

    /**
     * Builds a Google Maps URL for the given label and coordinates
     *
     * @param label String identifying the location
     * @param lat Location's latitude
     * @param lon Location's longitude
     * @return CharSequence with location info
     */
    public static CharSequence toUrl(String label, double lat, double lon) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://maps.google.com/maps?q=");
        if (!TextUtils.isEmpty(label)) {
            try {
                sb.append(URLEncoder.encode(label, "UTF-8"));
                sb.append("@");
            } catch (UnsupportedEncodingException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed decoding location label: Unsupported Encoding");
            }
        }
        sb.append(lat);
        sb.append(",");
        sb.append(lon);
        // The builder itself is returned as the CharSequence.
        return sb;
    }

    /**
     * Checks if location share is available for a given URI, and allowed the capabilities.
     *
     * @param contactUri The contact URI.
     * @return <code>true</code> if location share is available, <code>false</code> otherwise.
     */
    public static boolean isLocationShareAvailable(URI contactUri) {
        boolean locationShareAvailable = false;
        if (contactUri != null) {
            // A null URI, a null capabilities result, or capabilities without geolocation push all
            // give false.
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(contactUri, false, null);
            if ((capabilities != null) && capabilities.hasGeoLocationPush()) {
                locationShareAvailable = true;
            }
        }

        return locationShareAvailable;
    }

    public static BitmapDescriptor getResizedPhotoMarker(final Activity activity, final Bitmap input) {
        BitmapDescriptor resizePhoto;

        try {
            // The photo is scaled to a square whose side comes from a single dimension resource,
            // then rendered into the marker layout.
            Bitmap scaledPhoto =
                    Bitmap.createScaledBitmap(input,
                            (int) activity.getResources().getDimension(2131231206),
                            (int) activity.getResources().getDimension(2131231206), true);

            Bitmap renderedPhoto = getRenderedPhoto(activity, scaledPhoto);
            resizePhoto = BitmapDescriptorFactory.fromBitmap(renderedPhoto);

        } catch (OutOfMemoryError e) {
            // If creating the bitmaps runs out of memory, the theme's dropped-pin icon attribute
            // is resolved and its resource is used as the marker instead of the photo.
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.iconLocationEntryDroppedPin, typedValue, true);
            resizePhoto = BitmapDescriptorFactory.fromResource(typedValue.resourceId);
        }

        return resizePhoto;
    }

    public static Bitmap getRenderedPhoto(Activity activity, Bitmap input) {
        Bitmap outputBitmap = null;

        // With a null activity, nothing is inflated and null is returned.
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.show_us_on_map_marker, null);

            // Rounded corner to ImageView
            ImageView marker_photo = (ImageView) view.findViewById(R.id.marker_photo);
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(Resources.getSystem(), input);
            // A radius equal to the smaller side, which is more than half of it, rounds a square
            // bitmap into a circle. For example, a 96x96 photo gets radius 96, where 48 would
            // already be enough.
            roundedBitmapDrawable.setCornerRadius(Math.min(input.getWidth(), input.getHeight()));
            marker_photo.setImageDrawable(roundedBitmapDrawable);

            outputBitmap = loadBitmapFromView(activity, view);
        }
        return outputBitmap;
    }

    public static Bitmap loadBitmapFromView(Context context, View view) {

        int height = (int) context.getResources().getDimension(R.dimen.location_map_drop_marker_height);
        int width = (int) context.getResources().getDimension(R.dimen.location_map_drop_marker_width);

        // EXACTLY specs force the view to the marker's width and height, so it matches the bitmap
        // created below. layout must follow measure and come before draw, or the view would have
        // no size to draw at.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(measuredWidth, measuredHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap viewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        view.draw(canvas);
        return viewBitmap;
    }

    public static Bitmap getGoogleMapImage(com.dortatra.wcl.Location currentLocation, int width, int height, int zoom) {

        android.location.Location locationMap = new android.location.Location("");
        locationMap.setLatitude(currentLocation.getLatitude());
        locationMap.setLongitude(currentLocation.getLongitude());

        String locationMapURL = getGoogleMapURL(currentLocation.getLatitude(), currentLocation.getLongitude(), width, height, zoom);
        Bitmap mapImg = null;

        try {
            URL url = new URL(locationMapURL);
            // Log the URL without the API key
            int keyIndex = locationMapURL.indexOf("&key=");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "URL: "
                    + (keyIndex >= 0 ? locationMapURL.substring(0, keyIndex) : locationMapURL));
            // getContent makes a blocking HTTP fetch on the calling thread. A malformed URL or an
            // I/O error is logged and null is returned.
            mapImg = BitmapFactory.decodeStream((InputStream) url.getContent());
        } catch (MalformedURLException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "MalformedURL getting google map: " + e.toString());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IO error getting google map: " + e.toString());
        }

        return mapImg;
    }


    public static String getGoogleMapURL(double latitude, double longitude) {
        // Uses zoom 14 and the static map width and height from integer resources.
        int zoom = 14;
        int width = WmcApplication.getContext().getResources().getInteger(R.integer.static_map_width);
        int height = WmcApplication.getContext().getResources().getInteger(R.integer.static_map_height);
        return getGoogleMapURL(latitude, longitude, width, height, zoom);
    }

    /**
     * For example, (38.7, -9.1, 300, 200, 14) gives
     * zoom=14&size=300x200&scale=2&markers=color:red%7Clabel:A%7C38.7,-9.1&sensor=false&key=... (the
     * marker's "|" separators escaped, so the address is a valid link). The
     * key must stay the last parameter, because getGoogleMapImage cuts the logged URL at "&key=".
     */
    public static String getGoogleMapURL(double latitude, double longitude, int width, int height, int zoom) {

        String zoomLevel = "zoom=" + zoom;
        String mapSize = "size=" + width + "x" + height;
        int scale = 2;
        String markers = latitude + "," + longitude;


        // scale=2 asks the Static Maps service for an image at twice the pixel density of the
        // given size.
        final String BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";
        return BASE_URL + zoomLevel + "&" + mapSize + "&scale=" + scale + "&markers=color:red%7Clabel:A%7C" + markers + "&sensor=false&key=" + ConfigurationCache.INSTANCE.getGoogleMapsAPIKey();
    }
}
