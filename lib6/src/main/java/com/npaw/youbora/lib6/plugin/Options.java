/*
 * Holds the app's settings as plain mutable fields with getters and setters and no checks: every
 * String and Boolean is null, and httpSecure is false, until set. Plugin reads the host, the
 * secure switch and the live flag when it builds addresses and answers getIsLive. ViewTransform
 * reads the secure switch for the view host, so a change takes effect on the next such read.
 */
package com.npaw.youbora.lib6.plugin;

/**
 * What the app tells the Plugin: its account, the collector's host, and content values that the adapters
 * can't read from the player. There is no default host: the app sets it.
 */
public class Options {

    /**
     * Sent as the system param of every Infinity session request built by Plugin.
     */
    private String accountCode;
    private String host;
    /**
     * Also picks the scheme that ViewTransform puts before the host it got from /data, for
     * requests made without a host.
     */
    private boolean httpSecure;
    /**
     * A Boolean so that null can mean unset: then Plugin.getIsLive asks the content adapter, or
     * returns null when there is none.
     */
    private Boolean contentIsLive;
    private Boolean contentIsLiveNoSeek;
    private String contentLanguage;

    /**
     * The ten custom dimensions are independent slots, each null until its setter runs.
     */
    private String contentCustomDimension1;

    private String contentCustomDimension2;

    private String contentCustomDimension3;

    private String contentCustomDimension4;

    private String contentCustomDimension5;

    private String contentCustomDimension6;

    private String contentCustomDimension7;

    private String contentCustomDimension8;

    private String contentCustomDimension9;

    private String contentCustomDimension10;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    /**
     * The collector's host, e.g. "collector.example:8080", without scheme.
     */
    public String getHost() {
        // May be null, since nothing sets a default; Plugin.getHost then returns null.
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isHttpSecure() {
        return httpSecure;
    }

    public void setHttpSecure(boolean httpSecure) {
        this.httpSecure = httpSecure;
    }

    /**
     * Overrides the adapter's live flag when set.
     */
    public Boolean getContentIsLive() {
        return contentIsLive;
    }

    /**
     * Setting null again hands the live decision back to the adapter.
     */
    public void setContentIsLive(Boolean contentIsLive) {
        this.contentIsLive = contentIsLive;
    }

    public Boolean getContentIsLiveNoSeek() {
        return contentIsLiveNoSeek;
    }

    public void setContentIsLiveNoSeek(Boolean contentIsLiveNoSeek) {
        this.contentIsLiveNoSeek = contentIsLiveNoSeek;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }

    public String getContentCustomDimension1() {
        return contentCustomDimension1;
    }

    public void setContentCustomDimension1(String contentCustomDimension1) {
        this.contentCustomDimension1 = contentCustomDimension1;
    }

    public String getContentCustomDimension2() {
        return contentCustomDimension2;
    }

    public void setContentCustomDimension2(String contentCustomDimension2) {
        this.contentCustomDimension2 = contentCustomDimension2;
    }

    public String getContentCustomDimension3() {
        return contentCustomDimension3;
    }

    public void setContentCustomDimension3(String contentCustomDimension3) {
        this.contentCustomDimension3 = contentCustomDimension3;
    }

    public String getContentCustomDimension4() {
        return contentCustomDimension4;
    }

    public void setContentCustomDimension4(String contentCustomDimension4) {
        this.contentCustomDimension4 = contentCustomDimension4;
    }

    public String getContentCustomDimension5() {
        return contentCustomDimension5;
    }

    public void setContentCustomDimension5(String contentCustomDimension5) {
        this.contentCustomDimension5 = contentCustomDimension5;
    }

    public String getContentCustomDimension6() {
        return contentCustomDimension6;
    }

    public void setContentCustomDimension6(String contentCustomDimension6) {
        this.contentCustomDimension6 = contentCustomDimension6;
    }

    public String getContentCustomDimension7() {
        return contentCustomDimension7;
    }

    public void setContentCustomDimension7(String contentCustomDimension7) {
        this.contentCustomDimension7 = contentCustomDimension7;
    }

    public String getContentCustomDimension8() {
        return contentCustomDimension8;
    }

    public void setContentCustomDimension8(String contentCustomDimension8) {
        this.contentCustomDimension8 = contentCustomDimension8;
    }

    public String getContentCustomDimension9() {
        return contentCustomDimension9;
    }

    public void setContentCustomDimension9(String contentCustomDimension9) {
        this.contentCustomDimension9 = contentCustomDimension9;
    }

    public String getContentCustomDimension10() {
        return contentCustomDimension10;
    }

    /**
     * Like every setter here, it stores the value as is, so passing null clears the dimension.
     */
    public void setContentCustomDimension10(String contentCustomDimension10) {
        this.contentCustomDimension10 = contentCustomDimension10;
    }
}
