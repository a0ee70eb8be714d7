// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

/** Banner size: full width, a fixed height in dp. */
public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
