/*
 * Stores forwarding values per setting ID and wraps asynchronous SettingsAPI get and set calls so
 * only one request per setting string is in flight at a time. Each getValue or setValue first adds
 * the setting to a loading set. If the setting is already there, the call is dropped and the
 * caller's callback never fires. The wrapping callback removes the setting before passing the
 * result on, so areSettingsLoading reports whether any request is still pending. clearValues
 * empties both the stored values and the loading set.
 */
package com.calmetra.wmc.calls.supplementary;

import android.util.Pair;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.AsyncSettingKey;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.calmetra.wmc.calls.cb.ISupplementaryServicesManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class SupplementaryServicesManagerImpl implements ISupplementaryServicesManager {

	/**
	 * ConcurrentHashMap allows puts and gets from different threads but rejects null keys and
	 * values, so addForwardValue with either null throws NullPointerException; getForwardValue
	 * returns null for an unknown ID.
	 */
	private Map<String, Pair<Boolean, URI>> mSuppServicesValues = new ConcurrentHashMap<>();
	/**
	 * add returns false for a setting already present, which is what deduplicates requests; the
	 * skip-list set also rejects null settings.
	 */
	private Set<String> mSuppServicesLoading = new ConcurrentSkipListSet<>();

	@Override
	public void addForwardValue(String settingID, Pair<Boolean, URI> value) {
		mSuppServicesValues.put(settingID, value);
	}

	@Override
	public Pair<Boolean, URI> getForwardValue(String settingID) {
		return mSuppServicesValues.get(settingID);
	}

	@Override
	public void clearValues() {
		mSuppServicesValues.clear();
		// After this, a new request for a setting can start while an earlier request for it has
		// not yet called back.
		mSuppServicesLoading.clear();
	}

	@Override
	public <T> void getValue(final String setting, AsyncSettingKey<T, Void, Void> key, final SettingsAPI.GetAsyncSettingCallback<T> cb) {
		if (mSuppServicesLoading.add(setting)) {
			SettingsAPI.getValue(key, new SettingsAPI.GetAsyncSettingCallback<T>() {
				@Override
				public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse, T t) {
					// Removed before forwarding so the caller's callback can start a new request
					// for the same setting without it being dropped.
					mSuppServicesLoading.remove(setting);
					cb.onAsyncSettingGet(settingId, asyncSettingActionResponse, t);
				}
			});
		}
	}

	@Override
	public <T, Param1> void getValue(final String setting, AsyncSettingKey<T, Param1, Void> key, final SettingsAPI.GetAsyncSettingCallback<T> cb, Param1 arg1) {
		if (mSuppServicesLoading.add(setting)) {
			SettingsAPI.getValue(key, new SettingsAPI.GetAsyncSettingCallback<T>() {
				@Override
				public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse, T t) {
					mSuppServicesLoading.remove(setting);
					cb.onAsyncSettingGet(settingId, asyncSettingActionResponse, t);
				}
			}, arg1);
		}
	}

	@Override
	public <T> void setValue(final String setting, AsyncSettingKey<T, Void, Void> key, final SettingsAPI.SetAsyncSettingCallback cb, T value) {
		if (mSuppServicesLoading.add(setting)) {
			SettingsAPI.setValue(key, new SettingsAPI.SetAsyncSettingCallback() {
				@Override
				public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse) {
					mSuppServicesLoading.remove(setting);
					cb.onAsyncSettingSet(settingId, asyncSettingActionResponse);
				}
			}, value);
		}
	}

	@Override
	public <T, Param1> void setValue(final String setting, AsyncSettingKey<T, Param1, Void> key, final SettingsAPI.SetAsyncSettingCallback cb, Param1 arg1, T value) {
		if (mSuppServicesLoading.add(setting)) {
			SettingsAPI.setValue(key, new SettingsAPI.SetAsyncSettingCallback() {
				@Override
				public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse) {
					mSuppServicesLoading.remove(setting);
					cb.onAsyncSettingSet(settingId, asyncSettingActionResponse);
				}
			}, arg1, value);
		}
	}

	@Override
	public boolean areSettingsLoading() {
		// Example: with one get pending for setting "a", size is 1 and this returns true until
		// that callback runs.
		return mSuppServicesLoading.size() > 0;
	}
}
