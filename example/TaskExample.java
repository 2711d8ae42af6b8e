/*
 * Schedules a periodic task and a delayed notify task on the pool named "example", and exits with
 * status 0 once a shared latch of four reaches zero, or 1 if ten seconds pass first. Both tasks
 * count the latch down in onComplete. The "user" value is set on the main thread before
 * scheduling, and each task prints it from its worker thread through getThreadLocal.
 */
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a periodic task three times and then a notify task on the pool "example", carrying the
 * caller's context value to the workers.
 */
public class TaskExample {

    public static void main(String[] args) throws InterruptedException {

        // Four countdowns: one per periodic run, three runs before it stops, plus one from the
        // notify task.
        CountDownLatch done = new CountDownLatch(4);
        TaskRunnable.setThreadLocal("user", "alice");

        TaskRunnable periodic = new TaskRunnable() {

            // Only runTask touches this counter, so each run prints 1, 2, then 3.
            private int runs = 0;

            @Override
            public void runTask() {
                System.out.println("run " + (++runs) + " on " + Thread.currentThread().getName() + ", user=" + getThreadLocal("user")
                        + ", slaveFetch=" + ThreadLocalObjects.getFromThreadLocal(SLAVE_FETCH));
                // False after runs 1 and 2 and true after run 3, so the task is not rescheduled
                // after its third run.
                setStopThread(runs == 3);
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        };
        // The printed flag is true only if this is set and the system property
        // iam.slave.fetch.enabled is "true"; otherwise it prints null.
        periodic.setSlaveFetch(true);
        TaskExecutor.getInstance("example").scheduleTaskDelay(periodic, 100, TimeUnit.MILLISECONDS, true);

        // Marked as a notify task, so runNotifyTask is called instead of the empty runTask. It
        // runs once, after 500 ms.
        TaskExecutor.getInstance("example").scheduleNotifyTaskDelay(new TaskRunnable() {

            @Override
            public void runNotifyTask() {
                System.out.println("notify on " + Thread.currentThread().getName() + ", user=" + getThreadLocal("user"));
            }

            @Override
            public void runTask() {
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        }, 500, TimeUnit.MILLISECONDS, false);

        // Status 1 means fewer than four completions arrived within ten seconds.
        System.exit(done.await(10, TimeUnit.SECONDS) ? 0 : 1);
    }
}
