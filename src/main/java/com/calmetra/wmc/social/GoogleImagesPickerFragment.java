/*
 * Shows image search results in a grid, lets the user tap to preview or long-press to pick up to
 * six images, and returns the picks to the hosting activity. onActivityCreated builds the
 * controller and restores any saved results and title from the state bundle, then setUIComponents
 * wires the grid, the action bar and the search field. A search action URL-encodes the typed text
 * and passes it to the controller with this fragment as the callback, and onSearchResult refreshes
 * the adapter and the empty-view text on the UI thread. Selection state lives on the GoogleImage
 * objects in the controller's current list, so the click handlers, getShareImages and the share
 * action all read that same list.
 */
package com.calmetra.wmc.social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * This screen displays the results of the google images search<br>
 * This fragment handles all user interactions with the list of images returned by the search<br>
 * Starts the google images pager to let the user preview images<br>
 * Implements {@link IGoogleImagesActionCallback} to update UI when search results return
 */
public class GoogleImagesPickerFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IGoogleImagesActionCallback {

    private GoogleImagesPickerAdapter mAdapter;
    /**
     * Holds the current result list and title; created in onActivityCreated, so it is null before
     * then and every handler checks it.
     */
    private GoogleImagesController mController;
    private GridView mGridView;
    private ProgressBar mProgressBar;
    private EditText mSearchInput;

