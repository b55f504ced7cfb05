/*
 * Declares a single no-argument callback signalling that a task has completed.
 */
package com.calmetra.wmc.sketch.components;

public interface IOnTaskBitmapTaskLoad {
    void onTaskCompleted();
}
