package com.calmetra.wmc.stickers.ui;

import static com.calmetra.wmc.media.MediaSteps.back;
import static com.calmetra.wmc.media.MediaSteps.installFromChat;
import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.FileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import it.fastweb.tryllo.R;

/** Stickers in a chat: the packages list, the store reached from it, the picker, the recent stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    /** A sticker of a package installed by its store row's Free button is sent; it comes back among the recent ones. */
    @Test
    public void pickedStickerIsSentAndKeptAmongTheRecent() throws Exception {
        openChat();
        share("Sticker");
        assertNotNull(Host.find("No stickers yet: get more from the store"));
        back();
        installFromChat("Animals");
        tap("Animals");
        tapItem(R.id.sticker_grid, 1);

        assertTrue(Host.top() instanceof SingleChatActivity);
        FileTransferInfo sent = sentFiles().get(0);
        // the installed file goes, as a sticker
        assertTrue(sent.getFilePath().getPath(), new File(sent.getFilePath().getPath()).isFile());
        assertTrue(sent.getFilePath().getPath().endsWith("/Store/Packages/animals/two.png"));
        assertEquals("basic-sticker", sent.getFileType().getSubtype());

        share("Sticker");
        tapItem(R.id.listViewRecentStickers, 0);
        assertEquals(2, sentFiles().size());
        assertEquals(sent.getFilePath().getPath(), sentFiles().get(1).getFilePath().getPath());
    }
}
