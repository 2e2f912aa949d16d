package com.npaw.youbora.lib6;

/**
 * Measures the milliseconds between start and stop, leaving out the time spent paused.
 */
public class Chrono {

    private long startTime = 0;
    private long stopTime = 0;
    private long pauseTime = 0;
    private long pausedTotal = 0;

    public void start() {
        startTime = System.currentTimeMillis();
        stopTime = 0;
        pauseTime = 0;
        pausedTotal = 0;
    }

    /**
     * Stops the chrono and returns its delta time.
     */
    public long stop() {
        if (pauseTime != 0) resume();
        stopTime = System.currentTimeMillis();
        return getDeltaTime(false);
    }

    public void pause() {
        if (startTime != 0 && stopTime == 0 && pauseTime == 0) pauseTime = System.currentTimeMillis();
    }

    public void resume() {
        if (pauseTime != 0) {
            pausedTotal += System.currentTimeMillis() - pauseTime;
            pauseTime = 0;
        }
    }

    public void reset() {
        startTime = stopTime = pauseTime = pausedTotal = 0;
    }

    /**
     * Milliseconds from start to stop (or to now while running); -1 if never started.
     *
     * @param stop stops the chrono first
     */
    public long getDeltaTime(boolean stop) {
        if (startTime == 0) return -1;
        if (stop && stopTime == 0) return stop();
        long end = stopTime != 0 ? stopTime : pauseTime != 0 ? pauseTime : System.currentTimeMillis();
        return end - startTime - pausedTotal;
    }
}
