/*
 * Stand-in for the InMobi ads SDK (not served by Maven): banner callbacks, empty by default.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public abstract class BannerAdEventListener {
    public void onAdFetchFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}
    public void onAdDisplayed(InMobiBanner banner) {}
    public void onAdDismissed(InMobiBanner banner) {}
    public void onAdFetchSuccessful(InMobiBanner banner, AdMetaInfo info) {}
    public void onAdLoadSucceeded(InMobiBanner banner, AdMetaInfo info) {}
    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}
    public void onAdClicked(InMobiBanner banner, Map<Object, Object> params) {}
}
