/*
 * Runs units of work that carry a per-thread map of context values from the thread that submits a
 * task to the worker thread that runs it. The static methods manage a ThreadLocal map that the key
 * setters and the supplier lookup create lazily. TaskRunnableProps takes a snapshot of the
 * submitter's map when it is built, installs it on the worker around runTask or runNotifyTask, and
 * puts the worker's own map back afterwards. Subclasses supply runTask and onComplete, and
 * onComplete runs even when the task throws. A periodic props object resubmits the same task to a
 * named TaskExecutor pool after each run, unless stopThread has been set.
 */
package com.zoho.resource.task;

import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.resource.util.logs.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TaskRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(TaskRunnable.class.getName());

    public static final String SLAVE_FETCH = "SlaveFetch";

    public interface InheritableThreadLocalValue<T> {

        T childValue(String key, T value);
    }

    /**
     * Builds a new map with the same keys. A value implementing InheritableThreadLocalValue is
     * replaced by what its childValue returns, and any other value object is put into the child
     * map as it is. A null parent yields null, so a thread with no context passes none on.
     */
    private static Map<String, Object> getChildThreadLocalValue(Map<String, Object> parentValue) {

        if (parentValue != null) {

            Map<String, Object> child = new HashMap<>(parentValue.size());

            parentValue.forEach((k, v) -> {

                Object val = v;

                if (val instanceof InheritableThreadLocalValue) {

                    // The hook receives the value itself as its second argument.
                    val = ((InheritableThreadLocalValue) val).childValue(k, val);
                }

                child.put(k, val);
            });

            return child;
        }

        return null;
    }

    public static Map<String, Object> getChildThreadLocalValue(){
        return getChildThreadLocalValue(getThreadLocal());
    }

    /**
     * Holds the current thread's context map, which stays null until a setter or the supplier
     * overload creates it.
     */
    private static final ThreadLocal<Map<String, Object>> THREADLOCAL = new ThreadLocal<>();

    public static Map<String, Object> getThreadLocal() {
        return THREADLOCAL.get();
    }

    public static <T> T getThreadLocal(String key) {

        Map<String, Object> map = getThreadLocal();

        if (map != null) {
            return (T) map.get(key);
        }

        return null;
    }

    /**
     * Installs an empty map if the thread has none, so the computed value persists for later calls
     * on this thread. computeIfAbsent stores nothing when the supplier returns null.
     */
    public static <T> T getThreadLocal(String key, Supplier<T> supplier) {

        Map<String, Object> map = getThreadLocal();

        if (map == null) {

            map = new HashMap<>();
            setThreadLocal(map);
        }

        return (T) map.computeIfAbsent(key, k -> supplier.get());
    }

    public static void setThreadLocal(Map<String, Object> obj) {
    	
        THREADLOCAL.set(obj);
    }

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public static <T> T setThreadLocal(String key, Object val) {

        Map<String, Object> map = getThreadLocal();

        if (map == null) {

            map = new HashMap<>();
            setThreadLocal(map);
        }

        return (T) map.put(key, val);
    }

    public static <T> T removeThreadLocal(String key) {

        Map<String, Object> map = getThreadLocal();

        if (map != null) {
            return (T) map.remove(key);
        }

        return null;
    }
    
    /**
     * Drops the whole map, whereas removeThreadLocal drops a single key.
     */
    public static void clearThreadLocal() {
    	THREADLOCAL.remove();
    }

    public abstract void runTask();
    public abstract void onComplete();
    
  	/**
  	 * Runs instead of runTask when the props are flagged as a notify task; this default only logs.
  	 */
  	public void runNotifyTask() {
        LOGGER.log(Level.INFO, "@@@@TASKRUNNABLE: Schedule Task might not be overriden");
    }
  	
  	private boolean stopThread = false;
  	private boolean slaveFetch = false;

    /**
     * To stop the thread to reschedule
     */
    public void setStopThread(boolean stop){
        stopThread = stop;
    }
    
    public boolean isSlaveFetch() {
        return slaveFetch;
    }

    public void setSlaveFetch(boolean slaveFetch) {
        this.slaveFetch = slaveFetch;
    }

    public boolean stopThread(){
        return stopThread;
    }

    /**
     * Direct run path with no context propagation; onComplete and Tracker.completeTracking still
     * run if runTask throws.
     */
    @Override
    public void run() {

        try {
            runTask();
        } finally {
        	onComplete();
        	Tracker.completeTracking();
        }
    }
    
	public static class TaskRunnableProps implements Runnable {
		
		private TaskRunnable taskRunnable = null;
		private Map<String, Object> parentThreadLocal;
		/**
		 * Rescheduling delay; any value of zero or below disables rescheduling.
		 */
		private long time = -1;
		private TimeUnit unit = TimeUnit.SECONDS;
		private boolean isPeriodic = false;
		private String executorPoolName = null;
		private boolean isNotifyTask = false;
	    /**
	     * Evaluated in the constructing thread, so it records the submitter's name.
	     */
	    private String parentThreadName = Thread.currentThread().getName();
		
		TaskRunnableProps(TaskRunnable taskRunnable) {
			
			this.taskRunnable = taskRunnable;
			// The snapshot is taken at construction in the submitting thread, not when the task
			// later runs.
			parentThreadLocal = TaskRunnable.getChildThreadLocalValue();
		}
		
		TaskRunnableProps (TaskRunnable taskRunnable, long time, TimeUnit unit, boolean isPeriodic, String executorPoolName) {
			
			this(taskRunnable);
			this.time = time;				
			this.unit = unit;				
			this.isPeriodic = isPeriodic;	  
			this.executorPoolName = executorPoolName;
		}
		
		public void setNotifyTask(boolean isNotifyTask) {
			this.isNotifyTask = isNotifyTask;
		}
		
		public boolean isNotifyTask() {
			return this.isNotifyTask;
		}

		@Override
		public void run() {
			executeTask();
		}
		
		public void executeTask() {
			
			if (taskRunnable != null) {
				
				// Saves the worker's own context so the finally block can reinstall it.
				Map<String, Object> ctThreadLocal = TaskRunnable.getThreadLocal();
				
				try {
					
					TaskRunnable.setThreadLocal(parentThreadLocal);
	                
	                // The task's slave-fetch flag takes effect only when this system property is
	                // exactly "true"; its default is "false".
	                final boolean slaveFetch = "true".equals(System.getProperty("iam.slave.fetch.enabled", "false"));
	                
	                if (slaveFetch && taskRunnable.isSlaveFetch()) {
	                    
	                    ThreadLocalObjects.addToThreadLocal(TaskRunnable.SLAVE_FETCH, slaveFetch);
	                }
	                
					if (isNotifyTask()) {
						
						taskRunnable.runNotifyTask();
					}
					else {

						// Renames the worker so its logs show the submitter: for example, worker
						// "pool-1-thread-3" submitted from "main" becomes "pool-1-thread-3@main".
						// The field then keeps the worker's old name so the finally block can
						// restore it.
						if (this.parentThreadName != null) {
							
							String threadName = Thread.currentThread().getName();
							Thread.currentThread().setName(threadName+"@"+parentThreadName);
							parentThreadName = threadName;
						}

						taskRunnable.runTask();
					}
					

					// All four conditions must hold before the task is resubmitted, and stopThread
					// lets the task end the cycle. A failed resubmission is only logged, so the
					// finally block still runs.
					if (isPeriodic && time > 0 && executorPoolName != null && !taskRunnable.stopThread()) {

						try {

							if (isNotifyTask()) {

								TaskExecutor.getInstance(executorPoolName).scheduleNotifyTaskDelay(taskRunnable, time, unit, isPeriodic);
							}
							else {

								TaskExecutor.getInstance(executorPoolName).scheduleTaskDelay(taskRunnable, time, unit, isPeriodic);
							}
						}
						catch (Exception e) {
							LOGGER.log(Level.WARNING, "@@@@TASKRUNNABLE : Executor - {0}, ThreadName - {1}, ClassName - {2}, Exeption : {3}", new Object[] {executorPoolName, Thread.currentThread().getName(), taskRunnable.getClass().getName(), e});
						}
					}
				}
				finally {
					// Restore the thread name (renamed only for runTask) and thread-locals before
					// the worker picks up its next task.
					if (!isNotifyTask()) {
						Thread.currentThread().setName(parentThreadName);
					}
					// Runs for notify tasks too, and only after any resubmission above.
					taskRunnable.onComplete();
					TaskRunnable.clearThreadLocal();
					TaskRunnable.setThreadLocal(ctThreadLocal);
					Tracker.completeTracking();
					// Also clears the ThreadLocalObjects store where the slave-fetch flag was
					// added.
					ThreadLocalObjects.clearAllThreadLocal();
				}
			}
		}
	}
}
