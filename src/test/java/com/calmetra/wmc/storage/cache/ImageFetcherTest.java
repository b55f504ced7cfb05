package com.calmetra.wmc.storage.cache;

import static com.calmetra.wmc.media.MediaSteps.ANNA;
import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    /**
     * The job: a photo sent in a chat shows as its preview; when the chat is drawn again (Anna
     * answers), the preview comes from the image cache: the same picture, though the file on the
     * phone has changed meanwhile.
     */
    @Test
    public void secondLoadOfAChatPictureComesFromTheCache() throws Exception {
        openChat();
        share("Photo");
        ChatSteps.tap(Host.top().findViewById(R.id.camera_take_picture_button));
        ChatSteps.tapAction("Done");
        // the camera's picture: a plain grey frame
        waitFor(() -> Host.top() instanceof SingleChatActivity && preview() != null
                && preview().getPixel(preview().getWidth() / 2, preview().getHeight() / 2) == Color.rgb(0x88, 0x88, 0x88));
        Bitmap first = preview();

        Bitmap red = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(sentFiles().get(0).getFilePath().getPath())) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Network.incomingChatMessage(new URI(ANNA), "Nice photo");
        Host.settle();
        assertSame(first, preview());
    }

    /** The picture the chat's photo balloon shows, or null. */
    private static Bitmap preview() {
        ListView chat = (ListView) Host.top().findViewById(R.id.chat_list);
        for (int i = 0; chat != null && i < chat.getChildCount(); i++) {
            View balloon = chat.getChildAt(i).findViewById(R.id.ft_preview);
            if (balloon instanceof ImageView && ((ImageView) balloon).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) balloon).getDrawable()).getBitmap();
            }
        }
        return null;
    }
}
