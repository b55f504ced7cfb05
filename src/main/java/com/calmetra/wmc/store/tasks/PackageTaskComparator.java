package com.calmetra.wmc.store.tasks;

import java.util.Comparator;

/**
 * Class responsible for defining how the execution of tasks is prioritized.
 * <p>
 * Priorities, from highest to lowest:
 * <p>
 * LoadPackageTask / LoadCatalogTask
 * UninstallPackageTask
 * All other tasks
 */
public class PackageTaskComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable task1, Runnable task2) {
        int result = 0;
        if (task1 instanceof BasePackageTask && task2 instanceof BasePackageTask) {
            BasePackageTask packageTask1 = (BasePackageTask) task1;
            BasePackageTask packageTask2 = (BasePackageTask) task2;
            // Reversed subtraction puts higher priority first, since the queue takes the smallest
            // element. Example: load (2) vs uninstall (1) gives 1 - 2 = -1, so the load runs
            // first. Non-task runnables compare as equal.
            result = getPriority(packageTask2) - getPriority(packageTask1);
        }
        return (result);
    }

    private int getPriority(BasePackageTask task) {
        // Types not listed, including install and restore, get the lowest priority 0.
        int priority = 0;
        switch (task.getType()) {
            case LOAD_CATALOG:
            case LOAD_PACKAGE:
                priority = 2;
                break;
            case UNINSTALL_PACKAGE:
                priority = 1;
                break;
        }
        return priority;
    }

}
