package com.bellatro.workout_music;

import com.google.android.gms.ads.a_2;

/**
 * Notifies the controller on both callbacks; only the no-argument one also touches interstitialAd.
 */
final class InterstitialListener extends a_2 {
    final InterstitialController controller;
    InterstitialListener(InterstitialController _controller) {
        controller = _controller;
    }
    
    
        
    @Override
    public final void a(int variable) {
        controller.onAdEvent();
    }

    @Override
    public final void a() {
        controller.onAdEvent();
        // b() is called only when the ad is non-null and a() returns true.
        if (controller.interstitialAd != null) { if (controller.interstitialAd.a()) { controller.interstitialAd.b(); } }
    }

}
