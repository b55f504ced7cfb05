package com.calmetra.wmc.calls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.utils.PermissionUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Test helper of the calls part: a fresh engine, registered, and the part's managers built again
 * on it (static state outlives a test in Robolectric, while the engine forgets its subscribers).
 */
public final class CallsTestSupport {

    public static final String ANNA = "+391234567";
    public static final String BRUNO = "+397654321";

    private CallsTestSupport() {
    }

    public static void freshRegisteredEngine() {
        Engine.get().reset();
        for (Class<?> manager : new Class<?>[]{CallsManager.class, ConferenceManager.class, CallsCSManager.class,
                CallsQualityManager.class, ContentShareManager.class, CapabilitiesManager.class}) {
            try {
                Field field = manager.getDeclaredField("sInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The user granted the app's permissions; the device is on Wi-Fi and registered
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        ShadowServiceManagerAPI.setState(ServiceManagerData.State.STATE_ENABLED);
        SessionAPI.setSessionState(Session.SessionState.REG_STATE_REGISTERED);
        // The managers subscribe to the engine when they are built.
        CapabilitiesManager.getInstance();
        CallsManager.getInstance();
        ConferenceManager.getInstance();
        ContentShareManager.getInstance();
        CallsQualityManager.getInstance();
        settle();
    }

    /** Runs the main looper (engine events, posted UI work) and lets background work finish. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call the engine holds with peer, or null. */
    public static Call engineCall(String peer) {
        return CallEngine.get().findCall(new URI(peer));
    }
}
