package com.bitmovin.player.api.event.data;

/** Stand-in for the Bitmovin player SDK's AdErrorEvent: an error's code and message. */
public class AdErrorEvent {
    private final int code;
    private final String message;

    public AdErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
