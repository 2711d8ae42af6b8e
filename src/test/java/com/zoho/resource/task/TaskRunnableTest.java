/*
 * Tests TaskRunnable through a Probe subclass that records each call with its thread name, context
 * value and slave-fetch flag. It covers the per-thread context map, the child copy of that map,
 * completion after a throwing run, and scheduled runs on TaskExecutor pools.
 */
package com.zoho.resource.task;

import com.zoho.resource.util.ThreadLocalObjects;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskRunnableTest {

    /**
     * Records on which thread, with which context and slave-fetch flag each call ran.
     */
    static class Probe extends TaskRunnable {

        /**
         * Workers append while the test thread reads, so the list must be safe to share across
         * threads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch completed;
        /**
         * Volatile so the test thread sees the count written by pool threads.
         */
        volatile int runs = 0;
        Runnable body = () -> {};

        Probe(int completions) {
            completed = new CountDownLatch(completions);
        }

        @Override
        public void runTask() {
            runs++;
            // Recorded as "run <thread> <user> <flag>"; the tests match on this layout.
            calls.add("run " + Thread.currentThread().getName() + " " + getThreadLocal("user") + " " + ThreadLocalObjects.getFromThreadLocal(SLAVE_FETCH));
            body.run();
        }

        @Override
        public void runNotifyTask() {
            calls.add("notify " + Thread.currentThread().getName());
        }

        @Override
        public void onComplete() {
            calls.add("complete " + Thread.currentThread().getName());
            completed.countDown();
        }
    }

    @AfterEach
    void clear() {
        // Removes context set on the test thread so it cannot leak into the next test run on that
        // thread.
        TaskRunnable.clearThreadLocal();
    }

    private static void await(Probe task) throws InterruptedException {
        assertTrue(task.completed.await(5, TimeUnit.SECONDS));
    }

    @Test
    void runCompletesEvenWhenTheTaskThrows() {

        Probe task = new Probe(1);
        task.body = () -> { throw new IllegalStateException("boom"); };

        assertThrows(IllegalStateException.class, task::run);
        // run rethrows the exception from runTask, but onComplete has still counted down.
        assertEquals(0, task.completed.getCount());
    }

    @Test
    void threadLocalMap() {

        // setThreadLocal returns the previous value: null first, then "a".
        assertNull(TaskRunnable.setThreadLocal("k", "a"));
        assertEquals("a", TaskRunnable.setThreadLocal("k", "b"));
        assertEquals("b", TaskRunnable.getThreadLocal("k", () -> fail("supplier ran for a present key")));

        AtomicInteger supplied = new AtomicInteger();
        // For a missing key the supplier runs on every call and a null result is not stored; both
        // calls increment, and "n" stays absent.
        TaskRunnable.getThreadLocal("n", () -> { supplied.incrementAndGet(); return null; });
        TaskRunnable.getThreadLocal("n", () -> { supplied.incrementAndGet(); return null; });
        assertEquals(2, supplied.get());
        assertFalse(TaskRunnable.getThreadLocal().containsKey("n"));

        assertEquals("b", TaskRunnable.removeThreadLocal("k"));
        assertNull(TaskRunnable.getThreadLocal("k"));
    }

    @Test
    void childCopyOfTheContext() {

        // Null when the thread has no context at all.
        assertNull(TaskRunnable.getChildThreadLocalValue());

        List<String> plain = List.of("shared");
        TaskRunnable.setThreadLocal("plain", plain);
        TaskRunnable.setThreadLocal("inherited", new TaskRunnable.InheritableThreadLocalValue<Object>() {
            @Override
            public Object childValue(String key, Object value) {
                // Returns a derived value only for itself, so the child map holds "inherited for
                // child" in place of the wrapper.
                return value == this ? key + " for child" : null;
            }
        });

        Map<String, Object> child = TaskRunnable.getChildThreadLocalValue();
        // Values that are not InheritableThreadLocalValue are shared by reference, not copied.
        assertSame(plain, child.get("plain"));
        assertEquals("inherited for child", child.get("inherited"));

        child.put("new", 1);
        // The child map is separate; writing to it leaves the parent context unchanged.
        assertNull(TaskRunnable.getThreadLocal("new"));
    }

    @Test
    void scheduledTaskRunsOnceWithTheSchedulersContextAndName() throws InterruptedException {

        TaskRunnable.setThreadLocal("user", "alice");
        Probe task = new Probe(1);
        TaskExecutor.getInstance("once").scheduleTaskDelay(task, 10, TimeUnit.MILLISECONDS, false);
        await(task);

        // During runTask the worker's name is "pool-N-thread-M@<scheduler thread name>". The user
        // value comes from the scheduling thread, and the flag is null because slave fetch was not
        // requested.
        Matcher run = Pattern.compile("run (pool-\\d+-thread-\\d+)@" + Pattern.quote(Thread.currentThread().getName()) + " alice null").matcher(task.calls.get(0));
        assertTrue(run.matches(), task.calls.get(0));
        // By onComplete the worker has its plain name back.
        assertEquals(List.of("complete " + run.group(1)), task.calls.subList(1, task.calls.size()));
    }

    @Test
    void periodicTaskRepeatsUntilStoppedOrThrown() throws InterruptedException {

        Probe stopped = new Probe(4);
        stopped.body = () -> stopped.setStopThread(stopped.runs == 3);
        Probe thrown = new Probe(2);
        thrown.body = () -> { throw new IllegalStateException("boom"); };

        TaskExecutor.getInstance("periodic").scheduleTaskDelay(stopped, 10, TimeUnit.MILLISECONDS, true);
        TaskExecutor.getInstance("periodic").scheduleTaskDelay(thrown, 10, TimeUnit.MILLISECONDS, true);

        // stopped expects four completions but gets three, so this waits the full 500 ms and
        // fails. The wait also lets the periodic runs finish.
        assertFalse(stopped.completed.await(500, TimeUnit.MILLISECONDS));
        // A throwing periodic task completes once and is not rescheduled, so its latch of two
        // never reaches zero.
        assertFalse(thrown.completed.await(10, TimeUnit.MILLISECONDS));
        assertEquals(3, stopped.runs);
        assertEquals(1, thrown.runs);
    }

    @Test
    void notifyTaskRunsInsteadOfRunTaskAndKeepsTheWorkersName() throws InterruptedException {

        Probe task = new Probe(1);
        TaskExecutor.getInstance("notify").scheduleNotifyTaskDelay(task, 10, TimeUnit.MILLISECONDS, false);
        await(task);

        String worker = task.calls.get(0).substring("notify ".length());
        // Notify runs keep the plain worker name, with no "@" suffix.
        assertTrue(worker.matches("pool-\\d+-thread-\\d+"), worker);
        assertEquals(List.of("notify " + worker, "complete " + worker), task.calls);
    }

    @Test
    void slaveFetchNeedsThePropertyAndTheTasksFlag() throws InterruptedException {

        // The returned old value is restored in finally so other tests see the property unchanged.
        String old = System.setProperty("iam.slave.fetch.enabled", "true");
        try {
            Probe flagged = new Probe(1);
            flagged.setSlaveFetch(true);
            Probe unflagged = new Probe(1);
            TaskExecutor.getInstance("slaveFetch").scheduleTaskDelay(flagged, 10, TimeUnit.MILLISECONDS, false);
            TaskExecutor.getInstance("slaveFetch").scheduleTaskDelay(unflagged, 10, TimeUnit.MILLISECONDS, false);
            await(flagged);
            await(unflagged);

            assertTrue(flagged.calls.get(0).endsWith(" true"), flagged.calls.get(0));
            // Without setSlaveFetch the flag is never put in ThreadLocalObjects, even when the
            // property is on.
            assertTrue(unflagged.calls.get(0).endsWith(" null"), unflagged.calls.get(0));
        }
        finally {
            if (old == null) {
                System.clearProperty("iam.slave.fetch.enabled");
            }
            else {
                System.setProperty("iam.slave.fetch.enabled", old);
            }
        }
    }
}
