package com.bellatro.workout_music;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the wrapper of the outside LeadBolt ad network, which is not part of this build: it
 * never serves an ad; every check returns false and createView returns null.
 */
final class LeadBoltNetwork extends AdNetwork {
    @Override protected int getPriority() { return 0; }
    @Override protected int getTimeout() { return 0; }
    @Override protected boolean isReady() { return false; }
    @Override protected boolean isViewReady(View adView) { return false; }
    @Override public View createView(LayoutInflater inflater) { return null; }
    @Override public boolean show(Activity activity, ViewGroup targetView, AdRequest request) { return false; }
    @Override public boolean isAvailable(Activity activity) { return false; }
}
