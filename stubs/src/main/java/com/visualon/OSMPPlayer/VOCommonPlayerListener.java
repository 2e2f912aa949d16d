package com.visualon.OSMPPlayer;

/** Stand-in for the VisualOn OSMP SDK's VOCommonPlayerListener: its two callbacks and the event ids they carry. */
public interface VOCommonPlayerListener {
    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID eventID, int param1, int param2, Object obj);
    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID eventID, int param1, int param2, Object obj);

    /** Event ids: a class of constants. */
    final class VO_OSMP_CB_EVENT_ID {
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_PLAY_COMPLETE = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_PLAYSTATE_CHANGED = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_ERROR = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_AUDIO_START_BUFFER = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_VIDEO_START_BUFFER = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_AUDIO_STOP_BUFFER = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_VIDEO_STOP_BUFFER = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_CB_SEEK_COMPLETE = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_SRC_CB_SEEK_COMPLETE = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO = new VO_OSMP_CB_EVENT_ID();
        public static final VO_OSMP_CB_EVENT_ID VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD = new VO_OSMP_CB_EVENT_ID();

        private VO_OSMP_CB_EVENT_ID() {}
    }

    /** Sync event ids: only passed on. */
    final class VO_OSMP_CB_SYNC_EVENT_ID {
        private VO_OSMP_CB_SYNC_EVENT_ID() {}
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL(1);

        private final int value;
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PLAYLIST_DOWNLOADOK(2);

        private final int value;
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
