/*
 * Player events enter through the fire* methods. These check and update the PlaybackFlags, time
 * the view with the Chronos, and hand a service path and params to emit, which passes them to the
 * Plugin if one is set. The flags impose the order start, join, then pause/resume, buffer and
 * seek, then stop, and a call out of that order changes nothing. A PlayheadMonitor, when set, runs
 * from join until stop or unregisterListeners, and fireStop clears every flag and chrono for the
 * next view.
 */
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.Chrono;
import com.npaw.youbora.lib6.flags.PlaybackFlags;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * What every adapter shares: the playback flags and chronos, the getters the Plugin reports, and the fire*
 * events, which the Plugin turns into requests. Each no-argument fire* delegates to its Map form, so an
 * override of the Map form sees every call. Events that don't fit the current state are ignored. Constructors
 * don't register listeners: each adapter calls {@link #registerListeners()} itself.
 */
public abstract class BaseAdapter {

    /**
     * The chronos that time each part of a view.
     */
    public static class Chronos {
        /**
         * join times start to join, pause each pause to its resume, and buffer and seek their
         * begin to end. total starts with the view and is only cleared at stop.
         */
        public final Chrono join = new Chrono();
        public final Chrono pause = new Chrono();
        public final Chrono buffer = new Chrono();
        public final Chrono seek = new Chrono();
        public final Chrono total = new Chrono();

        public void reset() {
            join.reset();
            pause.reset();
            buffer.reset();
            seek.reset();
            total.reset();
        }
    }

    protected Plugin plugin;
    private final PlaybackFlags flags = new PlaybackFlags();
    private final Chronos chronos = new Chronos();
    private PlayheadMonitor monitor;

    public Plugin getPlugin() {
        return plugin;
    }

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public PlaybackFlags getFlags() {
        return flags;
    }

    public Chronos getChronos() {
        return chronos;
    }

