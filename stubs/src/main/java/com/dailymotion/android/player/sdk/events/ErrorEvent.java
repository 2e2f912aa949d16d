package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's ErrorEvent. */
public class ErrorEvent extends PlayerEvent {}
