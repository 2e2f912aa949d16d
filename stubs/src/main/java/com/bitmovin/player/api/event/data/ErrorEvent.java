package com.bitmovin.player.api.event.data;

/** Stand-in for the Bitmovin player SDK's ErrorEvent: an error's code and message. */
public class ErrorEvent {
    private final int code;
    private final String message;

    public ErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
