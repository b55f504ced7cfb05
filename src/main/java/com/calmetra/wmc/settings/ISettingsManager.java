package com.calmetra.wmc.settings;

import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.exception.InvalidSettingException;
import com.calmetra.wmc.settings.exception.SettingNotFoundException;

import java.util.List;

/**
 * Settings are addressed either by screenId or by sequence id, which is the setting's position in
 * the settings list.
 */
public interface ISettingsManager {

    /**
     * Searches for the position of the setting with the screenId provided.
     *
     * @param screenId
     * @return int return the position of the setting in the array list
     */
    public int getSettingSequenceId(final String screenId);

    /**
     * Gets the setting at the provided position.
     *
     * @param sequenceId
     * @return BaseSetting the setting object
     */
    public BaseSetting getSettingBySequenceId(final int sequenceId);

    /**
     * Gets the Setting with the screenId provided.
     *
     * @param screenId
     * @return the setting object
     */
    public BaseSetting getSetting(final String screenId);

    /**
     * Initialize all the required parameters so that the binding process to proceed normally.
     *
     * @param screenId
     * @throws java.lang.IllegalArgumentException
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     * @throws com.calmetra.wmc.settings.exception.InvalidSettingException
     */
    public void bindSetting(final String screenId) throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    /**
     * Update the setting from the screenId with the data of the providerSetting.
     *
     * @param screenId
     * @param providerSetting
     * @throws java.lang.IllegalArgumentException
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     * @throws com.calmetra.wmc.settings.exception.InvalidSettingException
     */
    public void updateSetting(final String screenId, final SettingsManagerImpl.ISettingProvider providerSetting)
            throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    /**
     * Get the list of settings available for the screenId provided.
     *
     * @param screenId
     * @return The settings available for the screenId provided
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     * @throws com.calmetra.wmc.settings.exception.InvalidSettingException
     */
    public List<BaseSetting> getSettingsAvailable(final String screenId) throws SettingNotFoundException, InvalidSettingException;

    /**
     * Set a readyListener for the setting created.
     *
     * @param screenId
     * @param readyListener
     * @throws IllegalArgumentException
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     * @throws com.calmetra.wmc.settings.exception.InvalidSettingException
     */
    public void setListener(final String screenId, final SettingListener readyListener)
            throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    /**
     * Get the value in the settings file to update the list setting object.
     *
     * @param screenId
     * @return the value of an {@link java.lang.Integer}
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     */
    public int getListDefaultValue(String screenId)
            throws SettingNotFoundException;

    /**
     * Get the value in the settings file to update the toggle setting object.
     *
     * @param screenId
     * @return the default toggle state
     * @throws com.calmetra.wmc.settings.exception.SettingNotFoundException
     */
    public boolean getToggleDefaultValue(String screenId)
            throws SettingNotFoundException;

    /**
     * Obtains if the setting is considered available
     *
     * @param screenId
     * @return true if the setting is available, false if the setting is not available or does not exist
     */
    public boolean isSettingAvailable(String screenId);

    /**
     * Check if the setting is the top level setting of the hierarchy
     *
     * @param screenId
     * @return true if the setting is a top level setting, false otherwise
     */
    public boolean isTopSetting(String screenId);

    /**
     * Supplies the list that sequence ids index into; ids obtained before a new list is set may
     * point at different settings.
     */
    public void setSettings(List<BaseSetting> settings);

    /**
     * Whether the settings are ready; subscribeSettingsReady is the way to be told when that
     * changes.
     */
    public boolean isReady();

    /**
     * Each listener subscribed here should be removed with unsubscribeSettingsReady once it no
     * longer needs updates.
     */
    public void subscribeSettingsReady(SettingsManager.ISettingsStateListener listener);

    public void unsubscribeSettingsReady(SettingsManager.ISettingsStateListener listener);
}
