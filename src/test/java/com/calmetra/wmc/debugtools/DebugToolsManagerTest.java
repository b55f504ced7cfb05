/*
 * Checks that the settings row for emailing the logs hands another app a send intent whose first
 * attachment is a zip holding the engine log. The test starts the app and opens that row. It takes
 * the newest intent started elsewhere and unwraps the email intent held in its EXTRA_INTENT. It
 * then scans the zip for the entry ending in wcl.log and expects that entry to record the
 * provisioning screen's onCreate.
 */
package com.calmetra.wmc.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsManagerTest {

    /** Settings > Email logs opens the email chooser with the logs zipped and attached. */
    @Test
    public void logsAreZippedAndAttachedToAnEmail() throws Exception {
        Host.start();
        ShellSteps.openSettings("More", "Email the logs");

        List<Intent> sent = Host.startedElsewhere();
        // The newest intent is the chooser; the email, with its action and attachments, is the
        // intent wrapped inside it.
        Intent email = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        List<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String engineLog = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(attached.get(0).getPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith("wcl.log")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    zip.transferTo(text);
                    engineLog = text.toString("UTF-8");
                }
            }
        }
        assertTrue(engineLog, engineLog.contains("[APIAndroid/ProvisioningActivity] onCreate"));
    }
}
