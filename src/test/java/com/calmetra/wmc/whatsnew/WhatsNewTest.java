package com.calmetra.wmc.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.fastweb.tryllo.R;

/**
 * What's new: the pages of whats_new_config.json; leaving records the installed version.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The job: the page is shown, and "start" closes the screen and stores the app's version. */
    @Test
    public void pageIsShownAndStartClosesIt() {
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        settle();

        assertEquals(whatsNew.getString(R.string.whats_new_themes_title),
                ((TextView) whatsNew.findViewById(R.id.whats_new_page_title_textview)).getText().toString());
        View start = whatsNew.findViewById(R.id.whats_new_start);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        settle();

        assertTrue(whatsNew.isFinishing());
        assertEquals(Utils.getApplicationVersionCode(), Preferences.getApplicationVersionCode());
    }

    /** The config names its target version. */
    @Test
    public void configNamesItsVersion() {
        assertTrue(WhatsNewConfigParser.whatsNewConfigExists());
        assertEquals(1, WhatsNewConfigParser.getWhatsNewVersion());
        assertEquals(1, WhatsNewConfigParser.getWhatsNewPages().size());
    }
}
