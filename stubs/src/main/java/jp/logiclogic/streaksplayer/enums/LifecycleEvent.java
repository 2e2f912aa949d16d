package jp.logiclogic.streaksplayer.enums;

/** Stand-in for the Streaks SDK's LifecycleEvent: the player's lifecycle events. */
public enum LifecycleEvent { PLAY, TERMINATE }
