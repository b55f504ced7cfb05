/*
 * Queries the Google Places web service for places around a coordinate, optionally filtered by a
 * text query, and hands the parsed list to a callback. onPreExecute builds the request URL on the
 * calling thread, doInBackground downloads and parses the JSON response into Place objects, and
 * onPostExecute delivers the result on the UI thread. The URL is passed between the first two
 * steps through a field. A null result means the download failed, while a list, possibly empty,
 * means a response was read.
 */
package com.calmetra.wmc.location.ui;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Finds the places that match the search criteria
public class SearchNearbyPlacesTask extends AsyncTask<Void, Void, List<Place>> {
	// Log variables
	private final String TAG = "SearchPlacesTask";
	/**
	 * Search centre; dereferenced without a check when no keywords are given, optional for a text
	 * search.
	 */
	private LatLng mLocal;
	/**
	 * Null or empty selects the nearby search; otherwise it is replaced by its URL-encoded form in
	 * onPreExecute.
	 */
	private String mKeyWords;
	private SearchNearbyPlacesCallback mCallback;
	/**
	 * Written by onPreExecute and read by doInBackground.
	 */
	private String mUrlString;
	/**
	 * Read from configuration when the task is constructed, not when it runs.
	 */
	private String mApiKey;

	public SearchNearbyPlacesTask(LatLng local, SearchNearbyPlacesCallback callback) {
		mLocal = local;
		mKeyWords = null;
		mCallback = callback;
		mApiKey = ConfigurationCache.INSTANCE.getGoogleMapsBrowserAPIKey();
	}

	public SearchNearbyPlacesTask(LatLng local, String keyWords, SearchNearbyPlacesCallback callback) {
		mLocal = local;
		mKeyWords = keyWords;
		mCallback = callback;
		mApiKey = ConfigurationCache.INSTANCE.getGoogleMapsBrowserAPIKey();
	}

	@Override
	protected void onPreExecute() {
		StringBuilder sb;
		// Empty keywords pick the nearby endpoint with a 20000 m radius and a required location;
		// otherwise the text search endpoint with a 50000 m radius and the query.
		if (TextUtils.isEmpty(mKeyWords)) {
			sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/search/json?");
			sb.append("key=").append(mApiKey);
			sb.append("&location=");
			sb.append(mLocal.latitude).append(",").append(mLocal.longitude);
			sb.append("&sensor=true");
			sb.append("&radius=").append(20000);
		} else {
			sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/textsearch/json?");
			sb.append("key=").append(mApiKey);
			if (mLocal != null) {
				sb.append("&location=");
				sb.append(mLocal.latitude).append(",").append(mLocal.longitude);
			}
			sb.append("&radius=").append(50000);
			sb.append("&query=");
			try {
				// Makes spaces and reserved characters safe in the URL, for example "pizza &
				// pasta" becomes "pizza+%26+pasta".
				mKeyWords = URLEncoder.encode(mKeyWords, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append(mKeyWords);
		}
		mUrlString = sb.toString();
		super.onPreExecute();
	}

	@Override
	protected List<Place> doInBackground(Void... arg0) {
		try {
			URL url = new URL(mUrlString);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			InputStream iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb = new StringBuffer();

			String line;
			// Lines are joined without separators, which leaves the JSON content intact because
			// line breaks between JSON tokens are only whitespace.
			while ((line = br.readLine()) != null) {
				sb.append(line);
}

			String receivedContent = sb.toString();

			br.close();
			return parseNearbyPlaces(receivedContent);
		} catch (Exception e) {
			// Connection and reading failures end here, and the callback then receives null.
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unable to retrieve nearby places list");
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<Place> resultList) {
		// The callback must accept a null list.
		mCallback.onSearchNearbyPlacesFinish(resultList);
		super.onPostExecute(resultList);
	}

	/**
	 * Each entry of the results array becomes a Place with its name and, when a geometry object
	 * exists, its lat and lng; absent fields take the optString and optDouble defaults.
	 */
	private List<Place> parseNearbyPlaces(String content) {
		List<Place> nearbyPlacesList = new ArrayList<>();

		if (!TextUtils.isEmpty(content)) {
			try {
				JSONObject receivedContentJsonObj = new JSONObject(content);
				JSONArray placesJsonArray = receivedContentJsonObj.optJSONArray("results");
				if (null != placesJsonArray) {
					for (int i = 0; i < placesJsonArray.length(); i++) {
						JSONObject placeJsonObj = placesJsonArray.optJSONObject(i);
						Place place = new Place();
						place.setName(placeJsonObj.optString("name"));
						JSONObject geometryJsonObj = placeJsonObj.optJSONObject("geometry");
						if (null != geometryJsonObj) {
							JSONObject locationJsonObj = geometryJsonObj.optJSONObject("location");
							place.setLatitude(locationJsonObj.optDouble("lat"));
							place.setLongitude(locationJsonObj.optDouble("lng"));
						}
						nearbyPlacesList.add(place);
					}
				}
			} catch (Exception e) {
				// An exception stops the loop but keeps the places already added, so the returned
				// list may be partial.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unable to parse nearby places list");
			}
		}
		return nearbyPlacesList;
	}

}
