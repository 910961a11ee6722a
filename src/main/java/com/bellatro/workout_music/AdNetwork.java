/*
 * Abstract contract for one ad network: subclasses report priority, timeout and readiness, build
 * their own view and show into a target group for a request. The lifecycle hooks do nothing by
 * default. The two package-private fields let a network picked as a fallback report back to its
 * listener.
 */
package com.bellatro.workout_music;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks that AdNetworkManager keeps. The lifecycle calls do nothing unless a
 * network needs them; a network chosen as a fallback gets isFallback and a fallbackListener.
 */
public abstract class AdNetwork {
    AdFallbackListener fallbackListener;
    boolean isFallback;

    protected abstract int getPriority();
    protected abstract int getTimeout();
    protected abstract boolean isReady();
    protected abstract boolean isViewReady(View adView);
    public abstract View createView(LayoutInflater inflater);
    public abstract boolean show(Activity activity, ViewGroup targetView, AdRequest request);
    public abstract boolean isAvailable(Activity activity);

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
