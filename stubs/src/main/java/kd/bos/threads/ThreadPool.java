package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the platform: a named thread pool over an ExecutorService.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public void close() {
        executor.shutdown();
    }
}
