package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.ErrorEvent;

/** Stand-in for the Bitmovin player SDK's OnErrorListener: told of each ErrorEvent. */
public interface OnErrorListener extends EventListener {
    void onError(ErrorEvent event);
}
