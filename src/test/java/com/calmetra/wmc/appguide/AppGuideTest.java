package com.calmetra.wmc.appguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * App guide: a screen's guides are shown over it until each has been seen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGuideTest {

    private FragmentActivity mActivity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        mActivity = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** A screen offering the chat share guide, anchored on one of its views. */
    private AppGuideController controllerFor(final View anchor) {
        return new AppGuideController(new IAppGuideCallback() {
            @Override
            public FragmentActivity getActivity() {
                return mActivity;
            }

            @Override
            public View getAppGuideAnchorView(AppGuideValues.AppGuideType appGuideType) {
                return anchor;
            }

            @Override
            public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes() {
                return Collections.singletonList(AppGuideValues.AppGuideType.CHAT_SHARE);
            }
        }, anchor);
    }

    /** The job: an unseen guide is shown over the screen. */
    @Test
    public void unseenGuideIsShown() {
        View anchor = mActivity.findViewById(R.id.tv_about_version);
        controllerFor(anchor).resume();
        settle();

        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AppGuideScreenDialog.class.getName()));
    }

    /** A guide already seen is not shown again, and the controller gives up. */
    @Test
    public void seenGuideIsNotShownAgain() {
        Preferences.putBoolean(mActivity, AppGuideValues.AppGuideType.CHAT_SHARE.getPreferenceId(), true);
        View anchor = mActivity.findViewById(R.id.tv_about_version);
        AppGuideController controller = controllerFor(anchor);

        controller.resume();
        settle();

        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(AppGuideScreenDialog.class.getName()));
        assertTrue(controller.isDestroyed());
    }

    /** Restarting the guides from the settings makes every guide unseen again. */
    @Test
    public void restartMakesGuidesUnseen() {
        Preferences.putBoolean(mActivity, AppGuideValues.AppGuideType.CHAT_SHARE.getPreferenceId(), true);

        DialogManager.createDialog(AppGuideUtils.createRestartAppGuideDialog().build(), mActivity);
        settle();
        View ok = DialogManager.getDialog("Restart app guide").getView().findViewById(R.id.tv_positive_button);
        ok.performClick();
        settle();

        assertFalse(Preferences.getBoolean(mActivity, AppGuideValues.AppGuideType.CHAT_SHARE.getPreferenceId(), true));
    }
}
