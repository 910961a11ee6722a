/*
 * Finds an ad container whose tag equals the priority, boxed as an Integer.
 */
package com.bellatro.workout_music;

import android.view.View;

final class AdViewHelper {
    /** The ad container for a network: the view under view tagged with its priority, or null. */
    static View findContainer(View view, int priority) {
        return view.findViewWithTag(priority);
    }
}
