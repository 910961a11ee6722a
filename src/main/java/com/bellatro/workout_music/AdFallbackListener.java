/*
 * Callback pair through which a fallback ad network restarts or advances the fallback sequence.
 */
package com.bellatro.workout_music;

import android.view.View;

/** Told by a fallback ad network to start the fallback scan over or to load the next network. */
interface AdFallbackListener {
    void resetFallbackIndex();

    void loadNextFallbackNetwork(View view);
}
