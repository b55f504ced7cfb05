package com.calmetra.wmc.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.stub.Engine;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import it.fastweb.tryllo.R;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.SendReq;

/** SMS/MMS: a chat switched to SMS sends SMS; a file sent over SMS goes as an MMS whose part the app reads back. */
@RunWith(RobolectricTestRunner.class)
public class SmsFallbackTest {

    private static final URI ANNA = new URI("tel:+391234567");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The job: with the chat's technology switched to SMS, the typed text goes out as an SMS. */
    @Test
    public void chatSwitchedToSmsSendsAnSms() {
        Intent intent = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), ANNA, ChatMessage.Tech.TECH_XMS, false);
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        settle();
        ((EditText) activity.findViewById(R.id.chat_input_edittext)).setText("sms please");
        activity.findViewById(R.id.btn_chat_input_send).performClick();
        settle();

        ChatMessage sms = null;
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof ChatMessageEntry) {
                sms = ((ChatMessageEntry) entry).getData();
            }
        }
        assertNotNull(sms);
        assertEquals("sms please", sms.getContent());
        assertEquals(ChatMessage.Tech.TECH_XMS, sms.getTech());
        assertEquals("sms", sms.getPeer().getScheme());
    }

    /** The job: a picture sent over SMS becomes an MMS; the app parses its PDU back into the picture part. */
    @Test
    public void pictureOverSmsGoesAsAnMmsTheAppReads() throws IOException {
        Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), ANNA)).setup();
        settle();
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        FileTransferManager.getInstance().sendFileTransfer(ANNA, new FileStorePath(picture.getAbsolutePath()),
                new MediaType("image/jpeg"), null, false, ChatMessage.Tech.TECH_XMS);
        settle();

        // the MMS parts are stored on the device's storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.calmetra.wmc.storage.StorageManager.getInstance().initializeDirectoriesToStore();
        FileTransferInfo mms = null;
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof FileTransferEntry) {
                mms = ((FileTransferEntry) entry).getData();
            }
        }
        assertNotNull(mms);
        assertEquals(FileTransferInfo.Tech.FT_TECH_XMS, mms.getTech());
        GenericPdu pdu = MmsConverter.fileToPdu(RuntimeEnvironment.getApplication(), FileStore.fullpath(mms.getFilePath()));
        assertTrue(pdu instanceof SendReq);
        MmsPartParser parts = new MmsPartParser((SendReq) pdu, mms.getId(), false);
        assertEquals(1, parts.getParts().size());
    }
}
