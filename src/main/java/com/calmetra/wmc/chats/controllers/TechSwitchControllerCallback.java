package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ChatMessage;

/**
 * onTechnologyChanged and allowTechSwitch arrive on the activity's UI thread.
 * isTechnologyChangeAllowed runs on the caller's thread while the controller's lock is held.
 */
public interface TechSwitchControllerCallback {
    /**
     * Notify that the technology used by this controller changed
     *
     * @param technology  the tech to be used
     * @param flagsHolder the flags holder
     */
    void onTechnologyChanged(ChatMessage.Tech technology, int flagsHolder);

    /**
     * Method called to know whether is allowed to change the technology
     *
     * @param technology  the tech to be changed to
     * @param flagsHolder the flags holder
     * @return true if you can change to the requested tech, false otherwise
     */
    boolean isTechnologyChangeAllowed(ChatMessage.Tech technology, int flagsHolder);

    /**
     * Allow or disallow the switching between technologies
     *
     * @param allow true to allow, false to disallow
     */
    void allowTechSwitch(boolean allow);

    /**
     * Gets the Activity associated with this view
     *
     * @return The associated activity
     */
    FragmentActivity getActivity();
}
