/** Stand-in for the Teltoo SDK's TeltooPlayerInterface: its EventListener. */
package com.teltoo.sdk;

public interface TeltooPlayerInterface {
    interface EventListener {
        void onError(String description);

        void onState(boolean connected);

        void onMessage(String message);

        void onStats(int connectedPeers, int totalBytesReceived, int p2pBytesReceived, int cacheBytes,
                     int requestWithoutTeltoo, int otherStat);
    }
}
