/*
 * Listeners of each kind pile up in copy-on-write lists, so each set adds one rather than
 * replacing it, and one player can serve several adapters. Each emit method calls every listener
 * in order and ignores the boolean results. Player state comes only from plain setters.
 */
package com.viaccessorca.voplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Viaccess-Orca SDK's VOPlayer: keeps every listener set on it (a content and an ads adapter
 * share one player), raises them through the emit* methods, and returns the state set on it. After release()
 * its reads throw IllegalStateException, as the SDK's do once its native context is gone.
 */
public class VOPlayer {
    public interface OnPreparedListener { void onPrepared(VOPlayer voPlayer); }
    public interface OnCompletionListener { void onCompletion(VOPlayer voPlayer); }
    public interface OnErrorListener { boolean onError(VOPlayer voPlayer, int what, int extra); }
    public interface OnInfoListener { boolean onInfo(VOPlayer voPlayer, int what, int extra); }
    public interface OnSeekCompleteListener { void onSeekComplete(VOPlayer voPlayer); }
    public interface OnBufferingUpdateListener { void onBufferingUpdate(VOPlayer voPlayer, int percent); }

    private final List<OnPreparedListener> preparedListeners = new CopyOnWriteArrayList<>();
    private final List<OnCompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    private final List<OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<OnInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<OnSeekCompleteListener> seekCompleteListeners = new CopyOnWriteArrayList<>();
    private final List<OnBufferingUpdateListener> bufferingUpdateListeners = new CopyOnWriteArrayList<>();

    private boolean released;
    private boolean playing;
    private int currentPosition;
    private int duration;
    private int videoWidth;
    private int videoHeight;
    private String streamURL;
    private long httpStreamingAlternateBitrate;
    private long httpStreamingCurrentBitrate;

    public void setOnPreparedListener(OnPreparedListener l) { preparedListeners.add(l); }
    public void removeOnPreparedListener(OnPreparedListener l) { preparedListeners.remove(l); }
    public void setOnCompletionListener(OnCompletionListener l) { completionListeners.add(l); }
    public void removeOnCompletionListener(OnCompletionListener l) { completionListeners.remove(l); }
    public void setOnErrorListener(OnErrorListener l) { errorListeners.add(l); }
    public void removeOnErrorListener(OnErrorListener l) { errorListeners.remove(l); }
    public void setOnInfoListener(OnInfoListener l) { infoListeners.add(l); }
    public void removeOnInfoListener(OnInfoListener l) { infoListeners.remove(l); }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListeners.add(l); }
    public void removeOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListeners.remove(l); }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { bufferingUpdateListeners.add(l); }
    public void removeOnBufferingUpdateListener(OnBufferingUpdateListener l) { bufferingUpdateListeners.remove(l); }

    public void emitPrepared() { for (OnPreparedListener l : preparedListeners) l.onPrepared(this); }
    public void emitCompletion() { for (OnCompletionListener l : completionListeners) l.onCompletion(this); }
    public void emitError(int what, int extra) { for (OnErrorListener l : errorListeners) l.onError(this, what, extra); }
    public void emitInfo(int what, int extra) { for (OnInfoListener l : infoListeners) l.onInfo(this, what, extra); }
    public void emitSeekComplete() { for (OnSeekCompleteListener l : seekCompleteListeners) l.onSeekComplete(this); }
    public void emitBufferingUpdate(int percent) {
        for (OnBufferingUpdateListener l : bufferingUpdateListeners) l.onBufferingUpdate(this, percent);
    }

    /**
     * Releasing only sets a flag. Listeners stay registered, and setters and emit methods still
     * work, but every getter then throws IllegalStateException through checkContext.
     */
    public void release() { released = true; }

    private void checkContext() {
        if (released) throw new IllegalStateException("VOPlayer released");
    }

    public boolean isPlaying() { checkContext(); return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public int getCurrentPosition() { checkContext(); return currentPosition; }
    public void setCurrentPosition(int positionMs) { currentPosition = positionMs; }
    public int getDuration() { checkContext(); return duration; }
    public void setDuration(int durationMs) { duration = durationMs; }
    public int getVideoWidth() { checkContext(); return videoWidth; }
    public int getVideoHeight() { checkContext(); return videoHeight; }
    public void setVideoSize(int width, int height) { videoWidth = width; videoHeight = height; }
    public String getStreamURL() { checkContext(); return streamURL; }
    public void setStreamURL(String url) { streamURL = url; }
    public long getHttpStreamingAlternateBitrate() { checkContext(); return httpStreamingAlternateBitrate; }
    public void setHttpStreamingAlternateBitrate(long bitrate) { httpStreamingAlternateBitrate = bitrate; }
    public long getHttpStreamingCurrentBitrate() { checkContext(); return httpStreamingCurrentBitrate; }
    public void setHttpStreamingCurrentBitrate(long bitrate) { httpStreamingCurrentBitrate = bitrate; }
}
