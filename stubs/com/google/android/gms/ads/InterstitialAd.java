/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves: with no ad
 * network, it loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing, whereas the SDK's loadAd requests an ad from the network.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
