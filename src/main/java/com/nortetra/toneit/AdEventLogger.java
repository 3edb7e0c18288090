/*
 * Logs each ad lifecycle callback from the Google Mobile Ads AdListener to logcat under one fixed
 * tag, one debug line per event, and does nothing else.
 */
package com.nortetra.toneit;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class AdEventLogger extends AdListener {
    
    private static AdEventLogger instance;
    private static Context appContext = ToneItApplication.getAppContext();
    private final String tag = "MyAdListener";
    
    public AdEventLogger(){
        
        
    }
    
    /**
     * Lazily creates one shared logger on the first call; the public constructor still allows
     * separate instances.
     */
    public static AdEventLogger getInstance(){
        if(instance==null)
            instance = new AdEventLogger();
        return instance;
    }
    
    @Override
    public void onAdClicked() {
        Log.d(tag, "AdClicked");
        
    }
    
    @Override
    public void onAdClosed() {
        Log.d(tag, "AdClosed");
        
    }
    
    /**
     * The error code is not included in the log line.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d(tag, "AdFailedToLoad");
        
    }
    
    @Override
    public void onAdImpression() {
        Log.d(tag, "AdImpression");
        
    }
    
    @Override
    public void onAdLeftApplication() {
        Log.d(tag, "AdLeftApplication");
        
    }
    
    @Override
    public void onAdLoaded() {
        Log.d(tag, "AdLoaded");
        
    }
    
    @Override
    public void onAdOpened() {
        Log.d(tag, "AdOpened");
        
    }
    
}
