package com.calmetra.wmc.welcomewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import it.fastweb.tryllo.R;

/**
 * The welcome wizard: the pages of welcomewizard/config.json, skipped or finished, shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        // The pages shown are kept in preferences that outlive a test.
        Preferences.setWelcomeWizardPagesShown(new HashSet<String>());
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The job: the wizard shows its pages; skipping ends it and records it as shown. */
    @Test
    public void wizardShowsItsPagesAndSkippingEndsIt() {
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        settle();

        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView skip = (TextView) wizard.findViewById(R.id.wizard_skip_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.start_now_button).getVisibility());

        skip.performClick();
        settle();

        assertTrue(wizard.isFinishing());
        assertTrue(Preferences.hasWizardBeenShown(wizard));
        assertEquals(new HashSet<>(Arrays.asList("welcome", "chat")), Preferences.getWelcomeWizardPagesShown());
    }

    /** The last page offers "start now" instead of "skip". */
    @Test
    public void lastPageOffersStartNow() {
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        settle();

        ((ViewPager) wizard.findViewById(R.id.pager)).setCurrentItem(1);
        settle();

        assertEquals(View.VISIBLE, wizard.findViewById(R.id.start_now_button).getVisibility());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.wizard_skip_button).getVisibility());
    }

    /** A page that may not be shown again is left out once it was shown. */
    @Test
    public void pageAlreadyShownIsLeftOut() {
        Preferences.setWelcomeWizardPagesShown(new HashSet<>(Arrays.asList("welcome")));

        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        settle();

        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        // The only page left is the last one
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.start_now_button).getVisibility());
    }
}
