package jp.logiclogic.streaksplayer.model;

/** Stand-in for the Streaks SDK's STRMeta: detected stream metadata (only passed through). */
public class STRMeta {}
