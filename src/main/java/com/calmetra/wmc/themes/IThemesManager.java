/*
 * Contract for applying the stored theme to activities, reading and saving its name, and
 * registering change listeners.
 */
package com.calmetra.wmc.themes;

import android.app.Activity;

public interface IThemesManager {

    void onActivityReady(Activity activity);

    int getApplicationThemeId();

    void setCurrentTheme(String name);

    String getCurrentTheme();

    void subscribeThemeChanges(ThemesManagerImpl.IAppThemeListener listener);
}
