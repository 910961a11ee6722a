/*
 * Listener for the action bar's drop-down list, built per screen with that screen's own position
 * in the list. Positions index the activity_classes string array, whose entries are class names
 * relative to the app package. A selection builds an explicit intent from that entry and starts
 * it.
 */
package com.bellatro.workout_music;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar list navigation: selecting another screen's title starts that screen. The current
 * screen's own entry, which the list reports once when it is set up, is ignored.
 */
final class NavigationListCallback implements ActionBar.OnNavigationListener {
    private final Context context;
    private final int selectedIndex;
    private final ActionBar actionBar;

    NavigationListCallback(Context context, int selectedIndex, ActionBar actionBar) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition == selectedIndex) {
            return true;
        }
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_classes);
        // For example, an entry RunActivity opens the class named by the package name plus
        // .RunActivity.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + activityClasses[itemPosition]);
        // CLEAR_TOP reuses an instance already in the back stack and closes the screens above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // Back on this screen, the list shows its own title again.
        actionBar.setSelectedNavigationItem(selectedIndex);
        return true;
    }
}
