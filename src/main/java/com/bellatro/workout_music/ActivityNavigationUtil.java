/*
 * Static helpers that connect activities to an action bar drop-down list. getActivityIndex finds
 * the current activity's position in the activity_classes array. getActivityTitle and
 * setupNavigationList both read activity_titles, so a position from activity_classes matches its
 * title only when the two arrays are kept in the same order. handleMenuItem sends the home button
 * to the launcher activity named by a string resource and sends the about item to dialog 0. Each
 * action bar helper does nothing when the action bar is null.
 */
package com.bellatro.workout_music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class ActivityNavigationUtil {
    /**
     * Entries are class names relative to the package. Example: entry "Audio38749" matches
     * "com.bellatro.workout_music.Audio38749". Returns -1 when the context's class is not listed.
     */
    static int getActivityIndex(Context context) {
        final String activityClasses[] = context.getResources().getStringArray(R.array.activity_classes);
        final String currentClass = context.getClass().getName();
        final String packagePrefix = context.getPackageName() + ".";
        final int classCount = activityClasses.length;
        for (int i = 0; i < classCount; i++) {
            // The match is on the exact runtime class name, so a subclass of a listed activity, or
            // a class in another package, returns -1.
            if (currentClass.equals(packagePrefix + activityClasses[i])) {
                return i;
            }
        }
        return -1;
    }

    static String getActivityTitle(Context context, int index) {
        final String activityTitles[] = context.getResources().getStringArray(R.array.activity_titles);
        String result = "";
        // An index out of range, including the -1 returned for an unlisted activity, yields an
        // empty title rather than an exception.
        if (activityTitles != null && index >= 0 && index < activityTitles.length) {
            result = activityTitles[index];
        }
        return result;
    }

    static void setSelectedItem(ActionBar actionBar, int index) {
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    static void setTitle(ActionBar actionBar, String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    static void setupActionBar(ActionBar actionBar, boolean showTitle) {
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            // The later call wins, so the up caret ends disabled while setHomeButtonEnabled still
            // keeps the home icon clickable.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    /**
     * Returns true only when the event was consumed; home returns false when no launcher intent
     * can be built, so the framework can handle it instead.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home: {
                Intent intent = getLauncherIntent(activity);
                handled = intent != null;
                if (intent == null)
                    break;
                activity.startActivity(intent);
                break;
            }

            case R.id.about: {
                // Asks the activity for its managed dialog with id 0.
                activity.showDialog(0);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Resolves the activity_launcher_name resource against the package, so "Main" becomes
     * packageName + ".Main". Returns null when the resource is empty, the class is missing, the
     * class is not an Activity, or the launcher is the current activity.
     */
    private static Intent getLauncherIntent(Context context) {
        Intent intent = null;
        final String packageName = context.getPackageName();
        final String activityClass = context.getClass().getName();
        final String homeClass = context.getResources().getString(R.string.activity_launcher_name);
        if (homeClass.equals("")) {
            return intent;
        }
        final String activityClassName = packageName + "." + homeClass;
        Class<Activity> activityType;
        Class<?> launcherClass;
        activityType = Activity.class;
        try {
            launcherClass = Class.forName(activityClassName);
            // Only navigate to the launcher if it is an activity other than the current one
            if (activityType.isAssignableFrom(launcherClass) && !activityClass.equals(launcherClass.getName())) {
                intent = new Intent(context, launcherClass);
                // CLEAR_TOP closes any activities above an existing launcher instance in the task,
                // so going home does not stack a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

        } catch (ClassNotFoundException e) {
            // A missing class is only logged; null is returned and home is reported as unhandled.
            e.printStackTrace();
        }
        return intent;
    }

    static void setupNavigationList(ActionBar actionBar, int selectedIndex) {
        // Fails with an AssertionFailedError for a negative index, such as the -1 from
        // getActivityIndex for an unlisted activity.
        Assert.assertTrue(selectedIndex >= 0);
        if (actionBar != null) {
            final Context context = actionBar.getThemedContext();
            // The themed context makes the drop-down items follow the action bar's theme; the
            // entries come from activity_titles.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(adapter, new NavigationListCallback(context, selectedIndex, actionBar));
        }
    }

}
