package com.bellatro.workout_music;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view weakly so a pending post does not keep it alive.
 */
final class AnimationStarter implements Runnable {
    final private WeakReference viewRef;
    final private Animation animation;

   public AnimationStarter(View view, Animation anim) {
      this.viewRef = new WeakReference(view);
      this.animation = anim;
   }

   @Override
   public final void run() {
      View view = (View)this.viewRef.get();
      Animation anim = this.animation;
      // Skips the animation once the view is collected, the animation is null, or the view is GONE.
      if (view != null && anim != null && view.getVisibility() != View.GONE) {
         view.startAnimation(anim);
      }

   }
}
