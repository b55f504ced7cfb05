package com.calmetra.wmc.social;

import static com.calmetra.wmc.media.MediaSteps.start;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static org.junit.Assert.assertNotNull;

import com.calmetra.wmc.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * Settings, More (the Others group) offers Share on Facebook when file transfer is on.
     * (Tapping it opens the Facebook SDK's share dialog, whose FacebookActivity and resources this
     * build does not hold.)
     */
    @Test
    public void shareOnFacebookIsOfferedInSettings() throws Exception {
        start();
        tap("More");
        tap("More");
        assertNotNull(Host.find("Share on facebook"));
    }
}
