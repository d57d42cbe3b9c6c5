/*
 * Starts the ads SDK and requests interstitial ads. Both use the application from
 * RootApp.getInstance() as their context, so RootApp must already be created.
 */
package com.fenvinor.admobmanager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Initialises the ad SDK for the application and loads interstitial ads.
 */
public class AdmobManager {

    public static void init() {
        MobileAds.initialize(RootApp.getInstance());
    }

    public static void loadInterstitial(String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(RootApp.getInstance());
        interstitialAd.setAdUnitId(adUnitId);
        // An empty builder gives a request with no targeting.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
