/*
 * Filters messages by level and fans them out. Each level method calls log, which drops messages
 * below debugLevel, writes the rest to logcat under one tag, then passes them to a copy of the
 * registered loggers. The logger list is guarded by the class lock, while the callbacks run
 * outside it.
 */
package com.npaw.youbora.lib6;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static logger. A message at or above the current debug level goes to logcat and to every registered
 * {@link YouboraLogger}.
 */
public class YouboraLog {

    private static final String TAG = "Youbora";

    public enum Level {
        /**
         * log compares levels by declaration order, so a debug level of SILENT drops every
         * message, as no method logs at SILENT.
         */
        VERBOSE, DEBUG, NOTICE, WARNING, ERROR, SILENT
    }

    public interface YouboraLogger {
        void logYouboraMessage(String message, Level logLevel);
    }

    /**
     * With the default ERROR, only messages from error() pass.
     */
    private static Level debugLevel = Level.ERROR;

    /**
     * Duplicates are allowed: a logger added twice gets each message twice, and removeLogger takes
     * out one copy.
     */
    private static final List<YouboraLogger> loggers = new ArrayList<>();

    public static void setDebugLevel(Level level) {
        debugLevel = level;
    }

    public static synchronized void addLogger(YouboraLogger logger) {
        loggers.add(logger);
    }

    public static synchronized boolean removeLogger(YouboraLogger logger) {
        return loggers.remove(logger);
    }

    public static synchronized boolean hasLogger(YouboraLogger logger) {
        return loggers.contains(logger);
    }

    public static void error(String message) {
        log(Level.ERROR, message);
    }

    public static void warn(String message) {
        log(Level.WARNING, message);
    }

    public static void notice(String message) {
        log(Level.NOTICE, message);
    }

    public static void debug(String message) {
        log(Level.DEBUG, message);
    }

    public static void requestLog(String message) {
        log(Level.VERBOSE, message);
    }

    private static void log(Level level, String message) {
        if (level.compareTo(debugLevel) < 0) return;
        // Only ERROR and WARNING have their own logcat priority; VERBOSE, DEBUG and NOTICE are
        // written at DEBUG. A null message is written as "null".
        Log.println(level == Level.ERROR ? Log.ERROR : level == Level.WARNING ? Log.WARN : Log.DEBUG, TAG,
                String.valueOf(message));
        List<YouboraLogger> current;
        synchronized (YouboraLog.class) {
            // Copying under the lock lets a logger add or remove loggers from inside its callback
            // without disturbing the loop.
            current = new ArrayList<>(loggers);
        }
        for (YouboraLogger logger : current) {
            logger.logYouboraMessage(String.valueOf(message), level);
        }
    }
}
