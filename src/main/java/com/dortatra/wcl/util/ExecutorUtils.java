/*
 * Creates thread pools whose threads are named through NamedThreadFactory, and runs a Callable on
 * an executor with a time limit, returning a fallback value when the task does not finish
 * normally.
 */
package com.dortatra.wcl.util;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ExecutorUtils {

//    -------------------------------------------------------------------------
//    Constants
//    -------------------------------------------------------------------------

    private static final String TAG = "ExecutorUtils";

//    -------------------------------------------------------------------------
//    Constructors
//    -------------------------------------------------------------------------

    private ExecutorUtils() {
    }

//    -------------------------------------------------------------------------
//    Public methods
//    -------------------------------------------------------------------------

    public static ExecutorService newThreadPoolExecutor(int minThreads, int maxThreads, String name) {
        // Keep-alive is zero, so idle threads above minThreads end at once. The
        // LinkedBlockingQueue has no capacity bound, so submitted tasks wait in it while the core
        // threads are busy.
        return new ThreadPoolExecutor(minThreads,
                maxThreads,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(name));
    }

    public static <T> T call(ExecutorService executor, final Callable<T> task, final T timeoutValue, long timeout) {
        // Preset to the fallback, so each caught case below returns timeoutValue and logs a
        // warning: the wait times out (timeout is in milliseconds), the waiting thread is
        // interrupted, or the task throws.
        T result = timeoutValue;
        try {
            Future<T> future = executor.submit(task);
            result = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: timeout ( " + e.getMessage() + " )");
        } catch (InterruptedException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: interrupted ( " + e.getMessage() + " )");
        } catch (ExecutionException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: execution error ( " + e.getMessage() + " )");
        }
        return result;
    }
}
