package com.calmetra.wmc.cloudstorage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.calmetra.wmc.cloudstorage.utils.DbxChooser;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropboxChooserTest {

    /** The job: the chooser is asked for direct links with the app's key; its answer gives the link, size and thumbnail. */
    @Test
    public void chooserIsAskedForADirectLinkAndItsAnswerRead() {
        Engine.get().config.put("/application/serviceproviderext/dropboxapi/key", "app-key-from-config");
        ConfigurationCache.INSTANCE.onConfigChangedEvent(ConfigAPI.getConfiguration(), false);

        Intent chooser = IntentCreator.CloudStorage.shareFromDropboxFileBrowser();
        assertEquals("com.dropbox.android.intent.action.GET_DIRECT", chooser.getAction());
        assertEquals("app-key-from-config", chooser.getStringExtra("EXTRA_APP_KEY"));

        // what the Dropbox app hands back for the picked file
        Bundle thumbnails = new Bundle();
        thumbnails.putParcelable("64x64", Uri.parse("https://dl.example/thumb64.png"));
        thumbnails.putParcelable("200x200", Uri.parse("https://dl.example/thumb200.png"));
        Bundle picked = new Bundle();
        picked.putParcelable("uri", Uri.parse("https://dl.example/report.pdf"));
        picked.putString("name", "report.pdf");
        picked.putLong("bytes", 2048L);
        picked.putBundle("thumbnails", thumbnails);
        Intent answer = new Intent().putExtra("EXTRA_CHOOSER_RESULTS", new Parcelable[]{picked});

        DbxChooser.Result result = new DbxChooser.Result(answer);
        assertEquals(Uri.parse("https://dl.example/report.pdf"), result.getLink());
        assertEquals(2048L, result.getSize());
        assertEquals(Uri.parse("https://dl.example/thumb200.png"), DropboxManager.getInstance().getThumbnailLink(result));
    }
}
