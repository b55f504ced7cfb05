package com.calmetra.wmc.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dortatra.wcl.stub.Engine;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.utils.PermissionUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Test helper of the contacts part: a fresh engine, and the part's managers built again on it
 * (static state outlives a test in Robolectric, while the engine forgets its subscribers).
 */
public final class ContactsTestSupport {

    private ContactsTestSupport() {
    }

    /** The permissions the app asks for at start, and the contacts ones, as the user granted them. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    public static void freshEngine() {
        Engine.get().reset();
        for (Class<?> manager : new Class<?>[]{CapabilitiesManager.class, BlackListManager.class,
                PresenceManager.class, MyProfileManager.class, FastContactsDiscoveryManager.class, ContactManager.class}) {
            try {
                Field field = manager.getDeclaredField("sInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper (engine events, posted UI work) and lets background work finish. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
