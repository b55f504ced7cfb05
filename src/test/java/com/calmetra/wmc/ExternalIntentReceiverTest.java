package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        Map<String, String> values = new HashMap<>();
        values.put("/application/lbo_p-cscf_address/address", "127.0.0.1");
        ConfigurationCache.INSTANCE.onConfigChangedEvent(new Configuration(values), false);
    }

    /** The job: another app's "send to" with a number and a text opens the chat with that text. */
    @Test
    public void sendToNumberOpensTheChatWithTheText() {
        Intent share = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+393471234567"));
        share.putExtra("sms_body", "See you at eight");
        ExternalIntentReceiver activity = Robolectric.buildActivity(ExternalIntentReceiver.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chat);
        assertTrue(String.valueOf(chat.getExtras()).contains("See you at eight"));
        assertTrue(activity.isFinishing());
    }

    /** Shared text without a recipient asks for the contacts to send it to. */
    @Test
    public void sharedTextAsksForRecipients() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "A link worth reading");
        ExternalIntentReceiver activity = Robolectric.buildActivity(ExternalIntentReceiver.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(false, activity.isFinishing());
    }
}
