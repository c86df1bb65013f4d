/*
 * Builds the executors that tasks use: a Handler-backed executor that runs work on the main
 * looper, and a ThreadPoolExecutor for background work. Pool sizes come from the processor count
 * when the class loads.
 */
package com.xiaomi.xms.wearable.taskimpl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    public static final int availableProcessors;
    public static int corePoolSize;
    public static final ThreadPools instance = new ThreadPools();
    public static int maxPoolSize;
    public final Executor mainExecutor = new MainThreadExecutor();

    static {
        int processorCount = Runtime.getRuntime().availableProcessors();
        availableProcessors = processorCount;
        corePoolSize = processorCount + 1;
        // With 4 processors, corePoolSize is 5 and maxPoolSize is 9.
        maxPoolSize = (processorCount * 2) + 1;
    }

    public ThreadPools() {
    }

    public static Executor getMainExecutor() {
        return instance.mainExecutor;
    }

    public static ExecutorService createThreadPool() {
        // The queue is unbounded, so once corePoolSize threads are busy, extra jobs wait in the
        // queue instead of adding threads up to maxPoolSize.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Idle threads, core ones included, exit after one second, so a process with no work keeps
        // no pool threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    public static class MainThreadExecutor implements Executor {
        public final Handler handler;

        public MainThreadExecutor() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public final void execute(Runnable runnable) {
            // The runnable is queued on the main looper and runs later on the main thread, even
            // when execute is called from the main thread.
            this.handler.post(runnable);
        }
    }
}
