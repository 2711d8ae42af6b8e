package com.zoho.resource.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A per-thread key/value store of its own, apart from TaskRunnable's map. TaskRunnable puts the
 * slave-fetch flag here for the running task and clears it after the run.
 */
public class ThreadLocalObjects {

    private static final ThreadLocal<Map<String, Object>> THREADLOCAL = ThreadLocal.withInitial(HashMap::new);

    public static void addToThreadLocal(String key, Object value) {
        THREADLOCAL.get().put(key, value);
    }

    public static <T> T getFromThreadLocal(String key) {
        return (T) THREADLOCAL.get().get(key);
    }

    public static void clearAllThreadLocal() {
        THREADLOCAL.remove();
    }
}
