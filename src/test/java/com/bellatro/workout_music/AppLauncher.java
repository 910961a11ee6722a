/*
 * Launches the app's launcher activity in Robolectric, then prints the action bar, list rows,
 * visible text and buttons with their window positions, and the options menu. It can also draw the
 * decor view to a PNG. Order matters: the HTTP server starts first, the activity is set up,
 * host.run() and a 500 ms idle let queued work finish, and only then is the screen read.
 */
package com.bellatro.workout_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.MenuBuilder;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Not a test: starts the app the way its host does, inside Robolectric, and prints its screen
 * (a PNG of it too with -Dscreenshot=FILE). Its name is outside Surefire's default includes, so
 * `mvn test` skips it; see README for the command. The stand-in server serves the remote tracks
 * while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Started before the activity so whatever remote content the launch fetches can be
        // answered. It is stopped in finally even when the launch throws.
        StandInServer server = new StandInServer().start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceHost host = new ServiceHost(IntentService.class);
            // The launcher intent limited to this package resolves the manifest's launcher
            // activity. get(0) takes the first match and throws if there is none.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // The class name is set on the intent so the activity receives an explicit launch
            // intent naming itself.
            launcher.setClassName(app, info.activityInfo.name);
            // asSubclass throws ClassCastException if the resolved class isn't an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            host.run();
            // Advances the main looper clock by 500 ms, running posted and delayed work due in
            // that window before anything is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            print(activity);
            String out = System.getProperty("screenshot");
            // A PNG is written only when the screenshot system property is given.
            if (out != null) {
                View decor = activity.getWindow().getDecorView();
                // Sized to the decor view's laid-out size. Native graphics mode lets draw produce
                // real pixels.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    // PNG is lossless, so the quality argument of 100 has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                System.out.println("screenshot: " + out);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        // Only a SherlockListActivity has the list-navigation action bar and list adapter printed
        // below.
        if (activity instanceof SherlockListActivity) {
            ActionBar bar = ((SherlockListActivity) activity).getSupportActionBar();
            System.out.println("action bar title: " + bar.getTitle());
            String[] titles = activity.getResources().getStringArray(R.array.activity_titles);
            // The selected index is looked up in activity_titles, so that array must line up with
            // the navigation list or this throws.
            System.out.println("navigation list (" + bar.getNavigationItemCount() + " items, selected "
                    + titles[bar.getSelectedNavigationIndex()] + "): " + String.join(", ", titles));
            ListAdapter rows = ((SherlockListActivity) activity).getListAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // Rows are cast to AudioItem; an adapter holding anything else throws
                // ClassCastException.
                AudioItem item = (AudioItem) rows.getItem(i);
                System.out.println("row " + i + ": " + item.getTitle() + " - " + item.getDescription());
            }
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("-- visible on screen (" + decor.getWidth() + "x" + decor.getHeight() + ") --");
        dump(decor);
        // The options menu, as the host builds it when the menu key or overflow is pressed.
        Menu menu = new MenuBuilder(activity);
        // Create comes before prepare, as in the host, so items hidden or checked during prepare
        // show their final state.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            StringBuilder line = new StringBuilder("menu: " + item.getTitle());
            // Submenu titles go in brackets, with checked ones marked. A submenu "Mode" with items
            // A and B, B checked, prints "menu: Mode [A, B *]": j=0 adds " [A", and j=1 adds ", B
            // *" and then "]".
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                MenuItem sub = item.getSubMenu().getItem(j);
                line.append(j == 0 ? " [" : ", ").append(sub.getTitle()).append(sub.isChecked() ? " *" : "");
                line.append(j == item.getSubMenu().size() - 1 ? "]" : "");
            }
            System.out.println(line);
        }
    }

    private static void dump(View view) {
        // Returns before recursing, so an invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // && binds tighter than ||, so a TextView is printed only if it has text and an
        // ImageButton only if it has an id. Other views just pass through to their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageButton && view.getId() != View.NO_ID) {
            int[] xy = new int[2];
            // Coordinates are relative to the window, not the screen.
            view.getLocationInWindow(xy);
            // getResourceEntryName throws Resources.NotFoundException for an id that isn't a
            // resource, such as one generated at run time.
            String name = view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId()) + " ";
            System.out.println("  " + view.getClass().getSimpleName() + " " + name + "@" + xy[0] + "," + xy[1]
                    + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the output follows the drawing order of the layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
