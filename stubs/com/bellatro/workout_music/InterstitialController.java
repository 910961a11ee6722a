package com.bellatro.workout_music;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Stand-in for the wrapper of the outside ad SDK's interstitial ad, which is not part of this build:
 * it never serves an ad; interstitialAd is never set and onAdEvent does nothing.
 */
final class InterstitialController {
    InterstitialAd interstitialAd;

    void onAdEvent() {
    }
}
