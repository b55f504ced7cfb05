/*
 * Runs off the UI thread and walks a tree of modules, calling the public static no-argument
 * subscribeNotifications method of each enabled module's class by reflection. The walk is
 * depth-first: each enabled module is handled, then its dependencies. A set of class names shared
 * across the whole walk makes sure each class is invoked at most once, even when several modules
 * share it or a dependency repeats. Classes that are fragments, or that lack the method, are
 * passed over; other failures are logged and the walk goes on.
 */
package com.calmetra.wmc.settings;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Task to subscribe notifications
 */
public class NotificationsSubscriberAsyncTask extends AsyncTask<Void, Void, Void> {

    private List<com.calmetra.wmc.modules.Module>     mModules;
    /**
     * Class names already handled in this run, whether they succeeded or not.
     */
    private Set<String> mCompletedModules;

    public NotificationsSubscriberAsyncTask(List<com.calmetra.wmc.modules.Module> modules) {
        mCompletedModules = new HashSet<>();
        mModules = modules;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // A null list only logs a warning; nothing is subscribed.
        if (mModules == null) {
            ReportManagerAPI.warn("NotificationsSubscriberAsyncTask", "null modules, impossible to bind settings");
            return null;
        }

        subscribeNotificationsForModuleList(mModules);

        return null;
    }

    /**
     * Invokes the static subscribeNotifications method of every enabled module class, including dependencies.
     */
    private void subscribeNotificationsForModuleList(List<com.calmetra.wmc.modules.Module> modules) {
        if (modules != null) {
            for (com.calmetra.wmc.modules.Module module : modules) {
                if (module.isEnabled()) {
                    if (!TextUtils.isEmpty(module.getClassName()) && !mCompletedModules.contains(module.getClassName())) {
                        try {
                            // Recorded before loading, so a class that fails to load or throws is
                            // not retried in this run.
                            mCompletedModules.add(module.getClassName());

                            Class<?> mainClass = Class.forName(module.getClassName());

                            // Classes that are BaseFragment subclasses are skipped.
                            if (!BaseFragment.class.isAssignableFrom(mainClass)) {

                                Method m = mainClass.getMethod("subscribeNotifications");

                                if (m != null) {
                                    ReportManagerAPI.debug("NotificationsSubscriberAsyncTask", "Subscribing notifications. Module=" + module.getName() + "; Class name=" + mainClass.getName());

                                    // A null receiver works only for a static method; an instance
                                    // method would throw here and be logged by the generic catch.
                                    m.invoke(null);
                                }
                            }
                        } catch (NoSuchMethodException ignored) {
                        } catch (Exception e) {
                            // Any other failure is logged, and the loop moves on to the next
                            // module.
                            ReportManagerAPI.error("NotificationsSubscriberAsyncTask", "Failed subscribing notifications: " + e);
                            e.printStackTrace();
                        }
                    }

                    // Dependencies are visited even when this module's class was skipped, already
                    // done or failed; a disabled module's dependencies are never visited.
                    subscribeNotificationsForModuleList(module.getDependencies());
                }
            }
        }
    }
}
