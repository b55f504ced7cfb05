package com.calmetra.wmc.myprofile;

import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tap;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tapAction;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static com.calmetra.wmc.contacts.ContactsTestSupport.typeInRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;
import com.dortatra.wcl.PresenceAPI;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My profile (More > My profile): the names and the photo are kept by the app, the alias is
 * published by the engine's presence.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileManagerTest {

    /** The picture the profile's avatar shows. */
    private static Bitmap avatar() {
        return ((BitmapDrawable) ((ImageView) Host.top().findViewById(R.id.avatar_image_view)).getDrawable()).getBitmap();
    }

    /** Names and a camera photo saved in My profile are there when it opens again; the alias is published. */
    @Test
    public void savedProfileIsKeptAndItsAliasPublished() {
        start();
        tab("More");
        tap("My profile");
        assertTrue(Host.top() instanceof ContactEditorActivity);
        Bitmap placeholder = avatar();
        type(R.id.firstName, "Marco");
        type(R.id.surname, "Rossi");
        typeInRow("Mobile", "+393331234567");
        typeInRow("Tryllo", "Marcolino");
        tap(Host.top().findViewById(R.id.avatar_image_view));
        tap("Take photo");
        tap(Host.top().findViewById(R.id.camera_take_picture_button));
        tapAction("Done");
        assertTrue(Host.top() instanceof ContactEditorActivity);
        tapAction("Done");

        assertEquals("Marcolino", PresenceAPI.getOwnPresenceData().getAlias());
        tap("My profile");
        assertEquals("Marco", ((EditText) Host.top().findViewById(R.id.firstName)).getText().toString());
        assertEquals("Rossi", ((EditText) Host.top().findViewById(R.id.surname)).getText().toString());
        assertFalse(avatar().sameAs(placeholder));
    }
}
