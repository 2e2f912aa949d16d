/** Stand-in for the System73 PolyNet SDK's PolyNetException: a listener parameter type only. */
package com.system73.polynet.android.sdk.exception;

public class PolyNetException extends Exception {}
