/*
 * Generic wizard page that shows an image, a title and an optional text taken from a
 * WelcomeWizardPageData passed in at creation. newInstance stores the data in the fragment
 * arguments under "page_data". Once the activity is created, the page reads the data back and
 * fills its views, hiding the text view when no text is set. The page never blocks the wizard and
 * has no action to run.
 */
package com.calmetra.wmc.welcomewizard.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.welcomewizard.WelcomeWizardPageData;

import it.fastweb.tryllo.R;

public class WelcomeWizardDefaultPageFragment extends BaseFragment implements IWelcomeWizardPage {
    /**
     * Creates a new instance of this page with the given page data.
     */
    public static WelcomeWizardDefaultPageFragment newInstance(WelcomeWizardPageData data) {
        WelcomeWizardDefaultPageFragment fragment = new WelcomeWizardDefaultPageFragment();

        // Arguments survive fragment recreation, so the data is read back from them rather than
        // kept in a field.
        Bundle arguments = new Bundle();
        arguments.putParcelable("page_data", data);
        fragment.setArguments(arguments);

        return fragment;
    }

    public WelcomeWizardDefaultPageFragment() {
        TAG = "WelcomeWizardDefaultPageFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oobe_wizard_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupUIComponents();
    }

    /**
     * Setups the required components.
     */
    private void setupUIComponents() {
        // Without data, the page logs an error and keeps the layout as inflated.
        if (!(getArguments().containsKey("page_data"))) {
            ReportManagerAPI.error(TAG, "Invalid page: Data is missing");
            return;
        }

        WelcomeWizardPageData data = getArguments().getParcelable("page_data");

        ImageView ivBackgroundImage = (ImageView) getView().findViewById(R.id.oobe_wizard_background);
        ivBackgroundImage.setImageResource(data.getImage());

        TextView tvTitle = (TextView) getView().findViewById(R.id.oobe_wizard_item_title);
        tvTitle.setText(data.getTitle());

        // A text id of 0 means there is no text; GONE removes the view from the layout instead of
        // leaving empty space.
        TextView tvText = (TextView) getView().findViewById(R.id.oobe_wizard_item_text);
        // verify if exist text to present
        if (data.getText() != 0) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(data.getText());
        } else {
            tvText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean validateUserData(boolean userAction) {
        // Always accepts, whatever userAction is.
        return true;
    }

    /**
     * Nothing to run, since the page only displays content.
     */
    @Override
    public void execute() {
    }
}
