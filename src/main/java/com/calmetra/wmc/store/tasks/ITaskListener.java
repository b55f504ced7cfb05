/*
 * Receives the task from run(), once before and once after execute().
 */
package com.calmetra.wmc.store.tasks;

public interface ITaskListener {
    void onTaskStarted(BasePackageTask aTask);

    void onTaskFinished(BasePackageTask aTask);
}
