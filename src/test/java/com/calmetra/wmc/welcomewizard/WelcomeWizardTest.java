package com.calmetra.wmc.welcomewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * The welcome wizard: the pages of welcomewizard/config.json after the first launch's
 * provisioning, and again from Settings > More (the Others group) without the pages that may show only once.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {

    /** At first launch the wizard shows its pages; the last one offers "Start now", which ends it. */
    @Test
    public void firstLaunchShowsTheWizardPages() {
        Activity wizard = ShellSteps.launchAsNewUser();
        assertTrue(wizard instanceof WelcomeWizardActivity);
        assertNotNull(Host.find("Welcome"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_skip_button).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.start_now_button).getVisibility());

        ShellSteps.swipeLeft(wizard.findViewById(R.id.pager));

        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.wizard_skip_button).getVisibility());
        Activity next = Host.click("Start now");
        assertFalse(next instanceof WelcomeWizardActivity);
    }

    /** From the settings the wizard leaves out the pages already shown that may not show again. */
    @Test
    public void settingsShowTheWizardWithoutPagesShownOnce() {
        Host.start();

        Activity wizard = ShellSteps.openSettings("More", "Show the welcome screens");

        assertTrue(wizard instanceof WelcomeWizardActivity);
        assertNotNull(Host.find("Welcome"));
        assertNull(Host.find("Chats"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.start_now_button).getVisibility());
    }
}
