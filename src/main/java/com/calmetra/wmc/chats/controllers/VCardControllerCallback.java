package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

/**
 * Gives a controller access to the hosting activity only.
 */
public interface VCardControllerCallback {
    /**
     * Returns the activity
     *
     * @return The activity
     */
    FragmentActivity getActivity();
}
