/*
 * Robolectric tests that draw sketches from a chat and check the sent picture by its pixels. One
 * test draws on a plain colour; the other draws on a gallery picture. The tap helper item() finds
 * rows in toolbox lists, and stroke() fakes a finger drag on the canvas. Both tests wait for the
 * chat activity to come back before reading sentFiles(), because the sketch is saved and sent
 * after Done.
 */
package com.calmetra.wmc.sketch.ui;

import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.pictureOnThePhone;
import static com.calmetra.wmc.media.MediaSteps.rowsOf;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.tapItem;
import static com.calmetra.wmc.media.MediaSteps.tapRow;
import static com.calmetra.wmc.media.MediaSteps.type;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SketchActivityTest {

    /**
     * From a chat, a sketch on a yellow background: a brush stroke, a text balloon, a
     * sticker and a photo filter; Done saves it and the chat sends the picture.
     */
    @Test
    public void sketchIsDrawnSavedAndSent() throws Exception {
        openChat();
        share("Sketch");
        tap("Plain colour");
        // Row 1 is the second entry of the plain colour list; the yellow count below relies on
        // that row giving the yellow background.
        tapRow(1);
        Activity sketch = Host.top();

        ChatSteps.tap(sketch.findViewById(R.id.sketchTabBrush));
        stroke(sketch.findViewById(R.id.sketchview), 60, 60, 120, 110);
        ChatSteps.tap(sketch.findViewById(R.id.sketchTabType));
        // Each toolbox tab is opened before its list is used, since item() reads children that the
        // shown toolbox holds.
        ChatSteps.tap(item(sketch, R.id.toolbox_balloon, R.id.listview, 0));
        type("Hello Anna");
        ChatSteps.tap(sketch.findViewById(R.id.sketchTabStamps));
        ChatSteps.tap(item(sketch, R.id.toolbox_stamps, R.id.horizontalListView, 0));
        ChatSteps.tap(item(sketch, R.id.toolbox_stamp_objects, R.id.horizontalListView, 0));
        ChatSteps.tap(sketch.findViewById(R.id.sketchTabFilter));
        tap("Sepia");
        ChatSteps.tapAction("Done");
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        assertEquals(1, sentFiles().size());
        // The sent file is decoded from disk, so the checks see what was saved, not what the view
        // showed.
        Bitmap sent = BitmapFactory.decodeFile(sentFiles().get(0).getFilePath().getPath());
        int yellow = 0;
        int dark = 0;
        for (int x = 0; x < sent.getWidth(); x++) {
            for (int y = 0; y < sent.getHeight(); y++) {
                int p = sent.getPixel(x, y);
                // Both thresholds are loose bands rather than exact colours, so the sepia filter
                // and compression can shift the tones without failing the test.
                yellow += Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 120 ? 1 : 0;
                dark += Color.red(p) < 60 && Color.green(p) < 60 && Color.blue(p) < 60 ? 1 : 0;
            }
        }
        // More than half the pixels must stay yellow; a 100 by 100 picture needs over 5000.
        assertTrue(yellow > sent.getWidth() * sent.getHeight() / 2);
        // At least one near-black pixel shows that the stroke or the text reached the saved
        // picture.
        assertTrue(dark > 0);
    }

    /** A sketch on a picture from the phone: it opens on the picked picture, and Done sends the sketch. */
    @Test
    public void sketchOnAPictureFromThePhoneIsSent() throws Exception {
        File sea = pictureOnThePhone("Pictures/sea.png", Color.BLUE);
        openChat();
        share("Sketch");
        tap("Choose from the gallery");
        // The gallery must list exactly one album, the Pictures folder made above, before it is
        // tapped.
        waitFor(() -> rowsOf(Host.top()) == 1);
        tap("Pictures");
        tapItem(R.id.grid_view, 0);
        assertTrue(Host.top() instanceof SketchActivity);
        ChatSteps.tapAction("Done");
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        // A different path shows that Done saved a new file instead of sending the picked picture.
        assertNotEquals(sea.getPath(), sentFiles().get(0).getFilePath().getPath());
        Bitmap sent = BitmapFactory.decodeFile(sentFiles().get(0).getFilePath().getPath());
        int middle = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        // The middle pixel must still be blue, so the sketch kept the picked picture as its
        // background.
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60);
    }

    /** The item at position of the horizontal list listId in the sketch's toolbox toolboxId. */
    private static View item(Activity sketch, int toolboxId, int listId, int position) {
        // getChildAt counts only the list's child views currently laid out, so position is
        // relative to the first one shown.
        return ((AdapterView<?>) sketch.findViewById(toolboxId).findViewById(listId)).getChildAt(position);
    }

    /** A finger draws a line on the view from (x1, y1) to (x2, y2). */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        // Every event shares the down time t, and the event times advance 20 ms per move, so the
        // view sees one gesture. For (60,60) to (120,110), the four moves land at (75,72.5),
        // (90,85), (105,97.5) and (120,110).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        // Settling lets work posted by the touches finish before the next tab is tapped.
        Host.settle();
    }
}
