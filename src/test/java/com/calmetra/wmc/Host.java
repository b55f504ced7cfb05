package com.calmetra.wmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calmetra.device.DeviceContactsProvider;
import com.calmetra.device.DeviceContentHandlers;
import com.calmetra.device.DeviceGeocoder;
import com.calmetra.device.DeviceMediaStore;
import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.welcomewizard.WelcomeWizardActivity;
import com.calmetra.wmc.whatsnew.WhatsNewActivity;
import com.dortatra.wcl.stub.Network;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.maps.PlacesWebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The host's part, one place for the start and the tests: what a device, its user and the system
 * give the app. Robolectric calls {@link #onSetupApplicationState()} (registered in
 * META-INF/services) before it creates WmcApplication: the device's contacts provider and mounted
 * storage are there from boot. {@link #prepare()} gives the rest as a user holds the device
 * (permissions granted, Wi-Fi, cameras, overlays, a location fix, the stand-in servers).
 * {@link #start()} launches the app from the launcher and does the user's part up to the home
 * screen; {@link #settle()} plays the system:
 * it runs the main looper, draws the screen, runs the services the app starts, starts each
 * activity the app asks for in order, and returns to the one below when the top one finishes,
 * with its result; it moves the window focus as a device does (see {@link #focusChanged}). Other apps
 * answer as their users do: the system's prompt to make the app the default SMS app is accepted
 * (unless {@link #declinesSmsPrompt}), and {@link #answerFromElsewhere} returns a pick.
 */
public final class Host implements TestEnvironmentLifecyclePlugin {

    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    private static final List<Activity> sResultTo = new ArrayList<>();
    private static final List<Intent> sStartedElsewhere = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static DeviceContactsProvider sContacts;
    private static ActivityController<? extends Activity> sFocused;
    private static ActivityController<? extends Activity> sFirstFrame;
    private static int sDialogsShown;
    private static Activity sAsker;
    /** Whether the user declines the system's prompt to make the app the default SMS app (else accepts it). */
    public static boolean declinesSmsPrompt;

    @Override
    public void onSetupApplicationState() {
        sStack.clear();
        sResultTo.clear();
        sStartedElsewhere.clear();
        sServices.clear();
        sFocused = null;
        sFirstFrame = null;
        sDialogsShown = 0;
        sAsker = null;
        declinesSmsPrompt = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sContacts = new DeviceContacts();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, sContacts);
    }

    /** The Wi-Fi network the device is on. */
    public static final String WIFI = "HomeNet";

    /**
     * The device as its user holds it: every permission the app asks for granted, Wi-Fi, overlays,
     * its id (ANDROID_ID), a back and a front camera, a location fix (GPS and network, in Milan),
     * the stand-in servers, its default sounds, the Play services app and a maps app that navigates.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // a URL's content is its stream, as a device gives it (the JVM's is set once per process)
            URLConnection.setContentHandlerFactory(new DeviceContentHandlers());
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        ShadowSettings.setCanDrawOverlays(true);
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new SecureRandom().nextLong()));
        }
        cameras(app);
        servers();
        sounds(app);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
        playServices.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ComponentName navigation = new ComponentName("com.example.maps", "com.example.maps.Navigation");
        IntentFilter navigates = new IntentFilter(Intent.ACTION_VIEW);
        navigates.addCategory(Intent.CATEGORY_DEFAULT);
        navigates.addDataScheme("google.navigation");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigation);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigation, navigates);
        WifiInfo ssid = ShadowWifiInfo.newInstance();
        shadowOf(ssid).setSSID(WIFI);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ssid);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(45.4642);
            fix.setLongitude(9.1900);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(location).setProviderEnabled(provider, true);
            shadowOf(location).setLastKnownLocation(provider, fix);
        }
    }

    /**
     * The stand-in servers on this machine, with the settings pointing at them: the store's
     * catalogue (StubServer: the operator provisions its address), the Google Images and YouTube
     * searches and the Places service (their https addresses routed to the stand-ins), and this
     * machine's port 80 that the app's modules name (survey, feedback, login's configuration
     * server) routed to StubServer, which serves the operator's login there at /config. The
     * device's geocoder knows the same places as the Places service (their town and country).
     */
    private static void servers() {
        try {
            StubServer.start();
            StubServer.routeHttpsHere();
            StubServer.routeLocalHttpHere();
            StubServer.handle("/config", Network.loginHandler());
            PlacesWebService.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PlacesWebService.clearPlaces();
        DeviceGeocoder.clearPlaces();
        Object[][] places = {{"Duomo di Milano", 45.4641, 9.1919}, {"Galleria Vittorio Emanuele II", 45.4659, 9.1900},
                {"Castello Sforzesco", 45.4705, 9.1793}};
        for (Object[] place : places) {
            PlacesWebService.addPlace((String) place[0], (double) place[1], (double) place[2]);
            DeviceGeocoder.addPlace((String) place[0], "Milano", "IT", (double) place[1], (double) place[2]);
        }
        Network.operatorConfig(StubServer.STORE_CATALOGUE_URL_KEY, StubServer.storeCatalogueUrl());
    }

    /**
     * The device's media store with its sounds in it, each one playable: two ringtones, two
     * notification sounds and an alarm; the first of each kind is the device's default one.
     */
    private static void sounds(Application app) {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        Object[][] sounds = {{"Harbour Bells", RingtoneManager.TYPE_RINGTONE, 4000}, {"Old Phone", RingtoneManager.TYPE_RINGTONE, 3000},
                {"Soft Chime", RingtoneManager.TYPE_NOTIFICATION, 800}, {"Pebble", RingtoneManager.TYPE_NOTIFICATION, 600},
                {"Morning Birds", RingtoneManager.TYPE_ALARM, 5000}};
        for (Object[] sound : sounds) {
            int type = (int) sound[1];
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, (String) sound[0]);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
            values.put(MediaStore.Audio.Media.DATA, "/system/media/audio/" + sound[0].toString().replace(" ", "") + ".ogg");
            values.put(MediaStore.Audio.Media.DURATION, (int) sound[2]);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.MediaInfo plays = new ShadowMediaPlayer.MediaInfo((int) sound[2], 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), plays);
            if (RingtoneManager.getActualDefaultRingtoneUri(app, type) == null) {
                RingtoneManager.setActualDefaultRingtoneUri(app, type, uri);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)), plays);
            }
        }
    }

    /** What the system's sound picker hands back (see {@link #answerFromElsewhere}) when the user picks the device's sound titled title. */
    public static Intent soundPicked(String title) {
        try (Cursor sound = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[] {title}, null)) {
            if (!sound.moveToFirst()) {
                throw new AssertionError("the device has no sound \"" + title + "\"");
            }
            return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, sound.getLong(0)));
        }
    }

    /** A back camera (id 0) and a front camera (id 1), each recording low, 480p and 720p video. */
    private static void cameras(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            int[][] qualities = {{CamcorderProfile.QUALITY_LOW, 176, 144}, {CamcorderProfile.QUALITY_480P, 720, 480},
                    {CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_HIGH, 1280, 720}};
            for (int[] q : qualities) {
                ShadowCamcorderProfile.addProfile(id, q[0], ShadowCamcorderProfile.createProfile(30, q[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, q[1] * q[2] * 4, 30, q[1], q[2],
                        MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
            }
        }
    }

    /**
     * Launches the app from the launcher and does the user's part where the app waits for the
     * user (the phone number, the one-time code the network sent, the welcome wizard and What's
     * new skipped) until the home screen settles; Wi-Fi calling on the home network put off. Returns the activity on screen.
     */
    public static Activity start() {
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int turn = 0; turn < 10 && !(top() instanceof TabNavActivity); turn++) {
            if (!userTurn(top())) {
                break;
            }
            settle();
        }
        wifiCallingPutOff();
        return top();
    }

    /** Starts intent as the system does for a launcher or a notification, and settles. */
    public static Activity launch(Intent intent) {
        push(intent, null);
        return settle();
    }

    /** The activity on screen. */
    public static Activity top() {
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /** The intents the app sent to other apps (choosers, the dialer, a browser...), oldest first. */
    public static List<Intent> startedElsewhere() {
        return sStartedElsewhere;
    }

    /** The other app the app last started (a gallery, a picker...) answers the activity that asked with data (RESULT_OK); settles. */
    public static Activity answerFromElsewhere(Intent data) {
        shadowOf(sAsker).receiveResult(sStartedElsewhere.get(sStartedElsewhere.size() - 1), Activity.RESULT_OK, data);
        return settle();
    }

    /** Adds a contact to the device as the system contacts app would. */
    public static long addContact(String name, String number) {
        try {
            return DeviceContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), name, number);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the visible view in the activity on screen (or its dialog) that shows text (a list's row: its item), and settles. */
    public static Activity click(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("nothing on screen reads \"" + text + "\"");
        }
        return click(view);
    }

    /**
     * Clicks the view, or the nearest clickable one holding it (a list's row: its item), and settles.
     * Fails where the view is not on screen, as a finger can't reach it.
     */
    public static Activity click(View view) {
        shown(view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return settle();
            }
            view = (View) view.getParent();
        }
        view.performClick();
        return settle();
    }

    /**
     * The user's finger at the view's centre: down, held for holdMillis of the main looper's time,
     * and up. With no hold the main looper does not run in between: the app's background threads
     * move the shared clock, and a hold the clock stretches past the long-press timeout would be a
     * long press. Does not settle.
     */
    public static void touch(View view, long holdMillis) {
        shown(view);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, Math.max(SystemClock.uptimeMillis(), down + 50), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Fails the test where the view is not shown on screen (hidden, or 0 wide or high), or where a
     * dialog on screen covers it (the screen behind, or an older dialog): a finger can't reach it.
     */
    private static void shown(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not on screen: " + view);
        }
        Dialog dialog = dialogOnScreen();
        View root = view.getRootView();
        if (dialog != null && root != dialog.getWindow().getDecorView()
                && (root == top().getWindow().getDecorView() || ShadowDialog.getShownDialogs().stream()
                        .anyMatch(other -> other.getWindow().getDecorView() == root))) {
            View title = find(dialog.getWindow().getDecorView(), shown -> shown instanceof TextView && ((TextView) shown).length() > 0);
            throw new AssertionError("under a dialog" + (title == null ? "" : " reading \"" + ((TextView) title).getText() + "\"") + ": " + view);
        }
    }

    /** The dialog on screen: the latest shown that still shows, over the activity on screen that opened it (or over any); or null. */
    public static Dialog dialogOnScreen() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity owner = owner(shown.get(i));
            if (shown.get(i).isShowing() && (owner == null || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The activity that opened the dialog; or null. */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * The user's finger drawn across the view through its centre, by dx and dy, in ten moves 10 ms
     * of the main looper's time apart, and lifted (a list scrolls, a pager turns). Does not settle.
     */
    public static void swipe(View view, float dx, float dy) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + (view.getWidth() - dx) / 2f;
        float y = at[1] + (view.getHeight() - dy) / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The visible view in the dialog on screen, or else (with none) the activity on screen, that shows text; or null. */
    public static View find(String text) {
        Dialog dialog = dialogOnScreen();
        if (dialog != null) {
            return find(dialog.getWindow().getDecorView(), text);
        }
        return top() == null ? null : find(top().getWindow().getDecorView(), text);
    }

    /** The visible view under view (itself included) that shows text; or null. */
    public static View find(View view, String text) {
        return find(view, reads(text));
    }

    /** Whether a view shows text. */
    public static Predicate<View> reads(String text) {
        return view -> view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    /** The first visible view under view (itself included, depth first) that which accepts; or null. */
    public static View find(View view, Predicate<View> which) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (which.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the system until the app is quiet: runs the main looper (and a few seconds of its
     * delayed work), lets background threads run, draws the screen where it changed (as the
     * display does each frame), starts the activities the app asked for in the order it asked,
     * drops the ones that finished (the top one returns to the one below, with its result),
     * moves the window focus where the system would ({@link #focusChanged}).
     * Returns the activity on screen.
     */
    public static Activity settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        for (int step = 0; step < 300 && quiet < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Activity top = top();
            draw(top == null ? null : top.getWindow().getDecorView());
            draw(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null);
            runServices(app);
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            List<Intent> forResult = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                forResult.add(next.intent);
            }
            int finished = 0;
            while (finished < sStack.size() && !sStack.get(finished).get().isFinishing()) {
                finished++;
            }
            if (!started.isEmpty()) {
                for (Intent next : started) {
                    push(next, forResult.stream().anyMatch(intent -> intent == next) ? top : null);
                }
                quiet = 0;
            } else if (finished == sStack.size() - 1) {
                pop();
                quiet = 0;
            } else if (finished < sStack.size()) {
                destroy(finished);
                quiet = 0;
            } else if (!sStack.isEmpty() && focusChanged(sStack.get(sStack.size() - 1))) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    /**
     * The window focus as the system gives it, on a change only: an activity newly on top gets it
     * at its first frame (unless a dialog it opened before was over it), before the dialogs that
     * frame opens; a dialog over the top activity takes it, and gives it back when it closes (one
     * that opened and closed between two looks took it and gave it back). Returns whether it moved.
     */
    private static boolean focusChanged(ActivityController<? extends Activity> top) {
        ActivityController<? extends Activity> next = top == sFirstFrame || !covered(top.get()) ? top : null;
        boolean dialogCame = ShadowDialog.getShownDialogs().size() != sDialogsShown;
        sFirstFrame = null;
        if (next == sFocused && (next == null || !dialogCame)) {
            return false;
        }
        if (sFocused != null && sStack.contains(sFocused)) {
            sFocused.windowFocusChanged(false);
        }
        sFocused = next;
        if (next != null) {
            next.windowFocusChanged(true);
        }
        sDialogsShown = ShadowDialog.getShownDialogs().size();
        return true;
    }

    /** Whether a dialog the activity opened shows over it. */
    private static boolean covered(Activity activity) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> owner(dialog) == activity && dialog.isShowing());
    }

    /**
     * Each of the app's own services that the app started gets the start (created first if not
     * running); each one it stopped is destroyed. Other apps' services are not here.
     */
    private static void runServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            try {
                if (!sServices.containsKey(name)) {
                    sServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.get(name).withIntent(intent).startCommand(0, sServices.size());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = intent.getComponent() == null ? null
                    : sServices.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
    }

    /**
     * The display draws a window whose views changed since its last frame, at the frame's time
     * (what scrolls or a view's animation moves on as it is drawn).
     */
    private static void draw(View window) {
        if (window != null && window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            }
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static void push(Intent intent, Activity resultTo) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            sStartedElsewhere.add(intent);
            sAsker = top();
            if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction()) && !declinesSmsPrompt && sAsker != null
                    && app.getPackageName().equals(intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME))) {
                ActivityController<? extends Activity> asker = sStack.get(sStack.size() - 1);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
                    asker.pause().resume();
                }, 1000);
            }
            return;
        }
        String name = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!sStack.isEmpty()) {
                destroy(sStack.size() - 1);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = indexOf(name);
            while (at >= 0 && sStack.size() > at + 1) {
                destroy(sStack.size() - 1);
            }
            if (at >= 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                destroy(sStack.size() - 1);
            }
        }
        Activity top = top();
        if (top != null && top.getClass().getName().equals(name)
                && (flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            sStack.get(sStack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        if (top != null) {
            sStack.get(sStack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
            sFirstFrame = covered(started.get()) ? null : started;
            sStack.add(started.visible().topActivityResumed(true));
            sResultTo.add(resultTo);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOf(String name) {
        for (int i = sStack.size() - 1; i >= 0; i--) {
            if (sStack.get(i).get().getClass().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The activity at index in the stack goes, from whatever state it is in. */
    private static void destroy(int index) {
        sResultTo.remove(index);
        sStack.remove(index).close();
    }

    /** The top activity finished: it goes, its result reaches the activity that asked, which comes back. */
    private static void pop() {
        Activity finished = top();
        Activity resultTo = sResultTo.get(sResultTo.size() - 1);
        Intent startedWith = finished.getIntent();
        destroy(sStack.size() - 1);
        if (resultTo != null && top() == resultTo) {
            shadowOf(resultTo).receiveResult(startedWith, shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        if (!sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).restart().resume();
        }
    }

    /** The user's part where the app waits for the user. Returns whether the user did anything. */
    private static boolean userTurn(Activity activity) {
        if (wifiCallingPutOff()) {
            return true;
        }
        if (activity instanceof ProvisioningActivity) {
            String code = Network.receivedOtp();
            ((TextView) activity.findViewById(R.id.input_message)).setText(code == null ? "3331234567" : code);
            click(activity.findViewById(R.id.btn_send));
            if (code == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_button));
            }
            return true;
        }
        if (activity instanceof WelcomeWizardActivity) {
            click(activity.findViewById(R.id.wizard_skip_button));
            return true;
        }
        if (activity instanceof WhatsNewActivity) {
            click(activity.findViewById(R.id.whats_new_skip));
            return true;
        }
        return false;
    }

    /** Where the app asks whether to call over the home Wi-Fi, the user answers Not now; returns whether it asked. */
    private static boolean wifiCallingPutOff() {
        Application app = RuntimeEnvironment.getApplication();
        if (find(app.getString(R.string.vowifi_knownnetworks_dialog_title)) == null) {
            return false;
        }
        click(app.getString(R.string.not_now));
        return true;
    }

    /** The device's contacts provider, attached to the app's context on its first use (it is there before the app). */
    private static final class DeviceContacts extends DeviceContactsProvider {
        private void attach() {
            if (getContext() == null) {
                ProviderInfo info = new ProviderInfo();
                info.authority = ContactsContract.AUTHORITY;
                attachInfo(ActivityThread.currentApplication(), info);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            attach();
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            attach();
            return super.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            attach();
            return super.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            attach();
            return super.update(uri, values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            attach();
            return super.delete(uri, selection, selectionArgs);
        }
    }
}
