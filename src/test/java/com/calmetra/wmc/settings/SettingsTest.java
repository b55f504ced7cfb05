package com.calmetra.wmc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.widget.CheckBox;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.utils.Utils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import it.fastweb.tryllo.R;

/**
 * Settings from the More tab: the tree of app_config.xml with the actions of SettingsInitializer,
 * each value read and written through the engine's settings; about; chat background.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A toggle changed on screen goes to the engine and reads back when the group is opened again. */
    @Test
    public void toggleIsWrittenToTheEngineAndReadBack() {
        Host.start();
        ShellSteps.openSettings("Messaging");
        CheckBox toggle = (CheckBox) ShellSteps.checkBox("Send read reports");
        boolean before = toggle.isChecked();

        Host.click(toggle);

        assertEquals(!before, Engine.get().settings.get("appsettings/sendimdisplaynotificationenabled"));
        Host.top().onBackPressed();
        Host.settle();
        ShellSteps.tap("Messaging");
        assertEquals(!before, ((CheckBox) ShellSteps.checkBox("Send read reports")).isChecked());
    }

    /** Calls: call waiting and a forwarding status with its target go to the engine and read back from it. */
    @Test
    public void callWaitingAndForwardingAreKeptByTheEngine() {
        Host.start();
        ShellSteps.openSettings("Calls");
        CheckBox waiting = (CheckBox) ShellSteps.checkBox("Call waiting");
        boolean waitingBefore = waiting.isChecked();
        Host.click(waiting);
        assertEquals(!waitingBefore, Engine.get().settings.get("appsettings/callwaitingenable"));

        // Turning forwarding on asks for its target first
        Host.click(ShellSteps.checkBox("Forward all voice calls"));
        ShellSteps.typeInDialog("+393339876543");
        Host.click("Save");

        @SuppressWarnings("unchecked")
        Pair<Boolean, URI> forwarding = (Pair<Boolean, URI>) Engine.get().settings
                .get("suppservices/callforwarding/unconditional/FW_MEDIA_TYPE_AUDIO");
        assertEquals(Boolean.TRUE, forwarding.first);
        assertEquals("+393339876543", forwarding.second.getUsername());

        Host.top().onBackPressed();
        Host.settle();
        ShellSteps.tap("Calls");
        assertTrue(((CheckBox) ShellSteps.checkBox("Forward all voice calls")).isChecked());
        assertNotNull(ShellSteps.scrollTo("+393339876543"));
    }

    /** Calls: Make calls with is among the call settings; the app picked there reads under it. */
    @Test
    public void makeCallsWithIsAmongTheCallSettings() {
        Host.start();
        ShellSteps.openSettings("Calls", "Make calls with");
        Host.click("Phone app");

        assertNull(Host.dialogOnScreen());
        assertNotNull(ShellSteps.scrollTo("Phone app"));
    }

    /** The tree comes from the config: its groups, a disabled setting never offered, and the about screen. */
    @Test
    public void treeComesFromTheAppConfigWithAbout() {
        Host.start();
        ShellSteps.openSettings("More");
        assertNull(Host.find("Service status"));

        Activity about = ShellSteps.tap("About");

        assertNotNull(Host.find(about.getString(R.string.app_name)));
        String version = ((android.widget.TextView) about.findViewById(R.id.tv_about_version)).getText().toString();
        assertTrue(version, version.contains(Utils.getAppVersionName()));
    }

    /** A picture chosen in the gallery for the default background is stored as the chats' background. */
    @Test
    public void chosenPictureBecomesTheChatBackground() throws Exception {
        Host.start();
        ShellSteps.openSettings("Appearance", "Chat background");

        Host.click("Choose a picture");
        File picture = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.answerFromElsewhere(new Intent().setData(Uri.fromFile(picture)));

        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat_backgrounds/default_background");
        assertTrue(stored.exists() && stored.length() > 0);
    }
}
