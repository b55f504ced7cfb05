/*
 * Shows the about screen: on creation it lays out settings_about_activity, then fills one text
 * view with the app name and another with a version line formatted from the version name and code.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * The about screen: the application's name and version.
 */
public class SettingsAboutActivity extends BaseActivity {

    public SettingsAboutActivity() {
        TAG = SettingsAboutActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the findViewById calls below, whose views live in this layout.
        setContentView(R.layout.settings_about_activity);

        ((TextView) findViewById(R.id.tv_about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_about_version)).setText(
                getString(R.string.about_version, Utils.getAppVersionName(), Utils.getApplicationVersionCode()));
    }
}
