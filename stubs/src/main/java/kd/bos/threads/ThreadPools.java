package kd.bos.threads;

import java.util.concurrent.Executors;

/**
 * Stand-in for the platform: makes thread pools.
 */
public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(Executors.newFixedThreadPool(coreSize));
    }
}
