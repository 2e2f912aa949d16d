package com.npaw.youbora.lib6.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter over an ad player. Its start opens an ad break when none is open; a stop ends the ad but not
 * the break, which {@link #fireAdBreakStop()} closes.
 *
 * @param <PlayerT> the ad player's type
 */
public class AdAdapter<PlayerT> extends PlayerAdapter<PlayerT> {

    public enum AdPosition {
        PRE, MID, POST, UNKNOWN
    }

    public enum ManifestError {
        NO_RESPONSE, EMPTY_RESPONSE, WRONG_RESPONSE
    }

    public AdAdapter(PlayerT player) {
        super(player);
    }

    /**
     * PRE until the Plugin's content adapter has joined, MID after; UNKNOWN without a Plugin or content adapter.
     */
    public AdPosition getPosition() {
        PlayerAdapter<?> content = plugin == null ? null : plugin.getAdapter();
        if (content == null) return AdPosition.UNKNOWN;
        return content.getFlags().isJoined() ? AdPosition.MID : AdPosition.PRE;
    }

    public Integer getGivenAds() {
        return null;
    }

    public Integer getExpectedAds() {
        return null;
    }

    public Integer getGivenBreaks() {
        return null;
    }

    public Integer getExpectedBreaks() {
        return null;
    }

    public List<Integer> getBreaksTime() {
        return null;
    }

    public String getAdCreativeId() {
        return null;
    }

    public String getAdProvider() {
        return null;
    }

    @Override
    public void fireStart(Map<String, String> params) {
        if (getFlags().isStarted()) return;
        fireAdBreakStart();
        super.fireStart(params);
    }

    public void fireAdBreakStart() {
        fireAdBreakStart(new HashMap<String, String>());
    }

    public void fireAdBreakStart(Map<String, String> params) {
        if (getFlags().isAdBreakStarted()) return;
        getFlags().setAdBreakStarted(true);
        emit("/adBreakStart", params);
    }

    public void fireAdBreakStop() {
        fireAdBreakStop(new HashMap<String, String>());
    }

    /**
     * Closes the open ad break, stopping the ad still running in it.
     */
    public void fireAdBreakStop(Map<String, String> params) {
        if (!getFlags().isAdBreakStarted()) return;
        fireStop();
        getFlags().setAdBreakStarted(false);
        emit("/adBreakStop", params);
    }

    /**
     * @param quartile 1, 2 or 3
     */
    public void fireQuartile(int quartile) {
        if (!getFlags().isStarted() || quartile < 1 || quartile > 3) return;
        Map<String, String> params = new HashMap<>();
        params.put("quartile", String.valueOf(quartile));
        emit("/adQuartile", params);
    }

    public void fireClick() {
        fireClick(new HashMap<String, String>());
    }

    public void fireClick(String url) {
        Map<String, String> params = new HashMap<>();
        if (url != null) params.put("adUrl", url);
        fireClick(params);
    }

    public void fireClick(Map<String, String> params) {
        emit("/adClick", params);
    }

    /**
     * The ad was skipped: it stops with skipped=true.
     */
    public void fireSkip() {
        Map<String, String> params = new HashMap<>();
        params.put("skipped", "true");
        fireStop(params);
    }

    public void fireManifest() {
        fireManifest(new HashMap<String, String>());
    }

    public void fireManifest(ManifestError error, String message) {
        Map<String, String> params = new HashMap<>();
        if (error != null) params.put("errorType", error.name());
        if (message != null) params.put("errorMessage", message);
        fireManifest(params);
    }

    public void fireManifest(Map<String, String> params) {
        emit("/adManifest", params);
    }
}
