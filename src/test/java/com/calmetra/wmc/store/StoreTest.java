package com.calmetra.wmc.store;

import static com.calmetra.wmc.store.StoreTestSupport.install;
import static com.calmetra.wmc.store.StoreTestSupport.settle;
import static com.calmetra.wmc.store.StoreTestSupport.stateIs;
import static com.calmetra.wmc.store.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;
import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.cb.IRestorePurchasesStateListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.store.ui.StoreActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.filestore.FileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private StoreActivity mActivity;

    /** The app's billing key pair: the public half goes in the app's metadata, the private half signs a test's purchase. */
    private static KeyPair sKeys;

    @Before
    public void setUp() throws Exception {
        if (sKeys == null) {
            sKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("com.calmetra.wmc.store.PUBLIC_KEY_BASE64",
                Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        StoreTestSupport.loadCatalogue();
        mActivity = Robolectric.buildActivity(StoreActivity.class,
                IntentCreator.Store.openStore(RuntimeEnvironment.getApplication())).setup().get();
    }

    @After
    public void tearDown() {
        StubServer.clearOverrides();
    }

    /** The job: the catalogue shows; a free package installs with its stickers and uninstalls. */
    @Test
    public void freePackageInstallsAndUninstalls() throws Exception {
        settle();
        ListView list = (ListView) mActivity.findViewById(R.id.store_list);
        assertTrue(list.getAdapter().getCount() >= 2);

        final Result result = new Result();
        install("animals", result);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.finished;
            }
        });
        StickerPackage installed = (StickerPackage) StoreManager.getInstance().getPackageById("animals");
        assertEquals(2, installed.getStickers().size());
        assertTrue(FileStore.exists(StoreUtils.getFilePathForUrl("animals", installed.getStickers().get(0).getUrl(), false)));

        StoreManager.getInstance().uninstallPackage("animals");
        waitFor(stateIs("animals", BasePackage.State.IDLE));
        assertFalse(Preferences.getInstalledPackages().containsKey("animals"));
    }

    /** Nothing can be paid here: buying the paid package ends unpaid and it stays uninstalled. */
    @Test
    public void paidPackagePurchaseIsRefusedUnpaid() throws Exception {
        Result result = new Result();
        StoreManager.getInstance().buyPackage(mActivity, "premium", result);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.failed;
            }
        });
        assertEquals(BasePackage.State.IDLE, StoreManager.getInstance().getPackageState("premium"));
        assertFalse(Preferences.getInstalledPackages().containsKey("premium"));
    }

    /** A purchase whose signature does not check out against the app's key is not restored. */
    @Test
    public void restoreIgnoresUnverifiedPurchase() throws Exception {
        // right product and payload, but not signed with the app's key
        BillingStandIn.getInstance().setPurchase("premium", "{\"productId\":\"premium\",\"purchaseToken\":\"t1\",\"developerPayload\":\""
                + Utils.md5(PlatformService.getIMEI()) + "\"}", "bm90LWEtc2lnbmF0dXJl");
        final List<Boolean> restoring = new CopyOnWriteArrayList<>();
        StoreManager.getInstance().subscribeRestorePurchasesStateEvents(new IRestorePurchasesStateListener() {
            @Override
            public void onRestoreStateChanged(boolean aRestoring) {
                restoring.add(aRestoring);
            }
        });
        StoreManager.getInstance().restorePurchases(new Result());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return restoring.contains(false);
            }
        });
        settle();
        assertEquals(BasePackage.State.IDLE, StoreManager.getInstance().getPackageState("premium"));
    }

    /** A purchase signed with the app's key, set by the test, is restored: the paid package installs. */
    @Test
    public void restoreInstallsASignedPurchase() throws Exception {
        String data = "{\"productId\":\"premium\",\"purchaseToken\":\"t2\",\"developerPayload\":\""
                + Utils.md5(PlatformService.getIMEI()) + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sKeys.getPrivate());
        signer.update(data.getBytes());
        BillingStandIn.getInstance().setPurchase("premium", data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        StoreManager.getInstance().restorePurchases(new Result());
        waitFor(stateIs("premium", BasePackage.State.INSTALLED));
    }

    /** A newer version in the catalogue is offered as an update and installs over the old one. */
    @Test
    public void installedPackageUpdatesToTheNewVersion() throws Exception {
        install("animals", new Result());

        StubServer.put("/store/catalogue.xml", read("store/catalogue.xml").replaceFirst("<version>1</version>", "<version>2</version>"));
        StubServer.put("/store/packages/animals/package.xml", read("store/packages/animals/package.xml").replace("<version>1</version>", "<version>2</version>"));
        StoreTestSupport.refresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StoreManager.getInstance().isUpdateAvailable("animals");
            }
        });

        StoreManager.getInstance().updatePackage("animals", new Result());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Integer version = Preferences.getInstalledPackages().get("animals");
                return version != null && version == 2;
            }
        });
        assertEquals(BasePackage.State.INSTALLED, StoreManager.getInstance().getPackageState("animals"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server", path).toPath()), "UTF-8");
    }

    static class Result implements IPackageOperationCallback {
        volatile boolean finished;
        volatile boolean failed;

        @Override
        public void onOperationFinished() {
            finished = true;
        }

        @Override
        public void onOperationCanceled() {
        }

        @Override
        public void onOperationFailed() {
            failed = true;
        }
    }
}
