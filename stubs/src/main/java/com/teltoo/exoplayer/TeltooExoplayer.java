/*
 * Only the Factory is imitated. Its copy-on-write list lets a listener be removed while an emit is
 * running, and onMessage is never raised.
 */
package com.teltoo.exoplayer;

import com.teltoo.sdk.TeltooPlayerInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Teltoo SDK's TeltooExoplayer: its Factory, which keeps event listeners and raises them. */
public class TeltooExoplayer {
    public static class Factory {
        private final List<TeltooPlayerInterface.EventListener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(TeltooPlayerInterface.EventListener listener) { listeners.add(listener); }
        public void removeListener(TeltooPlayerInterface.EventListener listener) { listeners.remove(listener); }

        public void emitState(boolean connected) {
            for (TeltooPlayerInterface.EventListener l : listeners) l.onState(connected);
        }

        public void emitStats(int connectedToPeers, int requestedFromStreamer, int requestedFromPeer, int playbackBytes,
                              int bytesLeftToRequestFromStreamer, int bytesLeftToRequestFromPeer) {
            for (TeltooPlayerInterface.EventListener l : listeners)
                l.onStats(connectedToPeers, requestedFromStreamer, requestedFromPeer, playbackBytes,
                        bytesLeftToRequestFromStreamer, bytesLeftToRequestFromPeer);
        }

        public void emitError(String description) {
            for (TeltooPlayerInterface.EventListener l : listeners) l.onError(description);
        }
    }
}
