package com.calmetra.wmc.settings;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.modules.Module;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AsyncTask to bind all settings through reflection according to the module dependencies.
 */
public class SettingsBinderAsyncTask extends AsyncTask<Void, Void, Void> {

    private List<Module>  mModules;
    /**
     * Class names already handled in this run. The set is shared across the recursion, so a class
     * reached through several modules or dependency paths is bound only once.
     */
    private Set<String>   mCompletedModules = new HashSet<>();

    /**
     * Create an instance on how and what the task should handle.
     *
     * @param modules: Modules List with enabled and disable flags.
     */
    public SettingsBinderAsyncTask(List<Module> modules) {
        mModules = modules;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null list binds nothing and only logs a warning.
        if (mModules == null) {
            ReportManagerAPI.warn("SettingsBinderAsyncTask", "null modules, impossible to bind settings");
        } else {
            bindSettingsForModuleList(mModules);
        }

        return null;
    }

    /**
     * Bind all settings through reflection for a given list of modules.
     *
     * @param moduleList List of Modules.
     */
    private void bindSettingsForModuleList(List<Module> moduleList) {

        if (moduleList != null) {
            for (Module module : moduleList) {
                if (module.isEnabled()) {
                    //Check if the module has a class name and that it was not yet loaded
                    if (!TextUtils.isEmpty(module.getClassName())
                            && !mCompletedModules.contains(module.getClassName())) {
                        try {
                            // The class is recorded before loading, so one that fails to load or
                            // has no bindSettings method is not tried again during this run.
                            mCompletedModules.add(module.getClassName());
                            Class<BaseFragment> c = BaseFragment.class;
                            Class<?> newClass = Class.forName(module.getClassName());
                            // BaseFragment subclasses are skipped. bindSettings is looked up only
                            // on other classes.
                            if (!c.isAssignableFrom(newClass)) {
                                Method bindSetting = newClass.getMethod("bindSettings");
                                if (bindSetting != null) {
                                    ReportManagerAPI.debug("SettingsBinderAsyncTask",
                                            "Binding settings. " +
                                                    "Module=" + module.getName() +
                                                    "; Class name=" + newClass.getName());
                                    // A null receiver means bindSettings must be static and take
                                    // no arguments. An instance method fails here and is logged by
                                    // the generic catch below.
                                    bindSetting.invoke(null);
                                }
                            }
                        } catch (NoSuchMethodException ignored) {
                            // Method not found in class
                        } catch (Exception e) {
                            ReportManagerAPI.error("SettingsBinderAsyncTask", "Failed binding settings: " + e);
                            e.printStackTrace();
                        }
                    }
                    // Dependencies are walked even when this module's class was already handled or
                    // has no class name. The dependencies of disabled modules are never reached.
                    bindSettingsForModuleList(module.getDependencies());
                }
            }
        }
    }
}
