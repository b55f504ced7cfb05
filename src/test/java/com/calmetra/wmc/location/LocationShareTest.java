/*
 * Sends the phone's own location from a chat and checks what arrives. The test opens a chat, goes
 * through Share to the location screen and opens the slider of nearby places. It then shares and
 * checks the last location sent: its peer, its coordinates to within 1e-4 degrees, and the width
 * of the static map picture the chat shows.
 */
package com.calmetra.wmc.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.location.ui.LocationActivity;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class LocationShareTest {

    /**
     * In a chat, Share > Location shows the map on the phone's own location with the
     * places nearby; Share sends that location, and the chat shows it with its map picture.
     */
    @Test
    public void ownLocationIsSentToTheChatWithItsMap() {
        Host.start();
        UserSteps.openChat("tel:+393471234567", "Where are you?");
        UserSteps.tapAction("Share");
        LocationActivity screen = (LocationActivity) UserSteps.tap("Location");
        // The picker is tapped first, to bring up the list that the next two lookups scroll
        // through.
        UserSteps.tap(screen.findViewById(R.id.slider_picker));
        assertNotNull(UserSteps.scrollTo("My location"));
        assertNotNull(UserSteps.scrollTo("Duomo di Milano"));

        // The action bar's Share sends the location and must return to the chat screen.
        assertTrue(UserSteps.tapAction("Share") instanceof SingleChatActivity);
        Location sent = UserSteps.lastLocation();
        assertEquals(new URI("tel:+393471234567"), sent.getPeer());
        assertEquals(45.4642, sent.getLatitude(), 1e-4);
        assertEquals(9.1900, sent.getLongitude(), 1e-4);
        ImageView map = (ImageView) Host.top().findViewById(R.id.imageStaticMap);
        assertEquals(640, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
    }
}
