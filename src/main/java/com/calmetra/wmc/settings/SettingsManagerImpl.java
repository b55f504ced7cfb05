package com.calmetra.wmc.settings;

import android.text.TextUtils;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.locale.LocaleManager;
import com.calmetra.wmc.locale.cb.ILocaleEventListener;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.exception.InvalidAppConfigException;
import com.calmetra.wmc.settings.exception.InvalidSettingException;
import com.calmetra.wmc.settings.exception.SettingNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manager implementation for settings
 */
public class SettingsManagerImpl implements ConfigurationCache.IConfigurationSubscriber, ILocaleEventListener, ISettingsManager {

    /**
     * The position of an ID in this list is its sequence ID. setSettings does not clear it.
     */
    private List<String> mSettingBinds = new LinkedList<>();
    private List<BaseSetting> mSettings = new LinkedList<>();
    /**
     * This map is empty until setSettings runs. After that it holds the map built by
     * buildLookupTable.
     */
    private Map<String, BaseSetting> mSettingsById = new ConcurrentHashMap<>();
    /**
     * There is one worker with an unbounded queue, so initialization runs off the caller's thread
     * and runs one at a time in submission order.
     */
    private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
    private Set<SettingsManager.ISettingsStateListener> mStateListeners = Collections.newSetFromMap(new ConcurrentHashMap<SettingsManager.ISettingsStateListener, Boolean>());
    private boolean mReady = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSettings(List<BaseSetting> settings) {
        // After this, every locale or configuration update reruns SettingsInitializer.setSettings
        // on the thread that delivers the event, not on the executor.
        LocaleManager.getInstance().subscribeLocaleEvents(this);
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
        mSettings = settings;
        // Empty groups are pruned before the lookup table is built, so their IDs never resolve
        // through getSetting.
        removeEmptyGroups(mSettings);
        // The table is replaced as a whole and covers every nesting level. Readers see either the
        // old map or the new one.
        mSettingsById = buildLookupTable(mSettings);
        // Binding happens synchronously on the caller's thread. Only value initialization is
        // deferred to the executor.
        SettingsInitializer.bindSettings();
        //Cancel any pending tasks
        mExecutor.getQueue().drainTo(new ArrayList<Runnable>());
        // The drain drops only queued runs that have not started. A run already in progress still
        // finishes, sets the ready flag and notifies listeners.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SettingsInitializer.setSettings();

                // Set only after initialization returns, and never reset by this class. A listener
                // subscribed after this point gets no callback, so callers should check isReady
                // first.
                mReady = true;
                for (SettingsManager.ISettingsStateListener listener : mStateListeners) {
                    listener.onSettingsStateChanged(true);
                }

            }
        });
    }

    /**
     * Build a lookup table containing a settings map for a given list of settings
     *
     * @param settings is a list of settings to be added in lookup table
     * @return a settings map table
     */
    private Map<String, BaseSetting> buildLookupTable(List<BaseSetting> settings) {
        Map<String, BaseSetting> settingsLookUpTable = new HashMap<>();
        for (BaseSetting setting : settings) {
            // An ID repeated within the same list throws. Nested groups are checked by the
            // recursive call for their own list.
            if (settingsLookUpTable.put(setting.getId(), setting) != null) {
                throw new InvalidAppConfigException("Duplicate setting IDs: " + setting.getId());
            }
            if (setting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) setting;
                Map<String, BaseSetting> lookupTable = buildLookupTable(group.getSettings());
                if (!lookupTable.isEmpty()) {
                    settingsLookUpTable.putAll(lookupTable);
                }
            }
        }
        return settingsLookUpTable;
    }

    /**
     * Get whether the settings are ready to be used.
     *
     * @return True when is ready, else false.
     */
    @Override
    public boolean isReady() {
        return mReady;
    }

    /**
     * Subscribe to take notifications when settings are ready to be used.
     *
     * @param stateListener Callback.
     */
    @Override
    public void subscribeSettingsReady(SettingsManager.ISettingsStateListener stateListener) {
        ReportManagerAPI.debug("SettingsManager", "subscribeSettingsReady. listener=" + stateListener);
        // The set is concurrent, so listeners may subscribe or unsubscribe while notification is
        // iterating. Adding the same listener twice has no effect.
        if (!mStateListeners.contains(stateListener)) {
            mStateListeners.add(stateListener);
        }
    }

    /**
     * Remove callback when setting are not used anymore.
     *
     * @param stateListener CallBack object that will be removed
     */
    @Override
    public void unsubscribeSettingsReady(SettingsManager.ISettingsStateListener stateListener) {
        ReportManagerAPI.debug("SettingsManager", "unsubscribeSettingsReady. listener=" + stateListener);
        if (mStateListeners.contains(stateListener)) {
            mStateListeners.remove(stateListener);
        }
    }

    /**
     * Bind a setting to be displayed
     *
     * @param settingId The setting ID to bind
     * @throws IllegalArgumentException if the setting ID is empty
     * @throws SettingNotFoundException if the setting is not found
     * @throws InvalidSettingException  if the setting has invalid format (it is a group setting)
     */
    @Override
    public void bindSetting(String settingId) throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SettingsManager", "Binding setting: " + settingId);
        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }
        BaseSetting setting = getSetting(settingId);
        if (setting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }
        // Groups are rejected because isSettingBound already treats every group as bound.
        if (setting.getType().isGroup()) {
            throw new InvalidSettingException("Invalid setting: Group settings should not be bound");
        }
        // The first bind fixes the sequence ID. For example, binding "a", then "b", then "a" again
        // gives a=0 and b=1. Group IDs never enter this list.
        if (!mSettingBinds.contains(settingId)) {
            mSettingBinds.add(settingId);
        }
    }

    /**
     * Update the setting based on a setting provider
     *
     * @param settingId      The setting ID to update
     * @param settingToCheck The provider of the new setting values
     * @throws IllegalArgumentException if the setting ID is empty
     * @throws SettingNotFoundException if the setting is not found
     * @throws InvalidSettingException  if the provided setting has a different type
     */
    @Override
    public void updateSetting(String settingId, ISettingProvider settingToCheck) {
        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }
        BaseSetting baseSetting = getSetting(settingId);
        if (baseSetting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }
        // For a disabled setting the update is dropped silently. The provider is not queried and
        // the type check is skipped.
        if (baseSetting.isEnabled()) {
            BaseSetting settingTo = settingToCheck.getSetting();
            if (!baseSetting.getType().equals(settingTo.getType())) {
                throw new InvalidSettingException("Invalid setting: Different type of settings found (" + baseSetting + " versus " + settingTo + ")");
            }
            baseSetting.update(settingTo);
        }
    }

    /**
     * Get a setting by its ID. The setting can either be active or not active
     *
     * @param settingId The setting ID
     * @return the setting
     */
    @Override
    public BaseSetting getSetting(String settingId) {
        return mSettingsById.get(settingId);
    }


    /**
     * Deep search for a setting within certain level of depth
     *
     * @param settingsSet is a List of settings that is to be retrieved
     * @param settingId   is the ID of the setting to be retrieved
     * @return a BaseSetting containing the desired settingID
     */
    private BaseSetting deepGetSetting(List<BaseSetting> settingsSet, String settingId) {
        // This is a depth-first search that returns the first match in list order. It searches
        // only the list passed in, so from getSettingsAvailable it finds only active settings.
        for (BaseSetting currentSetting : settingsSet) {
            if (currentSetting.getId().equals(settingId)) {
                return currentSetting;
            } else if (currentSetting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) currentSetting;
                currentSetting = deepGetSetting(group.getSettings(), settingId);
                if (currentSetting != null) {
                    return currentSetting;
                }
            }
        }
        return null;
    }

    /**
     * Get component setting by a given sequence id.
     * Sequence ID is based on bind operations
     * First binded setting associated with a component will occupy position 0
     * an so on
     * NOTE: GroupSettings are discarded from this process
     *
     * @param sequenceID The sequence ID of the setting.
     * @return <code>BaseSetting</code> setting associated with sequence ID
     */
    @Override
    public BaseSetting getSettingBySequenceId(int sequenceID) {
        // An ID at or beyond the number of bound settings returns null rather than throwing.
        if (mSettingBinds.size() <= sequenceID) {
            return null;
        }
        String settingId = mSettingBinds.get(sequenceID);
        return getSetting(settingId);
    }

    /**
     * Get all settings available for display. In case a group ID is provided
     * only returns all its settings available
     *
     * @param groupId is the group ID related with requested settings
     * @return a List of available settings
     * @throws SettingNotFoundException is thrown when the group ID is not found among the available settings
     * @throws InvalidSettingException  is thrown when the given ID is not a group setting
     */
    @Override
    public List<BaseSetting> getSettingsAvailable(String groupId) throws SettingNotFoundException, InvalidSettingException {
        List<BaseSetting> settings = getActiveSettings();
        if (TextUtils.isEmpty(groupId) == false) {
            // The group is searched among active settings. A group that exists but is unavailable
            // or was emptied by pruning gives SettingNotFoundException.
            BaseSetting setting = deepGetSetting(settings, groupId);
            if (setting == null) {
                throw new SettingNotFoundException("Setting not found: " + groupId);
            }
            if (!setting.getType().isGroup()) {
                throw new InvalidSettingException("Invalid setting: Expected a group setting. " +
                        "SettingType found: " + setting.getType());
            }
            GroupSetting group = (GroupSetting) setting;
            settings = group.getSettings();
        }
        return settings;
    }

    private List<BaseSetting> getActiveSettings() {
        // Pruning works on the results of clone(), not on mSettings' own list, and each call
        // builds a fresh list.
        List<BaseSetting> settings = cloneSettings(mSettings);
        removeUnavailableSettings(settings);
        return settings;
    }

    private List<BaseSetting> cloneSettings(List<BaseSetting> settings) {
        List<BaseSetting> clones = new LinkedList<>();
        for (BaseSetting setting : settings) {
            clones.add(setting.clone());
        }
        return clones;
    }

    private void removeUnavailableSettings(List<BaseSetting> settings) {
        Iterator<BaseSetting> iterator = settings.iterator();
        while (iterator.hasNext()) {
            BaseSetting setting = iterator.next();
            // A leaf survives only if it is both bound and available. Groups always count as
            // bound, so they are kept and their children are pruned.
            if (!isSettingBound(setting) || !setting.isAvailable()) {
                iterator.remove();
            } else if (setting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) setting;
                removeUnavailableSettings(group.getSettings());
            }
        }
        // Groups left without children after pruning are dropped. For example, a group whose two
        // leaves are one unbound and one unavailable disappears.
        removeEmptyGroups(settings);
    }

    /**
     * A group is removed when it has no children at the moment it is visited. Otherwise the method
     * recurses into it.
     */
    private void removeEmptyGroups(List<BaseSetting> settings) {
        Iterator<BaseSetting> iterator = settings.iterator();
        while (iterator.hasNext()) {
            BaseSetting setting = iterator.next();
            if (setting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) setting;
                if (group.getSettings().isEmpty()) {
                    iterator.remove();
                } else {
                    removeEmptyGroups(group.getSettings());
                }
            }
        }
    }

    /**
     * Check whether a specific setting is available for display.
     * In case the settingID doesn't exist or it is not bound
     * it will return false
     *
     * @param settingID The setting ID
     * @return Returns true if the setting is bound and available, otherwise
     * false is returned in case it is not found, not bound
     * or not available by any other constraint
     */
    @Override
    public boolean isSettingAvailable(String settingID) {
        BaseSetting setting = getSetting(settingID);
        //in case the setting is not found, return false
        if (setting == null) {
            return false;
        }
        //in case the setting is not bound return false
        if (!isSettingBound(setting)) {
            return false;
        }
        return setting.isAvailable();
    }

    private boolean isSettingBound(BaseSetting setting) {
        // Groups are never placed in mSettingBinds, so they are treated as bound by type.
        return setting.getType().isGroup() || mSettingBinds.contains(setting.getId());
    }

    /**
     * Get sequence ID of a given setting.
     *
     * @param settingId Setting ID
     * @return the sequence ID. Possible return values:
     * 0+ : Sequence ID of the setting.
     * -1 : Setting not found.
     */
    @Override
    public int getSettingSequenceId(String settingId) {
        // Returns -1 when the ID was never bound.
        return mSettingBinds.indexOf(settingId); // uses equals of String class which checks values by default
    }

    /**
     * Listen for setting changes.
     * Group settings and custom settings cannot have listeners.
     *
     * @param settingId ID of the setting
     * @param listener  The listener to add
     * @throws IllegalArgumentException if the setting ID is empty
     * @throws SettingNotFoundException if the setting is not found
     * @throws InvalidSettingException  if client tries to add a listener to a Group setting or a CustomSetting
     */
    @Override
    public void setListener(String settingId, SettingListener listener)
            throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException {
        ReportManagerAPI.debug("SettingsManager", "Adding a listener to setting: " + settingId);
        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }
        BaseSetting baseSetting = getSetting(settingId);
        if (baseSetting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }
        // Listeners are refused for groups and CUSTOM settings.
        if (baseSetting.getType().isGroup() || baseSetting.getType() == BaseSetting.SettingType.CUSTOM) {
            throw new InvalidSettingException("Invalid setting: Group settings and CustomSetting have no listeners");
        }
        // On a disabled setting the listener is discarded without an error.
        if (baseSetting.isEnabled()) {
            baseSetting.addListener(listener);
        }
    }

    /**
     * Check whether a setting is a top setting
     *
     * @param settingId The setting ID
     * @return True if it is a top setting, otherwise it returns false
     */
    @Override
    public boolean isTopSetting(String settingId) {
        // Only the top level of the active settings is checked. A nested, unbound or unavailable
        // setting gives false.
        for (BaseSetting setting : this.getActiveSettings()) {
            if (setting.getId().equals(settingId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the default value of the setting
     *
     * @param settingId The setting ID of a ToggleSetting
     * @return The toggle default value
     * @throws SettingNotFoundException if the setting is not found
     * @throws InvalidSettingException  if the setting is not a ToggleSetting
     */
    @Override
    public boolean getToggleDefaultValue(String settingId) throws SettingNotFoundException {
        BaseSetting setting = getSetting(settingId);
        if (setting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        } else if (setting.getType() != BaseSetting.SettingType.TOGGLE) {
            throw new InvalidSettingException("Setting is not an instance of ToggleSetting: " + settingId);
        }
        return ((ToggleSetting) setting).getDefaultValue();
    }

    /**
     * Get the default value of the setting
     *
     * @param settingId The setting ID of a ListSetting
     * @return The list default value
     * @throws SettingNotFoundException if the setting is not found
     * @throws InvalidSettingException  if the setting is not a ListSetting
     */
    @Override
    public int getListDefaultValue(String settingId) throws SettingNotFoundException {
        BaseSetting setting = getSetting(settingId);
        if (setting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        } else if (setting.getType() != BaseSetting.SettingType.LIST) {
            throw new InvalidSettingException("Setting is not an instance of ListSetting: " + settingId);
        }
        return ((ListSetting) setting).getDefaultValue();
    }

    //---------------------------------------------------
    // ConfigurationCache.IConfigurationSubscriber
    //---------------------------------------------------
    @Override
    public void onConfigurationUpdated(Configuration config, boolean useSharedPrefs) {
        // This reapplies values on the notifying thread without going through the executor, and
        // leaves the ready flag untouched.
        SettingsInitializer.setSettings();
    }

    //---------------------------------------------------
    // ILocaleEventListener
    //---------------------------------------------------
    @Override
    public void onLocaleUpdated() {
        // As with configuration updates, this runs on the caller's thread, possibly alongside the
        // executor's run.
        SettingsInitializer.setSettings();
    }

    /**
     * Provides the new values used to update a setting
     */
    public interface ISettingProvider {
        BaseSetting getSetting();
    }

}
