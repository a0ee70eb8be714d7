// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

/** AdListener plus the two full-screen events. The stand-in never shows an ad, so never calls these two. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
