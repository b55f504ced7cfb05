/*
 * Extracts 11-character video ids from YouTube links, builds watch and thumbnail URLs for an id,
 * and fetches search or most-popular video lists from the YouTube Data API v3. Both fetch methods
 * build a request URL carrying the API key, which is read from ConfigurationCache on first use and
 * kept in a static field. fetchYoutubeRequest then starts a YoutubeClientRequestAsync, which
 * downloads the body off the UI thread, parses it as JSON, drops error responses and picks one of
 * two item parsers by its isPopular flag. The resulting list, empty on most failures, is handed to
 * YoutubeRequestCallback on the UI thread.
 */
package com.calmetra.wmc.social;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.social.entities.YouTubeVideo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeClient
{
    /**
     * Null until getYoutubeApiKey first reads a non-null key; after that the same key is used for
     * the rest of the process.
     */
    private static String sYoutubeApiKey = null;

    /**
     * Check whether the video URL is a valid Youtube one
     *
     * @param youtubeVideoUrl to check
     * @return true, valid or false otherwise
     */
    public static boolean isYoutubeVideoUrl(String youtubeVideoUrl)
    {
        // When the YouTube capability is off the answer is false for any URL, so links are not
        // treated as YouTube videos.
        if(SelfCapabilities.isYoutubeEnable())
        {
            return (!TextUtils.isEmpty(youtubeVideoUrl) && getYoutubeVideoId(youtubeVideoUrl) != null);

        }
        return false;
    }

    /**
     * Gets video identifier from youtube URL
     *
     * @param youtubeVideoUrl youtube URL
     * @return video identifier
     */
    public static String getYoutubeVideoId(String youtubeVideoUrl)
    {
        // Null is returned for a disabled capability, for null or empty input and for input over
        // 100 characters, so the regexes below only run on short non-empty strings.
        if(!SelfCapabilities.isYoutubeEnable())
        {
            return null;
        }
        else if(TextUtils.isEmpty(youtubeVideoUrl))
        {
            return null;
        }
        else if(youtubeVideoUrl.length() > 100)
        {
            return null;
        }

        Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
        Matcher matcher = compiledPattern.matcher(youtubeVideoUrl);
        // Only the first match is checked; if its length is not exactly 11 the short-link form
        // below is tried.
        if (matcher.find())
        {
            String result = matcher.group();
            if(result.length() == 11)
            {
                return result;
            }
        }

        // Covers short links; group 1 is the text after "youtu.be/" up to the first '#', '&' or
        // '?', and may itself contain slashes.
        Pattern compiledShortPatter = Pattern.compile(".*(?:youtu.be\\/)([^#\\&\\?]*).*");
        Matcher shortMatcher = compiledShortPatter.matcher(youtubeVideoUrl);
        if (shortMatcher.find())
        {
            String result = youtubeVideoUrl.substring(0, shortMatcher.end(1));
            if(result.lastIndexOf("/") != -1 && (!TextUtils.isEmpty(result.substring(result.lastIndexOf("/") + 1)) && result.substring(result.lastIndexOf("/") + 1).length() == 11) )
            {
                return result.substring(result.lastIndexOf("/") + 1);
            }
        }
        // Neither form produced an 11-character id.
        return null;
    }

    /**
     * Substitutes the id into the watch-page template; String.replace throws NullPointerException
     * when videoId is null.
     */
    public static String getYoutubeVideoUrl(String videoId)
    {
        String youtubeVideoBaseUrl = "https://www.youtube.com/watch?v=[videoId]";
        String result = "";
        if(youtubeVideoBaseUrl != null)
        {
            result = youtubeVideoBaseUrl.replace("[videoId]", videoId);
        }
        return result;
    }

    /**
     * Returns the i.ytimg.com "mqdefault.jpg" image URL for the id, built from the thumbnail
     * template; a null id throws NullPointerException in replace.
     */
    public static String getThumbnailUrl(String videoId)
    {
        String youtubeVideoBaseUrl = "https://www.youtube.com/watch?v=[videoId]";
        String youtubeThumbnailBaseUrl = "https://i.ytimg.com/vi/[videoId]/mqdefault.jpg";
        String result = "";
        if(youtubeVideoBaseUrl != null)
        {
            result = youtubeThumbnailBaseUrl.replace("[videoId]", videoId);
        }
        return result;
    }

    public static void fetchPopularVideos(YoutubeRequestCallback requestCb)
    {
        // The mostPopular chart returns at most 25 videos; the key must stay after the other
        // parameters because the log line below cuts the URL at "&key=".
        String mostPopularUrl = "https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&maxResults=25&key=" + getYoutubeApiKey();
        // The API key is left out of the log
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "YoutubeClient", "fetchYoutubeSearchResults - fetch url: " + mostPopularUrl.substring(0, mostPopularUrl.indexOf("&key=")));
        // True selects getYoutubePopularVideoResults, because in chart responses each item's "id"
        // is the plain video id string.
        fetchYoutubeRequest(mostPopularUrl,true, requestCb);
    }

    /**
     * Fetches YouTube video search results from google apis server and deliver it via callback
     *
     * @param searchQuery search string
     * @param requestCb   request callback handler
     */
    public static void fetchYoutubeSearchResults(String searchQuery, YoutubeRequestCallback requestCb)
    {
        try
        {
            // The query is UTF-8 URL-encoded and appended after the key, so the debug log can join
            // the text before "&key=" with the text from "&q=" onward.
            String searchUrl = "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&maxResults=25&key=" + getYoutubeApiKey() +
                    "&q=" + URLEncoder.encode(searchQuery, "UTF-8");
            // The API key is left out of the log
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "YoutubeClient", "fetchYoutubeSearchResults - fetch url: " + searchUrl.substring(0, searchUrl.indexOf("&key=")) + searchUrl.substring(searchUrl.lastIndexOf("&q=")));
            // False selects getYoutubeVideoResults, because search items hold the id inside an
            // "id" object under "videoId".
            fetchYoutubeRequest(searchUrl,false,requestCb);
        }
        catch (UnsupportedEncodingException ude)
        {
            // On this path no task is started, so the caller's callback is never invoked.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeClient", "fetchYoutubeSearchResults - UnsupportedEncodingException", ude);
        }
    }

    /**
     * Makes a Youtube Http 'GET' request.
     *
     * @param urlString Youtube endpoint
     * @param isPopular whether the request is for popular videos
     * @param requestCb Request callback
     */
    private static void fetchYoutubeRequest(final String urlString, final boolean isPopular, final YoutubeRequestCallback requestCb)
    {
        // Each request gets a new task, since an AsyncTask instance can run only once; Android
        // requires execute() to be called from the UI thread.
        new YoutubeClientRequestAsync(urlString,isPopular,requestCb).execute();
    }


    /**
     * Checks if the Youtube API response contains any error node
     *
     * @param response Json Youtube API response
     * @return <b>true</b> if error node has been found, otherwise <b>false</b>
     */
    private static boolean isErrorResponse(JSONObject response)
    {
        // A null object counts as an error, as does any top-level "error" key whatever it holds.
        return response == null || (response.has("error"));
    }

    /**
     * Retrieves error details from an error Json Object
     *
     * @param response Json response obtained after Youtube API HTTP 'GET' request
     * @return error details in format: domain, reason and message
     */
    private static String getResponseErrorDetails(JSONObject response)
    {
        // Builds one line per entry of error.errors in the form "Error[i] domain: ..., reason:
        // ..., message: ...", using empty strings for absent fields; without an "error" node the
        // result is empty.
        String errorMsg = "";

        if (response.has("error"))
        {
            try
            {
                JSONObject errorNode = response.getJSONObject("error");
                if (errorNode != null && errorNode.has("errors"))
                {
                    JSONArray errorsNode = errorNode.getJSONArray("errors");
                    if (errorsNode != null && errorsNode.length() > 0)
                    {
                        // The loop stops at the first null entry instead of skipping it, so
                        // entries after a null are not reported.
                        for (int i = 0; i < errorsNode.length() && !errorsNode.isNull(i); i++)
                        {
                            JSONObject currError = errorsNode.getJSONObject(i);

                            String domain = "";
                            if (currError.has("domain"))
                            {
                                domain = currError.getString("domain");
                            }

                            String reason = "";
                            if (currError.has("reason"))
                            {
                                reason = currError.getString("reason");
                            }

                            String message = "";
                            if (currError.has("message"))
                            {
                                message = currError.getString("message");
                            }
                            errorMsg += "Error[" + i + "] domain: " + domain + ", reason: " + reason + ", message: " + message + "\n";
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // Lines built before the exception are still returned.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeClient", "getResponseErrorDetails - JSONException", e);
            }
        }
        return errorMsg;
    }

    /**
     * Retrieves video results from a Json Object
     *
     * @param response Json response obtained after Youtube API HTTP 'GET' request
     * @return List of {@link YouTubeVideo} objects that holds information regarding youtube video
     */
    private static List<YouTubeVideo> getYoutubeVideoResults(JSONObject response)
    {
        // Reads items[i].id.videoId, snippet.title and snippet.description, leaving "" for
        // anything absent; a missing "items" array gives an empty list.
        List<YouTubeVideo> youtubeVideos = new ArrayList<>();
        try
        {
            if (response.has("items"))
            {
                JSONArray itemsNode = response.getJSONArray("items");
                if (itemsNode != null && itemsNode.length() > 0)
                {
                    // Parsing stops at the first null item, so later items are not returned.
                    for (int i = 0; i < itemsNode.length() && !itemsNode.isNull(i); i++)
                    {
                        JSONObject itemNode = itemsNode.getJSONObject(i);
                        String videoId = "";
                        String videoTitle = "";
                        String videoDescription = "";

                        if (itemNode.has("id"))
                        {
                            JSONObject idNode = itemNode.getJSONObject("id");
                            if (idNode != null && idNode.has("videoId"))
                            {
                                videoId = idNode.getString("videoId");
                            }
                        }

                        if (itemNode.has("snippet"))
                        {
                            JSONObject snippetNode = itemNode.getJSONObject("snippet");

                            if (snippetNode != null)
                            {
                                if (snippetNode.has("title"))
                                {
                                    videoTitle = snippetNode.getString("title");
                                }

                                if (snippetNode.has("description"))
                                {
                                    videoDescription = snippetNode.getString("description");
                                }
                            }
                        }
                        // A video is added even when all three fields stayed empty.
                        youtubeVideos.add(new YouTubeVideo(videoId, videoTitle, videoDescription));
                    }
                }
            }

        }
        catch (JSONException e)
        {
            // A type mismatch, such as a non-object "id" or "snippet", ends parsing and the videos
            // gathered so far are returned.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeClient", "getYoutubeVideoResults - JSONException", e);
        }
        return youtubeVideos;
    }

    /**
     * Retrieves popular video results from a Json Object
     *
     * @param response Json response obtained after Youtube API HTTP 'GET' request
     * @return List of {@link YouTubeVideo} objects that holds information regarding youtube video
     */
    private static List<YouTubeVideo> getYoutubePopularVideoResults(JSONObject response)
    {
        // Same structure as getYoutubeVideoResults, except the id is read directly from the item
        // rather than from a nested object.
        List<YouTubeVideo> youtubeVideos = new ArrayList<>();
        try
        {
            if (response.has("items"))
            {
                JSONArray itemsNode = response.getJSONArray("items");
                if (itemsNode != null && itemsNode.length() > 0)
                {
                    for (int i = 0; i < itemsNode.length() && !itemsNode.isNull(i); i++)
                    {
                        JSONObject itemNode = itemsNode.getJSONObject(i);
                        String videoId = "";
                        String videoTitle = "";
                        String videoDescription = "";

                        if (itemNode.has("id"))
                        {
                           // In mostPopular responses "id" is the video id string itself.
                           videoId = itemNode.getString("id");
                        }

                        if (itemNode.has("snippet"))
                        {
                            JSONObject snippetNode = itemNode.getJSONObject("snippet");

                            if (snippetNode != null)
                            {
                                if (snippetNode.has("title"))
                                {
                                    videoTitle = snippetNode.getString("title");
                                }

                                if (snippetNode.has("description"))
                                {
                                    videoDescription = snippetNode.getString("description");
                                }
                            }
                        }
                        youtubeVideos.add(new YouTubeVideo(videoId, videoTitle, videoDescription));
                    }
                }
            }

        }
        catch (JSONException e)
        {
            // Partial results gathered before the exception are returned.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeClient", "getYoutubeVideoResults - JSONException", e);
        }
        return youtubeVideos;
    }
    /**
     * Parses the {@link String} to {@link JSONObject}
     *
     * @param jsonContent {@link String} that holds a JSON
     * @return {@link JSONObject} if the parse is successful otherwise returns <b>null</b>
     */
    private static JSONObject getResponseAsJsonObject(String jsonContent)
    {
        // Returns null for malformed JSON, which the task treats as a parse failure and reports as
        // no results.
        JSONObject obj = null;
        try
        {
            obj = new JSONObject(jsonContent);
        }
        catch (JSONException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeClient", "getResponseAsJsonObject - Failed parsing json file", e);
        }
        return obj;
    }

    /**
     * Retrieve Youtube API key from configurationCache
     */
    private static String getYoutubeApiKey()
    {
        // If the configuration yields null the field stays null and the configuration is read
        // again on the next request.
        if(sYoutubeApiKey == null)
        {
            sYoutubeApiKey = ConfigurationCache.INSTANCE.getYoutubeAPIKey();
        }
        return sYoutubeApiKey;
    }


    /**
     * Interface definition for callbacks to be invoked when youtube request is made.
     * <p/>
     * The activation of a callback function indicates the result of the request.
     *
     */
    public interface YoutubeRequestCallback
    {
        /**
         * Called when youtube request has finished
         *
         * @param videos google YouTube Video results
         */
        void onYoutubeRequestResults(List<YouTubeVideo> videos);
    }

    /**
     * An asynchronous task that performs a http request to Youtube .
     */
    private static class YoutubeClientRequestAsync extends AsyncTask<Void, Void, List<YouTubeVideo>>
    {
        /**
         * Log tag for this task's messages.
         */
        private String TAG = "YoutubeClientRequestAsync";
        private String mUrlString;
        private YoutubeRequestCallback mRequestCallback;
        private boolean mIsPopular;

        /**
         * The flag decides which item parser handles the response, so it must match the endpoint
         * in urlString.
         */
        YoutubeClientRequestAsync(final String urlString, boolean isPopular, final YoutubeRequestCallback requestCb)
        {
            mUrlString = urlString;
            mRequestCallback = requestCb;
            mIsPopular = isPopular;
        }

        @Override
        protected List<YouTubeVideo> doInBackground(Void... v)
        {
            // This empty list is what the callback receives after network, parse or API errors.
            List<YouTubeVideo> results = new ArrayList<>();
            try
            {
                URL url = new URL(mUrlString);
                // For an http(s) URL getContent opens the connection and returns the response body
                // stream.
                InputStream is = (InputStream) url.getContent();
                Scanner sc = new Scanner(is);
                // The "\A" delimiter matches only at input start, so next() returns the whole body
                // as one token; an empty body makes next() throw NoSuchElementException, which the
                // IOException handler does not catch.
                String responseStr = sc.useDelimiter("\\A").next();
                sc.close();
                is.close();

                JSONObject responseObj = getResponseAsJsonObject(responseStr);
                if (responseObj != null)
                {
                    // Error responses are only logged and yield no videos, even if they also carry
                    // items.
                    boolean isError = isErrorResponse(responseObj);
                    if (!isError)
                    {
                        // The flag set at construction decides whether item ids are read as
                        // strings (popular chart) or as id.videoId objects (search).
                        if(mIsPopular){
                            results = getYoutubePopularVideoResults(responseObj);
                        }else{
                            results = getYoutubeVideoResults(responseObj);
                        }
                    }
                    else
                    {
                        // The details string lists domain, reason and message for each reported
                        // error.
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "fetchYoutubeRequest - Youtube response contains errors: " + getResponseErrorDetails(responseObj));
                    }
                }
                else
                {
                    // Reached when getResponseAsJsonObject returned null for a body that is not a
                    // JSON object.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "fetchYoutubeRequest - Error parsing youtube response. No results retrieved.");
                }
            }
            catch (IOException ioe)
            {
                // Connection and read failures are logged and an empty list is delivered.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "fetchYoutubeRequest - IOException", ioe);
            }
            return results;
        }

        @Override
        protected final void onPostExecute(List<YouTubeVideo> results)
        {
            // Runs on the UI thread after doInBackground, so callers may update views here; the
            // list is never null, though it may be empty, and a cancelled task skips this call.
            mRequestCallback.onYoutubeRequestResults(results);
        }


    }

}
