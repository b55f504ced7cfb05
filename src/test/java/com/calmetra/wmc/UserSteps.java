package com.calmetra.wmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dortatra.wcl.stub.Network;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's steps the location, settings, debug-tools and VoWiFi tests share, on top of
 * {@link Host}: touches on the screen where a view is drawn, a long press, scrolling a list to a
 * row, and a screenshot.
 */
public final class UserSteps {

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static Application sServicesOf;

    /** The services running in this test's application (a new test starts a new one). */
    private static Map<String, ServiceController<? extends Service>> services() {
        if (sServicesOf != RuntimeEnvironment.getApplication()) {
            sServices.clear();
            sServicesOf = RuntimeEnvironment.getApplication();
        }
        return sServices;
    }

    private UserSteps() {
    }

    /**
     * A chat with peer, an RCS contact (chat, file transfer and location share), opened from the
     * Recent list where the peer's first message shows; its app guide touched away.
     */
    public static Activity openChat(String peer, String firstMessage) {
        Network.peerCapabilities(peer, "RCSEENABLED", "RCSIM", "RCSIM-FT", "GEOPUSH");
        Network.incomingChatMessage(new com.dortatra.wcl.URI(peer), firstMessage);
        Host.settle();
        tap(firstMessage);
        return com.calmetra.wmc.chats.ChatSteps.settle();
    }

    /** The location the engine took last (sent or received), from its history. */
    public static com.dortatra.wcl.Location lastLocation() {
        com.dortatra.wcl.Location last = null;
        for (com.dortatra.wcl.Entry entry : com.dortatra.wcl.stub.Engine.get().history()) {
            last = entry instanceof com.dortatra.wcl.LocationEntry ? ((com.dortatra.wcl.LocationEntry) entry).getData() : last;
        }
        return last;
    }

    /** Taps the visible action (an icon) tagged tag in the window on top, else on the screen's. */
    public static Activity tapAction(String tag) {
        View action = Host.find(root(), view -> tag.equals(view.getTag()));
        action = action != null ? action : Host.find(Host.top().getWindow().getDecorView(), view -> tag.equals(view.getTag()));
        if (action == null) {
            throw new AssertionError("no action " + tag + " on screen");
        }
        return tap(action);
    }

    /** Touches the screen on the middle of view (a tap), as a finger does, and settles. */
    public static Activity tap(View view) {
        Host.touch(view, 0);
        return settle();
    }

    /**
     * Host.settle, after letting the app's background work post its results: a finish() asked
     * from a worker thread reaches the activity after what that thread posted before it, as on a
     * device (Host.settle destroys a finishing activity at once).
     */
    private static Activity settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Host.settle();
    }

    /** Taps the visible view that shows text, scrolling the lists on screen to it first. */
    public static Activity tap(String text) {
        return tap(scrollTo(text));
    }

    /** The view with id in the same row as the label that shows text (the nearest enclosing one). */
    public static View beside(String text, int id) {
        View row = scrollTo(text);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** Types text into field (replacing what it held), as the keyboard does, and settles. */
    public static Activity typeInto(View field, String text) {
        ((EditText) field).setText(text);
        return Host.settle();
    }

    /** Types text into the field in the same row as the label that shows label (replacing what it held). */
    public static void type(String label, String text) {
        ViewGroup row = (ViewGroup) scrollTo(label).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof EditText) {
                typeInto(row.getChildAt(i), text);
                return;
            }
        }
        throw new AssertionError("no field beside \"" + label + "\"");
    }

    /** Holds a finger on the middle of view, moves it by dx, dy, and lifts it; then settles. */
    public static Activity longPress(View view, float dx, float dy) {
        int[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy, 0));
        touch(view, MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
        return Host.settle();
    }

    /**
     * The visible view that shows text: first in the list on screen (the latest dialog's, else the
     * activity's), scrolled from its top half a screen at a time until a row shows it; else
     * anywhere on screen.
     */
    public static View scrollTo(String text) {
        AbsListView list = (AbsListView) Host.find(root(), view -> view instanceof AbsListView);
        while (list != null && find(list, text) == null && list.canScrollVertically(-1)) {
            list.scrollListBy(-list.getHeight());
            Host.settle();
        }
        for (int page = 0; list != null && page < 40; page++) {
            View found = find(list, text);
            if (found != null && (centre(found)[1] < centre(list)[1] + list.getHeight() / 2 || !list.canScrollVertically(1))) {
                return found;
            }
            if (!list.canScrollVertically(1)) {
                break;
            }
            list.scrollListBy(list.getHeight() / 2);
            Host.settle();
        }
        View found = find(root(), text);
        found = found != null ? found : Host.find(text);
        if (found == null) {
            throw new AssertionError("nothing on screen reads \"" + text + "\"");
        }
        return found;
    }

    /**
     * A paired watch sends a message: the Play services app binds the app's wearable listener
     * service (the one the manifest declares for BIND_LISTENER) if it is not bound yet, and hands
     * the message on; then settles.
     */
    public static Activity watchSends(String path, byte[] data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        if (!services().containsKey(name)) {
            try {
                services().put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), bind).create().bind());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Host.settle();
        }
        Wearable.deliverMessage("watch", path, data);
        return settle();
    }

    /**
     * The device loses its Wi-Fi (connected false) or gets it back: the connectivity the system
     * reports changes and it broadcasts the change; then settles.
     */
    public static Activity wifi(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return settle();
    }

    /** The phone joins the Wi-Fi network named ssid: the system reports it as the connection's. */
    public static void joinWifi(String ssid) {
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
    }

    /**
     * The phone, with the app set up on it earlier (the configuration the operator sent for a
     * subscriber kept as the engine's), just restarted: nothing of the app runs.
     */
    public static void phoneRestartedWithTheAppSetUp() {
        Host.prepare();
        Network.addSubscriber("+393331234567", "secret");
        try {
            Network.sendConfiguration(Network.subscriberConfig("+393331234567", "secret"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system broadcasts intent to the app (a boot, a push message...); then settles. */
    public static Activity systemBroadcasts(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        return settle();
    }

    /** The device's clock reaches the next alarm the app set: the system sends its intent; then settles. */
    public static Activity alarmGoesOff() throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        if (alarm == null) {
            throw new AssertionError("no alarm set");
        }
        SystemClock.setCurrentTimeMillis(Math.max(alarm.getTriggerAtMs(), System.currentTimeMillis()));
        shadowOf(alarms).fireAlarm(alarm);
        return settle();
    }

    /** Saves what is on screen (the latest dialog over it included) to /tmp/user_NAME.png. */
    public static void screenshot(String name) throws IOException {
        View root = Host.top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("/tmp/user_" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The window on top: a drop-down list, else the latest dialog, else the activity on screen. */
    private static View root() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return popup != null && popup.isShowing() ? popup.getContentView().getRootView()
                : dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : Host.top().getWindow().getDecorView();
    }

    /** The visible view under view that shows text, a clickable one (a button) before others; or null. */
    private static View find(View view, String text) {
        View button = Host.find(view, Host.reads(text).and(View::isClickable));
        return button != null ? button : Host.find(view, text);
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** A touch reaches the window that view is in, through its root, as the system delivers it. */
    private static void touch(View view, MotionEvent event) {
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