    public PlayheadMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(PlayheadMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Watches the playhead every interval, from join to stop, to detect buffers and/or seeks.
     */
    public void monitorPlayhead(boolean monitorBuffers, boolean monitorSeeks, int interval) {
        // For example, buffers only gives TYPE_BUFFER, both give TYPE_BUFFER | TYPE_SEEK, and
        // neither gives 0. The new monitor is started at the next join.
        int type = (monitorBuffers ? PlayheadMonitor.TYPE_BUFFER : 0) | (monitorSeeks ? PlayheadMonitor.TYPE_SEEK : 0);
        monitor = new PlayheadMonitor(this, type, interval);
    }

    public void registerListeners() {
    }

    /**
     * Stops the playhead monitor; the flags and chronos keep their values.
     */
    public void unregisterListeners() {
        if (monitor != null) monitor.stop();
    }

    // Getters: null means unknown, and the Plugin leaves the value out.

    public Double getPlayhead() {
        return null;
    }

    public Double getPlayrate() {
        // Depends only on the paused flag, so it is 1.0 before start and while buffering too.
        return flags.isPaused() ? 0.0 : 1.0;
    }

    public Double getFramesPerSecond() {
        return null;
    }

    public Integer getDroppedFrames() {
        return null;
    }

    public Double getDuration() {
        return null;
    }

    public Long getBitrate() {
        return null;
    }

    public Long getThroughput() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public Boolean getIsLive() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public String getUrlToParse() {
        return null;
    }

    public Double getLatency() {
        return null;
    }

    public Long getTotalBytes() {
        return null;
    }

    public String getVideoCodec() {
        return null;
    }

    public String getAudioCodec() {
        return null;
    }

    public Long getP2PTraffic() {
        return null;
    }

    public Long getCdnTraffic() {
        return null;
    }

    public Long getUploadTraffic() {
        return null;
    }

    public Boolean getIsP2PEnabled() {
        return null;
    }

    public String getPlayerVersion() {
        return null;
    }

    public String getPlayerName() {
        return null;
    }

    public String getVersion() {
        return "6.7.0-generic-Android";
    }

    // Events

    public void fireStart() {
        fireStart(new HashMap<String, String>());
    }

    public void fireStart(Map<String, String> params) {
        // A second start in the same view is ignored until fireStop clears the flag.
        if (flags.isStarted()) return;
        flags.setStarted(true);
        // Starting a chrono also clears any previous run, so join and total time count from this
        // start.
        chronos.join.start();
        chronos.total.start();
        emit("/start", params);
    }

    public void fireJoin() {
        fireJoin(new HashMap<String, String>());
    }

    public void fireJoin(Map<String, String> params) {
        // Only the first join after a start counts, and a join before start is dropped.
        if (!flags.isStarted() || flags.isJoined()) return;
        flags.setJoined(true);
        chronos.join.stop();
        // The monitor watches the playhead only once playback has joined.
        if (monitor != null) monitor.start();
        emit("/joinTime", params);
    }

    public void firePause() {
        firePause(new HashMap<String, String>());
    }

    public void firePause(Map<String, String> params) {
        // A repeated pause is ignored, so the pause chrono keeps the first pause's start time.
        if (!flags.isJoined() || flags.isPaused()) return;
        flags.setPaused(true);
        chronos.pause.start();
        emit("/pause", params);
    }

    public void fireResume() {
        fireResume(new HashMap<String, String>());
    }

    public void fireResume(Map<String, String> params) {
        if (!flags.isJoined() || !flags.isPaused()) return;
        flags.setPaused(false);
        chronos.pause.stop();
        if (monitor != null) monitor.skipNextTick();
        emit("/resume", params);
    }

    public void fireBufferBegin() {
        fireBufferBegin(false, new HashMap<String, String>());
    }

    public void fireBufferBegin(boolean convertFromSeek) {
        fireBufferBegin(convertFromSeek, new HashMap<String, String>());
    }

    public void fireBufferBegin(Map<String, String> params) {
        fireBufferBegin(false, params);
    }

    /**
     * @param convertFromSeek turns a seek in progress into this buffer; otherwise a seek in progress wins
     */
    public void fireBufferBegin(boolean convertFromSeek, Map<String, String> params) {
        // Buffering and seeking exclude each other. A buffer begin sends no request; the buffer is
        // reported when it ends, as /bufferUnderrun. With convertFromSeek false a seek in progress
        // keeps running and this call does nothing; with true the seek is dropped without a /seek.
        if (!flags.isJoined() || flags.isBuffering()) return;
        if (flags.isSeeking()) {
            if (!convertFromSeek) return;
            flags.setSeeking(false);
        }
        flags.setBuffering(true);
        chronos.buffer.start();
    }

    public void fireBufferEnd() {
        fireBufferEnd(new HashMap<String, String>());
    }

    public void fireBufferEnd(Map<String, String> params) {
        if (!flags.isJoined() || !flags.isBuffering()) return;
        flags.setBuffering(false);
        chronos.buffer.stop();
        emit("/bufferUnderrun", params);
    }

    public void fireSeekBegin() {
        fireSeekBegin(true, new HashMap<String, String>());
    }

    public void fireSeekBegin(boolean convertFromBuffer) {
        fireSeekBegin(convertFromBuffer, new HashMap<String, String>());
    }

    public void fireSeekBegin(Map<String, String> params) {
        fireSeekBegin(true, params);
    }

    /**
     * @param convertFromBuffer turns a buffer in progress into this seek; otherwise a buffer in progress wins
     */
    public void fireSeekBegin(boolean convertFromBuffer, Map<String, String> params) {
        // Mirrors fireBufferBegin, but the no-argument and Map forms pass true, so a seek begin
        // replaces a buffer in progress, which then sends no /bufferUnderrun.
        if (!flags.isJoined() || flags.isSeeking()) return;
        if (flags.isBuffering()) {
            if (!convertFromBuffer) return;
            flags.setBuffering(false);
        }
        flags.setSeeking(true);
        // A seek begin sends nothing; /seek is sent at seek end.
        chronos.seek.start();
    }

    public void fireSeekEnd() {
        fireSeekEnd(new HashMap<String, String>());
    }

    public void fireSeekEnd(Map<String, String> params) {
        if (!flags.isJoined() || !flags.isSeeking()) return;
        flags.setSeeking(false);
        chronos.seek.stop();
        if (monitor != null) monitor.skipNextTick();
        emit("/seek", params);
    }

    public void fireStop() {
        fireStop(new HashMap<String, String>());
    }

    /**
     * Ends the view; the flags are reset, except the ad break, which only an ad break stop closes.
     */
    public void fireStop(Map<String, String> params) {
        if (!flags.isStarted()) return;
        // The stop is emitted before the reset, so anything reading the flags and chronos while
        // the event is handled still sees the ended view. After the reset, every check above
        // treats the adapter as not started.
        emit("/stop", params);
        flags.reset();
        chronos.reset();
        if (monitor != null) monitor.stop();
    }

    public void fireError() {
        fireError(new HashMap<String, String>());
    }

    public void fireError(String message) {
        fireError(null, message, null);
    }

    public void fireError(String code, String message) {
        fireError(code, message, null);
    }

    public void fireError(String code, String message, String metadata) {
        fireError(errorParams(code, message, metadata));
    }

    /**
     * A non-fatal error: the view goes on.
     */
    public void fireError(Map<String, String> params) {
        // No started view is needed, so an error before start is still sent.
        emit("/error", params);
    }

    public void fireFatalError() {
        fireFatalError(new HashMap<String, String>());
    }

    public void fireFatalError(String message) {
        fireFatalError(null, message, null);
    }

    public void fireFatalError(String code, String message) {
        fireFatalError(code, message, null);
    }

    public void fireFatalError(String code, String message, String metadata) {
        fireFatalError(errorParams(code, message, metadata));
    }

    /**
     * An error that ends the view: the error is sent, then the stop.
     */
    public void fireFatalError(Map<String, String> params) {
        // The caller's map is copied, so adding errorLevel leaves it unchanged.
        Map<String, String> errorParams = new HashMap<>(params);
        errorParams.put("errorLevel", "fatal");
        emit("/error", errorParams);
        // The stop uses empty params and does nothing if no view is started; the error is sent
        // either way.
        fireStop();
    }

    /**
     * Each null argument is left out, so fireError(null, null, null) sends /error with an empty
     * map.
     */
    private static Map<String, String> errorParams(String code, String message, String metadata) {
        Map<String, String> params = new HashMap<>();
        if (code != null) params.put("errorCode", code);
        if (message != null) params.put("msg", message);
        if (metadata != null) params.put("errorMetadata", metadata);
        return params;
    }

    /**
     * Hands the event to the Plugin, which reports it.
     */
    protected void emit(String service, Map<String, String> params) {
        // Without a Plugin the event is dropped, yet the flags and chronos have already changed.
        if (plugin != null) plugin.onAdapterEvent(this, service, params);
    }
}
