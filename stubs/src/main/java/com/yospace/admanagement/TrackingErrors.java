package com.yospace.admanagement;

/** Stand-in for the Yospace SDK's TrackingErrors: holds the Error type a tracking error is reported with. */
public class TrackingErrors {
    public static class Error {
        private final String description;
        public Error(String description) { this.description = description; }
        @Override public String toString() { return description; }
    }
}
