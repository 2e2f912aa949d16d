package com.visualon.OSMPPlayer;

/** Stand-in for the VisualOn OSMP SDK's VOOSMPType: the return codes and player states. */
public class VOOSMPType {
    public enum VO_OSMP_RETURN_CODE { VO_OSMP_ERR_NONE }

    public enum VO_OSMP_STATE {
        VO_OSMP_STATE_STOPPED(0),
        VO_OSMP_STATE_PLAYING(1),
        VO_OSMP_STATE_PAUSED(2),
        VO_OSMP_STATE_SUSPENDED(3),
        VO_OSMP_STATE_OPENING(4),
        VO_OSMP_STATE_DESTROYED(5);

        private final int value;
        VO_OSMP_STATE(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
