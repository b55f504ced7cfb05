/*
 * Lets the user pick a YouTube video and hands its URL back to the calling activity. Once the
 * activity exists, the fragment wires up the views and asks YoutubeClient for popular videos.
 * Submitting a search, or clearing the search field, sends a new request. Each reply arrives
 * through onYoutubeRequestResults, which hides the progress bar and refills YoutubeVideoAdapter.
 * Tapping a row puts that video's URL into the result Intent and finishes the activity.
 * setUIComponents must run before any load, because loading writes to mResultsTextView without a
 * null check.
 */
package com.calmetra.wmc.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.social.entities.YouTubeVideo;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * This class provides the fragment for the youtube picker screen.
 */
public class YoutubePickerFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, YoutubeClient.YoutubeRequestCallback {

    private EditText mSearchInput;

    private TextView mResultsTextView;

    private ProgressBar mProgressBar;

    private YoutubeVideoAdapter mAdapter;

    public YoutubePickerFragment() {
        // The search listener passes this TAG to ReportManagerAPI.debug.
        TAG = "YoutubePickerFragment";
    }

    /**
     * Creates a new instance of the this fragment.
     *
     * @param intent Intent containing extras needed to build the fragment.
     * @return Fragment created.
     */
    public static YoutubePickerFragment newInstance(Intent intent) {
        YoutubePickerFragment fragment = new YoutubePickerFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.youtube_search_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through getView() and the back action finishes the activity, so
        // setup is skipped when there is no host activity.
        if (getActivity() != null) {
            setUIComponents();
            // Called after setUIComponents because it sets text on mResultsTextView, which is null
            // until then.
            loadMostPopularVideos();
        }
    }

    /**
     * Method that performs the initialization of the UI components
     */
    private void setUIComponents() {
        mSearchInput = (EditText) getView().findViewById(R.id.input_search);
        mResultsTextView = (TextView) getView().findViewById(R.id.tv_results);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        ListView youtubeListView = (ListView) getView().findViewById(R.id.lv_youtube_results);
        // init and set adapter
        mAdapter = new YoutubeVideoAdapter(this);
        youtubeListView.setAdapter(mAdapter);
        youtubeListView.setOnItemClickListener(this);
        // The empty view appears whenever the adapter has no items, for example between clear() in
        // searchYoutubeVideos and the arrival of search results.
        youtubeListView.setEmptyView(getView().findViewById(android.R.id.empty));
        //ActionBar
        ActionBar actionBarTop = (ActionBar) getView().findViewById(R.id.action_bar_top);
        int options = 1;
        actionBarTop.setDisplayOptions(options);
        Action backAction = new Action("Back")
                .setTitle(R.string.youtube).setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Finishes without calling setResult, so the caller gets Android's default
                        // RESULT_CANCELED.
                        getActivity().finish();
                    }
                });
        actionBarTop.setBackAction(backAction);
        mSearchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the keyboard's search action and a hardware Enter key; event is
                // null for plain IME actions, hence the null check before reading its key code.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    ReportManagerAPI.debug(TAG,
                            "youtube search: " + mSearchInput.getText().toString());
                    // Submitting an empty field shows the popular list again instead of running a
                    // search.
                    if (TextUtils.isEmpty(mSearchInput.getText().toString())) {
                        loadMostPopularVideos();
                    } else {
                        searchYoutubeVideos(mSearchInput.getText().toString());
                    }
                    // Returning true consumes the action so the editor does no further default
                    // handling.
                    return true;
                }
                return false;
            }
        });
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field reloads popular videos at once; the current rows stay visible
                // until the new results replace them.
                if (s != null && TextUtils.isEmpty(s.toString())) {
                    loadMostPopularVideos();
                }
            }
        });
    }

    /**
     * Method that request to load the most popular videos
     */
    private void loadMostPopularVideos() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // Setting top videos
        mResultsTextView.setText(getString(R.string.top_videos));
        // Passing this as the callback means the response is delivered to onYoutubeRequestResults.
        YoutubeClient.fetchPopularVideos(this);
    }

    /**
     * Method that is called to search youtube videos
     *
     * @param searchKey String with the key for doing the search
     */
    private void searchYoutubeVideos(String searchKey) {
        // Empty keys are ignored here; the editor listener has already sent that case to
        // loadMostPopularVideos.
        if (!TextUtils.isEmpty(searchKey)) {
            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
            // Empties the list before the request so old rows never appear under the new "search
            // results" heading.
            mAdapter.clear();
            // Setting results text
            mResultsTextView.setText(getString(R.string.dialog_search_results));
            Utils.hideKeyboard(mSearchInput);
            YoutubeClient.fetchYoutubeSearchResults(searchKey, this);
        }
    }

    // YoutubeRequestCallback Interface

    @Override
    public void onYoutubeRequestResults(List<YouTubeVideo> result) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // A null or empty result leaves the list unchanged: after a search that list was already
        // cleared, so the empty view shows, while a popular-videos reload keeps the previous rows.
        if (mAdapter != null && result != null && !result.isEmpty()) {
            mAdapter.setYoutubeVideos(result);
        }
    }

    // AdapterView.OnItemClickListener Interface

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes straight into the adapter's list, since the adapter's getItem
        // reads mYoutubeVideos at that position.
        YouTubeVideo video = mAdapter.getItem(position);
        processVideoUrl(video.getVideoUrl());
    }

    /**
     * Method that processes the video url selected
     *
     * @param videoUrl Video url selected
     */
    private void processVideoUrl(String videoUrl) {
        // send back the url
        if (!TextUtils.isEmpty(videoUrl)) {
            Intent dataIntent = new Intent();
            // The caller reads the chosen URL from this extra in its activity result.
            dataIntent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_YOUTUBE_VIDEO_URL", videoUrl);
            getActivity().setResult(Activity.RESULT_OK, dataIntent);
        }
        // Finishes even when the URL is empty; no result is set in that case, so the caller sees a
        // cancellation.
        getActivity().finish();
    }
}
