package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SeekEvent;

/** Stand-in for the Bitmovin player SDK's OnSeekListener: told of each SeekEvent. */
public interface OnSeekListener extends EventListener {
    void onSeek(SeekEvent event);
}
