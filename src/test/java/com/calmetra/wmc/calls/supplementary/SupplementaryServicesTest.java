package com.calmetra.wmc.calls.supplementary;

import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;
import com.calmetra.wmc.calls.CallsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplementary services: a call forwarding rule set through the app's manager is what the
 * network then reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplementaryServicesTest {

    private static final String FORWARD_BUSY = "settings_call_forwarding_voice_status_busy";

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        SupplementaryServicesManager.getInstance().clearValues();
    }

    /** The job: forwarding voice calls when busy is set, then read back. */
    @Test
    public void forwardingRuleIsSetAndReadBack() {
        final List<Pair<Boolean, URI>> read = new ArrayList<>();
        SupplementaryServicesManager.getInstance().setValue(FORWARD_BUSY, Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY,
                new SettingsAPI.SetAsyncSettingCallback() {
                    @Override
                    public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse response) {
                    }
                }, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO, new Pair<>(true, new URI("+390000001")));
        settle();
        assertFalse(SupplementaryServicesManager.getInstance().areSettingsLoading());

        SupplementaryServicesManager.getInstance().getValue(FORWARD_BUSY, Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY,
                new SettingsAPI.GetAsyncSettingCallback<Pair<Boolean, URI>>() {
                    @Override
                    public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse response, Pair<Boolean, URI> value) {
                        read.add(value);
                    }
                }, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO);
        settle();
        assertEquals(1, read.size());
        assertTrue(read.get(0).first);
        assertEquals("+390000001", read.get(0).second.getUsername());
    }
}
