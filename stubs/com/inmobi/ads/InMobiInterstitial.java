/*
 * Stand-in for the InMobi ads SDK (not served by Maven): an interstitial that never fills. load()
 * tells the listener the load failed; show() has nothing to show.
 */
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {

    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        listener.onAdLoadFailed(this, InMobiAdRequestStatus.noFill());
    }

    public void show() {
        listener.onAdDisplayFailed(this);
    }
}
