/*
 * Shows a swipeable pager of the images passed in the fragment's arguments, with an action bar
 * whose title shows the current position and a share action. onActivityCreated reads the image
 * list and the start index, builds the action bar, then sets up a ViewPager; each page change
 * updates mSelectedPosition and rebuilds the action bar. Share returns the current image to the
 * host activity as a one-element list in a RESULT_OK intent and finishes the activity. Back only
 * finishes the activity.
 */
package com.calmetra.wmc.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class GoogleImagesPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Null until onActivityCreated reads it; the title and the share action both read it.
     */
    private ArrayList<GoogleImage> mImageList;
    /**
     * Index of the page on screen. It starts at the start-index extra and is changed only by
     * onPageSelected; the title and the share action read it.
     */
    private int mSelectedPosition;
    private ActionBar mActionBar;

    public GoogleImagesPagerFragment() {
        // Used as the log tag by the share action's error path.
        TAG = "GoogleImagesPagerFragment";
    }

    /**
     * Instantiate a new {@link GoogleImagesPagerFragment} and pass the given data to its arguments.
     *
     * @param data Intent containing instantiation arguments
     * @return new instance of {@link GoogleImagesPagerFragment}
     */
    public static GoogleImagesPagerFragment newInstance(Intent data) {
        ReportManagerAPI.debug("GoogleImagesPagerFragment", "instantiate new GoogleImagesFragment");
        GoogleImagesPagerFragment fragment = new GoogleImagesPagerFragment();
        // Whatever is stored here is read back through getArguments in onActivityCreated.
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.google_images_pager_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an activity or a view, none of the setup below runs and the fragment stays
        // blank.
        if (getActivity() != null && getView() != null) {
            Bundle bundle = getArguments();

            // Retrieve image list from extras
            mImageList = bundle.getParcelableArrayList("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_PAGER_PREVIEW_LIST");

            // Retrieve initial image position from extras
            int initialPosition = bundle.getInt("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_PAGER_PREVIEW_LIST_START");

            // Set before setActionBarActions so the first title matches the start page. For
            // example, a start index of 2 with 5 images gives "… 3 of 5".
            mSelectedPosition = initialPosition;

            mActionBar = (ActionBar) getView().findViewById(R.id.action_bar);
            setActionBarActions();

            // Safety assert
            if (mImageList != null && !mImageList.isEmpty()) {
                GoogleImagesPagerAdapter adapter = new GoogleImagesPagerAdapter(mImageList, getLayoutInflater(savedInstanceState));
                ViewPager viewPager = (ViewPager) getView().findViewById(R.id.google_images_pager_view);
                // Keeps one page on each side of the current one alive.
                viewPager.setOffscreenPageLimit(1);
                viewPager.setAdapter(adapter);
                // The listener is attached after this jump, so the initial selection does not call
                // onPageSelected; the title was already set from initialPosition.
                viewPager.setCurrentItem(initialPosition);
                viewPager.setOnPageChangeListener(this);
            }
        }
    }

    private void setActionBarActions() {
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(35);
            // The title counts from 1. For example, position 0 of 4 images gives "<label> 1 of 4".
            mActionBar.setBackAction(new Action("Back")
                    .setTitle(getString(R.string.web_search_google_images) + " " + (mSelectedPosition + 1) + " " + getString(R.string.of) + " " + mImageList.size())
                    .setAction(new Action.IAction() {
                        @Override
                        public void execute() {
                            // Ends the host activity without setting a result here.
                            getActivity().finish();
                        }
                    }));

            // Share is the only action added to the bar.
            mActionBar.newActionsTransaction()
                    .addAction(getActionShare())
                    .commit();
        }
    }

    private Action getActionShare() {
        return new Action("Share")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAudioDoneButton))
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        ArrayList<GoogleImage> selectedImages = new ArrayList<GoogleImage>();
                        // Takes the image on the current page, so the list always holds one
                        // element.
                        selectedImages.add(mImageList.get(mSelectedPosition));

                        if (selectedImages.size() > 6) {
                            ReportManagerAPI.error(TAG, "selected number of images is higher than limit");
                            showMaxNumberReachedDialog();
                        } else {
                            Intent intent = new Intent();
                            // The caller reads the chosen image back under this extra key.
                            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE", selectedImages);

                            // Set activity result and finish
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            // setResult runs before finish so the caller receives RESULT_OK
                            // together with the intent.
                            getActivity().finish();
                        }
                    }
                });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not needed
    }

    @Override
    public void onPageSelected(int position) {
        // Updates the index first, because setActionBarActions reads it to rebuild the title. For
        // example, swiping to index 4 gives "… 5 of N".
        mSelectedPosition = position;
        setActionBarActions();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // not needed
    }

    private void showMaxNumberReachedDialog() {
        // Builds a medium-priority dialog with a single OK button that dismisses it; the message
        // is formatted with the limit 6.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("Max number reached")
                .title(getActivity().getString(R.string.dialog_info))
                .message(getActivity().getString(R.string.chat_file_transfer_max_num_files, 6))
                .addButton(getActivity().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();

        DialogManager.createDialog(params);
    }

}
