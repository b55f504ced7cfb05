package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.message;
import static com.calmetra.wmc.chats.ChatSteps.send;
import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Telephony;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * SMS and MMS from the start: the app became the default SMS app at the start; Carla has no RCS,
 * Anna has. Chats with Carla go as SMS and MMS; a chat with Anna can switch to SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsFallbackTest {

    private static final URI CARLA = new URI("tel:+393333333");

    private static final String BANNER = "Tap here to make this app your default SMS app";

    @Before
    public void contacts() {
        Host.addContact("Carla Verdi", "+393333333");
        ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.pictureOnDevice("beach.png");
    }

    /** Until the app is the default SMS app the Recent list shows a banner; tapping it asks the system, and once accepted it goes. */
    @Test
    public void bannerAsksToBeTheDefaultSmsApp() {
        ChatSteps.start(false);
        int asked = Host.startedElsewhere().size();
        tap(BANNER);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, Host.startedElsewhere().get(asked).getAction());
        assertNull(Host.find(BANNER));
    }

    /** An SMS from a contact without RCS opens as an SMS chat, and the replies go as SMS; a blank one does not. */
    @Test
    public void smsIsAnsweredBySms() {
        ChatSteps.start();
        assertNull(Host.find(BANNER));
        Network.incomingChatMessage(new URI("sms:+393333333"), "are you coming?");
        ChatSteps.settle();
        tap("Carla Verdi");
        send("on my way");
        ChatMessage sms = message("on my way");
        assertEquals(ChatMessage.Tech.TECH_XMS, sms.getTech());
        assertEquals("sms", sms.getPeer().getScheme());
        send("see you");
        assertEquals(ChatMessage.Tech.TECH_XMS, message("see you").getTech());
        ChatSteps.sendBlank();
    }

    /** A picture to a contact without RCS goes as an MMS whose one part the app reads back, then shows. */
    @Test
    public void pictureGoesAsAnMms() {
        ChatSteps.start();
        Network.incomingChatMessage(new URI("sms:+393333333"), "send me the photo");
        ChatSteps.settle();
        tap("Carla Verdi");
        ChatSteps.tapAction("Share");
        tap("Image file");
        tap("Pictures");
        ChatSteps.tap(((ViewGroup) Host.top().findViewById(R.id.grid_view)).getChildAt(0));
        ChatSteps.tap(Host.top().findViewById(R.id.btn_path_select));

        FileTransferInfo mms = ChatSteps.history(FileTransferEntry.class).get(0).getData();
        assertEquals(FileTransferInfo.Tech.FT_TECH_XMS, mms.getTech());
        GenericPdu pdu = MmsConverter.fileToPdu(RuntimeEnvironment.getApplication(), FileStore.fullpath(mms.getFilePath()));
        assertEquals(1, new MmsPartParser((SendReq) pdu, mms.getId(), false).getParts().size());
        assertTrue(Network.fileTransferCompleted(mms.getId()));
        ChatSteps.settle();
        ImageView shown = (ImageView) ((ViewGroup) Host.top().findViewById(R.id.mmsBody)).getChildAt(0);
        assertNotNull(shown.getDrawable());
    }

    /** An incoming MMS is downloaded and shows its picture and subject; one with a text part shows its text. */
    @Test
    public void incomingMmsShowsItsPictureAndSubject() {
        ChatSteps.start();
        FileTransferInfo mms = Network.incomingMms(CARLA, "Holiday", "sea.png", "image/png", ChatSteps.pictureOnDevice("sea.png"));
        ChatSteps.settle();
        tap("Carla Verdi");
        assertTrue(Network.fileTransferCompleted(mms.getId()));
        ChatSteps.settle();
        assertNotNull(Host.find("Holiday"));
        ImageView shown = (ImageView) ((ViewGroup) Host.top().findViewById(R.id.mmsBody)).getChildAt(0);
        assertNotNull(shown.getDrawable());
        FileTransferInfo text = Network.incomingMms(CARLA, "Note", "note.txt", "text/plain", "see you at the beach".getBytes());
        assertTrue(Network.fileTransferCompleted(text.getId()));
        ChatSteps.settle();
        assertNotNull(Host.find("see you at the beach"));
    }

    /** A chat with an RCS contact switches to SMS from the menu, and then sends SMS. */
    @Test
    public void chatSwitchesToSms() {
        ChatSteps.start();
        Network.incomingChatMessage(new URI("tel:+391234567"), "hi");
        ChatSteps.settle();
        tap("Anna Rossi");
        ChatSteps.menu("Switch to SMS");
        send("by sms");
        assertEquals(ChatMessage.Tech.TECH_XMS, message("by sms").getTech());
    }
}
