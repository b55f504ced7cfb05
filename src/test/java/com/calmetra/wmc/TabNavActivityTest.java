package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.CustomTabHost;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * The home screen: its tabs come from the modules of app_config.xml, the Recent tab counts the
 * unread history, and a tab shows its module's fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class TabNavActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static TabNavActivity startHome() {
        TabNavActivity activity = Robolectric.buildActivity(TabNavActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The job: one tab per module with a tab layout, in the file's order, the default module shown. */
    @Test
    public void homeShowsTheModulesAsTabs() {
        TabNavActivity activity = startHome();
        CustomTabHost host = (CustomTabHost) activity.findViewById(R.id.tab_host);

        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < host.getTabsCount(); i++) {
            tags.add(host.getChildAt(i).getTag());
        }
        assertEquals(Arrays.<Object>asList("Recent", "Contacts", "Calls", "More"), tags);
        assertEquals("Recent", host.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Recent") instanceof RecentFragment);
        assertEquals(activity.getString(R.string.tab_more),
                ((TextView) host.findViewWithTag("More").findViewById(R.id.bubble_text)).getText().toString());
    }

    /** The Recent tab shows how many entries are unread, and follows new ones while another tab is open. */
    @Test
    public void recentTabCountsUnreadMessages() {
        TabNavActivity activity = startHome();
        CustomTabHost host = (CustomTabHost) activity.findViewById(R.id.tab_host);
        host.findViewWithTag("More").performClick();
        settle();
        TextView badge = (TextView) host.findViewWithTag("Recent").findViewById(R.id.tab_unread_count);
        assertEquals(View.GONE, badge.getVisibility());

        ChatAPI.receiveMessage(new URI("+391234567"), "hello");
        ChatAPI.receiveMessage(new URI("+391234567"), "are you there?");
        settle();

        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    /** Clicking a tab shows its module's fragment and makes it the current tab. */
    @Test
    public void clickingMoreShowsTheSettings() {
        TabNavActivity activity = startHome();
        CustomTabHost host = (CustomTabHost) activity.findViewById(R.id.tab_host);

        host.findViewWithTag("More").performClick();
        settle();

        assertEquals("More", host.getCurrentTabTag());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("More") instanceof SettingsFragment);
        // The selected tab cannot be clicked again
        assertTrue(!host.findViewWithTag("More").isEnabled() && host.findViewWithTag("Recent").isEnabled());
    }
}
