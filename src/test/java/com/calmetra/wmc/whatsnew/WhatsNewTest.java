package com.calmetra.wmc.whatsnew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.TabNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What's new: the pages of whats_new_config.json, shown once to a user of an earlier version
 * after the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    /** After an upgrade the new version's page is shown once, and "Start now" leads home. */
    @Test
    public void upgradedUserSeesWhatsNewOnce() {
        ShellSteps.installedVersion(0);
        Host.start();
        ShellSteps.installedVersion(1);

        Activity whatsNew = ShellSteps.relaunch();

        assertTrue(whatsNew instanceof WhatsNewActivity);
        assertNotNull(Host.find("New themes"));
        assertTrue(Host.click("Start now") instanceof TabNavActivity);
        assertFalse(ShellSteps.relaunch() instanceof WhatsNewActivity);
    }

    /** Back on that version after a downgrade, the page already shown is not shown again: the home opens. */
    @Test
    public void pageShownBeforeIsNotShownAgain() {
        ShellSteps.installedVersion(0);
        Host.start();
        ShellSteps.installedVersion(1);
        ShellSteps.relaunch();
        Host.click("Start now");
        ShellSteps.installedVersion(0);
        ShellSteps.relaunch();
        ShellSteps.installedVersion(1);

        assertTrue(ShellSteps.relaunch() instanceof TabNavActivity);
    }
}
