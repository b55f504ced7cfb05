package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.longPress;
import static com.calmetra.wmc.calls.CallsTestSupport.shown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.tapAction;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import it.fastweb.tryllo.R;

/** Call composer: a subject, an urgent mark, a photo and a place sent before the call, and those a caller sends shown to the callee. */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    /** From the call log the user composes an urgent call to Anna with a photo and a place; Bruno's shows on his incoming call. */
    @Test
    public void composedCallsBothWays() throws Exception {
        start();
        answerCallFrom(ANNA);
        click(R.id.terminate_call_action);
        Host.click("Calls");
        longPress(R.id.calllog_list, "Anna Verdi");
        Host.click("Call composer");
        ((EditText) Host.top().findViewById(R.id.call_composer_edittext)).setText("Dinner tonight?");
        click(R.id.call_composer_urgent_button);
        click(R.id.call_composer_add_photo);
        Host.click("Take photo");
        click(R.id.camera_take_picture_button);
        tapAction("Done");
        click(R.id.call_composer_add_location);
        tapAction("Share");
        // The user waits until the place's map shows (it loads in the background)
        for (int i = 0; i < 50 && !(((ImageView) Host.top().findViewById(R.id.call_composer_image_location)).getDrawable()
                instanceof BitmapDrawable); i++) {
            Host.settle();
        }
        click(R.id.call_composer_voice_call_button);
        assertEquals("Anna Verdi", text(R.id.tv_name));
        assertEquals("Urgent call", text(R.id.ingoing_call_status));
        CallComposerData sent = Network.callComposerSentTo(ANNA).get(0);
        assertEquals("Dinner tonight?", sent.getSubject());
        assertEquals(CallComposerData.CallImportance.IMPORTANT, sent.getImportance());
        assertTrue(sent.hasBackgroundFileId());
        assertEquals(45.4642, sent.getLocation().getLatitude(), 1e-4);
        Network.peerRejects(ANNA);
        Host.settle();

        Network.incomingCallComposer(BRUNO, "Lunch?", true, new GeoURI(45.4702, 9.1797), picture());
        Network.incomingCall(BRUNO, false);
        Host.settle();
        assertEquals("Bruno Neri", text(R.id.tv_name));
        assertEquals("Urgent call", text(R.id.ingoing_call_status));
        assertEquals("Lunch?", text(R.id.tvCallComposerSubject));
        assertTrue(shown(R.id.ivCallComposerLocation));
        // Bruno's place: its map and the address the device's geocoder gives for its coordinates
        assertNotNull(((ImageView) Host.top().findViewById(R.id.ivCallComposerLocation)).getDrawable());
        assertEquals("Castello Sforzesco, Milano, Italy", text(R.id.tvCallComposerLocationInfo));
        Drawable photo = ((ImageView) Host.top().findViewById(R.id.ivCallComposerPhotoBg)).getDrawable();
        assertTrue(((LayerDrawable) photo).getDrawable(1) instanceof BitmapDrawable);
    }

    /** The picture Bruno's phone sends with his call (a file the network hands over). */
    private static String picture() throws Exception {
        File picture = new File(Host.top().getCacheDir(), "bruno.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture.getAbsolutePath();
    }
}
