/*
 * Stateless static helpers: a fire-and-forget background runner, a null-or-empty string check and
 * a separator join; the private constructor prevents instances.
 */
package com.galdelia.android.utils;

/**
 * Small helpers shared by the parameter providers.
 */
public final class GaldeliaUtils {

    private GaldeliaUtils() {
    }

    /** Runs the task on a new background thread, off the caller's. */
    public static void runAsync(Runnable task) {
        Thread thread = new Thread(task, "galdelia-async");
        // A daemon thread does not keep the JVM alive, so a task still running when the process
        // exits is dropped.
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Joins the values with the separator, e.g. {"a","b"} and "," give "a,b". */
    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }
}
