/*
 * A LinearLayout that holds one Mobile Ads banner and can rebuild it on demand. Each constructor
 * stores the context and calls loadAd. loadAd first removes any current banner through destroyAd,
 * then adds a new smart-banner AdView, attaches the shared AdEventLogger listener and sends a
 * request. initAds is a separate static step that sets up the SDK, and MainActivity calls it from
 * onCreate. MainActivity also calls loadAd again when the configuration changes.
 */
package com.nortetra.toneit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nortetra.toneit.free.R;

public class AdWidget extends LinearLayout {

    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    private AdListener adListener;

    Context context;

    public AdWidget(Context context) {
        super(context);
        this.context = context;
        loadAd();
    }

    public AdWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadAd();
    }

    public static void initAds(Context context) {
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
    }

    public void loadAd() {
        // Layout editors draw views in edit mode, so no AdView is created and no SDK call is made
        // in the preview.
        if (isInEditMode())
            return;
        // Removing the old banner first keeps at most one AdView child here, even when loadAd runs
        // again.
        destroyAd();
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        this.addView(adView);
        adView.setAdListener(AdEventLogger.getInstance());
        // The request marks the device named by the test_device string as a test device and tags
        // it with the ad_request_agent string.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(context.getString(R.string.test_device))
                .setRequestAgent(context.getString(R.string.ad_request_agent))
                .build();
        adView.loadAd(request);
    }

    public void destroyAd() {
        if (adView != null) {
            removeView(adView);
            adView.destroy();
            // Clearing the field means a second destroyAd call does nothing.
            adView = null;
        }
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
