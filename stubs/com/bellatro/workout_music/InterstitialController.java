package com.bellatro.workout_music;

/**
 * Stand-in for the wrapper of the outside ad SDK's interstitial ad, which is not part of this build:
 * it never serves an ad; interstitialAd is never set and onAdEvent does nothing.
 */
final class InterstitialController {
    /** The SDK's interstitial ad: a() tells whether it is loaded, b() shows it. */
    static final class InterstitialAd {
        boolean a() { return false; }
        void b() { }
    }

    InterstitialAd interstitialAd;

    void onAdEvent() {
    }
}
