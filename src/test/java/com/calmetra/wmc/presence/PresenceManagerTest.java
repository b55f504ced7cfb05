/*
 * Each test drives the app through Host and ChatSteps while the Network stub plays the peer side,
 * then reads the result from the views on screen or from PresenceAPI. The first test publishes a
 * peer's alias and picture before any chat from that peer and checks what the resulting Recent row
 * shows. The second reaches the profile editor from a group's participant list and then checks the
 * published data, and the editor again.
 */
package com.calmetra.wmc.presence;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.presence.ui.ProfileEditorActivity;
import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * Presence: the alias a peer publishes names it where the app has no contact for it; the user's
 * own alias and photo, edited in the profile editor, are published.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    private static final String ZED = "+393339998877";

    /** A chat from a peer without a contact shows the peer's published alias, not its number, and its published picture. */
    @Test
    public void peersAliasAndPictureNameItsChat() throws Exception {
        start();
        // The picture is written to a real file so that its path can be handed to the stub as the
        // peer's published picture.
        File picture = new File(Host.top().getFilesDir(), "zed.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The solid red fill lets the check below pick out this picture by one pixel among every
        // other image on screen.
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Presence is published before the message arrives, so the new chat's row can take its
        // name and picture from it.
        Network.peerPresence(ZED, "Zed", picture.getPath());
        Network.incomingChatMessage(new URI(ZED), "hi");
        // Settling runs the app's pending work so both events are on screen before anything is
        // read.
        Host.settle();

        // Passing shown() as the message prints every shown text when the check fails.
        assertTrue(shown().toString(), shown().contains("Zed"));
        assertFalse(shown().toString(), shown().contains(ZED));
        // Host.find walks the whole window for a view matching the test; any ImageView holding a
        // bitmap counts.
        assertNotNull("Zed's picture on his Recent row", Host.find(Host.top().getWindow().getDecorView(), view -> {
            Bitmap shown = view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() : null;
            // Only the centre pixel is read, (32, 32) for a 64x64 copy. Scaling keeps a solid red
            // fill red, so this holds at any drawn size.
            return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.RED;
        }));
    }

    /** The user's own row in a group's participants opens the profile editor; alias and camera photo are published on back. */
    @Test
    public void ownProfileEditedFromAGroupIsPublished() {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.start();
        Network.incomingGroupChat(anna, "Trip", ChatSteps.rcsContact("Ben Bianchi", "+397654321"));
        ChatSteps.settle();
        ChatSteps.tap("Trip");
        ChatSteps.menu("Participants");
        ChatSteps.tap("Me");
        assertTrue(Host.top() instanceof ProfileEditorActivity);
        // The editor's picture is captured before editing so the last check can prove that the
        // photo changed.
        Bitmap placeholder = photo();
        ((EditText) Host.top().findViewById(R.id.et_alias)).setText("Marcolino");
        // Tapping the photo offers sources; the camera screen's own button then takes the picture.
        ChatSteps.tap(Host.top().findViewById(R.id.iv_profile_photo));
        ChatSteps.tap("Take photo");
        ChatSteps.tap(Host.top().findViewById(R.id.camera_take_picture_button));
        ChatSteps.tapAction("Done");
        ChatSteps.back();

        // Read from PresenceAPI rather than the screen, this checks what was published, not what
        // was typed.
        PresenceData own = PresenceAPI.getOwnPresenceData();
        assertEquals("Marcolino", own.getAlias());
        // decodeFile gives null for a path that is not a decodable image, so this proves a real
        // picture was stored.
        assertNotNull(BitmapFactory.decodeFile(own.getPicture().getPath()));
        // Back has returned to the participants list, where the user's row now reads by the new
        // alias and reopens the editor.
        ChatSteps.tap("Marcolino");
        assertEquals("Marcolino", ((EditText) Host.top().findViewById(R.id.et_alias)).getText().toString());
        // sameAs compares pixels, so an equal-looking placeholder would fail here.
        assertFalse(photo().sameAs(placeholder));
    }

    /** The picture the profile editor shows. */
    private static Bitmap photo() {
        // The casts throw unless the editor is on top and its photo view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) Host.top().findViewById(R.id.iv_profile_photo)).getDrawable()).getBitmap();
    }
}
