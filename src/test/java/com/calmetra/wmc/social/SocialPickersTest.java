package com.calmetra.wmc.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SocialPickersTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.routeHttpsHere();
    }

    /** The job: a Google Images search shows the images the search service answers with. */
    @Test
    public void googleImagesSearchShowsTheResults() throws Exception {
        GoogleImagesPickerActivity activity = Robolectric.buildActivity(GoogleImagesPickerActivity.class,
                IntentCreator.Social.openGoogleImagesSearch(RuntimeEnvironment.getApplication())).setup().get();
        settle();
        EditText input = (EditText) activity.findViewById(R.id.google_images_fragment_search_input);
        input.setText("colours");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final GridView grid = (GridView) activity.findViewById(R.id.google_images_fragment_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
            }
        });
        GoogleImage first = (GoogleImage) grid.getAdapter().getItem(0);
        assertTrue(first.toString(), String.valueOf(first.getImageLink()).endsWith("/images/image1.png"));
    }

    /** The job: a YouTube search lists the videos found and the picked one goes back as its watch address. */
    @Test
    public void youtubeSearchReturnsThePickedVideo() throws Exception {
        YoutubePickerActivity activity = Robolectric.buildActivity(YoutubePickerActivity.class,
                IntentCreator.Social.openYoutubeVideoSearch(RuntimeEnvironment.getApplication())).setup().get();
        settle();
        EditText input = (EditText) activity.findViewById(R.id.input_search);
        input.setText("videos");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView list = (ListView) activity.findViewById(R.id.lv_youtube_results);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://www.youtube.com/watch?v=vid00000001",
                shadowOf(activity).getResultIntent().getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_YOUTUBE_VIDEO_URL"));
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
