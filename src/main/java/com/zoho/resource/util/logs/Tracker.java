package com.zoho.resource.util.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ends the tracking of the current thread after each task.
 */
public class Tracker {

    private static final Logger LOGGER = Logger.getLogger(Tracker.class.getName());

    public static void completeTracking() {
        LOGGER.log(Level.FINE, "@@@@TRACKER: Tracking completed for thread {0}", Thread.currentThread().getName());
    }
}
