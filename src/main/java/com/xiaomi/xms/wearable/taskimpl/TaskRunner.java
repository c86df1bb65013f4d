/*
 * Process-wide holder of two executors: the main-thread executor for listener callbacks and the
 * I/O pool on which TaskSubmitter runs work.
 */
package com.xiaomi.xms.wearable.taskimpl;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class TaskRunner {
    public static final TaskRunner instance = new TaskRunner();
    public final Executor callbackExecutor = ThreadPools.getMainExecutor();
    public final ExecutorService ioExecutor = ThreadPools.createThreadPool();

    public TaskRunner() {
    }
}
