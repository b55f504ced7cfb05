package com.calmetra.wmc.myprofile;

import com.calmetra.wmc.contacts.entities.MyContact;

/**
 * Interface for the manager of MyProfile.
 */
public interface IMyProfileManager {

    /**
     * Method to set the user profile
     * @param profile the user profile
     */
    void setProfile(MyContact profile);

    /**
     * Method to get the user profile
     * @return the user profile
     */
    MyContact getProfile();
}
