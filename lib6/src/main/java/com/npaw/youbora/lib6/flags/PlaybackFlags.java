package com.npaw.youbora.lib6.flags;

/**
 * Extends Flags with playback-state switches. Each flag is a plain boolean with no checks between
 * them, so setters can leave combinations such as paused and seeking both true.
 */
public class PlaybackFlags extends Flags {
    /**
     * Flag that determines if playback is preloading
     */
    private boolean preloading;

    /**
     * Flag that determines if an ad was initiated
     */
    private boolean adInitiated;

    /**
     * Flag that determines if playback was started
     */
    private boolean joined;

    /**
     * Flag that determines if playback is paused
     */
    private boolean paused;

    /**
     * Flag that determines if playback is seeking
     */
    private boolean seeking;

    /**
     * Flag that determines if playback is buffering
     */
    private boolean buffering;

    /**
     * Flag that determines if playback is on ad break
     */
    private boolean adBreakStarted;

    public PlaybackFlags() {
        super();
        // Runs the same reset that callers use later, so a new instance starts in the state a
        // reset gives.
        this.reset();
    }

    @Override
    public void reset() {
        // Clears the base-class flags first, so one call returns both the inherited and these
        // playback flags to false, except adBreakStarted: a break spans several ads, and only the
        // ad break stop closes it.
        super.reset();
        this.preloading = false;
        this.joined = false;
        this.paused = false;
        this.seeking = false;
        this.buffering = false;
        this.adInitiated = false;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    public boolean isAdInitiated() {
        return adInitiated;
    }

    public void setAdInitiated(boolean adInitiated) {
        this.adInitiated = adInitiated;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isAdBreakStarted() {
        return adBreakStarted;
    }

    public void setAdBreakStarted(boolean adBreakStarted) {
        this.adBreakStarted = adBreakStarted;
    }
}
