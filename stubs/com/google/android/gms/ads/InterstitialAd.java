package com.google.android.gms.ads;

/**
 * Stand-in for the outside ad SDK's interstitial ad, which is not part of this build: it is never
 * loaded, and showing it does nothing.
 */
public class InterstitialAd {
    public boolean isLoaded() {
        // Always false in this stub, while the SDK's isLoaded returns true once a requested ad has
        // loaded.
        return false;
    }

    public void show() {
    }
}
