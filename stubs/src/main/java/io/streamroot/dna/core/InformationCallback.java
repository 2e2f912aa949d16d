package io.streamroot.dna.core;

/** Stand-in for the Streamroot DNA SDK's InformationCallback: the stats answer of DnaClient.fetchStats. */
public interface InformationCallback {
    void onInformation(State state, long httpTraffic, long dnaTraffic, long dnaUploadTraffic, int peerCount);
}
