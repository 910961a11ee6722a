/*
 * Sets a drawable resource, looked up in the resources the caller passes, as the image of a view,
 * on the calling thread.
 */
package com.bellatro.workout_music;

import android.content.res.Resources;
import android.widget.ImageView;

/** Puts a screen's background image into its background view. */
final class BackgroundImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableResId) {
        imageView.setImageDrawable(resources.getDrawable(drawableResId));
    }
}
