/*
 * Runs a repeating callback at a fixed rate. start schedules tick on one shared scheduler, tick
 * measures the time since the last tick under the Timer's lock and calls the listener outside it,
 * and stop cancels the schedule. The null check on task ties the three together, so a tick that
 * runs after stop does nothing.
 */
package com.npaw.youbora.lib6;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Calls its listener every interval, on one shared background thread, until stopped. The listener gets the
 * milliseconds since the previous tick (or the start).
 */
public class Timer {

    /**
     * One daemon thread serves every Timer: it doesn't keep the process alive, and a slow listener
     * delays the ticks of all other Timers.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "YouboraTimer");
        thread.setDaemon(true);
        return thread;
    });

    public interface TimerEventListener {
        void onTimerEvent(long delta);
    }

    private final TimerEventListener listener;
    private final long interval;
    private ScheduledFuture<?> task;
    private long lastTick;

    public Timer(TimerEventListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    public synchronized boolean isRunning() {
        return task != null;
    }

    public synchronized void start() {
        if (task != null) return;
        lastTick = System.currentTimeMillis();
        // A second start while running does nothing. The first tick comes one interval after
        // start, so with an interval of 5000 its delta is about 5000.
        task = scheduler.scheduleAtFixedRate(this::tick, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Safe to call from the listener itself.
     */
    public synchronized void stop() {
        if (task == null) return;
        // cancel(false) lets a tick already running finish; setting task to null makes a tick that
        // still gets the lock return at once.
        task.cancel(false);
        task = null;
    }

    private void tick() {
        long delta;
        synchronized (this) {
            if (task == null) return;
            long now = System.currentTimeMillis();
            delta = now - lastTick;
            lastTick = now;
        }
        // The listener runs without the lock, so it can call stop() and other threads can call
        // start or stop while it runs. If it throws, the scheduler runs no further ticks of this
        // schedule.
        listener.onTimerEvent(delta);
    }
}