    /**
     * Builds the fragment with its arguments taken from the launching Intent rather than from a
     * Bundle.
     */
    public static GoogleImagesPickerFragment newInstance(Intent intent) {
        GoogleImagesPickerFragment fragment = new GoogleImagesPickerFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    public GoogleImagesPickerFragment() {
        // TAG labels every ReportManagerAPI log line written by this fragment.
        TAG = "GoogleImagesPickerFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the fragment is detached or has no view, setup stops here and mController stays null,
        // which the handlers guard against.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // Create the controller
        mController = new GoogleImagesController();

        // Without a saved state, or with a saved title that is empty, the title falls back to the
        // generic search string.
        if (savedInstanceState != null) {
            // Restore current search results
            ArrayList<GoogleImage> currentSearch = savedInstanceState.getParcelableArrayList("parcel_current_search");
            if (currentSearch != null) {
                mController.setCurrentSearchList(currentSearch);
            }

            String searchTitle = savedInstanceState.getString("parcel_current_search_title");
            if (!TextUtils.isEmpty(searchTitle)) {
                mController.setCurrentSearchTitle(searchTitle);
            } else {
                mController.setCurrentSearchTitle(getString(R.string.google_custom_search));
            }
        } else {
            mController.setCurrentSearchTitle(getString(R.string.google_custom_search));
        }

        // Set fragment UI components
        setUIComponents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only keys that have values are written, so on restore a missing list stays unset and a
        // missing title falls back to the default; the key strings must match the ones read in
        // onActivityCreated.
        if (mController != null) {
            if (mController.getCurrentSearchResult() != null) {
                // Save current search results
                ReportManagerAPI.debug(TAG, "save current search to bundle");
                outState.putParcelableArrayList("parcel_current_search", mController.getCurrentSearchResult());
            }

            if (!TextUtils.isEmpty(mController.getCurrentSearchTitle())) {
                // Save current search title
                ReportManagerAPI.debug(TAG, "save current search title to bundle");
                outState.putString("parcel_current_search_title", mController.getCurrentSearchTitle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.google_images_fragment, container, false);
    }

    /**
     * Set fragment UI components
     */
    private void setUIComponents() {
        mSearchInput = (EditText) getView().findViewById(R.id.google_images_fragment_search_input);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.google_images_fragment_progress_bar);
        // The adapter is seeded with the restored list, so results survive the fragment being
        // recreated.
        mAdapter = new GoogleImagesPickerAdapter(this);

        // Configure adapter current search
        mAdapter.setGoogleImages(mController.getCurrentSearchResult());

        // Configure grid view
        TextView tvEmptyView = (TextView) getView().findViewById(android.R.id.empty);
        // The grid shows this view whenever the adapter is empty, starting with a prompt to type a
        // search term.
        if (tvEmptyView != null) {
            tvEmptyView.setText(getString(R.string.please_insert_search_term));
        }
        mGridView = (GridView) getView().findViewById(R.id.google_images_fragment_grid);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setEmptyView(tvEmptyView);
        mGridView.setAdapter(mAdapter);
        // Picks the column count for the current orientation; onConfigurationChanged repeats this
        // on rotation.
        setGridNumcolumns(getResources().getConfiguration());

        // Configure actionbar
        ActionBar actionBarTop = (ActionBar) getView().findViewById(R.id.actionBar);
        // Nothing is selected yet here, so this applies the no-selection display option.
        updateActionBarDisplayOptions();
        actionBarTop.setBackAction(new Action("Back").setTitle(R.string.web_search_google_images)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Back finishes the host activity without setting any result.
                        getActivity().finish();
                    }
                }));
        actionBarTop.newActionsTransaction().addAction(getActionShare()).commit();

        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Fires on the keyboard's search action or on a hardware Enter key; event is
                    // null for plain editor actions, hence the null check before reading its key
                    // code. Returning true consumes the event, while other keys fall through to
                    // false.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        ReportManagerAPI.debug(TAG,
                                "google images search: " + mSearchInput.getText().toString());
                        if (mController != null) {
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.VISIBLE);
                            }

                            // The prompt text is blanked while the spinner shows, so the two never
                            // appear together.
                            TextView tvEmptyView = (TextView) getView().findViewById(android.R.id.empty);
                            if (tvEmptyView != null) {
                                tvEmptyView.setText("");
                            }

                            Utils.hideKeyboard(mSearchInput);

                            // Search images for the currently typed keywords
                            String query = URLEncoder.encode(mSearchInput.getText().toString(), "UTF-8");
                            mController.searchGoogleImages(query, GoogleImagesPickerFragment.this);
                        } else {
                            ReportManagerAPI.error(TAG, "null controller, impossible to search images");
                        }
                        return true;
                    }
                } catch (UnsupportedEncodingException e) {
                    ReportManagerAPI.error(TAG, "error enconding search query", e);
                }

                return false;
            }
        });

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the field is emptied, the grid is cleared and the prompt returns; only the
                // adapter is cleared, while the controller's list stays as it was.
                if (s != null && TextUtils.isEmpty(s.toString())) {
                    TextView tvEmptyView = (TextView) getView().findViewById(android.R.id.empty);
                    if (tvEmptyView != null) {
                        tvEmptyView.setText(getString(R.string.please_insert_search_term));
                    }

                    // Clear adapter current search
                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * The share action collects the selected images; more than six shows the limit dialog,
     * otherwise they go back under the share extra with RESULT_OK and the activity finishes. With
     * nothing selected, an empty list is returned.
     */
    private Action getActionShare() {
        return new Action("Share").setIcon(BaseActivity.getAttributeId(R.attr.actionBarAudioDoneButton))
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        ArrayList<GoogleImage> shareImages = getShareImages();
                        // Six is the same limit the click handlers enforce and the dialog message
                        // reports.
                        if (shareImages.size() > 6) {
                            ReportManagerAPI.warn(TAG, "selected number of images is higher than limit");
                            showMaxNumberReachedDialog();
                        } else {
                            Intent data = new Intent();
                            data.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE", shareImages);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Check if orientation changed to set a right value for the number of columns
        setGridNumcolumns(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 34 is the request code used when the preview pager is started in onItemClick; if the
            // pager returns RESULT_OK, its data becomes this activity's result unchanged and the
            // picker closes.
            case 34:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onSearchResult(boolean success, final List<GoogleImage> result) {
        // Drops results that arrive after the fragment has lost its activity or view.
        if (getActivity() == null || getView() == null || !isAdded()) {
            return;
        }

        // The update is posted to the UI thread, so views are touched safely whatever thread
        // delivers the callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                if (mAdapter == null) {
                    ReportManagerAPI.error(TAG, "null adapter impossible to update");
                } else {
                    TextView tvEmptyView = (TextView) getView().findViewById(android.R.id.empty);
                    if (tvEmptyView != null) {
                        // An empty result sets the no-results text; otherwise the prompt is
                        // restored, though the grid hides the empty view while it has items.
                        if (result.isEmpty()) {
                            tvEmptyView.setText(getString(R.string.no_results_found));
                        } else {
                            tvEmptyView.setText(getString(R.string.please_insert_search_term));
                        }
                    }

                    ReportManagerAPI.debug(TAG, "on search result: " + success + " result: " + String.valueOf(result));

                    // On failure the adapter is emptied, so the grid shows the empty view with the
                    // text chosen above.
                    if (success) {
                        // Update adapter with current results
                        mAdapter.setGoogleImages(result);
                    } else {
                        mAdapter.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mController == null) {
            ReportManagerAPI.error(TAG, "invalid controller, impossible to handle image click");
            return;
        } else if (mAdapter == null) {
            ReportManagerAPI.error(TAG, "invalid adapter, impossible to handle image click");
            return;
        }

        // The clicked position is used directly as an index into the controller's list, not the
        // adapter's.
        ArrayList<GoogleImage> imageList = mController.getCurrentSearchResult();
        if (imageList == null) {
            ReportManagerAPI.error(TAG, "invalid current search list, impossible to handle image click");
            return;
        }

        GoogleImage image = imageList.get(position);
        // Once any image is selected, taps toggle selection instead of opening the preview. With
        // six selected, tapping an unselected image shows the limit dialog, while tapping a
        // selected one deselects it and leaves five.
        if (mAdapter.hasItemsSelected() && image != null) {
            // Check if we already have 6 selected items
            ReportManagerAPI.debug(TAG, "set item selected: " + !image.isSelected());
            if (!image.isSelected() && getShareImages().size() >= 6) {
                ReportManagerAPI.warn(TAG, "selected number of images is higher than limit");
                showMaxNumberReachedDialog();
            } else {
                image.setSelected(!image.isSelected());
                mAdapter.notifyDataSetChanged();
                updateActionBarDisplayOptions();
            }
        } else {
            // Start google images pager to preview the image
            ReportManagerAPI.debug(TAG, "request open google images pager in position: " + position);
            // The pager gets the whole list and the tapped position; its result comes back through
            // onActivityResult under code 34.
            startActivityForResult(
                    IntentCreator.Social.openGoogleImagesPagerPreview(getActivity(), imageList, position),
                    34);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mController == null) {
            ReportManagerAPI.error(TAG, "invalid controller, impossible to select item");
        } else if (mAdapter == null) {
            ReportManagerAPI.error(TAG, "invalid adapter, impossible to select item");
        } else {
            ArrayList<GoogleImage> imageList = mController.getCurrentSearchResult();
            if (imageList == null) {
                ReportManagerAPI.error(TAG, "invalid current search list, impossible to select item");
            } else {
                GoogleImage image = imageList.get(position);
                if (image == null) {
                    ReportManagerAPI.error(TAG, "invalid current search list, impossible to select item");
                } else if (!image.isSelected()) {
                    // Check if we already have 6 selected items
                    if (getShareImages().size() >= 6) {
                        ReportManagerAPI.warn(TAG, "selected number of images is higher than limit");
                        showMaxNumberReachedDialog();
                    } else {
                        // Item is not selected, select item
                        image.setSelected(true);

                        // update adapter and action bar
                        mAdapter.notifyDataSetChanged();
                        updateActionBarDisplayOptions();
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    private void setGridNumcolumns(Configuration newConfig) {
        if (mGridView != null && newConfig != null && getActivity() != null) {

            // Column counts come from integer resources; any orientation other than landscape uses
            // the portrait value.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mGridView.setNumColumns(getResources().getInteger(R.integer.google_images_columns_landscape));
            } else {
                mGridView.setNumColumns(getResources().getInteger(R.integer.google_images_columns_portrait));
            }
        }
    }

    /**
     * Update the actionbar display options<br>
     * Uses a different set of display options when there are items selected
     */
    private void updateActionBarDisplayOptions() {
        if (getView() == null || !isAdded()) {
            return;
        }

        ActionBar actionBarTop = (ActionBar) getView().findViewById(R.id.actionBar);
        if (actionBarTop != null) {
            // Passes 33 when the adapter reports selected items and 1 otherwise, so the bar
            // changes as soon as selection starts or ends.
            actionBarTop.setDisplayOptions(mAdapter.hasItemsSelected() ? 33 : 1);
        }
    }

    /**
     * Builds a fresh list of selected images on each call by scanning the controller's list. It
     * returns an empty list rather than null when the controller, adapter or list is missing, so
     * callers can read size() directly.
     */
    private ArrayList<GoogleImage> getShareImages() {
        ArrayList<GoogleImage> shareImages = new ArrayList<>();

        if (mController == null) {
            ReportManagerAPI.error(TAG, "invalid controller, impossible to select item");
        } else if (mAdapter == null) {
            ReportManagerAPI.error(TAG, "invalid adapter, impossible to select item");
        } else {
            ArrayList<GoogleImage> imageList = mController.getCurrentSearchResult();
            if (imageList == null) {
                ReportManagerAPI.error(TAG, "invalid current search list, impossible to select item");
            } else {
                for (GoogleImage image : imageList) {
                    if (image.isSelected()) {
                        shareImages.add(image);
                    }
                }
            }
        }

        return shareImages;
    }

    /**
     * Shows a dialog to warn the user that the max number of files was reached
     */
    private void showMaxNumberReachedDialog() {
        // The message is formatted with the same limit of six, and the single OK button only
        // dismisses the dialog.
        DialogParams.Builder paramsEmpty = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("Max number reached")
                .title(getActivity().getString(R.string.dialog_info))
                .message(getActivity().getString(R.string.chat_file_transfer_max_num_files, Integer.valueOf(6)))
                .addButton(getActivity().getString(R.string.dialog_ok),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(final DialogFragment customDialogFragment) {
                                DialogManager.dismissDialog(customDialogFragment);
                            }
                        });
        DialogManager.createDialog(paramsEmpty.build());
    }
}
