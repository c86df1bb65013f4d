package com.xiaomi.xms.wearable.taskimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.xms.wearable.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskFrameworkTest {

    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> new Thread(r, "callbacks"));

    @After
    public void tearDown() {
        callbacks.shutdownNow();
    }

    private static TaskWork<String> succeeding(String value) {
        return new TaskWork<String>() {
            @Override
            public void doWork() {
                completionSource.setResult(value);
            }
        };
    }

    private static TaskWork<String> throwing(Exception e) {
        return new TaskWork<String>() {
            @Override
            public void doWork() {
                completionSource.setException(e);
            }
        };
    }

    private static void await(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(10);
        assertTrue(task.isComplete());
    }

    @Test
    public void successAndFailureReachTheirListenersOnTheGivenExecutor() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<String> thread = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Task<String> ok = TaskSubmitter.submit(succeeding("v"));
        ok.addOnSuccessListener(callbacks, r -> { result.set(r); thread.set(Thread.currentThread().getName()); done.countDown(); })
                .addOnFailureListener(callbacks, e -> fail("success must not reach the failure listener"));
        IllegalStateException boom = new IllegalStateException("boom");
        Task<String> bad = TaskSubmitter.submit(throwing(boom));
        bad.addOnFailureListener(callbacks, e -> { error.set(e); done.countDown(); })
                .addOnSuccessListener(callbacks, r -> fail("failure must not reach the success listener"));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("v", result.get());
        assertEquals("callbacks", thread.get());
        assertSame(boom, error.get());
        assertTrue(ok.isSuccessful());
        assertFalse(bad.isSuccessful());
    }

    @Test
    public void listenerAddedAfterCompletionStillRuns() throws Exception {
        Task<String> task = TaskSubmitter.submit(succeeding("late"));
        await(task);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        task.addOnSuccessListener(callbacks, r -> { result.set(r); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("late", result.get());
    }

    @Test
    public void failedTaskResultThrowsAndTypedResultRethrowsItsException() throws Exception {
        IllegalArgumentException cause = new IllegalArgumentException("bad");
        Task<String> task = TaskSubmitter.submit(throwing(cause));
        await(task);
        try {
            task.getResult();
            fail();
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
        try {
            task.getResult(IllegalArgumentException.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertSame(cause, e);
        }
    }

    @Test
    public void exceptionThrownByTheWorkFailsTheTask() throws Exception {
        Task<String> task = TaskSubmitter.submit(new TaskWork<String>() {
            @Override
            public void doWork() {
                throw new IllegalStateException("not bond");
            }
        });
        await(task);
        assertFalse(task.isSuccessful());
        assertEquals("not bond", task.getException().getCause().getMessage());
    }
}
