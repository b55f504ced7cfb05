package com.calmetra.wmc.social;

import static com.calmetra.wmc.media.MediaSteps.start;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static org.junit.Assert.assertEquals;

import com.calmetra.wmc.Host;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * Settings, More (the Others group), Share on facebook: with no Facebook app on the device the
     * SDK's share dialog opens in its own FacebookActivity (its web dialog).
     */
    @Test
    public void shareOnFacebookOpensTheSdkShareDialog() throws Exception {
        start();
        tap("More");
        tap("More");
        tap("Share on Facebook");
        assertEquals(FacebookActivity.class, Host.top().getClass());
    }
}
