// Stand-in for the library, which Maven Central does not serve in a usable form.
// A plain bean: it keeps what its setters are given.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.List;

/**
 * Unlike the IMA SDK, where AdsRequest is an interface and requests are obtained from
 * ImaSdkFactory.createAdsRequest(), this stub is a concrete class that callers can construct
 * directly, and its getters simply return whatever the matching setter last stored.
 */
public class AdsRequest {
    private String adTagUrl;
    private ContentProgressProvider contentProgressProvider;
    private boolean adWillAutoPlay;
    private boolean adWillPlayMuted;
    private String adsResponse;
    private float contentDuration;
    private List<String> contentKeywords;
    private String contentTitle;
    private boolean continuousPlayback;
    private float liveStreamPrefetchSeconds;
    private float vastLoadTimeout;

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
        this.contentProgressProvider = contentProgressProvider;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    public void setAdWillAutoPlay(boolean adWillAutoPlay) {
        this.adWillAutoPlay = adWillAutoPlay;
    }

    public boolean isAdWillAutoPlay() {
        return adWillAutoPlay;
    }

    public void setAdWillPlayMuted(boolean adWillPlayMuted) {
        this.adWillPlayMuted = adWillPlayMuted;
    }

    public boolean isAdWillPlayMuted() {
        return adWillPlayMuted;
    }

    public void setAdsResponse(String adsResponse) {
        this.adsResponse = adsResponse;
    }

    public String getAdsResponse() {
        return adsResponse;
    }

    public void setContentDuration(float contentDuration) {
        this.contentDuration = contentDuration;
    }

    public float getContentDuration() {
        return contentDuration;
    }

    public void setContentKeywords(List<String> contentKeywords) {
        this.contentKeywords = contentKeywords;
    }

    public List<String> getContentKeywords() {
        return contentKeywords;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        this.continuousPlayback = continuousPlayback;
    }

    public boolean isContinuousPlayback() {
        return continuousPlayback;
    }

    public void setLiveStreamPrefetchSeconds(float liveStreamPrefetchSeconds) {
        this.liveStreamPrefetchSeconds = liveStreamPrefetchSeconds;
    }

    public float getLiveStreamPrefetchSeconds() {
        return liveStreamPrefetchSeconds;
    }

    public void setVastLoadTimeout(float vastLoadTimeout) {
        this.vastLoadTimeout = vastLoadTimeout;
    }

    public float getVastLoadTimeout() {
        return vastLoadTimeout;
    }
}
