package com.yospace.admanagement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the Yospace SDK's Session: its analytic observers, the current break and advert and the breaks by
 * type, all set by the caller, and emit* methods that raise the observer callbacks.
 */
public class Session {
    private final List<AnalyticEventObserver> observers = new ArrayList<>();
    private final Map<AdBreak.BreakType, List<AdBreak>> adBreaks = new EnumMap<>(AdBreak.BreakType.class);
    private AdBreak currentAdBreak;
    private Advert currentAdvert;

    public void addAnalyticObserver(AnalyticEventObserver observer) { observers.add(observer); }
    public void removeAnalyticObserver(AnalyticEventObserver observer) { observers.remove(observer); }

    public AdBreak getCurrentAdBreak() { return currentAdBreak; }
    public Advert getCurrentAdvert() { return currentAdvert; }
    public List<AdBreak> getAdBreaks(AdBreak.BreakType type) { return adBreaks.get(type); }
    public void setAdBreaks(AdBreak.BreakType type, List<AdBreak> breaks) { adBreaks.put(type, breaks); }

    public void emitAdvertBreakStart(AdBreak adBreak) {
        currentAdBreak = adBreak;
        each(o -> o.onAdvertBreakStart(adBreak, this));
    }
    public void emitAdvertBreakEnd() { each(o -> o.onAdvertBreakEnd(this)); }
    public void emitAdvertStart(Advert advert) {
        currentAdvert = advert;
        each(o -> o.onAdvertStart(advert, this));
    }
    public void emitAdvertEnd() { each(o -> o.onAdvertEnd(this)); }
    public void emitTrackingEvent(String event) { each(o -> o.onTrackingEvent(event, this)); }
    public void emitTrackingError(TrackingErrors.Error error) { each(o -> o.onTrackingError(error, this)); }
    public void emitSessionError(AnalyticEventObserver.SessionError error) { each(o -> o.onSessionError(error, this)); }

    private void each(Consumer<AnalyticEventObserver> call) { for (AnalyticEventObserver o : new ArrayList<>(observers)) call.accept(o); }
}
