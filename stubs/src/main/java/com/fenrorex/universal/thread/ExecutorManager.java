/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorManager {

    private static ExecutorManager instance;

    /** One thread each: the engine relies on queued order and clears the queue. */
    public final ThreadPoolExecutor recognitionThread = single();
    public final ThreadPoolExecutor synthesisThread = single();

    public static synchronized ExecutorManager build() {
        if (instance == null) {
            instance = new ExecutorManager();
        }
        return instance;
    }

    private static ThreadPoolExecutor single() {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
