package io.streamroot.dna.core;

/** Stand-in for the Streamroot DNA SDK's DnaClient: fetchStats answers with the stats last set. */
public class DnaClient {
    private State state = State.ACTIVE;
    private long httpTraffic;
    private long dnaTraffic;
    private long dnaUploadTraffic;
    private int peerCount;

    public void setStats(State state, long httpTraffic, long dnaTraffic, long dnaUploadTraffic, int peerCount) {
        this.state = state;
        this.httpTraffic = httpTraffic;
        this.dnaTraffic = dnaTraffic;
        this.dnaUploadTraffic = dnaUploadTraffic;
        this.peerCount = peerCount;
    }

    public void fetchStats(InformationCallback callback) {
        callback.onInformation(state, httpTraffic, dnaTraffic, dnaUploadTraffic, peerCount);
    }
}
