// Stand-in for the host platform's class: makes thread pools; each runs its tasks at once on the caller's thread.
package kd.bos.threads;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return Runnable::run;
    }

    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        return new AbstractExecutorService() {
            private boolean shutdown;

            // Runs tasks even after shutdown, and awaitTermination answers true at once, unlike
            // the ExecutorService contract, which refuses tasks after shutdown and waits for
            // termination.
            @Override
            public void execute(Runnable task) {
                task.run();
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public List<Runnable> shutdownNow() {
                shutdown = true;
                return Collections.emptyList();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        };
    }
}
