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
import com.calmetra.wmc.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The sticker store from Settings: catalogue, details, buy and restore (install, update, uninstall: StoreUpdateTest). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** The job: the catalogue lists the served packages with their prices; a package's details show it. */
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

    /** The jobs: buying ends unpaid; the purchase, paid elsewhere, is restored from My purchases and installs. */
    @Test
    public void restoreInstallsAPaidPurchase() throws Exception {
        buyThenRestore(true);
        waitFor(() -> rowsOf(Host.top()) == 1);
        tap("Premium");
        tap("Uninstall");
        waitFor(() -> Host.find("Buy") != null);
    }

    /** A purchase whose signature does not match the app's billing key is not restored. */
    @Test
    public void restoreSkipsAForgedPurchase() throws Exception {
        buyThenRestore(false);
        waitFor(() -> Host.find("Restore my purchases") != null && Host.find("Restore my purchases").isEnabled());
        assertEquals(0, rowsOf(Host.top()));
        assertNull(Host.find("Premium"));
    }

    /** Buys Premium (nothing can be paid here: unpaid), then the test has it paid elsewhere, signed or forged; the user restores. */
    private static void buyThenRestore(boolean signed) throws Exception {
        openStore();
        tap("Premium");
        tap("Buy");
        assertNotNull(Host.find("The package could not be installed. Please try again later."));
        tap("Dialog dismiss");
        assertNotNull(Host.find("Buy"));
        BillingStandIn.getInstance().setPurchase("premium", signed);
        back();
        myPurchases();
        tap("Restore my purchases");
    }

    private static void myPurchases() {
        tap("Store");
        tap("My purchases");
    }
}
