// Stand-in for the ad SDK the app imports (not the real SDK): written from the app's calls only,
// for builds and tests where the real SDK can't be used.
package com.facebook.ads;

/** Global ad settings. The stand-in serves no real ads, so there is nothing to configure. */
public final class AdSettings {
    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE,
        INTEGRATION_ERROR_CALLBACK_MODE
    }

    private AdSettings() {
    }

    public static void addTestDevice(String deviceHash) {
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
    }
}
