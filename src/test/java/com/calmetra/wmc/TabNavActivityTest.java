package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * The home screen: its tabs come from the modules of app_config.xml, the Recent tab counts the
 * unread history, a tab shows its module's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TabNavActivityTest {

    /** One tab per module, Recent shown first; clicking More selects it and shows the settings. */
    @Test
    public void homeShowsTheModulesAsTabs() {
        Activity home = Host.start();
        assertTrue(home instanceof TabNavActivity);
        for (String tab : new String[] {"Recent", "Contacts", "Calls", "More"}) {
            assertNotNull(tab, Host.find(tab));
        }
        View recent = home.findViewById(R.id.tab_host).findViewWithTag("Recent");
        assertTrue(recent.isSelected());
        // The selected tab's label stays readable on the selected tab's background
        assertEquals(Color.WHITE, ((TextView) recent.findViewById(R.id.tab_title)).getCurrentTextColor());

        Host.click("Calls");
        View calls = home.findViewById(R.id.tab_host).findViewWithTag("Calls");
        assertTrue(calls.isSelected() && !recent.isSelected());
        assertNotNull(calls.getBackground());

        Host.click("More");
        assertNotNull(Host.find("Messaging"));
        assertNotNull(Host.find("Appearance"));
    }

    /** The Recent tab shows how many entries are unread, and follows new ones while another tab is open. */
    @Test
    public void recentTabCountsUnreadMessages() {
        Activity home = Host.start();
        Host.click("More");
        TextView badge = (TextView) home.findViewById(R.id.tab_host).findViewWithTag("Recent")
                .findViewById(R.id.tab_unread_count);
        assertEquals(View.GONE, badge.getVisibility());

        Network.incomingChatMessage(new URI("+393471112222"), "hello");
        Network.incomingChatMessage(new URI("+393471112222"), "are you there?");
        Host.settle();

        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }
}
