package com.calmetra.wmc.modules;

import com.calmetra.wmc.settings.entities.BaseSetting;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that holds the application configuration.
 */
public class AppConfig {

    private List<Module> mModules;
    private List<String> mThemes;
    private List<BaseSetting> mSettings;

    public AppConfig() {
        mModules = new LinkedList<>();
        mThemes = new LinkedList<>();
        mSettings = new LinkedList<>();
    }

    /**
     * Method that obtains all application modules
     *
     * @return App modules
     */
    public List<Module> getModules() {
        // Returns the live list, so changes made by callers alter this config.
        return mModules;
    }

    /**
     * Method that obtains the last parsed App module
     *
     * @return The last parsed module
     */
    public Module getLastModule() {
        // Throws IndexOutOfBoundsException when no module has been added yet, since size() - 1 is
        // then -1.
        return mModules.get(mModules.size() - 1);
    }

    /**
     * Method that adds a new App module
     *
     * @param module Module to add
     */
    public void addModule(Module module) {
        mModules.add(module);
    }

    /**
     * Method that obtains all supported themes names
     *
     * @return Supported themes
     */
    public List<String> getThemes() {
        return mThemes;
    }

    /**
     * Method that adds a new theme
     *
     * @param theme Theme name to add
     */
    public void addTheme(String theme) {
        mThemes.add(theme);
    }

    /**
     * Method that obtains all application settings
     *
     * @return Settings
     */
    public List<BaseSetting> getSettings() {
        return mSettings;
    }

    /**
     * Method that sets the application settings
     *
     * @param settings Settings to set
     */
    public void setSettings(List<BaseSetting> settings) {
        // Keeps the given list itself rather than a copy, and the initial empty list is discarded.
        mSettings = settings;
    }

}
