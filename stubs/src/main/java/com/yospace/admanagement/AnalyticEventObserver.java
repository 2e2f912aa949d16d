package com.yospace.admanagement;

/** Stand-in for the Yospace SDK's AnalyticEventObserver: the callbacks a Session raises on its observers. */
public interface AnalyticEventObserver {
    enum SessionError { UNKNOWN }

    void onAdvertBreakStart(AdBreak adBreak, Session session);
    void onAdvertBreakEnd(Session session);
    void onAdvertStart(Advert advert, Session session);
    void onAdvertEnd(Session session);
    void onAnalyticUpdate(Session session);
    void onEarlyReturn(AdBreak adBreak, Session session);
    void onSessionError(SessionError error, Session session);
    void onTrackingEvent(String event, Session session);
    void onTrackingError(TrackingErrors.Error error, Session session);
}
