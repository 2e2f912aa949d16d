/*
 * Tracks the state of one playback view (start, join, pause, seek, buffer, error and ads) in
 * boolean flags and Chrono timers, and turns player events into analytics requests. Each send
 * method checks those flags so events keep their order (start before join, join before pause, seek
 * or buffer end), updates flags and chronos, gets its base params from InfoManager, adds timings
 * and hands them to sendRequest. sendRequest drops the request unless the enableAnalytics option
 * allows it and the service is not in disabledRequests. A ping timer reports periodically, and two
 * playhead monitor timers poll the playhead to infer buffering and seeking. With haltOnError set,
 * a sent error blocks most events until sendStop resets the view.
 */
package com.npaw.youbora.youboralib.managers;

import android.annotation.TargetApi;

import com.npaw.youbora.youboralib.com.Communication;
import com.npaw.youbora.youboralib.com.Request;
import com.npaw.youbora.youboralib.services.resourceparser.ResourceParser;
import com.npaw.youbora.youboralib.utils.Chrono;
import com.npaw.youbora.youboralib.utils.Timer;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewManager {

    /**
     * Set only when the constructor gets a non-null InfoManager; otherwise this, infoManager and
     * the timers stay null and the send methods only log the exception they raise.
     */
    public Communication communication;
    public InfoManager infoManager;

    /**
     * View flags; isStartSent, isJoinSent, isPaused, isSeeking, isBuffering, isShowingAds and
     * isErrorSent are all cleared together by sendStop.
     */
    public boolean isStartSent;
    public boolean isJoinSent;
    public boolean isPaused;
    public boolean isSeeking;
    public boolean isBuffering;
    public boolean isShowingAds;
    public boolean isErrorSent;

    /**
     * Ad flags; sendAdStop clears isAdStartSent, isAdJoinSent and isAdBuffering, and sendAdStart
     * sets the first again for the next ad.
     */
    public boolean isAdStartSent;
    public boolean isAdJoinSent;
    public boolean isAdPaused;
    public boolean isAdBuffering;

    /**
     * Default off; sendJoin, sendAdJoin and startTimers only start the playhead monitors when
     * these are set, so they must be enabled before the join event to take effect for that view.
     */
    public boolean enableBufferMonitor = false;
    public boolean enableSeekMonitor = false;
    public boolean enableAdBufferMonitor = false;

    /**
     * Each chrono is started by the event that opens its state; pings read them with
     * getDeltaTime(false), while the closing event reads them with the no-argument form.
     */
    public Chrono chronoSeek = new Chrono();
    public Chrono chronoPause = new Chrono();
    public Chrono chronoJoinTime = new Chrono();
    public Chrono chronoGenericAd = new Chrono();
    public Chrono chronoBuffer = new Chrono();
    public Chrono chronoAdTotal = new Chrono();
    public Chrono chronoAdJoinTime = new Chrono();
    public Chrono chronoAdPause = new Chrono();
    public Chrono chronoAdBuffer = new Chrono();

    /**
     * Started by both sendResume and sendAdResume; the playhead checks only detect a stall when
     * its delta is -1 or at least one monitoring interval.
     */
    private Chrono chronoLastResume = new Chrono();
    private Timer pingTimer;
    private Timer playheadMonitorTimer;
    private Timer adPlayheadMonitorTimer;

    /**
     * Static, so it is shared by every ViewManager; the monitor timers copy it at construction,
     * while checkPlayhead and checkAdPlayhead read it on every tick.
     */
    private static long monitoringIntervalMillis = 800;

    /**
     * Entities gathered by setChangedEntity and by rendition changes in sendPing, then sent and
     * cleared by the next ping.
     */
    private Map<String, Object> changedEntities;
    public ResourceParser resourceParser;

    /**
     * Starts null, so the first non-null rendition seen by a ping counts as a change.
     */
    private String lastRendition;
    /**
     * Playhead in seconds from the previous monitor tick; reset to 0 when a monitor starts, and
     * the checks require it above 0, so the first tick only records a baseline.
     */
    private double lastPlayhead;
    private double lastAdPlayhead;
    /**
     * Duration sent with /start; sendJoin drops mediaDuration when it equals this value.
     */
    private Number lastDuration;

    /**
     * Ad position from the last sendAdStart, used when later ad events do not pass their own.
     */
    private String position;

    /**
     * One counter per ad position; only sendAdStart increments them, and sendStop resets them for
     * the next view.
     */
    private int adCounterPre;
    private int adCounterMid;
    private int adCounterPost;
    private int adCounterUnknown;

    @TargetApi(9)
    public ViewManager(InfoManager infoManager) {
        changedEntities = new HashMap<>();
        // The parser holds this manager; it is built even when infoManager is null.
        resourceParser = new ResourceParser(this);
        if (infoManager != null) {
            this.infoManager = infoManager;
            // The options must hold a String under service and a Boolean under httpSecure for
            // these casts.
            communication = new Communication(
                    (String) infoManager.getOptions().get("service"),
                    (Boolean) infoManager.getOptions().get("httpSecure")
            );
            // Communication calls this with a request's params, and the map is changed in place
            // before sending.
            communication.setExtraOperationsListener(new Communication.ExtraOperationsListener() {
                @Override
                public void onExtraOperations(Map<String, Object> params) {
                    // RESOURCE
                    String parserResource = resourceParser.getRealResource();
                    // The resource is replaced only when the request already carries one and the
                    // parser found a non-empty resource.
                    if (params.get("resource") != null && parserResource != null && !parserResource.isEmpty()) {
                        params.put("resource", parserResource);
                    }

                    // NODE
                    if (params.get("nodeHost") != null && resourceParser.getNodeHost() != null) {
                        params.put("nodeHost", resourceParser.getNodeHost());
                        params.put("nodeType", resourceParser.getNodeType());
                    }

                    // CDN
                    if (ViewManager.this.infoManager.getOptions().get("useCDNFromParser").equals(true)) {
                        boolean isCdnEmpty = true;
                        if (params.containsKey("cdn")) {
                            String cdn = (String) params.get("cdn");
                            if (cdn != null && !cdn.isEmpty()) isCdnEmpty = false;
                        }
                        if (isCdnEmpty) params.put("cdn", resourceParser.getCDNCode());
                    }
                }
            });

            // No interval is passed here, so the ping timer uses Timer's own default; runtime
            // reaches the ping as diffTime.
            pingTimer = new Timer(new Timer.TimerEventListener() {
                @Override
                public void onTimerEvent(long runtime) {
                    Map<String, Object> params = new HashMap<>(1);
                    params.put("diffTime", runtime);
                    sendPing(params);
                }
            });

            // Both monitors tick every monitoringIntervalMillis as it was when this constructor
            // ran.
            playheadMonitorTimer = new Timer(new Timer.TimerEventListener() {
                @Override
                public void onTimerEvent(long runtime) {
                    checkPlayhead();
                }
            }, monitoringIntervalMillis);

            adPlayheadMonitorTimer = new Timer(new Timer.TimerEventListener() {
                @Override
                public void onTimerEvent(long runtime) {
                    checkAdPlayhead();
                }
            }, monitoringIntervalMillis);

            // Request data
            communication.requestData(infoManager.getDataParams());
        } else {
            YBLog.error("ViewManager: InfoManager is null");
        }
    }

    public void sendPing(Map<String, Object> params) {
        sendPing(params, null);
    }

    /**
     * Builds a ping from the ping params, adds ad params when ads are showing, then timing values
     * and changed entities, and sends it to /ping.
     */
    public void sendPing(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            params = infoManager.getPingParams(params);

            // Ad vars
            if (isShowingAds) params = infoManager.getAdPingParams(params);

            // Rendition
            String rendition = infoManager.getRendition();
            // Example: renditions A, A, B over three pings record a change on the first and third
            // ping only.
            if (rendition != null && !rendition.equals(lastRendition)) {
                lastRendition = rendition;
                changedEntities.put("rendition", rendition);
            }

            // Pings Time
            params.put("pingTime", params.containsKey("pingTime") ? params.get("pingTime") : communication.getPingTime());

            // Verify Ad, Buffer or Seek
            if (isShowingAds) {
                if (isAdBuffering)
                    params.put("adBufferDuration", params.containsKey("adBufferDuration") ? params.get("adBufferDuration") : chronoAdBuffer.getDeltaTime(false));
                if (isAdPaused)
                    params.put("adPauseDuration", params.containsKey("adPauseDuration") ? params.get("adPauseDuration") : chronoAdPause.getDeltaTime(false));
            } else if (isSeeking) {
                params.put("seekDuration", params.containsKey("seekDuration") ? params.get("seekDuration") : chronoSeek.getDeltaTime(false));
            } else if (isBuffering) {
                params.put("bufferDuration", params.containsKey("bufferDuration") ? params.get("bufferDuration") : chronoBuffer.getDeltaTime(false));
            }

            // Pause duration is added independently of the branch above.
            if (isPaused)
                params.put("pauseDuration", params.containsKey("pauseDuration") ? params.get("pauseDuration") : chronoPause.getDeltaTime(false));

            // Changed Entities
            if (changedEntities.size() == 1) {
                Map.Entry<String, Object> entry = changedEntities.entrySet().iterator().next();
                params.put("entityType", entry.getKey());
                params.put("entityValue", entry.getValue());
            } else if (changedEntities.size() > 1 && params.get("entityValue") == null) {
                // Copied because the shared map is cleared right after.
                params.put("entityValue", new HashMap<>(changedEntities));
            }
            // Cleared even when /ping is disabled, so each change is offered to one ping only.
            changedEntities.clear();

            sendRequest("/ping", params, onSuccess);
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendStart() {
        sendStart(new HashMap(), null);
    }

    public void sendStart(Map<String, Object> params) {
        sendStart(params, null);
    }

    /**
     * Opens a view: builds start params, optionally node info, starts the parser, join chrono and
     * ping timer, then sends /start.
     */
    public void sendStart(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // A second start is ignored until sendStop clears isStartSent.
            if (!isHalted() && !isStartSent) {
                // Send /start
                params = infoManager.getStartParams(params);

                // Pings Time
                params.put("pingTime", params.containsKey("pingTime") ? params.get("pingTime") : communication.getPingTime());

                // Check CDN Parser
                Boolean cdnParserCheck = (Boolean) infoManager.getOptions().get("parseCDNNodeHost");
                Boolean hlsParserCheck = (Boolean) infoManager.getOptions().get("parseHLS");

                // Node info is read from the parser at this moment; values already in params win.
                if (cdnParserCheck) {
                    // Node Host
                    params.put("nodeHost", params.containsKey("nodeHost") ? params.get("nodeHost") : resourceParser.getNodeHost());
                    // Node Type
                    params.put("nodeType", params.containsKey("nodeType") ? params.get("nodeType") : resourceParser.getNodeType());
                }

                if (cdnParserCheck || hlsParserCheck) {
                    resourceParser.start();
                }

                // Flags and timers
                isStartSent = true;
                // Join time is measured from here; ad handlers later move this chrono's start
                // forward.
                chronoJoinTime.start();
                pingTimer.start();

                // Init view
                communication.nextView(((Boolean)params.get("live")).booleanValue());

                sendRequest("/start", params, onSuccess);
                YBLog.notice("Request: NQS /start " + params.get("resource"));
                // Kept for sendJoin's duplicate mediaDuration check.
                lastDuration = (Number) params.get("duration");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendJoin() {
        sendJoin(new HashMap(), null);
    }

    public void sendJoin(Map<String, Object> params) {
        sendJoin(params, null);
    }

    /**
     * Reports the join time once per view, after start and outside ads, and starts the playhead
     * monitor if enabled.
     */
    public void sendJoin(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (isStartSent && !isJoinSent && !isShowingAds) {
                isJoinSent = true;
                if (enableBufferMonitor || enableSeekMonitor) {
                    lastPlayhead = 0;
                    playheadMonitorTimer.start();
                }

                // Send /joinTime
                params = infoManager.getJoinParams(params);

                // The join chrono's delta, measured from sendStart and shifted by any ad time.
                params.put("time", params.containsKey("time") ? params.get("time") : chronoJoinTime.getDeltaTime());

                // Example: start sent duration 120 and join has mediaDuration 120.0, so
                // mediaDuration is removed; 121 would be kept.
                if (lastDuration != null) {
                    Number paramsDuration = (Number) params.get("mediaDuration");
                    if (paramsDuration != null && lastDuration.doubleValue() == paramsDuration.doubleValue()) {
                        params.remove("mediaDuration");
                    }
                }

                // time must be a Long here; 0 or negative, as when time is 0, is sent as 1 ms.
                Long joinTime = (Long) params.get("time");
                if (joinTime <= 0) {
                    YBLog.debug("joinTime is " + Long.toString(joinTime) + " ms, forcing to 1ms");
                    params.put("time", (long) 1);
                }
                sendRequest("/joinTime", params, onSuccess);
                YBLog.notice("Request: NQS /joinTime " + params.get("time") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendStop() {
        sendStop(new HashMap(), null);
    }

    public void sendStop(Map<String, Object> params) {
        sendStop(params, null);
    }

    /**
     * Ends the view: resets all view flags, the parser and ad counters, stops timers and sends
     * /stop.
     */
    public void sendStop(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // only send stop if start is already sent
            if (isStartSent) {
                isStartSent = false;
                isPaused = false;
                isJoinSent = false;
                isSeeking = false;
                isBuffering = false;
                isShowingAds = false;
                isErrorSent = false;
                resourceParser.clear();
                resetAdNumbers();

                // Timers stop before the ping timer's chrono is read for diffTime.
                stopTimers();

                params = infoManager.getStopParams(params);

                params.put("diffTime", params.containsKey("diffTime") ? params.get("diffTime") : pingTimer.getChrono().getDeltaTime());
                sendRequest("/stop", params, onSuccess);
                YBLog.notice("Request: NQS /stop");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendPause() {
        sendPause(new HashMap(), null);
    }

    public void sendPause(Map<String, Object> params) {
        sendPause(params, null);
    }

    /**
     * A pause needs a joined view, no pause already open and no ads.
     */
    public void sendPause(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (!isHalted() && isJoinSent && !isPaused && !isShowingAds) {
                // Send /pause
                isPaused = true;
                chronoPause.start();

                params = infoManager.getPauseParams(params);
                sendRequest("/pause", params, onSuccess);
                YBLog.notice("Request: NQS /pause");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendResume() {
        sendResume(new HashMap(), null);
    }

    public void sendResume(Map<String, Object> params) {
        sendResume(params, null);
    }

    /**
     * Ends an open pause and reports its length; unlike pause, ads showing do not block it.
     */
    public void sendResume(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // only send resume if pause is already sent
            if (!isHalted() && isJoinSent && isPaused) {
                isPaused = false;

                // Holds off playhead-based buffer detection for one monitoring interval after the
                // resume.
                chronoLastResume.start();

                params = infoManager.getResumeParams(params);
                params.put("pauseDuration", params.containsKey("pauseDuration") ? params.get("pauseDuration") : chronoPause.getDeltaTime());

                sendRequest("/resume", params, onSuccess);
                YBLog.notice("Request: NQS /resume");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Sends no request; it only opens the buffer state whose length sendBufferEnd reports. Unlike
     * most events it does not check isHalted.
     */
    public void sendBufferStart() {
        try {
            // only send buffer-start if joined, not already buffering and not showing ads
            if (isJoinSent && !isBuffering && !isShowingAds) {
                isBuffering = true;
                chronoBuffer.start();
                YBLog.notice("Method: /bufferStart");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendBufferEnd() {
        sendBufferEnd(new HashMap(), null);
    }

    public void sendBufferEnd(Map<String, Object> params) {
        sendBufferEnd(params, null);
    }

    /**
     * Closes a buffer opened by sendBufferStart or the playhead monitor and reports it to
     * /bufferUnderrun with its duration and the current playhead.
     */
    public void sendBufferEnd(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // to send /buffer-end must be already sent event /buffer-start and event /joinTime
            if (!isHalted() && isJoinSent && isBuffering) {
                isBuffering = false;
                params = infoManager.getBufferEndParams(params);
                params.put("duration", params.containsKey("duration") ? params.get("duration") : chronoBuffer.getDeltaTime());
                params.put("time", params.containsKey("time") ? params.get("time") : infoManager.getPlayhead());

                sendRequest("/bufferUnderrun", params, onSuccess);
                YBLog.notice("Request: NQS /bufferUnderrun " + params.get("duration") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendError() {
        sendError(new HashMap(), null);
    }

    public void sendError(Map<String, Object> params) {
        sendError(params, null);
    }

    /**
     * Has no state guard, so an error is sent before start, during ads or repeatedly.
     */
    @TargetApi(9)
    public void sendError(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // Set first, so with haltOnError every event guarded by isHalted is blocked from here
            // on.
            isErrorSent = true;
            Boolean cdnParserCheck = (Boolean) infoManager.getOptions().get("parseCDNNodeHost");
            Boolean hlsParserCheck = (Boolean) infoManager.getOptions().get("parseHLS");

            // The parser is started only if it has not found a real resource yet.
            if (cdnParserCheck || hlsParserCheck) {
                if (resourceParser.getRealResource() == null || resourceParser.getRealResource().isEmpty()) {
                    resourceParser.start();
                }
            }

            // Halting stops all three timers but leaves the flags, so sendStop still works
            // afterwards.
            if ((Boolean) infoManager.getOptions().get("haltOnError")) {
                pingTimer.stop();
                playheadMonitorTimer.stop();
                adPlayheadMonitorTimer.stop();
            }

            // Send /error
            params = infoManager.getErrorParams(params);

            if ((Boolean) infoManager.getOptions().get("parseCDNNodeHost")) {
                // Node Host
                params.put("nodeHost", params.containsKey("nodeHost") ? params.get("nodeHost") : resourceParser.getNodeHost());
                // Node Type
                params.put("nodeType", params.containsKey("nodeType") ? params.get("nodeType") : resourceParser.getNodeType());
            }

            sendRequest("/error", params, onSuccess);
            YBLog.notice("Request: NQS /error " + params.get("msg"));
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Sends no request; it opens the seek state that sendSeekEnd reports.
     */
    public void sendSeekStart() {
        try {
            // only send seek-start if joined, not already seeking and not showing ads
            if (!isHalted() && isJoinSent && !isSeeking && !isShowingAds) {
                isSeeking = true;
                chronoSeek.start();
                YBLog.notice("Method: /seekStart");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendSeekEnd() {
        sendSeekEnd(new HashMap(), null);
    }

    public void sendSeekEnd(Map<String, Object> params) {
        sendSeekEnd(params, null);
    }

    /**
     * Closes the seek and reports its duration to /seek.
     */
    public void sendSeekEnd(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (!isHalted() && isJoinSent && isSeeking) {
                isSeeking = false;
                params = infoManager.getSeekEndParams(params);
                params.put("duration", params.containsKey("duration") ? params.get("duration") : chronoSeek.getDeltaTime());

                sendRequest("/seek", params, onSuccess);
                YBLog.notice("Request: NQS /seek " + params.get("duration") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Marks ads as showing without any ad request, for ads that are not tracked.
     */
    public void sendIgnoreAdStart() {
        try {
            if (!isHalted() && isStartSent && !isShowingAds) {
                isShowingAds = true;
                chronoGenericAd.start();
                // Called after isShowingAds is set; neither end method checks that flag, so an
                // open seek or buffer is still closed and reported.
                sendSeekEnd();
                sendBufferEnd();
                YBLog.notice("Method: /sendIgnoreAdStart");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Leaves the untracked ad state and, if join is still pending, removes the ad time from the
     * join time.
     */
    public void sendIgnoreAdEnd() {
        try {
            if (!isHalted() && isStartSent && isShowingAds) {
                isShowingAds = false;
                chronoGenericAd.stop();

                if (!isJoinSent) {
                    // Example: join chrono started at 1000 and the ad lasted 3000 ms, so its start
                    // moves to 4000, or to the current time if that is earlier.
                    long startTime = chronoJoinTime.getStartTime();
                    startTime = startTime + chronoGenericAd.getDeltaTime();
                    startTime = Math.min(startTime, Chrono.getNow());
                    chronoJoinTime.setStartTime(startTime);
                }
                YBLog.notice("Method: /genericAdEnd " + chronoGenericAd.getDeltaTime() + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdStart() {
        sendAdStart(new HashMap(), null);
    }

    public void sendAdStart(Map<String, Object> params) {
        sendAdStart(params, null);
    }

    /**
     * Starts an ad with no isStartSent check, so ads can be reported before the content view
     * starts.
     */
    public void sendAdStart(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (!isHalted()) {
                // force AdStop if already sent
                if (isAdStartSent) sendAdStop();

                // An open content seek is closed before the ad begins.
                sendSeekEnd();

                // Send /adStart
                isShowingAds = true;
                isAdStartSent = true;
                chronoAdTotal.start();
                chronoAdJoinTime.start();

                // Number and position
                params = infoManager.getAdStartParams(params);
                // Increments the counter for the position. Example: ads at pre, pre, mid are
                // numbered 1, 2, 1.
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position"), true));
                // An ad start carrying durationJointime already counts as joined, so sendAdJoin
                // will send nothing for this ad.
                if (params.get("durationJointime") != null) {
                    isAdJoinSent = true;
                }

                position = (String) params.get("position");

                sendRequest("/adStart", params, onSuccess);
                YBLog.notice("Request: NQS /adStart " + params.get("position") + params.get("number"));
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdJoin() {
        sendAdJoin(new HashMap(), null);
    }

    public void sendAdJoin(Map<String, Object> params) {
        sendAdJoin(params, null);
    }

    /**
     * Reports the ad join once per ad and starts the ad playhead monitor if enabled.
     */
    public void sendAdJoin(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (!isHalted() && isAdStartSent && !isAdJoinSent) {
                isAdJoinSent = true;
                if (enableAdBufferMonitor) {
                    lastAdPlayhead = 0;
                    adPlayheadMonitorTimer.start();
                }

                // Send /adJoinTime
                params = infoManager.getAdJoinParams(params);

                params.put("duration", params.containsKey("duration") ? params.get("duration") : chronoAdJoinTime.getDeltaTime());

                params.put("position", params.containsKey("position") ? params.get("position") : position);
                // Without incrementing, getNumber returns the same number sendAdStart sent for
                // this position.
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position")));

                // Must be a Long; 0 or negative is sent as 1 ms.
                Long joinTime = (Long) params.get("duration");
                if (joinTime <= 0) {
                    YBLog.debug("ad joinTime is " + Long.toString(joinTime) + " ms, forcing to 1ms");
                    params.put("duration", (long) 1);
                }
                sendRequest("/adJoinTime", params, onSuccess);
                YBLog.notice("Request: NQS /adJoinTime " + params.get("duration") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdStop() {
        sendAdStop(new HashMap(), null);
    }

    public void sendAdStop(Map<String, Object> params) {
        sendAdStop(params, null);
    }

    /**
     * Closes the current ad, stops its monitor and reports its total duration.
     */
    public void sendAdStop(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // only send adStop if adStart is already sent
            if (!isHalted() && isAdStartSent) {
                isAdStartSent = false;
                isAdJoinSent = false;
                isAdBuffering = false;
                isShowingAds = false;
                adPlayheadMonitorTimer.stop();

                // Same shift as sendIgnoreAdEnd, using the whole ad's duration, so a pending join
                // time excludes ad time.
                if (!isJoinSent) {
                    long startTime = chronoJoinTime.getStartTime();
                    startTime = startTime + chronoAdTotal.getDeltaTime();
                    startTime = Math.min(startTime, Chrono.getNow());
                    chronoJoinTime.setStartTime(startTime);
                }

                // Send /adStop
                params = infoManager.getAdStopParams(params);

                params.put("totalDuration", params.containsKey("totalDuration") ? params.get("totalDuration") : chronoAdTotal.getDeltaTime());

                params.put("position", params.containsKey("position") ? params.get("position") : position);
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position")));

                sendRequest("/adStop", params, onSuccess);
                YBLog.notice("Request: NQS /adStop " + params.get("totalDuration") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdPause() {
        sendAdPause(new HashMap(), null);
    }

    public void sendAdPause(Map<String, Object> params) {
        sendAdPause(params, null);
    }

    /**
     * Ad pause needs the ad to be joined and not already paused.
     */
    public void sendAdPause(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            if (!isHalted() && isAdJoinSent && !isAdPaused) {
                isAdPaused = true;
                chronoAdPause.start();

                params = infoManager.getAdPauseParams(params);
                params.put("position", params.containsKey("position") ? params.get("position") : position);
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position")));

                sendRequest("/adPause", params, onSuccess);
                YBLog.notice("Request: NQS /adPause");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdResume() {
        sendAdResume(new HashMap(), null);
    }

    public void sendAdResume(Map<String, Object> params) {
        sendAdResume(params, null);
    }

    public void sendAdResume(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // only send adResume if adPause is already sent
            if (!isHalted() && isAdJoinSent && isAdPaused) {
                isAdPaused = false;

                // The same resume chrono as content, so an ad resume also delays buffer detection.
                chronoLastResume.start();

                params = infoManager.getAdResumeParams(params);
                params.put("position", params.containsKey("position") ? params.get("position") : position);
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position")));
                params.put("adPauseDuration", params.containsKey("adPauseDuration") ? params.get("adPauseDuration") : chronoAdPause.getDeltaTime());

                sendRequest("/adResume", params, onSuccess);
                YBLog.notice("Request: NQS /adResume");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Sends no request; it opens the ad buffer state that sendAdBufferEnd reports.
     */
    public void sendAdBufferStart() {
        try {
            // only send adBuffer-start if ad joined and not already ad buffering
            if (!isHalted() && isAdJoinSent && !isAdBuffering) {
                isAdBuffering = true;
                chronoAdBuffer.start();
                YBLog.notice("Method: NQS /adBufferStart");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    public void sendAdBufferEnd() {
        sendAdBufferEnd(new HashMap(), null);
    }

    public void sendAdBufferEnd(Map<String, Object> params) {
        sendAdBufferEnd(params, null);
    }

    /**
     * Closes an ad buffer and reports it to /adBufferUnderrun with the ad's position and number.
     */
    public void sendAdBufferEnd(Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        try {
            // to send /adBuffer-end must be already sent event /adBuffer-start and adjoin
            if (!isHalted() && isAdJoinSent && isAdBuffering) {
                isAdBuffering = false;

                params = infoManager.getAdBufferEndParams(params);
                params.put("duration", params.containsKey("duration") ? params.get("duration") : chronoAdBuffer.getDeltaTime());
                params.put("position", params.containsKey("position") ? params.get("position") : position);
                params.put("number", params.containsKey("number") ? params.get("number") : getNumber((String) params.get("position")));

                sendRequest("/adBufferUnderrun", params, onSuccess);
                YBLog.notice("Request: NQS /adBufferUnderrun " + params.get("duration") + " ms");
            }
        } catch (Exception e) {
            YBLog.error(e);
        }
    }

    /**
     * Restarts timers for a view already started; each monitor starts only if its join happened
     * and its monitoring is enabled, with its baseline reset to 0.
     */
    public void startTimers() {
        YBLog.debug("startTimers");
        if (isStartSent) {
            YBLog.debug("startTimers - start ping");
            pingTimer.start();

            if (isJoinSent && (enableBufferMonitor || enableSeekMonitor)) {
                YBLog.debug("startTimers - start playheadMonitorTimer");
                lastPlayhead = 0;
                playheadMonitorTimer.start();
            }
            if (isAdJoinSent && enableAdBufferMonitor) {
                YBLog.debug("startTimers - start adPlayheadMonitorTimer");
                lastAdPlayhead = 0;
                adPlayheadMonitorTimer.start();
            }
        }
    }

    /**
     * Stops timers only; all flags stay as they are, so startTimers can resume them.
     */
    public void stopTimers() {
        pingTimer.stop();
        playheadMonitorTimer.stop();
        adPlayheadMonitorTimer.stop();
    }

    /**
     * A key set twice before the next ping keeps only the last value.
     */
    public void setChangedEntity(String key, Object value) {
        changedEntities.put(key, value);
    }

    public static long getMonitoringInterval() {
        return monitoringIntervalMillis;
    }

    /**
     * Affects the playhead thresholds at once but the monitor intervals only of ViewManagers built
     * later.
     */
    public static void setMonitoringInterval(long monitoringInterval) {
        ViewManager.monitoringIntervalMillis = monitoringInterval;
    }

    public ResourceParser getResourceParser() {
        return resourceParser;
    }

    private void resetAdNumbers() {
        adCounterPre = 0;
        adCounterMid = 0;
        adCounterPost = 0;
        adCounterUnknown = 0;
    }

    private int getNumber(String position) {
        return getNumber(position, false);
    }

    /**
     * Returns the counter for the position, first incrementing it when asked. position must be
     * non-null for the String switch, and any value other than pre, mid or post shares one
     * counter.
     */
    private int getNumber(String position, boolean countersShouldBeUpdated) {
        int counter = 0;
        switch (position) {
            case "pre":
                if (countersShouldBeUpdated) adCounterPre++;
                counter = adCounterPre;
                break;
            case "mid":
                if (countersShouldBeUpdated) adCounterMid++;
                counter = adCounterMid;
                break;
            case "post":
                if (countersShouldBeUpdated) adCounterPost++;
                counter = adCounterPost;
                break;
            default:
                if (countersShouldBeUpdated) adCounterUnknown++;
                counter = adCounterUnknown;
                break;
        }

        return counter;
    }

    /**
     * True only after an error has been sent and haltOnError is set.
     */
    private boolean isHalted() {
        return isErrorSent && (Boolean) infoManager.getOptions().get("haltOnError");
    }

    /**
     * Turns an open buffer into a seek without a request: the seek chrono inherits the buffer's
     * start, so the buffered time is reported as seek time.
     */
    private void convertBufferToSeek() {
        YBLog.notice("Converting buffer to seek");
        chronoSeek.setStartTime(chronoBuffer.getStartTime());
        chronoSeek.setStopTime(null);
        chronoBuffer.stop();
        isBuffering = false;
        isSeeking = true;
    }

    /**
     * Every request from this class passes through here.
     */
    private void sendRequest(String service, Map<String, Object> params, Request.OnSuccessListener onSuccess) {
        if (isAllowed(service)) {
            communication.sendRequest(service, params, onSuccess);
        }
    }

    /**
     * Requires enableAnalytics to be true; disabledRequests is matched against the service path,
     * such as /ping.
     */
    private boolean isAllowed(String service) {
        List<String> disabledRequests = (List<String>) infoManager.getOptions().get("disabledRequests");
        return (Boolean) infoManager.getOptions().get("enableAnalytics") &&
                (disabledRequests == null || !disabledRequests.contains(service));
    }

    /**
     * Classifies playhead movement since the last tick in milliseconds. With an 800 ms interval:
     * under 400 ms is a stall, over 1600 ms is a jump, anything between is normal play.
     */
    protected void checkPlayhead() {
        if (isJoinSent && !isShowingAds) {
            double currentPlayhead = infoManager.getPlayhead();
            double diffTime = Math.abs(lastPlayhead - currentPlayhead) * 1000;
            // Example: 10.0 to 10.2 s is 200 ms, under 400, so playback is treated as stalled.
            if (diffTime < monitoringIntervalMillis / 2) { // not moving => buffer
                Long timeSinceLastResume = chronoLastResume.getDeltaTime(false);
                // A stall starts a buffer only after a baseline exists, with no other state open
                // and not within one interval of a resume.
                if (enableBufferMonitor && lastPlayhead > 0 && !isBuffering && !isPaused && !isSeeking &&
                        (timeSinceLastResume == -1 || timeSinceLastResume >= monitoringIntervalMillis)) {
                    sendBufferStart();
                }
            } else if (diffTime > monitoringIntervalMillis * 2) { // seeking
                if (enableSeekMonitor && lastPlayhead > 0 && !isSeeking) {
                    // Example: 10.0 to 15.0 s is 5000 ms, over 1600, so a seek starts, or an open
                    // buffer becomes the seek.
                    if (isBuffering) {
                        convertBufferToSeek();
                    } else {
                        sendSeekStart();
                    }
                }
            } else { // Movement
                // Normal movement ends a seek at once, but a buffer only after it lasted over 1.1
                // intervals, 880 ms at 800.
                if (enableSeekMonitor && isSeeking) {
                    sendSeekEnd();
                } else if (enableBufferMonitor && isBuffering && chronoBuffer.getDeltaTime(false) > monitoringIntervalMillis * 1.1) {
                    sendBufferEnd();
                }
            }
            // Updated on every tick while joined and outside ads, whichever band matched.
            lastPlayhead = currentPlayhead;
        }
    }

    /**
     * Same stall test as checkPlayhead for the ad playhead, but with no seek band, so any jump
     * counts as movement.
     */
    protected void checkAdPlayhead() {
        if (isAdJoinSent) {
            double currentAdPlayhead = infoManager.getAdPlayhead();
            double diffTime = Math.abs(lastAdPlayhead - currentAdPlayhead)*1000;
            if (diffTime < monitoringIntervalMillis/2) { // not moving => buffer
                double timeSinceLastResume = chronoLastResume.getDeltaTime(false);
                if (enableAdBufferMonitor && lastAdPlayhead > 0 && !isAdBuffering && !isAdPaused
                        && (timeSinceLastResume == -1 || timeSinceLastResume >= monitoringIntervalMillis)) {
                    sendAdBufferStart();
                }
            } else { // Movement
                // Ending the ad buffer does not depend on enableAdBufferMonitor, only on it
                // lasting over 1.1 intervals.
                if (isAdBuffering && chronoAdBuffer.getDeltaTime(false) > monitoringIntervalMillis * 1.1) {
                    sendAdBufferEnd();
                }
            }
            // Updated on every tick while the ad is joined.
            lastAdPlayhead = currentAdPlayhead;
        }
    }

}
