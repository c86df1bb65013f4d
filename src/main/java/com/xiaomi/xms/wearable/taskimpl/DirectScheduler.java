package com.xiaomi.xms.wearable.taskimpl;

/**
 * Handed to each ExceptionCatchingRunnable by TaskSubmitter; the work itself runs on the IO pool.
 */
public class DirectScheduler {
}
