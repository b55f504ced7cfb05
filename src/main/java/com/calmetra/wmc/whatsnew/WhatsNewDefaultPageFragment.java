/*
 * Displays one what's new page: a background image, a title and an optional description, all taken
 * from the WhatsNewPage passed to newInstance. The page travels in the fragment arguments under
 * "page_data", so it is still available after the system recreates the fragment. The view is
 * filled in onActivityCreated, after onCreateView has inflated the layout and getView() returns
 * it.
 */
package com.calmetra.wmc.whatsnew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.welcomewizard.pages.IWelcomeWizardPage;

import it.fastweb.tryllo.R;

/**
 * Represents a default fragment to be displayed with what's new information
 *
 */
public class WhatsNewDefaultPageFragment extends BaseFragment implements IWelcomeWizardPage {

    /**
     * Use this factory rather than the bare constructor; without the "page_data" argument
     * setupUIComponents logs an error and leaves the layout unfilled.
     */
    public static WhatsNewDefaultPageFragment newInstance(WhatsNewPage data) {
        WhatsNewDefaultPageFragment fragment = new WhatsNewDefaultPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("page_data", data);
        fragment.setArguments(args);
        return fragment;
    }

    public WhatsNewDefaultPageFragment() {
        TAG = "WhatsNewDefaultPageFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whats_new_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupUIComponents();
    }

    /**
     * Always valid, so this page never blocks swiping, the start button or finishing in
     * WhatsNewFragment.
     */
    @Override
    public boolean validateUserData(boolean showWarnings) {

        return true;
    }

    /**
     * WhatsNewFragment calls this on every page when the tour finishes; this page has no action to
     * run.
     */
    @Override
    public void execute() {
    }

    private void setupUIComponents() {
        if (!getArguments().containsKey("page_data")) {
            ReportManagerAPI.error(TAG, "Invalid page: Data is missing");
        } else {
            WhatsNewPage data = getArguments().getParcelable("page_data");

            // set background image
            ImageView ivBackgroundImage =
                    (ImageView) getView().findViewById(R.id.whats_new_page_background_image_imageview);
            ivBackgroundImage.setImageResource(data.getImageResource());

            // set title text
            TextView tvTitle = (TextView) getView().findViewById(R.id.whats_new_page_title_textview);
            tvTitle.setText(data.getTitleResource());

            // set description text
            TextView tvText = (TextView) getView().findViewById(R.id.whats_new_page_description_textview);
            // A text resource of 0 means the config gave no "text_string_key", so the view is
            // removed from the layout instead of left blank.
            if (data.getTextResource() != 0) {
                tvText.setVisibility(View.VISIBLE);
                tvText.setText(data.getTextResource());
            } else {
                tvText.setVisibility(View.GONE);
            }
        }
    }
}
