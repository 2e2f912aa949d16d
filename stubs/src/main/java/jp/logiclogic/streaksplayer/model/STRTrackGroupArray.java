package jp.logiclogic.streaksplayer.model;

/** Stand-in for the Streaks SDK's STRTrackGroupArray: the player's track groups, of which only the count is read. */
public final class STRTrackGroupArray {
    public final int length;

    public STRTrackGroupArray(int length) { this.length = length; }
}
