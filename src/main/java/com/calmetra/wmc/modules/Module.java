package com.calmetra.wmc.modules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Module info class
 */
public class Module {

    private String mName;
    private String mClassName;
    private boolean mEnabled = false;
    private boolean mPreload = false;
    private boolean mDefaultActive = false;
    private int mLayout;
    private Map<String, String> mArguments;
    private List<Module> mDependencies;

    /**
     * Arguments and dependencies start empty and are filled in afterwards as the parser reaches
     * the child elements.
     */
    public Module(String name, String className, int layout, boolean enabled, boolean preload,
            boolean defaultActive) {
        mArguments = new HashMap<>();
        mDependencies = new ArrayList<>();
        mName = name;
        mClassName = className;
        mLayout = layout;
        mEnabled = enabled;
        mPreload = preload;
        mDefaultActive = defaultActive;
    }

    /**
     * Method that obtains the module name
     *
     * @return Module's name
     */
    public String getName() {
        return mName;
    }

    /**
     * Method that obtains the module fully qualified name
     *
     * @return Module's fully qualified name
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * Method that obtains the module layout
     *
     * @return Module's layout resource id
     */
    public int getLayout() {
        return mLayout;
    }

    /**
     * Method that obtains if the current module is enabled or not
     *
     * @return Whether module is enabled
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Method that obtains if the current module must be loaded or not
     *
     * @return Whether module must be loaded
     */
    public boolean isPreload() {
        return mPreload;
    }

    /**
     * Method that obtains the module arguments
     *
     * @return Module's arguments
     */
    public Map<String, String> getArguments() {
        // Returns the live map, so changes made by callers affect this module.
        return mArguments;
    }

    /**
     * Method that adds a new module argument
     *
     * @param key Argument key
     * @param value Argument value
     */
    public void addArgument(String key, String value) {
        // A repeated key overwrites the earlier value, so the last argument with a given name
        // wins.
        mArguments.put(key, value);
    }

    /**
     * Method that obtains the module dependencies
     *
     * @return Module's dependencies
     */
    public List<Module> getDependencies() {
        // Dependencies keep the order in which they were added.
        return mDependencies;
    }

    /**
     * Method that adds a new module dependency
     *
     * @param dependency Dependency module
     */
    public void addDependency(Module dependency) {
        mDependencies.add(dependency);
    }

    /**
     * Method that obtains if the current module is active by default
     *
     * @return Whether the module is active by default
     */
    public boolean isDefaultActive() {
        return mDefaultActive;
    }

    @Override
    public String toString() {
        // Used in AppConfigPrinter log lines. The layout, flags and arguments are not included.
        return "Name=" + mName + ", Class=" + mClassName;
    }

}
