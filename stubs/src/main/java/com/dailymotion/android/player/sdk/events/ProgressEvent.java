package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's ProgressEvent. */
public class ProgressEvent extends PlayerEvent {}
