package com.calmetra.wmc.store;

import static com.calmetra.wmc.media.MediaSteps.back;
import static com.calmetra.wmc.media.MediaSteps.openStore;
import static com.calmetra.wmc.media.MediaSteps.rowsOf;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Install, update and uninstall. A class of its own: the app's process-wide state (its preferences,
 * the store's last update time) lives on between the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreUpdateTest {

    @After
    public void tearDown() {
        StubServer.clearOverrides();
    }

    /** A free package installs, updates to the newer version the server then offers, and uninstalls. */
    @Test
    public void freePackageInstallsUpdatesAndUninstalls() throws Exception {
        openStore();
        tap("Animals");
        tap("Install");
        waitFor(() -> Host.find("Uninstall") != null);
        back();
        tap("Store");
        tap("My purchases");
        assertEquals(1, rowsOf(Host.top()));

        StubServer.put("/store/catalogue.xml", served("store/catalogue.xml").replaceFirst("<version>1</version>", "<version>2</version>"));
        StubServer.put("/store/packages/animals/package.xml", served("store/packages/animals/package.xml")
                .replace("<version>1</version>", "<version>2</version>").replace("Two free stickers.", "Two free stickers, new look."));
        // the user leaves the store and comes back once the catalogue's minimum interval (app_config,
        // in ms; the app reads the wall clock) has passed: it asks for the catalogue again
        back();
        Thread.sleep(3_600);
        tap("Store");
        waitFor(() -> Host.find("Update") != null);
        tap("Animals");
        tap("Update");
        waitFor(() -> Host.find("Uninstall") != null);
        assertNotNull(Host.find("Two free stickers, new look."));

        tap("Uninstall");
        waitFor(() -> Host.find("Install") != null);
    }

    private static String served(String path) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server", path).toPath()), "UTF-8");
    }
}
