package com.humaxdigital.media.calypso.lib;

/** Stand-in for the Humax Calypso SDK's CMediaPlayer: the media player a CVideoView reports info from, and its listener types. */
public class CMediaPlayer {
    public interface OnPreparedListener { void onPrepared(); }
    public interface OnInfoListener { void onInfo(CMediaPlayer mediaPlayer, int what); }
    public interface OnCompletionListener { void onCompletion(); }
    public interface OnErrorListener { void onError(String error, String message); }
}
