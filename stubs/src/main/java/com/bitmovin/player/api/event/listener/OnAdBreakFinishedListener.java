package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;

/** Stand-in for the Bitmovin player SDK's OnAdBreakFinishedListener: told of each AdBreakFinishedEvent. */
public interface OnAdBreakFinishedListener extends EventListener {
    void onAdBreakFinished(AdBreakFinishedEvent event);
}
