/*
 * Hosts a set of overlay views keyed by integer id inside a foreground service that is driven by
 * intents. The static create, show, hide and destroy helpers send startService intents whose
 * action and "id" extra onStartCommand routes to the private methods of the same names, which look
 * up or build views in mOverlays. onStartCommand also accepts an "update" action carrying a "data"
 * extra. Subclasses supply each view through build(id) and customise the foreground notification
 * through buildNotification. The service stops itself when its last overlay is destroyed, when its
 * task is removed, or when a command arrives after onDestroy has cleared mOverlays.
 */
package com.calmetra.wmc.overlayengine;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.Serializable;

public abstract class OverlayService extends Service {

    /**
     * Maps overlay id to its view; null after onDestroy, which every private command method checks
     * before use.
     */
    public SparseArray<OverlayView> mOverlays;

    /**
     * Sends an intent to the service to create a new overlay with the specified id and data.
     */
    public static void create(@NonNull Context context, @NonNull Class<? extends OverlayService> service, int id, @Nullable Serializable data) {
        ReportManagerAPI.debug("OverlayService", "Creating a new overlay '"+service.getSimpleName()+"' with id = " + id);
        // The "data" key is put even when data is null, so onStartCommand still sees it and calls
        // update with null.
        context.startService(new Intent(context, service).setAction("create").putExtra("id", id).putExtra("data", data));
    }

    /**
     * Sends an intent to the service to show a overlay with the specified id.
     */
    public static void show(@NonNull Context context, @NonNull Class<? extends OverlayService> service, int id) {
        ReportManagerAPI.debug("OverlayService", "Showing overlay '"+service.getSimpleName()+"' with id = " + id);
        context.startService(new Intent(context, service).setAction("show").putExtra("id", id));
    }

    /**
     * Sends an intent to the service to hide a overlay with the specified id.
     */
    public static void hide(@NonNull Context context, @NonNull Class<? extends OverlayService> service, int id) {
        ReportManagerAPI.debug("OverlayService", "Hiding overlay '"+service.getSimpleName()+"' with id = " + id);
        context.startService(new Intent(context, service).setAction("hide").putExtra("id", id));
    }

    /**
     * Sends an intent to the service to destroy a overlay with the specified id.
     */
    public static void destroy(@NonNull Context context, @NonNull Class<? extends OverlayService> service, int id) {
        ReportManagerAPI.debug("OverlayService", "Destroying overlay '"+service.getSimpleName()+"' with id = " + id);
        context.startService(new Intent(context, service).setAction("destroy").putExtra("id", id));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            // An intent without an id uses -1, which then works like any other key.
            int id = intent.getIntExtra("id", -1);

            // An intent carries one action, so at most one of these branches runs; create applies
            // the optional data right after building the view.
            if ("create".equals(action)) {
                create(id);
                if (intent.hasExtra("data")) {
                    update(id, intent.getSerializableExtra("data"));
                }
            }

            if ("show".equals(action)) {
                show(id);
            }

            if ("update".equals(action)) {
                update(id, intent.getSerializableExtra("data"));
            }

            if ("destroy".equals(action)) {
                destroy(id);
            }

            if ("hide".equals(action)) {
                hide(id);
            }
        }
        // After a kill the service is recreated with a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mOverlays = new SparseArray<>();
        // From KitKat on, a minimum-priority ongoing notification is built whose tap opens this
        // app's system details settings page, and the subclass gets the preset builder to add its
        // own content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Notification notification = buildNotification(new NotificationCompat.Builder(getApplicationContext())
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" +getPackageName())), 0)))
            .build();
            startForeground(1, notification);
        } else {
            // Older versions take this branch, passing id 0 and no notification.
            startForeground(0, null);
        }
    }

    /**
     * Hook that receives the preset builder and returns the builder whose build() becomes the
     * foreground notification.
     */
    public abstract NotificationCompat.Builder buildNotification(NotificationCompat.Builder builder);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOverlays != null) {
            for (int i = 0; i < mOverlays.size(); i++) {
                // Iterates by index and looks each view up through keyAt, since SparseArray keys
                // need not be contiguous.
                mOverlays.get(mOverlays.keyAt(i)).destroy();
            }
        }
        stopForeground(true);
        // A null map marks the service as torn down; later commands then call stopSelf instead of
        // touching views.
        mOverlays = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOverlays != null) {
            for (int i = 0; i < mOverlays.size(); i++) {
                // Passes configuration changes such as rotation to every view so it can measure
                // and position itself again.
                mOverlays.get(mOverlays.keyAt(i)).onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app task stops the service, and onDestroy then tears down every overlay.
        stopSelf();
    }

    private OverlayView create(int id) {
        if (mOverlays == null) {
            stopSelf();
            return null;
        } else {
            // Creation is idempotent per id: an existing view is returned and build is not called
            // again.
            if (mOverlays.get(id) != null) {
                ReportManagerAPI.debug("OverlayService", "Discarded a new create because a overlay with this id already exists. id = " + id);
                return mOverlays.get(id);
            }
        }
        OverlayView view = build(id);
        mOverlays.put(id, view);
        return view;
    }

    private void destroy(int id) {
        if (mOverlays == null) {
            stopSelf();
            return;
        } else {
            OverlayView overlay = mOverlays.get(id);
            if (overlay != null) {
                overlay.destroy();
            }
            // Removing an absent id does nothing; when the map empties the service stops, so after
            // creating ids 1 and 2, destroying 1 keeps it running and destroying 2 stops it.
            mOverlays.remove(id);
            if (mOverlays.size() == 0) {
                stopSelf();
            }
        }
    }

    private void show(int id) {
        if (mOverlays == null) {
            stopSelf();
        } else {
            // Showing an unknown id builds it first, without any data.
            OverlayView view = mOverlays.get(id);
            if (view == null) {
                view = create(id);
            }

            if (view != null) {
                view.show();
            }
        }
    }

    private void hide(int id) {
        if (mOverlays == null) {
            stopSelf();
        } else {
            // Hide and update on an unknown id are ignored, so update data for it is dropped.
            OverlayView view = mOverlays.get(id);
            if (view != null) {
                view.hide();
            }
        }
    }

    private void update(int id, Serializable data) {
        if (mOverlays == null) {
            stopSelf();
        } else {
            OverlayView view = mOverlays.get(id);
            if (view != null) {
                view.update(data);
            }
        }
    }

    /**
     * Subclasses return the view to store under the given id.
     */
    public abstract OverlayView build(int id);
}
