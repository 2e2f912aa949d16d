package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;

/** Stand-in for the Bitmovin player SDK's OnPlaybackFinishedListener: told of each PlaybackFinishedEvent. */
public interface OnPlaybackFinishedListener extends EventListener {
    void onPlaybackFinished(PlaybackFinishedEvent event);
}
