/*
 * Placeholder ad network that never displays anything. It reports priority and timeout 0, is never
 * ready or available, creates no view and returns false from every show request.
 */
package com.bellatro.workout_music;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNetworkA extends AdNetwork {

    @Override protected final int getPriority() { return 0; }
    @Override protected final int getTimeout() { return 0; }
    @Override protected final boolean isReady() { return false; }
    @Override protected final boolean isViewReady(View adView) { return false; }

    @Override
    public final View createView(LayoutInflater inflater) {
        // Callers that inflate this network's view get null and must handle it.
        return null;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup targetView, AdRequest request) {
        return false;
    }

    @Override
    public final boolean isAvailable(Activity activity) {
        return false;
    }
    
    
}
