package com.calmetra.wmc.contacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base task executor for contacts operations. This executor is used as base executor of
 * other contact executors to manage thread pool and tasks queue.
 */
public abstract class BaseContactsExecutor implements BaseContactsExecutorTask.IExecutionListener {

    protected String TAG;

    private ThreadPoolExecutor mExecutor;
    private Set<IExecutorStatusListener> mListeners = Collections.newSetFromMap(new ConcurrentHashMap<IExecutorStatusListener, Boolean>());
    /**
     * Filled only by task callbacks, so only tasks submitted through execute(), which sets the
     * listener, are tracked.
     */
    private Set<BaseContactsExecutorTask> mRunningTasks = Collections.newSetFromMap(new ConcurrentHashMap<BaseContactsExecutorTask, Boolean>());

    protected BaseContactsExecutor() {
        Comparator<Runnable> comp = getComparator();
        // Without a comparator tasks run FIFO. With one, a PriorityBlockingQueue is used; 11 is
        // only its initial capacity and it grows. The single thread runs one task at a time.
        BlockingQueue<Runnable> mTasks = comp == null ? new LinkedBlockingQueue<Runnable>() : new PriorityBlockingQueue<Runnable>(11, comp);
        mExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mTasks);
    }

    public void subscribeStatusEvents(IExecutorStatusListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Executes the given task.
     *
     * @param task Task to be executed.
     */
    protected void execute(BaseContactsExecutorTask task) {
        task.setListener(this);
        mExecutor.execute(task);
    }

    /**
     * Checks if the given task is running or already enqueued.
     *
     * @param task Task to be verified.
     * @return true if the given task is running or already enqueued, false otherwise.
     */
    protected boolean contains(BaseContactsExecutorTask task) {
        // Relies on the task's equals(). execute() queues the task object itself, so a queued task
        // is found by contains().
        return mRunningTasks.contains(task) || mExecutor.getQueue().contains(task);
    }

    /**
     * Removes the given task from the queue
     *
     * @param task Task to be removed
     * @return true if the task was successfully removed, false otherwise.
     */
    protected boolean remove(Runnable task) {
        // Removes only a queued task; a task already running is not stopped.
        return mExecutor.remove(task);
    }

    /**
     * Removes the given task class from the queue
     *
     * @param taskClassType Task class to be removed
     */
    public void remove(Class<? extends Runnable> taskClassType) {
        for (Iterator<Runnable> iterator = mExecutor.getQueue().iterator(); iterator.hasNext();) {
            Runnable task = iterator.next();
            if (taskClassType.isInstance(task)) {
                iterator.remove();
            }
        }
    }

    /**
     * Clears all tasks in the queue
     *
     * @return true if all task were successfully drained
     */
    protected boolean clear() {
        // Drained tasks are discarded. Returns false when the queue was already empty; a running
        // task is not affected.
        return mExecutor.getQueue().drainTo(new ArrayList<Runnable>()) > 0;
    }

    /**
     * Checks if the queue is empty and the executors thread is idle
     *
     * @return true if the queue is empty and the executors thread is idle
     */
    public boolean isIdle() {
        return mRunningTasks.isEmpty() && mExecutor.getQueue().isEmpty();
    }

    /**
     * Drains the tasks of a specific task type on the internal executor queue to a given collection
     *
     * @param clazz type of the task to be drained
     * @param c     collection to be drained to
     */
    public <T> void filteredDrainTo(Class<T> clazz, Collection<T> c) {
        for (Iterator<Runnable> iterator = mExecutor.getQueue().iterator(); iterator.hasNext();) {
            Runnable task = iterator.next();
            if (clazz.isInstance(task)) {
                // The unchecked cast holds because isInstance was checked just above.
                c.add((T) task);
                iterator.remove();
            }
        }
    }

    /**
     * Gets the tasks comparator
     *
     * @return an instance of {@link Comparator} class or {@code null} if the executor priority
     * queue is not used
     */
    protected abstract Comparator<Runnable> getComparator();

    @Override
    public void onExecutionStarted(BaseContactsExecutorTask task) {
        mRunningTasks.add(task);
    }

    @Override
    public void onExecutionCompleted(BaseContactsExecutorTask task) {
        mRunningTasks.remove(task);
        // Listeners are called on the executor thread, after each tracked task finishes.
        if (!mListeners.isEmpty()) {
            for (IExecutorStatusListener listener : mListeners) {
                listener.onStatusUpdated();
            }
        }
    }

    /**
     * Executor status listener interface
     */
    public interface IExecutorStatusListener {
        void onStatusUpdated();
    }
}
