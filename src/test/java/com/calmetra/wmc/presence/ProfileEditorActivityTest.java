package com.calmetra.wmc.presence;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.stub.Engine;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.presence.ui.ProfileEditorActivity;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The my profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorActivityTest {

    @Before
    public void setUp() {
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        Engine.get().msisdn = "+391111111";
    }

    /** The job: the name typed on the profile screen is published when the user leaves it. */
    @Test
    public void typedAliasIsPublishedOnLeaving() {
        ActivityController<ProfileEditorActivity> controller = Robolectric.buildActivity(ProfileEditorActivity.class).setup();
        ContactsTestSupport.settle();

        ((EditText) controller.get().findViewById(R.id.et_alias)).setText("Marco");
        controller.pause();
        ContactsTestSupport.settle();

        assertEquals("Marco", PresenceAPI.getOwnPresenceData().getAlias());
    }
}
