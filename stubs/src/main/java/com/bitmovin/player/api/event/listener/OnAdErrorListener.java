package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdErrorEvent;

/** Stand-in for the Bitmovin player SDK's OnAdErrorListener: told of each AdErrorEvent. */
public interface OnAdErrorListener extends EventListener {
    void onAdError(AdErrorEvent event);
}
