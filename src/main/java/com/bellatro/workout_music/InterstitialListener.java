package com.bellatro.workout_music;

import com.google.android.gms.ads.AdListener;

/**
 * Notifies the controller on both callbacks; once loaded, the interstitial ad is also shown.
 */
final class InterstitialListener extends AdListener {
    final InterstitialController controller;
    InterstitialListener(InterstitialController controller) {
        this.controller = controller;
    }
    
    
        
    @Override
    public final void onAdFailedToLoad(int errorCode) {
        controller.onAdEvent();
    }

    @Override
    public final void onAdLoaded() {
        controller.onAdEvent();
        if (controller.interstitialAd != null) { if (controller.interstitialAd.isLoaded()) { controller.interstitialAd.show(); } }
    }

}
