// Engine stand-in: reads and writes the engine's asynchronous settings (the supplementary services
// the network keeps for the user).
package com.dortatra.wcl.api.settings;

import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.stub.Engine;

/**
 * Engine stand-in: reads and writes the engine's asynchronous settings (the supplementary
 * services the network keeps for the user). Values live in the in-process engine; answers come
 * on the main Looper. Without an enabled service the network can't be reached.
 */
public class SettingsAPI {

    public interface GetAsyncSettingCallback<T> {
        void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse response, T value);
    }

    public interface SetAsyncSettingCallback {
        void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse response);
    }

    public static <T> void getValue(AsyncSettingKey<T, Void, Void> key, GetAsyncSettingCallback<T> cb) {
        get(key, cb, null);
    }

    public static <T, Param1> void getValue(AsyncSettingKey<T, Param1, Void> key, GetAsyncSettingCallback<T> cb, Param1 arg1) {
        get(key, cb, arg1);
    }

    public static <T> void setValue(AsyncSettingKey<T, Void, Void> key, SetAsyncSettingCallback cb, T value) {
        set(key, cb, null, value);
    }

    public static <T, Param1> void setValue(AsyncSettingKey<T, Param1, Void> key, SetAsyncSettingCallback cb, Param1 arg1, T value) {
        set(key, cb, arg1, value);
    }

    private static String name(AsyncSettingKey<?, ?, ?> key, Object arg1) {
        return key.getId().getName() + (arg1 == null ? "" : "/" + arg1);
    }

    private static AsyncSettingActionResponse.Result reachable() {
        return Engine.get().state == ServiceManagerData.State.STATE_ENABLED
                ? AsyncSettingActionResponse.Result.SUCCESS : AsyncSettingActionResponse.Result.ERROR_NO_CONNECTION;
    }

    @SuppressWarnings("unchecked")
    private static <T> void get(final AsyncSettingKey<T, ?, ?> key, final GetAsyncSettingCallback<T> cb, Object arg1) {
        final AsyncSettingActionResponse.Result result = reachable();
        Object stored = Engine.get().settings.get(name(key, arg1));
        final T value = stored == null ? key.getDefaultValue() : (T) stored;
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onAsyncSettingGet(key.getId(), new AsyncSettingActionResponse(result), value);
            }
        });
    }

    private static <T> void set(final AsyncSettingKey<T, ?, ?> key, final SetAsyncSettingCallback cb, Object arg1, T value) {
        final AsyncSettingActionResponse.Result result = reachable();
        if (result == AsyncSettingActionResponse.Result.SUCCESS) {
            Engine.get().settings.put(name(key, arg1), value);
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onAsyncSettingSet(key.getId(), new AsyncSettingActionResponse(result));
            }
        });
    }
}
