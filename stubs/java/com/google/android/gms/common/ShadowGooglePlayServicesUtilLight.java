package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/*
 * Outside-code stand-in: the Google Play services app's availability answer, as a Robolectric
 * shadow (registered in robolectric.properties). The served library looks the Play services
 * package up on the device and checks its signature against Google's keys, which no package on
 * this machine can carry; this answers from the package alone: at the asked version or newer,
 * SUCCESS; older, SERVICE_VERSION_UPDATE_REQUIRED; not installed, SERVICE_MISSING.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.versionCode >= minVersion ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
