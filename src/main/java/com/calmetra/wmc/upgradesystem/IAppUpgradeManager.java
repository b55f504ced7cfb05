package com.calmetra.wmc.upgradesystem;

public interface IAppUpgradeManager {

    /**
     * Applies the stored upgrade state to the master switch and clears expired state.
     */
    void initializeApplication();

    /**
     * Notifies the user that an update for the application is available.
     */
    void showUpdateDialog();

    /**
     * Get the Upgrade object instance.
     *
     * @return the Upgrade object.
     */
    AppUpgradeManager.UpgradeObject getUpgradeObject();

    void onActivityStart();
}
