package com.calmetra.wmc.calls.cb;

import android.util.Pair;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AsyncSettingKey;
import com.dortatra.wcl.api.settings.SettingsAPI;

/**
 * Interface used to define the protocol of the supplementary services manager
 */
public interface ISupplementaryServicesManager {

    /**
     * Method used to add a forward value into the forward values array when a settings forward value is requested
     */
    void addForwardValue(String accountId, Pair<Boolean, URI> pair);

    /**
     * Method used to get the forward value from the forward values array
     */
    Pair<Boolean, URI> getForwardValue(String accountId);

    /**
     * Method used to get a supplementary service setting
     *
     * @param accountId          accountId
     * @param key                key
     * @param GetSettingCallback GetSettingCallback
     * @param param1             param1
     */
    <T, Param1> void getValue(String accountId, AsyncSettingKey<T, Param1, Void> key, SettingsAPI.GetAsyncSettingCallback<T>
            GetSettingCallback, Param1 param1);

    /**
     * Method used to get a supplementary service setting
     *
     * @param accountId          accountId
     * @param key                key
     * @param GetSettingCallback GetSettingCallback
     */
    <T> void getValue(String accountId, AsyncSettingKey<T, Void, Void> key, SettingsAPI.GetAsyncSettingCallback<T> GetSettingCallback);

    /**
     * Method used to set a supplementary service setting
     *
     * @param accountId          accountId
     * @param key                key
     * @param SetSettingCallback SetSettingCallback
     * @param param1             param1
     * @param value              value
     */
    <T, Param1> void setValue(String accountId, AsyncSettingKey<T, Param1, Void> key, SettingsAPI.SetAsyncSettingCallback
            SetSettingCallback, Param1 param1, T value);

    /**
     * Method used to set a supplementary service setting
     *
     * @param accountId          accountId
     * @param key                key
     * @param SetSettingCallback SetSettingCallback
     * @param value              value
     */
    <T> void setValue(String accountId, AsyncSettingKey<T, Void, Void> key, SettingsAPI.SetAsyncSettingCallback SetSettingCallback,
            T value);

    /**
     * Check current operation called asynchronous settings
     *
     * @return true if setting is still loading
     */
    boolean areSettingsLoading();

    /**
     * Clear array fields values
     */
    void clearValues();

}
