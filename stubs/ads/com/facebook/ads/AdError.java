// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

/** Why an ad failed to load; the app only passes it along, so it carries a code and a message. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
