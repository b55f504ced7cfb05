package com.calmetra.wmc.debugtools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class ManualConfigurationActivityTest {

    private int configBroadcasts(Application app) {
        String action = IntentCreator.Config.setConfigAction().getAction();
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The job: the manual configuration screen shows its pages and applies a changed configuration on leaving. */
    @Test
    public void changedConfigurationIsAppliedOnLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ManualConfigurationActivity> controller = Robolectric.buildActivity(ManualConfigurationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.configurations_pager);
        assertEquals(2, pager.getAdapter().getCount());

        controller.pause().resume();
        assertEquals(0, configBroadcasts(app));

        controller.get().setConfigChanged(true);
        controller.pause();
        assertTrue(configBroadcasts(app) >= 1);
    }
}
