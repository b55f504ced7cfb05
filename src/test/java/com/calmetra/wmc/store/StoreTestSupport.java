package com.calmetra.wmc.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import org.robolectric.RuntimeEnvironment;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.stub.Engine;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Points the app at the store server on this machine and waits for the store's background work. */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /**
     * Starts the store server, names it in the operator's configuration and waits for its packages.
     * The store manager is a process-wide singleton that outlives a test's device state, so each
     * test starts with a new one.
     */
    public static void loadCatalogue() throws Exception {
        Field instance = StoreManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app's preferences are also process-wide here: no package installed yet
        Preferences.setInstalledPackages(new HashMap<String, Integer>());
        Preferences.setRecentStickers("");
        // a fresh engine, enabled, with the app's permissions granted, as after the app's start
        Engine.get().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ShadowServiceManagerAPI.setState(ServiceManagerData.State.STATE_ENABLED);
        PlatformService.getInstance();
        StubServer.start();
        BillingStandIn.getInstance().reset();
        settle();
        Engine.get().config.put(StubServer.STORE_CATALOGUE_URL_KEY, StubServer.storeCatalogueUrl());
        ConfigurationCache.INSTANCE.onConfigChangedEvent(ConfigAPI.getConfiguration(), false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !StoreManager.getInstance().isLoading();
            }
        });
        // the first catalogue load only reads what is on the device; the next one goes online
        refresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (StoreManager.getInstance().getPackageById("animals") != null
                        && StoreManager.getInstance().getPackageById("premium") != null) {
                    return true;
                }
                // a load that ended before the online one started: pull to refresh again
                if (!StoreManager.getInstance().isLoading()) {
                    refresh();
                }
                return false;
            }
        });
    }

    /** Asks for the catalogue again, as a pull to refresh does once the minimum interval has passed. */
    public static void refresh() {
        Preferences.setStoreLastUpdate(0);
        StoreManager.getInstance().loadProducts();
    }

    /** Installs a package and waits until it is installed. */
    public static void install(String id, IPackageOperationCallback callback) throws Exception {
        StoreManager.getInstance().installPackage(id, callback);
        waitFor(stateIs(id, BasePackage.State.INSTALLED));
    }

    public static Callable<Boolean> stateIs(final String id, final BasePackage.State state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return StoreManager.getInstance().getPackageState(id) == state;
            }
        };
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
