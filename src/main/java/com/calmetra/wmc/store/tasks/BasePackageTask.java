/*
 * Base class for runnable store tasks: run() notifies the optional listener, marks the task
 * running around the subclass's execute(), then notifies the listener again. Each instance takes
 * its id from a class-wide counter when it is constructed.
 */
package com.calmetra.wmc.store.tasks;

public abstract class BasePackageTask implements Runnable {

    public static enum Type {
        INSTALL_PACKAGE, LOAD_CATALOG, LOAD_PACKAGE, LOAD_PURCHASES, RESTORE_PACKAGE, UNINSTALL_PACKAGE, UPDATE_PACKAGE
    };

    private static int sLastTaskId = 0;

    private int mId = 0;
    private boolean mRunning = false;
    private boolean mCancelled = false;
    private ITaskListener mListener;

    public BasePackageTask() {
        mId = getNewTaskId();
    }

    public abstract Type getType();

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onTaskStarted(this);
        }

        mRunning = true;
        execute();
        mRunning = false;

        if (mListener != null) {
            mListener.onTaskFinished(this);
        }
    }

    protected abstract void execute();

    private int getNewTaskId() {
        // The counter wraps to 0 before incrementing, so ids run from 1 to Integer.MAX_VALUE and
        // then restart at 1; it never returns 0 or a negative id.
        if (sLastTaskId == Integer.MAX_VALUE) {
            sLastTaskId = 0;
        }

        return ++sLastTaskId;
    }

    public int getId() {
        return mId;
    }

    public void setListener(ITaskListener aListener) {
        mListener = aListener;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
