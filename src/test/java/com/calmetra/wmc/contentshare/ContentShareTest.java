package com.calmetra.wmc.contentshare;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.shown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.tapAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import it.fastweb.tryllo.R;

/** Sharing during a call: pictures and live video, sent and received. */
@RunWith(RobolectricTestRunner.class)
public class ContentShareTest {

    /** The user shares a photo taken with the camera and live video; Anna's picture and video are accepted and shown. */
    @Test
    public void picturesAndVideoBothWays() throws Exception {
        start();
        answerCallFrom(ANNA);

        // A picture from Anna, accepted, fills the call screen
        Network.incomingImageShare(ANNA, peersPicture().getAbsolutePath());
        Host.settle();
        Host.click("Accept");
        View large = Host.top().findViewById(R.id.content_share_large_holder);
        assertTrue(large.isShown());
        Bitmap shown = ((BitmapDrawable) ((ImageView) large.findViewById(R.id.content_share_picture)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        Host.click("Stop sharing");

        // A photo taken now goes to Anna once she accepts it
        click(R.id.call_action_image_share);
        Host.click("Take a photo");
        click(R.id.camera_take_picture_button);
        tapAction("Done");
        assertTrue(Network.peerAnswersImageShare(ANNA, true));
        Host.settle();
        assertTrue(shown(R.id.content_share_large_holder));

        // Live video to Anna, then Anna's to this device
        Host.click("Stop sharing");
        click(R.id.call_action_video_share);
        Network.peerAnswersVideoShare(ANNA, true);
        Host.settle();
        assertEquals(Call.State.STATE_CONNECTED, CallEngine.get().findVideoShare(new URI(ANNA)).getState());
        Network.peerEndsVideoShare(ANNA);
        Host.settle();
        Network.incomingVideoShare(ANNA);
        Host.settle();
        Host.click("Accept");
        assertEquals(Call.State.STATE_CONNECTED, CallEngine.get().findVideoShare(new URI(ANNA)).getState());
        assertNotNull(Host.find("Stop sharing"));
    }

    /** The picture Anna's phone sends (a file the network hands over). */
    private static File peersPicture() throws Exception {
        File picture = new File(Host.top().getCacheDir(), "anna.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }
}
