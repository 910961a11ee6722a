/*
 * Builds the about dialog on a bare Robolectric activity and checks the title, version and build
 * labels it shows.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogsTest {
    @Test
    public void showsTitleAndVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the dialog is built, because the dialog takes its theme from the activity
        // context passed to createAboutDialog.
        activity.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
        AlertDialog dialog = AboutDialogs.createAboutDialog(activity);
        // Shown first, because an AlertDialog's content views, and so findViewById on them, exist
        // only once it has been shown.
        dialog.show();

        // AlertDialog has no public title getter, so the title is read from its Robolectric
        // shadow.
        assertEquals("About Workout Music", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
        assertEquals("Version 4.0.9", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 4.0.9/299", ((TextView) dialog.findViewById(R.id.build_version)).getText().toString());
    }
}
