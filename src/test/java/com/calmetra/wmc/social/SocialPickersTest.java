package com.calmetra.wmc.social;

import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.rowsOf;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tapItem;
import static com.calmetra.wmc.media.MediaSteps.type;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.ChatMessageEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.fastweb.tryllo.R;

/** The Google Images and YouTube pickers from a chat's Share menu: searches find what is asked; the pick is sent. */
@RunWith(RobolectricTestRunner.class)
public class SocialPickersTest {

    /** Each search shows the images its words name; the one picked is sent as a file. */
    @Test
    public void googleImagesSearchFindsWhatIsAskedAndSendsThePick() throws Exception {
        openChat();
        share("Google Images");
        search(R.id.google_images_fragment_search_input, "birds", 2);
        search(R.id.google_images_fragment_search_input, "blue birds", 1);
        tapItem(R.id.google_images_fragment_grid, 0);
        assertNotNull(Host.find("Google Images 1 of 1"));
        ChatSteps.tapAction("Share");
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        assertTrue(sentFiles().get(0).getFilePath().getPath().endsWith("/images/image2.png"));
    }

    /** YouTube opens on the top videos; a search finds the one asked for, whose address is sent. */
    @Test
    public void youtubeSearchSendsThePickedVideo() throws Exception {
        openChat();
        share("YouTube video");
        assertNotNull(Host.find("Top videos"));
        assertEquals(2, rowsOf(Host.top()));
        search(R.id.input_search, "football", 1);
        tapItem(R.id.lv_youtube_results, 0);

        List<ChatMessageEntry> sent = ChatSteps.history(ChatMessageEntry.class);
        assertEquals("https://www.youtube.com/watch?v=vid00000002", sent.get(sent.size() - 1).getData().getContent());
    }

    /** Types words into the search field and presses the keyboard's search key; the results come as found. */
    private static void search(int fieldId, String words, int found) throws Exception {
        type(words);
        ((EditText) Host.top().findViewById(fieldId)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rowsOf(Host.top()) == found);
    }
}
