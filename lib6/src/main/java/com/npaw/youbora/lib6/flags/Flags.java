package com.npaw.youbora.lib6.flags;

/**
 * Base of the state switches: holds whether something was started.
 */
public class Flags {
    /**
     * Flag that determines if it was started
     */
    private boolean started;

    public Flags() {
        reset();
    }

    /**
     * Returns every flag to false.
     */
    public void reset() {
        this.started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
