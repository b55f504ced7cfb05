/*
 * Drives the chat's Share flow to the Dropbox chooser and checks the intent sent out to it, then
 * feeds back a canned chooser result and checks that the file transfer the chat starts uses the
 * returned link and size.
 */
package com.calmetra.wmc.cloudstorage;

import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.FileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropboxChooserTest {

    /**
     * Share, Dropbox: the Dropbox app is asked for a direct link with the app's key; the
     * file the user picks there is sent from its link.
     */
    @Test
    public void fileChosenInDropboxIsSent() throws Exception {
        openChat();
        share("Dropbox");
        List<Intent> elsewhere = Host.startedElsewhere();
        // The chooser is the most recent intent started outside the app, so it is taken from the
        // end of that list right after share.
        Intent chooser = elsewhere.get(elsewhere.size() - 1);
        assertEquals("com.dropbox.android.intent.action.GET_DIRECT", chooser.getAction());
        assertEquals("tryllo-dropbox-app-key", chooser.getStringExtra("EXTRA_APP_KEY"));

        // what the Dropbox app hands back for the picked file
        Bundle thumbnails = new Bundle();
        thumbnails.putParcelable("200x200", Uri.parse("https://dl.dropboxusercontent.com/s/holiday_thumb.png"));
        Bundle picked = new Bundle();
        picked.putParcelable("uri", Uri.parse("https://dl.dropboxusercontent.com/s/holiday.png"));
        picked.putString("name", "holiday.png");
        picked.putLong("bytes", 157L);
        picked.putBundle("thumbnails", thumbnails);
        // One picked file goes back wrapped in a Parcelable array under the results extra; its uri
        // and bytes entries are what the checks below expect to see again.
        Host.answerFromElsewhere(new Intent().putExtra("EXTRA_CHOOSER_RESULTS", new Parcelable[]{picked}));

        // The first sent file is the picked one: its path comes from the uri entry and its size
        // from the bytes entry, 157.
        FileTransferInfo sent = sentFiles().get(0);
        assertEquals("https://dl.dropboxusercontent.com/s/holiday.png", sent.getFilePath().getPath());
        assertEquals(157L, sent.getFileSize());
    }
}
