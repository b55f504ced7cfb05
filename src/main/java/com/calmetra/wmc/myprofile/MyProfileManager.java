/*
 * Lazily creates one shared IMyProfileManager, backed by MyProfileManagerImpl, and returns it on
 * every call.
 */
package com.calmetra.wmc.myprofile;

/**
 * MyProfile manager.
 */
public class MyProfileManager {

    private static IMyProfileManager sInstance = null;

    public static IMyProfileManager getInstance() {
        // The first call builds the instance, and later calls reuse it.
        if (sInstance == null)
            sInstance = new MyProfileManagerImpl();

        return sInstance;
    }
}
