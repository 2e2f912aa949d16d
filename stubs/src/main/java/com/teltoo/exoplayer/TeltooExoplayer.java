/** Stand-in for the Teltoo SDK's TeltooExoplayer: its Factory holds the listeners and raises them with the stats given. */
package com.teltoo.exoplayer;

import com.teltoo.sdk.TeltooPlayerInterface.EventListener;
import java.util.ArrayList;
import java.util.List;

public class TeltooExoplayer {
    public static class Factory {
        private final List<EventListener> listeners = new ArrayList<>();

        public void addListener(EventListener listener) { listeners.add(listener); }

        public void removeListener(EventListener listener) { listeners.remove(listener); }

        public void emitStats(int connectedPeers, int totalBytesReceived, int p2pBytesReceived, int cacheBytes,
                              int requestWithoutTeltoo, int otherStat) {
            for (EventListener l : listeners) {
                l.onStats(connectedPeers, totalBytesReceived, p2pBytesReceived, cacheBytes, requestWithoutTeltoo, otherStat);
            }
        }
    }
}
