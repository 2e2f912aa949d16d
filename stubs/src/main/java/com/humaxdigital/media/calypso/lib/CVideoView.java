/*
 * Imitates a video view with one listener slot per callback kind, each set replacing the last.
 * Size, duration, position, rate and string parameters are plain fields that only the caller sets.
 * Each emit method calls its listener only when one is set.
 */
package com.humaxdigital.media.calypso.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Humax Calypso SDK's CVideoView: one slot per listener (a set replaces the last), the values
 * the adapter reads, set by the caller, and emit* methods that raise the callbacks.
 */
public class CVideoView {
    private final CMediaPlayer mediaPlayer = new CMediaPlayer();
    private final Map<String, String> parameters = new HashMap<>();
    private CMediaPlayer.OnPreparedListener onPreparedListener;
    private CMediaPlayer.OnInfoListener onInfoListener;
    private CMediaPlayer.OnCompletionListener onCompletionListener;
    private CMediaPlayer.OnErrorListener onErrorListener;
    private int width, height, duration;
    private volatile int currentPosition;
    private double rate = 1.0;

    public void setOnPreparedListener(CMediaPlayer.OnPreparedListener l) { onPreparedListener = l; }
    public void setOnInfoListener(CMediaPlayer.OnInfoListener l) { onInfoListener = l; }
    public void setOnCompletionListener(CMediaPlayer.OnCompletionListener l) { onCompletionListener = l; }
    public void setOnErrorListener(CMediaPlayer.OnErrorListener l) { onErrorListener = l; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public String getParameter(String key) { return parameters.get(key); }
    public void setParameter(String key, String value) { parameters.put(key, value); }
    public int getDuration() { return duration; }
    public void setDuration(int ms) { duration = ms; }
    public int getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(int ms) { currentPosition = ms; }
    public double getRate() { return rate; }
    public void setRate(double rate) { this.rate = rate; }

    public void emitPrepared() { if (onPreparedListener != null) onPreparedListener.onPrepared(); }
    public void emitInfo(int what) { if (onInfoListener != null) onInfoListener.onInfo(mediaPlayer, what); }
    public void emitCompletion() { if (onCompletionListener != null) onCompletionListener.onCompletion(); }
    public void emitError(String error, String message) { if (onErrorListener != null) onErrorListener.onError(error, message); }
}
