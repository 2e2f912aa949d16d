/*
 * Holds only the four EventListener callbacks.
 */
package com.teltoo.sdk;

/** Stand-in for the Teltoo SDK's TeltooPlayerInterface: its EventListener callbacks. */
public interface TeltooPlayerInterface {
    interface EventListener {
        void onError(String description);
        void onState(boolean connected);
        void onMessage(String message);
        void onStats(int connectedToPeers, int requestedFromStreamer, int requestedFromPeer, int playbackBytes,
                     int bytesLeftToRequestFromStreamer, int bytesLeftToRequestFromPeer);
    }
}
