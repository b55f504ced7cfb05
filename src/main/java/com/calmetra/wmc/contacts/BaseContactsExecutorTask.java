package com.calmetra.wmc.contacts;

/**
 * Basic task used on contact executors
 */
public abstract class BaseContactsExecutorTask implements Runnable {

    private IExecutionListener mListener;

    @Override
    public void run() {
        // The pool thread is reused, so each task sets its own priority before running rather than
        // inheriting the last one.
        ThreadPriority priority = getPriority();
        Thread.currentThread().setPriority(priority.value());
        if (mListener != null) {
            mListener.onExecutionStarted(this);
        }

        // If runTask throws, onExecutionCompleted is not reached.
        runTask();

        if (mListener != null) {
            mListener.onExecutionCompleted(this);
        }
    }

    /**
     * Method to be executed by the task. This method will be called inside the thread {@link #run()}
     * method.
     */
    protected abstract void runTask();

    /**
     * Thread priority for the running task; isPriority instead decides queue order.
     */
    protected abstract ThreadPriority getPriority();

    /**
     * Gets the task priority in queue
     *
     * @return {@code true} if this task is priority in queue
     */
    public abstract boolean isPriority();

    /**
     * Sets the tasks execution listener
     *
     * @param listener execution listener
     */
    public void setListener(IExecutionListener listener) {
        mListener = listener;
    }

    /**
     * Execution listener interface
     */
    public interface IExecutionListener {
        /**
         * Callback to be executed after the task execution started, before execution body is called
         *
         * @param task Task that has started executing
         */
        void onExecutionStarted(BaseContactsExecutorTask task);

        /**
         * Callback to be executed after the task execution completed
         *
         * @param task Task that has completed executing
         */
        void onExecutionCompleted(BaseContactsExecutorTask task);
    }

    /**
     * Thread priority values
     */
    public enum ThreadPriority {

        /**
         * Maps to the Thread priorities 1, 5 and 10.
         */
        LOW(Thread.MIN_PRIORITY),
        NORMAL(Thread.NORM_PRIORITY),
        HIGH(Thread.MAX_PRIORITY);

        private int mValue;

        /**
         * Default constructor
         *
         * @param value Priority value
         */
        ThreadPriority(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

}
