package com.calmetra.wmc.social;

import static com.calmetra.wmc.media.MediaSteps.start;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calmetra.wmc.Host;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * Settings, More (the Others group), Share on facebook: with no Facebook app on the device the
     * SDK's share dialog opens in its own FacebookActivity (its web dialog), sharing the app's
     * store page (the web form of the page Rate the app opens).
     */
    @Test
    public void shareOnFacebookOpensTheSdkShareDialog() throws Exception {
        start();
        tap("More");
        tap("More");
        tap("Share on Facebook");
        assertEquals(FacebookActivity.class, Host.top().getClass());
        WebView page = webView(Host.dialogOnScreen().getWindow().getDecorView());
        assertEquals("https://play.google.com/store/apps/details?id=" + Host.top().getPackageName(),
                Uri.parse(page.getUrl()).getQueryParameter("link"));
    }

    /** The dialog's web page (hidden until it loads from the network, which the host has not). */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return (WebView) found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
