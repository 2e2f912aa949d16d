package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.PlayEvent;

/** Stand-in for the Bitmovin player SDK's OnPlayListener: told of each PlayEvent. */
public interface OnPlayListener extends EventListener {
    void onPlay(PlayEvent event);
}
