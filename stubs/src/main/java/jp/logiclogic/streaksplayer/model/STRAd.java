package jp.logiclogic.streaksplayer.model;

/** Stand-in for the Streaks SDK's STRAd: an ad event's data (only passed through). */
public class STRAd {}
