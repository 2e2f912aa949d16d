package com.tritondigital.player;

/**
 * Stand-in for the Triton SDK's MediaPlayer: one state listener and one info listener, raised by
 * {@link #emitStateChanged} and {@link #emitInfo} with Triton's raw codes.
 */
public class MediaPlayer {

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int infoCode, int value);
    }

    private OnStateChangedListener onStateChangedListener;
    private OnInfoListener onInfoListener;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void emitStateChanged(int state) {
        if (onStateChangedListener != null) onStateChangedListener.onStateChanged(this, state);
    }

    public void emitInfo(int infoCode, int value) {
        if (onInfoListener != null) onInfoListener.onInfo(this, infoCode, value);
    }
}
