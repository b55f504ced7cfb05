package com.calmetra.wmc.control;

import com.dortatra.wcl.Session;

/**
 * Interface of Control Mannager
 */
public interface IControlManager {

    /**
     * Initializes the manager
     */
    void initialize();

    /**
     * Flag to indicate the stack has to be initialized
     *
     * @return true if the stack has to be initialized, false otherwise
     */
    boolean requiresInit();

    /**
     * Flag to indicate if the Session State is REGISTERED
     *
     * @return true if the state is REGISTERED, false otherwise
     */
    boolean isRegistered();

    /**
     * @return the current session state.
     */
    Session.SessionState getSessionState();

    /**
     * Flag to indicate if the COM Library Manager is initialized
     *
     * @return true if COM Library Manager is initialized, false otherwise
     */
    boolean isComLibInitialized();

    /**
     * Method to register Session
     */
    void registerSession();

    /**
     * Method to unregister user
     */
    void unregisterSession();

    /**
     * GCM registration
     */
    void registerGoogleCloudMessaging();

    /**
     * GCM unregistration
     */
    void unregisterGoogleCloudMessaging();

    void reloadLocalConfig(String configurationFile);
}
