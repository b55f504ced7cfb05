/*
 * Picks the style resource an activity should use from the persisted theme name, falling back to a
 * configured default and then to any available theme. Themes come from a resource array, filtered
 * by the names the module manager enables, and are loaded into a map on first lookup.
 * onActivityReady applies the style and notifies subscribed listeners whenever the resolved style
 * differs from the last one applied.
 */
package com.calmetra.wmc.themes;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import it.fastweb.tryllo.R;

public class ThemesManagerImpl implements IThemesManager {
    /**
     * Cache keyed by theme name; only loadApplicationThemes fills it and nothing clears it, so
     * once it holds an entry later module changes are not picked up.
     */
    private Map<String, Theme> mApplicationThemes = new HashMap<>();
    private List<IAppThemeListener> mThemeListeners = new CopyOnWriteArrayList<>();

    /**
     * Style id applied last; it starts at 0, so the first activity given a nonzero style triggers
     * the listeners.
     */
    private int mLastThemeId = 0;

    public interface IAppThemeListener {
        void onThemeChanged();
    }

    @Override
    public void onActivityReady(Activity activity) {
        int themeId = ThemesManager.getInstance().getApplicationThemeId();
        activity.setTheme(themeId);
        if (mLastThemeId != themeId) {
            mLastThemeId = themeId;
            for (IAppThemeListener listener : mThemeListeners) {
                listener.onThemeChanged();
            }
        }
    }

    @Override
    public int getApplicationThemeId() {
        loadApplicationThemes();

        String themeName = getCurrentTheme();
        Theme theme = mApplicationThemes.get(themeName);
        // Fallback order is the stored name, then the default name, then whichever theme the map
        // yields first; with an empty map the last step throws NoSuchElementException.
        if (theme == null) theme = mApplicationThemes.get(getDefaultThemeName());
        if (theme == null) theme = mApplicationThemes.values().iterator().next();
        return theme.style;
    }

    private void loadApplicationThemes() {
        // Loads only while the map is empty, so if no resource theme matches the module list the
        // scan repeats on every call.
        if (mApplicationThemes.isEmpty()) {
            Resources res = WmcApplication.getContext().getResources();
            TypedArray applicationThemes = res.obtainTypedArray(R.array.application_themes);
            List<String> themesAvailable = ModuleManager.getInstance().getThemes();

            for (int i = 0; i < applicationThemes.length(); i++) {
                int themeId = applicationThemes.getResourceId(i, -1);
                // Each entry is itself an array: index 0 the name string, 1 the style, 2 the icon.
                TypedArray themeAttrs = res.obtainTypedArray(themeId);

                String name = res.getString(themeAttrs.getResourceId(0, -1));
                if (themesAvailable.contains(name)) {
                    int style = themeAttrs.getResourceId(1, -1);
                    int icon = themeAttrs.getResourceId(2, -1);

                    Theme theme = new Theme(name, style, icon);
                    mApplicationThemes.put(name, theme);
                }
                themeAttrs.recycle();
            }
            applicationThemes.recycle();
        }

    }

    @Override
    public String getCurrentTheme() {
        String themeName = Preferences.getCurrentTheme();
        if (themeName == null) {
            // A missing stored name is replaced by the default and written back, so later reads
            // come straight from preferences; if the default is also null, null is passed on.
            themeName = getDefaultThemeName();
            setCurrentTheme(themeName);
        }

        return themeName;
    }

    @Override
    public void setCurrentTheme(String theme) {
        Preferences.setCurrentTheme(theme);
    }

    /**
     * Get the default theme name according to the application settings
     *
     * @return the default theme name, or null if the default index is out of the available themes
     */
    private String getDefaultThemeName() {
        String themeName = null;
        List<String> themesAvailable = ModuleManager.getInstance().getThemes();
        int currentThemeIndex = SettingsManager.getInstance().getListDefaultValue("setting_themes");
        // The index from the setting's default must fall inside the module list; with three
        // themes, index 3 gives null.
        if (themesAvailable.size() > currentThemeIndex) {
            themeName = themesAvailable.get(currentThemeIndex);
        }
        return themeName;
    }


    @Override
    public void subscribeThemeChanges(IAppThemeListener listener) {
        // Duplicates are skipped; the copy-on-write list lets onActivityReady iterate while other
        // listeners subscribe.
        if (!mThemeListeners.contains(listener)) mThemeListeners.add(listener);
    }

    /**
     * Holds all information of a theme.
     */
    private static class Theme {
        public String name;
        public int style;
        public int icon;

        public Theme(String name, int style, int icon) {
            this.name = name;
            this.style = style;
            this.icon = icon;
        }
    }
}
