package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.PausedEvent;

/** Stand-in for the Bitmovin player SDK's OnPausedListener: told of each PausedEvent. */
public interface OnPausedListener extends EventListener {
    void onPaused(PausedEvent event);
}
