/*
 * Runs the service manager under Robolectric with stubbed shadows. A state callback subscribed
 * twice must hear the initialising state once. init must read a provisioning document from the
 * local configuration file and use its country code and international dial prefix when comparing
 * numbers. Each test starts init and drains the main looper with idle() before it asserts.
 */
package com.dortatra.wcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.ShadowCellularCallManager;
import com.dortatra.wcl.stub.ShadowPlatformService;
import com.dortatra.wcl.stub.ShadowReportManagerAPI;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The service manager: its subscriptions, and the number rules it applies from the configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = COMLib.class, shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class,
        ShadowPlatformService.class, ShadowCellularCallManager.class})
public class ServiceManagerAPITest {

    // Advances the main looper by one simulated second, running what is queued and what falls due
    // in that time, so callbacks posted during init reach the lists before the asserts.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The same callback object is subscribed twice; a second entry would add a second
    // STATE_INITIALIZING.
    @Test
    public void aCallbackSubscribedTwiceIsToldOnce() {
        final List<ServiceManagerData.State> states = new ArrayList<>();
        ServiceManagerAPI.StateChangedEventCallback cb = new ServiceManagerAPI.StateChangedEventCallback() {
            @Override
            public void onStateChanged(ServiceManagerData.State state, int connectorsStarted) {
                states.add(state);
            }
        };
        ServiceManagerAPI.subscribeStateChangedEvent(cb);
        ServiceManagerAPI.subscribeStateChangedEvent(cb);

        ServiceManagerAPI.init(null);
        idle();

        // Counts one state instead of taking the list size, so other states reported while
        // initialising leave the check unaffected.
        assertEquals(1, count(states, ServiceManagerData.State.STATE_INITIALIZING));
    }

    @Test
    public void initAppliesTheConfiguredNumberRules() throws Exception {
        // Sets CountryCode 44 and IntDialPrefixes 00 in the WCL/UTILS section.
        String config = "<wap-provisioningdoc version=\"1.1\"><characteristic type=\"WCL\"><characteristic type=\"UTILS\">"
                + "<parm name=\"CountryCode\" value=\"44\"/><parm name=\"IntDialPrefixes\" value=\"00\"/>"
                + "</characteristic></characteristic></wap-provisioningdoc>";
        // Written before init, which the test expects to load it from this path.
        try (FileOutputStream out = new FileOutputStream(FileStore.fullpath(COMLib.getInitConfiguration().getLocalConfigFilePath()))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        final List<ServiceManagerData.InitResult> results = new ArrayList<>();

        ServiceManagerAPI.init(new ServiceManagerAPI.InitCallback() {
            @Override
            public void onInit(ServiceManagerData.InitResult result) {
                results.add(result);
            }
        });
        idle();

        // get(0) throws if onInit did not run within idle().
        assertEquals(ServiceManagerData.InitResult.INIT_SUCCESS, results.get(0));
        assertEquals("44", PhoneNumberUtils.getDefaultCountryCode());
        // With country code 44, the national form 07700900123 matches +4407700900123, keeping its
        // leading 0.
        assertTrue(URIUtils.compare(new URI("tel:07700900123"), new URI("tel:+4407700900123")));
        // Dropping the 00 prefix from 004407700900123 leaves 4407700900123, the digits of
        // +4407700900123.
        assertTrue(URIUtils.compare(new URI("tel:004407700900123"), new URI("tel:+4407700900123")));
    }

    private static int count(List<ServiceManagerData.State> states, ServiceManagerData.State state) {
        int n = 0;
        for (ServiceManagerData.State s : states) {
            if (s == state) {
                n++;
            }
        }
        return n;
    }
}
