/*
 * Holds one listener per callback kind, each set replacing the last, and each emit method calls it
 * only when one is set. The boolean results of onInfo and onError are ignored. Position, duration
 * and playing state come from setters. Video width and height change only through
 * emitVideoSizeChanged, which stores them before calling its listener, so the callback already
 * reads the new size.
 */
package com.insidesecure.drmagent.mediaplayer;

import com.insidesecure.drmagent.id3.Id3Frame;

import java.util.List;

/**
 * Stand-in for the INSIDE Secure DRM Agent's MediaPlayer: one slot per listener (a set replaces the last), the
 * values the adapter reads, set by the caller, and emit* methods that raise the callbacks.
 */
public class MediaPlayer {
    public enum OnInfoEventType {
        MEDIA_INFO_BANDWIDTH, MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE, MEDIA_INFO_BUFFERING_START, MEDIA_INFO_BUFFERING_END,
        MEDIA_INFO_NOT_SEEKABLE
    }
    public enum OnErrorEventType {
        MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, MEDIA_ERROR_MALFORMED, MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK,
        MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_TIMED_OUT, MEDIA_ERROR_UNSUPPORTED, MEDIA_ERROR_INTERNAL,
        MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE
    }
    public interface OnInfoListener { boolean onInfo(MediaPlayer mp, OnInfoEventType infoType, Object extra); }
    public interface OnErrorListener { boolean onError(MediaPlayer mp, OnErrorEventType errorType, Object extra); }
    public interface OnBufferingUpdateListener { void onBufferingUpdate(MediaPlayer mp, int percent); }
    public interface OnCompletionListener { void onCompletion(MediaPlayer mp); }
    public interface OnPreparedListener { void onPrepared(MediaPlayer mp); }
    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(MediaPlayer mp, int width, int height); }
    public interface OnSeekCompleteListener { void onSeekComplete(MediaPlayer mp); }
    public interface Id3MetadataListener { void onId3Metadata(List<Id3Frame> list); }

    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private Id3MetadataListener id3MetadataListener;
    private volatile int currentPosition;
    private int duration, videoWidth, videoHeight;
    private volatile boolean playing;

    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }
    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdateListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }
    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChangedListener = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekCompleteListener = l; }
    public void setId3MetadataListener(Id3MetadataListener l) { id3MetadataListener = l; }

    public int getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(int ms) { currentPosition = ms; }
    public int getDuration() { return duration; }
    public void setDuration(int ms) { duration = ms; }
    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }

    public void emitInfo(OnInfoEventType type, Object extra) { if (onInfoListener != null) onInfoListener.onInfo(this, type, extra); }
    public void emitError(OnErrorEventType type, Object extra) { if (onErrorListener != null) onErrorListener.onError(this, type, extra); }
    public void emitBufferingUpdate(int percent) { if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(this, percent); }
    public void emitCompletion() { if (onCompletionListener != null) onCompletionListener.onCompletion(this); }
    public void emitPrepared() { if (onPreparedListener != null) onPreparedListener.onPrepared(this); }
    public void emitSeekComplete() { if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this); }
    public void emitId3Metadata(List<Id3Frame> list) { if (id3MetadataListener != null) id3MetadataListener.onId3Metadata(list); }
    public void emitVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (onVideoSizeChangedListener != null) onVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
    }
}
