/*
 * Robolectric test that walks a user through a selfie sticker, from the chat to the sent file. The
 * steps run strictly in order: install the package from the chat, pick the grid's first sticker,
 * take the picture in the camera screen, edit it, then send. Each screen change is checked through
 * the activity on top before the next tap.
 */
package com.calmetra.wmc.sketch.ui;

import static com.calmetra.wmc.media.MediaSteps.installFromChat;
import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.tapItem;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.media.camera.CameraRecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SelfieStickerActivityTest {

    /**
     * A selfie sticker of a package from the store opens the front camera; the photo
     * taken is edited into the sticker's body and sent in the chat as a selfie sticker.
     */
    @Test
    public void selfieIsPutInTheStickerAndSent() throws Exception {
        openChat();
        installFromChat("Selfies");
        tap("Selfies");
        tapItem(R.id.sticker_grid, 0);
        assertTrue(Host.top() instanceof CameraRecorderActivity);
        // ShadowCamera records the id the activity passed when it opened the camera, so this pins
        // which camera was asked for, not just that one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        ChatSteps.tap(Host.top().findViewById(R.id.camera_take_picture_button));
        ChatSteps.tapAction("Edit");
        assertTrue(Host.top() instanceof SelfieStickerActivity);
        // The body drawable is read only after the "Loading" text disappears; asserting right
        // after the screen opens could see an empty view.
        waitFor(() -> Host.find("Loading") == null);
        assertNotNull(((ImageView) Host.top().findViewById(R.id.sticker_selfie_view_body)).getDrawable());

        ChatSteps.tapAction("Done");
        // Done returns to the chat asynchronously, and sentFiles() is read only once the chat
        // activity is on top again.
        waitFor(() -> Host.top() instanceof SingleChatActivity);
        assertEquals("selfie-sticker", sentFiles().get(0).getFileType().getSubtype());
    }
}
