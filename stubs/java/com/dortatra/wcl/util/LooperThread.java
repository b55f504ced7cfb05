// Engine stand-in: a thread with its own Looper that runs posted work in order.
package com.dortatra.wcl.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Engine stand-in: a thread with its own Looper that runs posted work in order.
 */
public class LooperThread {

    private final Handler mHandler;

    public LooperThread(String name, int priority) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public boolean post(Runnable task) {
        return mHandler.post(task);
    }

    public boolean postDelayed(Runnable task, long delayMillis) {
        return mHandler.postDelayed(task, delayMillis);
    }
}
