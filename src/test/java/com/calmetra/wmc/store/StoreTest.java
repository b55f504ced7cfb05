package com.calmetra.wmc.store;

import static com.calmetra.wmc.media.MediaSteps.back;
import static com.calmetra.wmc.media.MediaSteps.openStore;
import static com.calmetra.wmc.media.MediaSteps.rowsOf;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import com.android.vending.billing.BillingStandIn;
import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import it.fastweb.tryllo.R;

/** The sticker store from Settings: catalogue, details, buy and restore (install, update, uninstall: StoreUpdateTest). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void tearDown() {
        StubServer.clearOverrides();
    }

    /** The catalogue lists the served packages with their prices; a package's details show it. */
    @Test
    public void catalogueAndPackageDetails() throws Exception {
        assertEquals(3, rowsOf(openStore()));
        assertNotNull(Host.find("0.99"));

        tap("Premium");
        assertNotNull(Host.find("By Local stickers"));
        assertNotNull(Host.find("Two stickers for sale."));
        assertNotNull(Host.find("Buy"));
        assertEquals(2, ((GridView) Host.top().findViewById(R.id.grid)).getCount());
    }

    /**
     * Buying ends unpaid; a purchase recorded elsewhere is not restored from My purchases,
     * since the app holds no billing key to verify its signature (the purchase check stays in force).
     */
    @Test
    public void buyEndsUnpaidAndRestoreKeepsThePurchaseCheck() throws Exception {
        openStore();
        tap("Premium");
        tap("Buy");
        assertNotNull(Host.find("The package could not be installed. Please try again later."));
        tap("Dismiss");
        assertNotNull(Host.find("Buy"));
        BillingStandIn.getInstance().setPurchase("premium", "c2lnbmF0dXJl");
        back();
        myPurchases();
        tap("Restore my purchases");
        waitFor(() -> Host.find("Restore my purchases") != null && Host.find("Restore my purchases").isEnabled());
        assertEquals(0, rowsOf(Host.top()));
        assertNull(Host.find("Premium"));
    }

    /** A served package whose file does not close with package is left out; the catalogue lists the others. */
    @Test
    public void packageFileWithAnotherRootIsLeftOut() throws Exception {
        String served = new String(Files.readAllBytes(new File("stubs/server/store/packages/animals/package.xml").toPath()), "UTF-8");
        StubServer.put("/store/packages/animals/package.xml", served.replace("package>", "stickers-package>"));
        assertEquals(2, rowsOf(openStore()));
        assertNull(Host.find("Animals"));
    }

    private static void myPurchases() {
        tap("Store");
        tap("My purchases");
    }
}
