/*
 * Wraps resource, view and build queries behind single static calls. Colour and drawable lookups
 * use the theme of the activity that BaseActivity reports as current, and fall back to the
 * application context's theme when there is none. The ABI getters read the platform's
 * supported-ABI list in its preference order.
 */
package com.calmetra.wmc.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;

/**
 * Calls whose form depends on the platform version.
 */
public final class CompatibilityUtils {

    private CompatibilityUtils() {
    }

    public static boolean hasMinimumSdk(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** The colour of the resource, resolved with the current screen's theme. */
    public static int getColor(int colorRes) {
        // With no current activity, the application context and its theme are used for the lookup.
        BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            return activity.getResources().getColor(colorRes, activity.getTheme());
        }
        return WmcApplication.getContext().getResources().getColor(colorRes, WmcApplication.getContext().getTheme());
    }

    /** The drawable of the resource, resolved with the current screen's theme. */
    public static Drawable getDrawable(int drawableRes) {
        BaseActivity activity = BaseActivity.getCurrentActivity();
        if (activity != null) {
            return activity.getResources().getDrawable(drawableRes, activity.getTheme());
        }
        return WmcApplication.getContext().getResources().getDrawable(drawableRes, WmcApplication.getContext().getTheme());
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                    ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Removing a listener from an observer that is no longer alive throws, so this is checked
        // first; a null observer is ignored.
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    public static String getCpuAbi() {
        // The first entry is the preferred ABI, and an empty list gives an empty string.
        // getCpuAbi2 returns the second entry in the same way.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getCpuAbi2() {
        return Build.SUPPORTED_ABIS.length > 1 ? Build.SUPPORTED_ABIS[1] : "";
    }
}
