/*
 * Application subclass that exposes itself as a process-wide instance and caches ad-related values
 * loaded from default shared preferences at startup. Each setter updates its field and then writes
 * the preference with apply, so the getters return the new value at once. onCreate runs the
 * Runnable once directly, which calls AdmobManager.init and reposts itself on a main-thread
 * Handler, and then loads an interstitial from a string resource. Other code can post or cancel
 * its own delayed tasks on that same Handler.
 */
package com.fenvinor.admobmanager;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bradafen.zipperlockscreen.butterflyzipperlockscreen.R;

public class RootApp extends Application implements Runnable {

    /**
     * 1000 × 60 × 60 = 3,600,000 milliseconds, which is one hour.
     */
    public static final long DELAY = 1000 * 60 * 60;

    private static RootApp instance;

    /**
     * Throws instead of returning null when called before onCreate has set the instance.
     */
    public static synchronized RootApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException(RootApp.class.getSimpleName() + " is not yet created.");
        }
        return instance;
    }

    private static final String ADS_TAG = "AdsTag";
    private static final String BANNER_ID_TAG = "BannerIdTag";
    private static final String INTERSTITIAL_ID_TAG = "InterstitialIdTag";
    private static final String APP_NETWORK_LINK_TAG = "AppNetworkLinkTag";
    private static final String ADMOB_MANAGER_LINK_TAG = "AdmobManagerLinkTag";
    private static final String APP_NETWORK_COUNTER_TAG = "AppNetworkCounterTag";
    private static final String INTERSTITIAL_COUNTER_TAG = "InterstitialCounterTag";
    private static final String LAST_UNIT_REQUEST_TIME_TAG = "LastUnitRequestTimeTag";

    private Handler handler;

    private SharedPreferences sharedPreferences;

    private String ads;
    private String bannerId;
    private String interstitialId;
    private String appNetworkLink;
    private String admobManagerLink;
    private int appNetworkCounter;
    private int interstitialCounter;
    private long lastUnitRequestTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance works for anything called later in this method.
        instance = this;

        // Created in onCreate, so it is bound to the main thread's looper and every posted task
        // runs on that thread.
        handler = new Handler();

        // Must come before run and before any setter, because the setters write through
        // sharedPreferences, which stays null until this runs.
        initPreferences();

        run();

        AdmobManager.loadInterstitial(getString(R.string.admod_interstitial));
    }

    public void addCallback(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Removes every pending post of this runnable, not just the latest one.
     */
    public void removeCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    private void initPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Missing keys give null for the strings and zero for the counters and the request time,
        // so an unset value reads as null or zero.
        ads = sharedPreferences.getString(ADS_TAG, null);
        bannerId = sharedPreferences.getString(BANNER_ID_TAG, null);
        interstitialId = sharedPreferences.getString(INTERSTITIAL_ID_TAG, null);
        appNetworkLink = sharedPreferences.getString(APP_NETWORK_LINK_TAG, null);
        admobManagerLink = sharedPreferences.getString(ADMOB_MANAGER_LINK_TAG, null);
        appNetworkCounter = sharedPreferences.getInt(APP_NETWORK_COUNTER_TAG, 0);
        interstitialCounter = sharedPreferences.getInt(INTERSTITIAL_COUNTER_TAG, 0);
        lastUnitRequestTime = sharedPreferences.getLong(LAST_UNIT_REQUEST_TIME_TAG, 0);
    }

    public String getAds() {
        return ads;
    }

    public void setAds(String ads) {
        this.ads = ads;
        // apply returns before the write reaches disk. The field is updated first, so getAds
        // reflects the change immediately.
        sharedPreferences.edit().putString(ADS_TAG, ads).apply();
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
        sharedPreferences.edit().putString(BANNER_ID_TAG, bannerId).apply();
    }

    public String getInterstitialId() {
        return interstitialId;
    }

    public void setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
        sharedPreferences.edit().putString(INTERSTITIAL_ID_TAG, interstitialId).apply();
    }

    public String getAppNetworkLink() {
        return appNetworkLink;
    }

    public void setAppNetworkLink(String appNetworkLink) {
        this.appNetworkLink = appNetworkLink;
        sharedPreferences.edit().putString(APP_NETWORK_LINK_TAG, appNetworkLink).apply();
    }

    public String getAdmobManagerLink() {
        return admobManagerLink;
    }

    public void setAdmobManagerLink(String admobManagerLink) {
        this.admobManagerLink = admobManagerLink;
        sharedPreferences.edit().putString(ADMOB_MANAGER_LINK_TAG, admobManagerLink).apply();
    }

    public int getAppNetworkCounter() {
        return appNetworkCounter;
    }

    public void setAppNetworkCounter(int appNetworkCounter) {
        this.appNetworkCounter = appNetworkCounter;
        sharedPreferences.edit().putInt(APP_NETWORK_COUNTER_TAG, appNetworkCounter).apply();
    }

    public int getInterstitialCounter() {
        return interstitialCounter;
    }

    public void setInterstitialCounter(int interstitialCounter) {
        this.interstitialCounter = interstitialCounter;
        sharedPreferences.edit().putInt(INTERSTITIAL_COUNTER_TAG, interstitialCounter).apply();
    }

    public long getLastUnitRequestTime() {
        return lastUnitRequestTime;
    }

    public void setLastUnitRequestTime(long lastUnitRequestTime) {
        this.lastUnitRequestTime = lastUnitRequestTime;
        sharedPreferences.edit().putLong(LAST_UNIT_REQUEST_TIME_TAG, lastUnitRequestTime).apply();
    }

    @Override
    public void run() {
        AdmobManager.init();
        // Re-initialise every 12 hours
        handler.postDelayed(this, 43200000L);
    }
}
