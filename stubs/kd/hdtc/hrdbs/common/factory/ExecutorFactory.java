/* Stand-in for the platform library: one shared single-thread executor for background work. */
package kd.hdtc.hrdbs.common.factory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {
    private static final ThreadPoolExecutor SINGLE_THREAD_POOL = new ThreadPoolExecutor(1, 1, 0L,
        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "hdtc-single-thread");
            thread.setDaemon(true);
            return thread;
        });

    public static ThreadPoolExecutor getSingleThreadPool() {
        return SINGLE_THREAD_POOL;
    }
}
