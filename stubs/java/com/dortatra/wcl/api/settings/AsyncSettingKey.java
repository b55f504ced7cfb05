// Engine stand-in: a setting read and written asynchronously, with its value type T and up to two
// argument types that select one of its instances.
package com.dortatra.wcl.api.settings;

/**
 * Engine stand-in: a setting read and written asynchronously, with its value type T and up to two
 * argument types that select one of its instances.
 */
public class AsyncSettingKey<T, Param1, Param2> {

    private final Settings.SettingId mId;
    private final T mDefaultValue;

    public AsyncSettingKey(Settings.SettingId id, T defaultValue) {
        mId = id;
        mDefaultValue = defaultValue;
    }

    public Settings.SettingId getId() {
        return mId;
    }

    public T getDefaultValue() {
        return mDefaultValue;
    }
}
