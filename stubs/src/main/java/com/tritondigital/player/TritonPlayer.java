package com.tritondigital.player;

/**
 * Stand-in for the Triton SDK's TritonPlayer: the stream URL, duration and position (ms) and error code
 * set on it.
 */
public class TritonPlayer extends MediaPlayer {

    private final String castStreamingUrl;
    private final int duration;
    private volatile int position;
    private int errorCode;

    public TritonPlayer(String castStreamingUrl, int duration) {
        this.castStreamingUrl = castStreamingUrl;
        this.duration = duration;
    }

    public String getCastStreamingUrl() {
        return castStreamingUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
