package com.bellatro.workout_music;

/** The request an ad network is shown with; it carries nothing yet. */
final class AdRequest {
}
