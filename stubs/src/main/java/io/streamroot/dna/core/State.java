package io.streamroot.dna.core;

/** Stand-in for the Streamroot DNA SDK's State: the client state passed with its stats. */
public enum State {
    ACTIVE
}
