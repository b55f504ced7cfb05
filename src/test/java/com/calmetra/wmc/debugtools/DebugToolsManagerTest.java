package com.calmetra.wmc.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsManagerTest {

    /** The job: the app's logs are collected and zipped for sending. */
    @Test
    public void logsAreCollectedAndZipped() throws Exception {
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        logs.mkdirs();
        FileWriter writer = new FileWriter(new File(logs, "app.log"));
        writer.write("a log line\n");
        writer.close();

        IDebugToolsManager manager = new DebugToolsManagerImpl();
        DebugToolsOperationResult result = manager.getFilesToCompress();

        assertEquals(DebugToolsOperationResult.OperationResult.SUCCESS, result.getCurrentOperationResult());
        boolean logCopied = false;
        for (String file : result.getFilesList()) {
            logCopied |= file.endsWith("app.log");
        }
        assertTrue(logCopied);

        Uri zip = manager.getZipInfoToEmail(result.getFilesList());
        assertNotNull(zip);
        assertTrue(new File(zip.getPath()).length() > 0);
    }
}
