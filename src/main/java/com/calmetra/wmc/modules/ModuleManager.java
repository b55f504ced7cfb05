package com.calmetra.wmc.modules;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.settings.NotificationsSubscriberAsyncTask;
import com.calmetra.wmc.settings.SettingsBinderAsyncTask;
import com.calmetra.wmc.settings.SettingsManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that manages all application modules.
 */
public class ModuleManager {

    /**
     * volatile lets the double-checked lookup in getInstance see a fully published reference.
     */
    private static volatile ModuleManager sInstance;

    private AppConfig mAppModules;
    private Set<String> mModulesInitialized = new HashSet<>();

    /**
     * Method that obtains the Singleton instance
     *
     * @return The Singleton instance
     */
    public static ModuleManager getInstance() {
        if (sInstance == null) {
            synchronized (ModuleManager.class) {
                if (sInstance == null) {
                    ModuleManager instance = new ModuleManager();
                    // Parsing runs inside the lock on the first call. An InvalidAppConfigException
                    // from the parser reaches that caller, since parseAppModules does not catch
                    // it.
                    instance.parseAppModules();
                    sInstance = instance;
                }
            }
        }
        return sInstance;
    }

    /**
     * Method that parses the App modules config file.
     */
    private void parseAppModules() {
        mAppModules = AppConfigParser.parse();
        // Printing runs on an AsyncTask, separate from the caller's thread.
        new AppConfigPrinter().execute(mAppModules);
        SettingsManager.getInstance().setSettings(mAppModules.getSettings());
    }

    /**
     * Method that obtains all supported themes
     *
     * @return The supported themes
     */
    public List<String> getThemes() {
        return mAppModules.getThemes();
    }

    /**
     * Method that obtains the value of a specific module's argument
     *
     * @param moduleName The module name
     * @param argName Argument's name
     * @return The value of the requested argument
     */
    public String getStringArgument(String moduleName, String argName) {
        return getArgumentByName(moduleName, argName);
    }

    /**
     * Method that obtains the value of a specific module's argument
     *
     * @param moduleName The module name
     * @param argName Argument's name
     * @return The value of the requested argument
     */
    public int getIntArgument(String moduleName, String argName) {
        // -1 is returned both for a non-numeric value and for a missing argument, since
        // Integer.parseInt(null) also throws NumberFormatException.
        int dp = -1;
        try {
            String argument = getArgumentByName(moduleName, argName);
            dp = Integer.parseInt(argument);
        } catch (NumberFormatException e) {
        }
        return dp;
    }

    /**
     * Method that checks if a specific boolean module argument is enabled or not
     *
     * @param moduleName The module name
     * @param argName Argument's name
     * @return Whether the argument is enabled
     */
    public boolean isBoolArgumentEnabled(String moduleName, String argName) {
        String argument = getArgumentByName(moduleName, argName);
        // A missing argument reads as false.
        return Boolean.parseBoolean(argument);
    }

    /**
     * Method that checks if a specific module argument contains a certain substring
     *
     * @param moduleName The module name
     * @param argName Argument's name
     * @param value Substring to check
     * @return Whether the argument contains the requested substring
     */
    public boolean isStringArgumentEnabled(String moduleName, String argName, String value) {
        String argument = getArgumentByName(moduleName, argName);
        // This is a substring test, not equality: "ab,cd" with value "cd" gives true. A missing
        // argument gives false.
        return argument != null ? argument.contains(value) : false;
    }

    /**
     * Only the first module with the given name is checked. If it lacks the argument, the search
     * stops and returns null, even if a later module of that name has it. Dependency modules are
     * never searched.
     */
    private String getArgumentByName(String moduleName, String argName) {
        for (Module module : mAppModules.getModules()) {
            if (module.getName().equals(moduleName)) {
                if (module.getArguments().containsKey(argName)) {
                    return module.getArguments().get(argName);
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Method that obtains all application modules
     *
     * @return The application modules
     */
    public List<Module> getModules() {
        return mAppModules.getModules();
    }

    /**
     * Method that initialized all application modules and subscribe placed notifications
     */
    public void initializeModules() {
        // Modules are started first, and settings binding and notification subscription are then
        // queued to run asynchronously.
        startModules();
        bindSettings();
        subscribeNotifications();
    }

    /**
     * Method that starts all application modules that should be loaded at the beginning
     */
    private void startModules() {
        for (Module module : mAppModules.getModules()) {
            if (module.isEnabled() && module.isPreload()) {
                startModule(module);
            }
        }
    }

    /**
     * Method that starts a specific module and its dependencies
     *
     * @param module The module to start
     */
    private void startModule(Module module) {
        // Keyed by class name, so modules sharing a class start only once. A module is recorded
        // only after its getInstance call succeeds, so a failed or missing one is retried on a
        // later call.
        if (!mModulesInitialized.contains(module.getClassName())) {
            // Start module's dependencies
            for (Module dependency : module.getDependencies()) {
                if (module.isEnabled() && module.isPreload()) {
                    startModule(dependency);
                }
            }
            // Start the module
            if (!TextUtils.isEmpty(module.getClassName())) {
                try {
                    Class<?> moduleClass = Class.forName(module.getClassName());
                    // Needs an accessible no-argument constructor. Otherwise the exception is
                    // logged and the module is skipped.
                    Object moduleInstance = moduleClass.newInstance();
                    // getDeclaredMethods lists only methods declared on this class, not inherited
                    // ones. The first method named getInstance is invoked with no arguments.
                    for (Method method : moduleClass.getDeclaredMethods()) {
                        if (method.getName().equals("getInstance")) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ModuleManager",
                                    "Initializing module: " + module);
                            method.setAccessible(true);
                            method.invoke(moduleInstance);
                            mModulesInitialized.add(module.getClassName());
                            break;
                        }
                    }
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ModuleManager",
                            "Failed initializing module", e);
                }
            }
        }
    }

    /**
     * Method that checks if a certain module is enabled or not
     *
     * @param moduleName The module name to check
     * @return Whether the module is enabled
     */
    public boolean isModuleEnabled(String moduleName) throws IllegalArgumentException {
        // Null or empty names are rejected rather than reported as disabled.
        if (TextUtils.isEmpty(moduleName)) {
            throw new IllegalArgumentException("Module name cannot be empty");
        }
        for (Module module : mAppModules.getModules()) {
            if (isModuleEnabled(module, moduleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the name matches but the module is disabled, its dependencies are still searched. An
     * enabled dependency with the same name therefore returns true.
     */
    private boolean isModuleEnabled(Module module, String moduleName) {
        boolean enabled = false;
        if (moduleName.equals(module.getName()) && module.isEnabled()) {
            enabled = true;
        } else {
            for (Module dependency : module.getDependencies()) {
                if (isModuleEnabled(dependency, moduleName)) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * Method that triggers the settings binding process
     */
    private void bindSettings() {
        SettingsBinderAsyncTask task = new SettingsBinderAsyncTask(getModules());
        task.execute();
    }

    /**
     * Method that triggers the notifications subscription process
     */
    private void subscribeNotifications() {
        NotificationsSubscriberAsyncTask task = new NotificationsSubscriberAsyncTask(getModules());
        task.execute();
    }

}
