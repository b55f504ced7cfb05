/*
 * Wizard page that offers to put a launcher shortcut on the home screen. It inflates its layout,
 * fills the background from a theme attribute and the title and checkbox label from string
 * resources. When the wizard calls execute, it sends the shortcut intent as a broadcast, but only
 * if the checkbox is ticked.
 */
package com.calmetra.wmc.welcomewizard.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

@KeepProguard
public class WelcomeWizardAddShortcutPageFragment extends BaseFragment implements IWelcomeWizardPage {
    /**
     * Creates a new instance of this page.
     */
    public static WelcomeWizardAddShortcutPageFragment newInstance() {
        // Takes no arguments, since all content comes from resources and the theme.
        WelcomeWizardAddShortcutPageFragment fragment = new WelcomeWizardAddShortcutPageFragment();

        return fragment;
    }

    public WelcomeWizardAddShortcutPageFragment() {
        TAG = "WelcomeWizardAddShortcutPageFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oobe_wizard_addshortcut_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView returns the inflated layout that the lookups below
        // need.
        setupUIComponents();
    }

    /**
     * Setups the required components.
     */
    private void setupUIComponents() {
        ImageView ivBackgroundImage = (ImageView) getView().findViewById(R.id.oobe_wizard_background);
        // The image is resolved through a theme attribute, so each theme can supply its own
        // background.
        int background = BaseActivity.getAttributeId(R.attr.joyn_oobe_wizard_install_shortcut_background);
        ivBackgroundImage.setImageResource(background);

        TextView titleView = (TextView) getView().findViewById(R.id.oobe_wizard_item_title);
        titleView.setText(R.string.oobe_wizard_install_shortcut_title);
        CheckBox addShortcut = (CheckBox) getView().findViewById(R.id.shortcut_checkbox);
        addShortcut.setText(R.string.oobe_wizard_install_shortcut_question);
    }

    @Override
    public boolean validateUserData(boolean userAction) {
        // Ticking the checkbox is optional, so there is nothing to reject and the wizard can
        // always move on.
        return true;
    }

    @Override
    public void execute() {
        // The checkbox is read only when execute runs, so its state at that moment decides; an
        // unticked box sends nothing.
        CheckBox cbAddShortcut = (CheckBox) getView().findViewById(R.id.shortcut_checkbox);
        if (cbAddShortcut.isChecked()) {
            // create the install shortcut intent
            Intent intent = IntentCreator.Base.createHomeScreenShortcutIntent(getActivity());
            // sends the create shortcut broadcast to install launcher icon
            getActivity().sendBroadcast(intent);
        }
    }
}
