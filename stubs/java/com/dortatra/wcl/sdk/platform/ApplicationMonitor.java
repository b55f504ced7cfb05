// Engine stand-in: whether other applications are installed, and their install and removal while
// the engine watches them.
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.dortatra.wcl.COMLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: whether other applications are installed, and their install and removal while
 * the engine watches them.
 */
public class ApplicationMonitor {

    public static final int APP_NOT_INSTALLED = 0;
    public static final int APP_INSTALLED = 1;

    private static final Map<String, BroadcastReceiver> sReceivers = new HashMap<>();

    public static int getApplicationInstallState(String packageId) {
        try {
            COMLib.getContext().getPackageManager().getPackageInfo(packageId, 0);
            return APP_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return APP_NOT_INSTALLED;
        }
    }

    public static synchronized void registerAppInstallStateReceiver(final String packageId) {
        if (sReceivers.containsKey(packageId)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null && packageId.equals(intent.getData().getSchemeSpecificPart())) {
                    PlatformService.onApplicationInstallStateChanged(packageId, getApplicationInstallState(packageId));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        COMLib.getContext().registerReceiver(receiver, filter);
        sReceivers.put(packageId, receiver);
    }

    public static synchronized void unregisterAppInstallStateReceiver(String packageId) {
        BroadcastReceiver receiver = sReceivers.remove(packageId);
        if (receiver != null) {
            COMLib.getContext().unregisterReceiver(receiver);
        }
    }
}
