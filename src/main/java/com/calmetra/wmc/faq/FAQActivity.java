/*
 * Reads the FAQ module's configuration and either hosts a FAQFragment with a local
 * question-and-answer list, or sends a configured address to an in-app web screen or an external
 * browser. The nested enums turn module arguments into modes, and onCreate reads both modes before
 * branching on the display mode. The fragment receives the modes as enum ordinals under keys it
 * reads back, so the enums and keys must stay in step with FAQFragment.
 */
package com.calmetra.wmc.faq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;

public class FAQActivity extends BaseActivity {

    /**
     * FAQ display modes
     */
    public enum FAQMode {
        STRING, URL, STRING_AND_URL;

        public static FAQMode fromConfig(String moduleName, String argument) {
            boolean isStringMode = ModuleManager.getInstance().isStringArgumentEnabled(moduleName, argument,
                    FAQMode.STRING.toString());
            boolean isURLMode = ModuleManager.getInstance().isStringArgumentEnabled(moduleName, argument,
                    FAQMode.URL.toString());
            // Both flags give STRING_AND_URL and one flag gives its own mode. With neither flag it
            // falls back to STRING, so a missing setting still shows the local list.
            return ((isStringMode && isURLMode) ? STRING_AND_URL : ((isStringMode ? STRING : (isURLMode ? URL
                    : STRING))));
        }
    }

    /**
     * FAQ URL opening modes
     */
    public enum FAQOpenURLMode {
        IN_APP, BROWSER;

        public static FAQOpenURLMode fromConfig(String moduleName, String argument) {
            boolean openInApp = ModuleManager.getInstance().isStringArgumentEnabled(moduleName, argument,
                    FAQOpenURLMode.IN_APP.toString());
            // Anything but an enabled IN_APP value, including an absent setting, resolves to
            // BROWSER.
            return (openInApp ? IN_APP : BROWSER);
        }
    }

    public FAQActivity() {
        TAG = "FAQActivity";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FAQMode mode = FAQMode.fromConfig("FAQ", "faq_mode");
        ReportManagerAPI.debug(TAG, "faq mode: " + mode.toString());

        FAQOpenURLMode openURLMode = FAQOpenURLMode.fromConfig("FAQ", "faq_open_url_mode");
        ReportManagerAPI.debug(TAG, "faq open url mode: " + openURLMode.toString());

        switch (mode) {
            case STRING_AND_URL:
            case STRING: {
                FAQFragment mFAQFragment;
                Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);

                ReportManagerAPI.debug(TAG, "getting fragment by id: " + fragment);
                // After recreation the fragment manager restores the earlier fragment, and reusing
                // it avoids a second copy; the reused one keeps its saved modes rather than the
                // ones just read.
                if ((fragment != null) && (fragment instanceof FAQFragment)) {
                    ReportManagerAPI.debug(TAG, "reuse faq fragment");
                    mFAQFragment = (FAQFragment) fragment;
                } else {
                    ReportManagerAPI.debug(TAG, "create new faq fragment");

                    Bundle b = new Bundle();
                    // Ordinals are stored, and FAQFragment decodes them with values()[index].
                    b.putInt("key_faq_mode", mode.ordinal());
                    b.putInt("key_faq_open_url", openURLMode.ordinal());
                    mFAQFragment = FAQFragment.newInstance(b);
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mFAQFragment).commit();
                break;
            }
            case URL: {
                String url = ModuleManager.getInstance().getStringArgument("FAQ", "faq_url");
                // In this mode there is nothing to show without an address, so the activity closes
                // instead of staying blank.
                if (TextUtils.isEmpty(url)) {
                    ReportManagerAPI.error(TAG, "empty url, impossible to open browser, returning");
                    finish();
                    return;
                }

                switch (openURLMode) {
                    case IN_APP:
                        // The in-app screen replaces this one, so this activity finishes; the
                        // BROWSER branch does not call finish.
                        startActivity(IntentCreator.Settings.openFaqsWebview(this, url, false));
                        finish();
                        break;
                    case BROWSER:
                        startActivity(IntentCreator.Settings.openFaqsBrowser(url));
                        break;
                }
                break;
            }
        }
    }
}
