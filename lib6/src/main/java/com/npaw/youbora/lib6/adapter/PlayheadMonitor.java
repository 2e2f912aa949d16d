package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.Timer;

/**
 * Reads the adapter's playhead every interval and fires buffers (the playhead barely moved) and/or seeks (it
 * jumped) on the adapter. Nothing is detected while paused.
 */
public class PlayheadMonitor {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_BUFFER = 1;
    public static final int TYPE_SEEK = 2;

    /** Less than this share of the interval played: a buffer. */
    private static final double BUFFER_THRESHOLD = 0.5;
    /** More than this many intervals played: a seek. */
    private static final double SEEK_THRESHOLD = 2;

    protected final BaseAdapter adapter;
    private final int type;
    private final int interval;
    private final Timer timer;
    private Double lastPlayhead;
    private boolean skipNext;

    public PlayheadMonitor(BaseAdapter adapter, int type, int interval) {
        this.adapter = adapter;
        this.type = type;
        this.interval = interval;
        this.timer = new Timer(delta -> progress(), interval);
    }

    public void start() {
        lastPlayhead = null;
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    /**
     * The next tick only records the playhead, e.g. after a resume.
     */
    public void skipNextTick() {
        skipNext = true;
    }

    /**
     * One tick: compares the playhead with the previous one.
     */
    public void progress() {
        Double playhead = adapter.getPlayhead();
        if (playhead == null) return;
        Double last = lastPlayhead;
        lastPlayhead = playhead;
        if (last == null || skipNext || adapter.getFlags().isPaused()) {
            skipNext = false;
            return;
        }
        double played = Math.abs(playhead - last) * 1000;
        if (played < interval * BUFFER_THRESHOLD) {
            if ((type & TYPE_BUFFER) != 0 && !adapter.getFlags().isSeeking()) adapter.fireBufferBegin(false);
        } else if (played > interval * SEEK_THRESHOLD) {
            if ((type & TYPE_SEEK) != 0) adapter.fireSeekBegin(false);
        } else {
            if ((type & TYPE_BUFFER) != 0) adapter.fireBufferEnd();
            if ((type & TYPE_SEEK) != 0) adapter.fireSeekEnd();
        }
    }
}
