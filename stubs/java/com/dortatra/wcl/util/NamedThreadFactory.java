// Engine stand-in: names the threads of a pool "name-1", "name-2".
package com.dortatra.wcl.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Engine stand-in: names the threads of a pool "name-1", "name-2"...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, mName + "-" + mCount.incrementAndGet());
    }
}
