package com.calmetra.wmc.storage.cache;

import static com.calmetra.wmc.media.MediaSteps.ANNA;
import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.png;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    /**
     * A photo sent in a chat shows as its preview; when the chat is drawn again (Anna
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

    /**
     * The thumbnails of Anna's two pictures, made when the chat showed them, come from the
     * disk cache when the chat is opened again: the same pictures, though the files have changed.
     */
    @Test
    public void reopenedChatsThumbnailsComeFromTheDiskCache() throws Exception {
        openChat();
        FileTransferInfo[] pictures = {Network.incomingFile(new URI(ANNA), "red.png", "image/png", png(Color.RED)),
                Network.incomingFile(new URI(ANNA), "blue.png", "image/png", png(Color.BLUE))};
        Host.settle();
        for (FileTransferInfo picture : pictures) {
            ChatSteps.tap(Host.find(Host.top().findViewById(R.id.chat_list), view -> view.getId() == R.id.chat_stub_accept_button));
            if (picture == pictures[0]) {
                ChatSteps.tap("No"); // files are not to be accepted automatically from now on
            }
            Network.fileTransferCompleted(picture.getId());
        }
        waitFor(() -> colours().equals(Arrays.asList(Color.RED, Color.BLUE)));
        ChatSteps.back();
        for (FileTransferInfo picture : pictures) {
            try (FileOutputStream out = new FileOutputStream(FileStore.fullpath(picture.getFilePath()))) {
                out.write(png(Color.GREEN));
            }
        }
        tap("Chat");
        waitFor(() -> colours().size() == 2);
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), colours());
    }

    /**
     * The phone's storage is unmounted and mounted again while Anna's chat is open; the
     * location she shares next shows its map picture.
     */
    @Test
    public void mapShowsAfterTheStorageIsMountedAgain() throws Exception {
        openChat();
        storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        Network.receiveLocation(new URI(ANNA), null, 45.4641, 9.1919, "Duomo di Milano");
        waitFor(() -> {
            View map = Host.top().findViewById(R.id.imageStaticMap);
            return map instanceof ImageView && ((ImageView) map).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) map).getDrawable()).getBitmap().getWidth() == 640;
        });
    }

    /** The system reports the storage's new state and broadcasts action (the host matches on the action). */
    private static void storage(String state, String action) {
        ShadowEnvironment.setExternalStorageState(state);
        UserSteps.systemBroadcasts(new Intent(action));
    }

    /** The colour at the middle of each picture the chat's balloons show, top first. */
    private static List<Integer> colours() {
        List<Integer> colours = new ArrayList<>();
        for (Bitmap shown : previews()) {
            colours.add(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
        return colours;
    }

    /** The picture the chat's first photo balloon shows, or null. */
    private static Bitmap preview() {
        List<Bitmap> previews = previews();
        return previews.isEmpty() ? null : previews.get(0);
    }

    /** The pictures the chat's photo balloons show, top first. */
    private static List<Bitmap> previews() {
        List<Bitmap> previews = new ArrayList<>();
        ListView chat = (ListView) Host.top().findViewById(R.id.chat_list);
        for (int i = 0; chat != null && i < chat.getChildCount(); i++) {
            View balloon = chat.getChildAt(i).findViewById(R.id.ft_preview);
            if (balloon instanceof ImageView && ((ImageView) balloon).getDrawable() instanceof BitmapDrawable) {
                previews.add(((BitmapDrawable) ((ImageView) balloon).getDrawable()).getBitmap());
            }
        }
        return previews;
    }
}
