/*
 * Keeps one scheduled pool of four threads per pool name and hands each task to it once, wrapped
 * in a TaskRunnableProps that carries the delay, unit, periodic flag and pool name. The two
 * scheduling methods differ only in whether the wrapper is marked as a notify task.
 */
package com.zoho.resource.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One scheduled thread pool per name. Tasks are scheduled once; TaskRunnableProps reschedules
 * periodic tasks itself after each run.
 */
public class TaskExecutor {

    private static final int POOL_SIZE = 4;

    private static final Map<String, TaskExecutor> EXECUTORS = new ConcurrentHashMap<>();

    private final String poolName;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(POOL_SIZE);

    private TaskExecutor(String poolName) {
        this.poolName = poolName;
    }

    public static TaskExecutor getInstance(String poolName) {
        // computeIfAbsent on the concurrent map gives every caller using the same name the same
        // instance and pool, even under concurrent first calls.
        return EXECUTORS.computeIfAbsent(poolName, TaskExecutor::new);
    }

    public void scheduleTaskDelay(TaskRunnable task, long time, TimeUnit unit, boolean isPeriodic) {
        executor.schedule(new TaskRunnable.TaskRunnableProps(task, time, unit, isPeriodic, poolName), time, unit);
    }

    public void scheduleNotifyTaskDelay(TaskRunnable task, long time, TimeUnit unit, boolean isPeriodic) {

        TaskRunnable.TaskRunnableProps props = new TaskRunnable.TaskRunnableProps(task, time, unit, isPeriodic, poolName);
        // Set before schedule, so the flag is in place before any worker can pick up the wrapper.
        props.setNotifyTask(true);
        executor.schedule(props, time, unit);
    }
}
