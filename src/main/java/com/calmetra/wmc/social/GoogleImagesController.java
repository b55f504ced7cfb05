package com.calmetra.wmc.social;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search engine with google images
 */
public class GoogleImagesController {

    /**
     * Secure browsing
     */
    private enum SafeSearch {

        /** disable safe search **/
        OFF("off"),

        /** medium filtering **/
        MEDIUM("medium"),

        /** Enable strict filtering **/
        HIGH("high");

        /**
         * Only OFF is used in the request URL.
         */
        private String mSafety;

        SafeSearch(String safety) {
            this.mSafety = safety;
        }

        public String getSafety() {
            return mSafety;
        }
    }

    /**
     * The maximum results to search
     */
    private int mMaxResults = 32;

    /**
     * The current search results
     */
    private ArrayList<GoogleImage> mSearchResults = new ArrayList<GoogleImage>();

    /**
     * Google search API key
     */
    private String mAPIKey = ConfigurationCache.INSTANCE.getGoogleSearchAPIKey();

    /**
     * The request of the current search, older requests are ignored
     */
    private GoogleImagesRequestAsync mActiveRequest;

    /**
     * Perform search
     *
     * @param querySearch keywords
     */
    public void searchGoogleImages(String querySearch, IGoogleImagesActionCallback actionCallback) {
        // drop any request of a previous search
        mActiveRequest = null;
        // clear previous results
        mSearchResults.clear();
        // first page has index 1
        mStartIndexForNextPage = 1;
        // Clearing the end flag here lets a new search run after an earlier one reached its end.
        mReachedEndOfSearchResults = false;
        searchGoogleImages(querySearch, mStartIndexForNextPage, actionCallback);
    }

    /**
     * receives the search query and the start index, and build the query
     * with that variables.
     *
     * @param querySearch the search query
     * @param startIndex  the start index of the search (this will corespond to the next page)
     */
    private void searchGoogleImages(String querySearch, int startIndex,
                                    IGoogleImagesActionCallback actionCallback) {
        // A null or empty query with a callback reports failure with the just-cleared list and
        // sends no request.
        if (TextUtils.isEmpty(querySearch)) {
            ReportManagerAPI.debug("GoogleImagesController", "empty query, impossible to perform search");
            if (actionCallback != null) {
                actionCallback.onSearchResult(false, mSearchResults);
                return;
            }
        }

        // start is the 1-based result offset for the page, and the query is URI-encoded so spaces
        // and symbols survive. Safe search is always OFF.
        String YOUTUBE_DATA_API_SERVICE_ENDPOINT =
            "https://www.googleapis.com/customsearch/v1?cx=YOUR_SEARCH_ENGINE_ID&key=" + mAPIKey +
                "&searchType=image&start=" + startIndex + "&safe=" + SafeSearch.OFF.getSafety() + "&q=" +
                Uri.encode(querySearch);
        // the url holds the API key, so only the query is logged
        ReportManagerAPI.log(
            ReportManagerAPI.LogLevel.LL_DEBUG,
            "GoogleImagesController",
            "fetchGoogleImagesSearchResults - fetch query: " + querySearch + ", start: " + startIndex);
        GoogleImagesRequestAsync requestTask =
            new GoogleImagesRequestAsync(YOUTUBE_DATA_API_SERVICE_ENDPOINT, querySearch,
                actionCallback);
        // Pages are fetched one at a time. Each next request is started from onPostExecute of the
        // previous one.
        mActiveRequest = requestTask;
        requestTask.execute();
    }

    /**
     * Holds the next page index for the search.
     * By default the initial page has index 1.
     */
    private int mStartIndexForNextPage;

    /**
     * Holds the expected search results
     */
    private int mExpectedSearchResults;

    /**
     * Holds the current search tittle
     */
    private String mCurrentSearchTitle;

    /**
     * Flag indicating that we reached the end of available results
     */
    private boolean mReachedEndOfSearchResults;

