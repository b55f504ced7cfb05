package com.calmetra.wmc.calls.supplementary;

import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.scrollDown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static org.junit.Assert.assertEquals;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fastweb.tryllo.R;

/** The operator's supplementary services, set from Settings > Calls. */
@RunWith(RobolectricTestRunner.class)
public class SupplementaryServicesTest {

    /** Ticking incoming call barring sets it on the network; so does forwarding voice calls to a number typed. */
    @Test
    public void barringAndForwardingAreSetOnTheNetwork() {
        start();
        Host.click("More");
        Host.click("Calls");
        tick("Block incoming calls");
        assertEquals(Boolean.TRUE, Engine.get().settings.get("suppservices/callbarring/enabled/true"));

        scrollDown(R.id.lv_settings);
        Host.click("Number for all voice calls");
        ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText(BRUNO);
        Host.click("Save");
        tick("Forward all voice calls");
        assertEquals(new Pair<>(true, new URI(BRUNO)),
                Engine.get().settings.get("suppservices/callforwarding/unconditional/FW_MEDIA_TYPE_AUDIO"));
    }

    /** Clicks the check box of the settings row titled title. */
    private static void tick(String title) {
        View row = Host.find(title);
        while (row.findViewById(R.id.cb_settings_row_mark) == null) {
            row = (View) row.getParent();
        }
        Host.click(row.findViewById(R.id.cb_settings_row_mark));
    }
}
