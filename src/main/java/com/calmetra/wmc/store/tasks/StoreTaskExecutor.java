package com.calmetra.wmc.store.tasks;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for executing store tasks.
 * <p>
 * Concrete implementation of an ThreadPoolExecutor, a task manager provided
 * by the Java API.
 * <p>
 * In order to ensure the correct execution ordering, the task manager
 * has been set to use a PriorityBlockingQueue, which will be responsible to reorder
 * all enqueued tasks by relevance.
 */
public class StoreTaskExecutor extends ThreadPoolExecutor implements ITaskListener {

    // Holds all running tasks
    private Set<BasePackageTask> mRunningTasks = Collections.newSetFromMap(new ConcurrentHashMap<BasePackageTask, Boolean>());
    private Object mRunningTasksLock = new Object();

    // Holds the task listener(s)
    private Set<ITaskListener> mListeners = Collections.newSetFromMap(new ConcurrentHashMap<ITaskListener, Boolean>());

    public StoreTaskExecutor() {
        // A single worker means tasks run one at a time in comparator order. The priority queue is
        // unbounded; 11 is only its initial capacity.
        super(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(11, new PackageTaskComparator()));
    }

    /**
     * An equal task still waiting is removed first, so the new instance and its callback take its
     * place. A running equal task is left alone. The listener is set before queuing so the start
     * and finish events reach this executor.
     */
    public void execute(BasePackageTask task) {
        ReportManagerAPI.trace("StoreTaskExecutor", "execute. task=" + task);
        reorderPriorityQueue(task);
        task.setListener(this);
        super.execute(task);
    }

    private void reorderPriorityQueue(Runnable runnable) {
        // This cast holds because the constructor always supplies a PriorityBlockingQueue.
        PriorityBlockingQueue<Runnable> destInQueue = (PriorityBlockingQueue<Runnable>) getQueue();
        if (destInQueue.contains(runnable)) {
            boolean result = destInQueue.remove(runnable);
            ReportManagerAPI.trace("StoreTaskExecutor", "removed duplicate task: success: " + result + " task:" + runnable);
        }
    }

    @Deprecated
    @Override
    public void execute(Runnable command) {
        throw new UnsupportedOperationException();
    }

    /**
     * Verifies if the executor instance contains at least one job of the given class.
     *
     * @param aClass The job instance to check for
     * @return True if it has at least one job of the given class. False otherwise.
     */
    public boolean contains(Class<? extends BasePackageTask> aClass) {
        boolean result = false;
        synchronized (mRunningTasksLock) {
            for (BasePackageTask job : mRunningTasks) {
                if (aClass.isInstance(job)) {
                    return true;
                }
            }
        }
        for (Runnable job : getQueue()) {
            if (aClass.isInstance(job)) {
                result = true;
                break;
            }
        }
        return (result);
    }

    /**
     * Verifies if the executor instance contains at least one job that matches the given job.
     *
     * @param aJob The job instance to check for
     * @return True if it has at least one matching job. False otherwise
     */
    public boolean contains(BasePackageTask aJob) {
        // Matching uses the tasks' equals, not identity.
        return (mRunningTasks.contains(aJob) || getQueue().contains(aJob));
    }

    /**
     * Removes all of the jobs matching the given job from the
     * executor and queue.
     * <p>
     * Additionally, their cancel method is invoked.
     *
     * @param aJob The job instance to remove
     * @return The list of IDs from the jobs removed
     */
    public List<Integer> remove(BasePackageTask aJob) {
        List<Integer> jobsRemoved = new ArrayList<Integer>();

        // Delete from the queue
        Iterator<Runnable> it = getQueue().iterator();
        while (it.hasNext()) {
            Runnable obj = it.next();
            if (obj instanceof BasePackageTask && aJob.equals(obj)) {
                BasePackageTask job = (BasePackageTask) obj;
                jobsRemoved.add(job.getId());
                job.cancel();
                it.remove();
            }
        }

        //Delete from running tasks
        synchronized (mRunningTasksLock) {
            for (BasePackageTask job : mRunningTasks) {
                if (aJob.equals(job)) {
                    jobsRemoved.add(job.getId());
                    job.cancel();
                }
            }
        }

        return (jobsRemoved);
    }

    /**
     * Deprecated and throws exception
     *
     * @see #remove(BasePackageTask)
     */
    @Deprecated
    @Override
    public boolean remove(Runnable task) {
        throw new UnsupportedOperationException();
    }

    /////////////////////////////////
    ////  ITaskListener methods  ////
    /////////////////////////////////

    public void subscribeStatusEvents(final ITaskListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void onTaskStarted(BasePackageTask task) {
        ReportManagerAPI.trace("StoreTaskExecutor", "onTaskStarted. task=" + task);
        // The running set is updated before listeners are told, so contains() already sees the
        // task during their callbacks.
        synchronized (mRunningTasksLock) {
            mRunningTasks.add(task);
        }

        for (ITaskListener listener : mListeners) {
            listener.onTaskStarted(task);
        }
    }

    @Override
    public void onTaskFinished(BasePackageTask task) {
        ReportManagerAPI.trace("StoreTaskExecutor", "onTaskFinished. task=" + task);
        synchronized (mRunningTasksLock) {
            mRunningTasks.remove(task);
        }

        for (ITaskListener listener : mListeners) {
            listener.onTaskFinished(task);
        }
    }
}
