// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never has an ad to show: loadAd reports onError ("No fill") on the main
 * looper, isAdLoaded is always false and show returns false.
 */
public class InterstitialAd implements Ad {
    private static final int NO_FILL_CODE = 1001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError(NO_FILL_CODE, "No fill"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