    /**
     * An AsyncTask that handles the request to Google to find images.
     * The Async request should load more images until we fill the maxResults
     * list if available.
     */
    private class GoogleImagesRequestAsync extends AsyncTask<Void, Void, ArrayList<GoogleImage>> {
        private String TAG = "GoogleImagesRequestAsync";

        private String mUrlString;
        private String mQuery;
        private IGoogleImagesActionCallback mRequestCallback;
        private JSONObject mResponse;
        private boolean mFailed;

        /**
         * Create this async task to be used with the GoogleImagesController
         *
         * @param urlString the request url
         * @param query     the query
         */
        public GoogleImagesRequestAsync(String urlString, String query,
                                        IGoogleImagesActionCallback requestCb) {
            mUrlString = urlString;
            mQuery = query;
            mRequestCallback = requestCb;
        }

        @Override
        protected ArrayList<GoogleImage> doInBackground(Void... params) {
            URL url;
            InputStream is;
            Scanner sc;
            JSONObject responseObj;
            ArrayList<GoogleImage> results = new ArrayList<GoogleImage>();

            try {
                url = new URL(mUrlString);
                is = (InputStream) url.getContent();
                sc = new Scanner(is);
                // The "\\A" delimiter matches only the start of input, so next() returns the whole
                // body in one token.
                String responseStr = sc.useDelimiter("\\A").next();

                // close resources
                sc.close();
                is.close();

                // try to parse google response
                responseObj = getResponseAsJsonObject(responseStr);
                // A null object means the body was not JSON. The search is marked as ended so
                // paging stops.
                if (responseObj != null) {
                    // if response is an error we should not continue
                    boolean isError = isErrorResponse(responseObj);
                    if (!isError) {
                        // result data is parsed to a list on the main thread
                        mResponse = responseObj;
                    } else {
                        ReportManagerAPI.log(
                            ReportManagerAPI.LogLevel.LL_WARN,
                            TAG,
                            "fetchGoogleImagesSearchResults - Google Images response contains errors: "
                                + getResponseErrorDetails(responseObj));
                        // reached end of search because we had an error
                        mFailed = true;
                    }
                } else {
                    // reached end of search because we had a error parsing response
                    ReportManagerAPI.log(
                        ReportManagerAPI.LogLevel.LL_WARN,
                        TAG,
                        "fetchGoogleImagesSearchResults - Error parsing youtube response. No results retrieved.");
                    mFailed = true;
                }
            } catch (IOException e) {
                // reached end of search because we had a error
                ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "fetchGoogleImagesSearchResults - IOException",
                    e);
                // Any I/O failure ends paging. Results from earlier pages are still delivered by
                // onPostExecute.
                mFailed = true;
            }

