// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

/** Whatever ad an AdListener is told about: an AdView or an InterstitialAd. */
public interface Ad {
}
