package com.system73.polynet.android.sdk.exception;

/** Stand-in for the System73 PolyNet SDK's PolyNetException: the error type its listener receives. */
public class PolyNetException extends Exception {
}