            // The result is never null, only possibly empty, so onPostExecute can call size() on
            // it.
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<GoogleImage> result) {
            // a newer search replaced this request
            if (this != mActiveRequest) {
                return;
            }
            if (mFailed) {
                mReachedEndOfSearchResults = true;
            } else if (mResponse != null) {
                result = getGoogleImagesResults(mResponse);
            }
            ReportManagerAPI.debug(TAG, "last request result size: " + result.size());
            // we should init the result object or
            // add the results to the end of the last result
            if (mSearchResults.isEmpty()) {
                ReportManagerAPI.debug(TAG, "no previous result found, set new results");
                // On the first page the task's own list becomes mSearchResults; later pages are
                // appended to that same list.
                mSearchResults = result;
            } else {
                ReportManagerAPI.debug(TAG, "previous result found, add new results");
                mSearchResults.addAll(result);
            }
            // The callback fires once, after the last page. Until then each page requests the next
            // one with the index saved by getGoogleImagesResults.
            ReportManagerAPI.debug(TAG, "result size: " + mSearchResults.size());

            // can load more?
            if (canLoadMore()) {
                // load more content
                searchGoogleImages(mQuery, mStartIndexForNextPage, mRequestCallback);
            } else {
                // notify that list is ready
                ReportManagerAPI.debug(TAG, "result size: " + mSearchResults.size());
                // send result list
                mRequestCallback.onSearchResult(!mSearchResults.isEmpty(), mSearchResults);
            }
        }
    }

    /**
     * Transform request result to {@link GoogleImage}
     *
     * @param responseObj Object to transform
     * @return list of images
     */
    private ArrayList<GoogleImage> getGoogleImagesResults(JSONObject responseObj) {
        ArrayList<GoogleImage> resultList = new ArrayList<GoogleImage>();

        // The page's start index is kept before nextPage overwrites it, so a cut at the maximum
        // can resume mid-page. At start 31 with 30 results held, two items fill the 32 and the
        // next index becomes 31 + 2 = 33.
        int currentStartIndex = mStartIndexForNextPage;

        try {
            // A missing "queries" key throws JSONException, so this page returns an
            // empty list.
            JSONObject queries = responseObj.getJSONObject("queries");
            if (queries != null) {
                // get next page data
                JSONArray nextPage = queries.optJSONArray("nextPage");
                if (nextPage != null) {
                    // An empty nextPage array means there is no further page.
                    if (nextPage.length() > 0) {
                        // Only the first nextPage entry is read. Its startIndex becomes the start
                        // of the next request.
                        JSONObject nextPageObject = nextPage.getJSONObject(0);
                        if (nextPageObject != null) {
                            mCurrentSearchTitle = nextPageObject.getString("title");
                            mStartIndexForNextPage = nextPageObject.getInt("startIndex");
                            // we have data on next page, so we have no reached the end for now
                            mReachedEndOfSearchResults = false;
                        }
                    } else {
                        // no next page, so we reached the end
                        mReachedEndOfSearchResults = true;
                    }
                } else {
                    ReportManagerAPI.error(
                        "GoogleImagesController",
                        "error getting next page from search");
                    mReachedEndOfSearchResults = true;
                }
            } else {
                ReportManagerAPI.error(
                    "GoogleImagesController",
                    "error getting queries from search");
            }

            // check if we have search information (to know the expected results)
            JSONObject searchInformation = responseObj.getJSONObject("searchInformation");
            if (searchInformation != null) {
                // totalResults feeds canLoadMore, so a small total stops paging early even when a
                // next page exists.
                mExpectedSearchResults = searchInformation.getInt("totalResults");
                // Get items list from response
                JSONArray items = responseObj.getJSONArray("items");
                if (items != null) {
                    for (int index = 0; index < items.length(); index++) {
                        // Check if we didn't reach the max in the local list (include the partial list
                        // if exists)
                        if ((mSearchResults.size() + resultList.size()) >= mMaxResults) {
                            // we reach the max, save next index and break
                            ReportManagerAPI.debug("GoogleImagesController", "reach max results");
                            // The resume index points at the first item not taken, so the next
                            // request starts exactly there.
                            mStartIndexForNextPage = currentStartIndex + index;
                            break;
                        }

                        // A JSONException on any item, such as a missing "link" or "image", ends
                        // the loop. Items added before it are still returned.
                        JSONObject item = items.getJSONObject(index);
                        if (item != null) {
                            // Transform item content to {@link GoogleImage}
                            String imageLink = item.getString("link");
                            JSONObject image = item.getJSONObject("image");
                            String imageThumbnailLink = null;
                            if (image != null) {
                                imageThumbnailLink = image.getString("thumbnailLink");
                            }
                            
                            GoogleImage searchItem = new GoogleImage(imageLink, imageThumbnailLink);
                            // Add item to list in result
                            resultList.add(searchItem);
                        }
                    }
                } else {
                    ReportManagerAPI.error(
                        "GoogleImagesController",
                        "error getting items information from search");
                }
            } else {
                ReportManagerAPI.error(
                    "GoogleImagesController",
                    "error getting search information from search");
                mReachedEndOfSearchResults = true;
            }

        } catch (JSONException e) {
            // The exception is only printed. The end flag is left as it was and the partial list
            // is returned.
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Transform the json object result to JsonObject
     *
     * @param jsonContent json
     * @return a json object
     */
    private JSONObject getResponseAsJsonObject(String jsonContent) {
        JSONObject jsonObject = null;
        try {
            // Text that is not a JSON object makes this throw, and null is returned to the caller.
            jsonObject = new JSONObject(jsonContent);
        } catch (JSONException e) {
            ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_ERROR,
                "GoogleImagesController",
                "getResponseAsJsonObject - Failed parsing json file",
                e);
        }
        return jsonObject;
    }

    /**
     * Method checks if a search response is in error.
     *
     * @param jsonObject jsonObject
     * @return true, if response is an error otherwise false
     */
    private boolean isErrorResponse(JSONObject jsonObject) {
        // A null object also counts as an error.
        return jsonObject == null || jsonObject.has("error");
    }

    /**
     * Method retrieves error details (if exist) from response into string
     *
     * @param jsonObject jsonObject
     * @return str with error details (if exist) from response
     */
    private String getResponseErrorDetails(JSONObject jsonObject) {
        String errorDetails = "";
        // An empty string is returned when there is no error key, so the log line still
        // concatenates.
        if (!jsonObject.has("error")) {
            return errorDetails;
        }
        try {
            JSONObject errorObj = jsonObject.getJSONObject("error");
            if (errorObj != null && errorObj.has("errors")) {
                JSONArray errorArr = errorObj.getJSONArray("errors");
                if (errorArr != null && errorArr.length() > 0) {
                    // stops at the first null entry
                    for (int i = 0; i < errorArr.length() && !errorArr.isNull(i); i++) {
                        JSONObject error = errorArr.getJSONObject(i);

                        // Missing fields appear as empty strings, so every error entry has the
                        // same shape in the log.
                        String domain = error.has("domain") ? error.getString("domain") : "";
                        String reason = error.has("reason") ? error.getString("reason") : "";
                        String message = error.has("message") ? error.getString("message") : "";

                        errorDetails +=
                            "Error[" + i + "]" + " domain: " + domain + ", reason: " + reason +
                                ", message: " + message + "\n";
                    }
                }
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_ERROR,
                "GoogleImagesController",
                "getResponseErrorDetails - JSONException",
                e);
        }
        return errorDetails;
    }

    /**
     * Validate if we can load more content from Google Images.
     * <p/>
     * We can ask more content if the following is true (all statements must be true to load more):
     * - the current results are less than max result
     * - the current results are less than the expected search results
     * - we didn't reach the end of the search results
     *
     * @return true if we can load more results
     */
    private boolean canLoadMore() {
        // Check if we didn't reach the max results and have more results to show
        int currentResultSize = mSearchResults.size();
        ReportManagerAPI.debug(
            "GoogleImagesController",
            "current result size: " + currentResultSize);
        ReportManagerAPI.debug(
            "GoogleImagesController",
            "current max result size: " + mMaxResults);
        ReportManagerAPI.debug(
            "GoogleImagesController",
            "current expected search results: " + mExpectedSearchResults);
        ReportManagerAPI.debug(
            "GoogleImagesController",
            "reached end of search: " + mReachedEndOfSearchResults);

        // All three conditions must hold. With a maximum of 32 and totalResults of 5, a first page
        // of 5 stops the loop because 5 < 5 is false.
        return currentResultSize < mMaxResults && currentResultSize < mExpectedSearchResults &&
                !mReachedEndOfSearchResults;
    }

    /**
     * @return return the current search list
     */
    public ArrayList<GoogleImage> getCurrentSearchResult() {
        // This is the controller's own list, not a copy. The next search clears it in place.
        return mSearchResults;
    }

    /**
     * @param restoredList restored list with search result
     */
    public void setCurrentSearchList(ArrayList<GoogleImage> restoredList) {
        // The restored list becomes the live list, and a later search clears it in place.
        mSearchResults = restoredList;
    }

    /**
     * @return return the current search tittle
     */
    public String getCurrentSearchTitle() {
        return mCurrentSearchTitle;
    }

    /**
     * @param currentSearchTitle the current search tittle
     */
    public void setCurrentSearchTitle(String currentSearchTitle) {
        this.mCurrentSearchTitle = currentSearchTitle;
    }
}
