package com.google.android.gms.ads;

/**
 * Stand-in for the outside ad SDK's listener class, which is not part of this build: it never
 * serves an ad, and its callbacks do nothing unless overridden.
 */
public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
