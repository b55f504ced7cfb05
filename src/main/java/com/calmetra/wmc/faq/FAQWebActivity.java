/*
 * Shows a web page inside the app, taking the address from the launching Intent's "key_faq_url"
 * extra and falling back to a fixed default when the extra is missing or empty. onCreate sets the
 * layout first because the action bar, progress bar and web view are all looked up in it. It then
 * configures the web view and starts the load. A chrome client drives the progress bar, and a
 * plain web view client keeps link navigation inside this view.
 */
package com.calmetra.wmc.faq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

public class FAQWebActivity extends BaseActivity {

    public FAQWebActivity() {
        TAG = "FAQWebActivity";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faqs_webview);

        // This default is used when the Intent is null or the extra is absent or empty.
        String url = "http://www.google.com";
        Intent i = getIntent();
        if (i != null) {
            String faqUrl = i.getStringExtra("key_faq_url");
            if (TextUtils.isEmpty(faqUrl)) {
                ReportManagerAPI.error(TAG, "empty url, using default");
            } else {
                url = faqUrl;
            }
        }

        addActionBar();
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarFaqs);
        WebView webView = (WebView) findViewById(R.id.webviewFaqs);
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            // JavaScript is enabled for the loaded pages, and the matching lint warning is
            // suppressed on onCreate.
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setLoadWithOverviewMode(true);
            // The page starts at 100 percent scale, and overview mode fits its width to the view.
            webView.setInitialScale(100);
            webView.setWebChromeClient(new WebChromeClient() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar reappears when a new load starts after an earlier one hid it; for
                    // example, progress 100 hides it, and following a link then reports 10, which
                    // shows it again.
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                    progressBar.setProgress(progress);

                    if (progress == 100) {
                        // The bar is hidden only after setProgress, so the final value is applied
                        // before it disappears.
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }
            });

            // Load opened URLs and pressed links inside this WebView
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }

    private void addActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setBackAction(createBackAction(getString(R.string.setting_faqs_title)));
        // These display-option bits are fixed, unlike FAQFragment, which adds 4 to 35 only when
        // its module flag is set.
        actionBar.setDisplayOptions(39);
        actionBar.setIcon(BaseActivity.getAttributeId(R.attr.applicationIcon));
    }

    /**
     * Create an {@link Action} for Back button
     */
    private Action createBackAction(String title) {
        return new Action("Back").setTitle(title).setAction(new Action.IAction() {

            @Override
            public void execute() {
                // Back finishes this activity and returns to whatever launched it.
                finish();
            }
        });
    }
}
