/*
 * Plays the Android system around AudioService for Robolectric tests. The constructor registers
 * the binder of one created AudioService, so app code that binds reaches it. run() then drains the
 * intents the app started, either handing each to that same instance, running it as an intent
 * service, or keeping it in others. Tests build the host, act, then call run(); the main looper is
 * idled before and after each intent so posted work settles in between.
 */
package com.bellatro.workout_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The host's part that Robolectric leaves to its caller: binding AudioService and running the services the app starts. */
class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Class<?>> runs;
    /**
     * One instance serves both bound calls and started intents, so state a start command sets is
     * seen by bound callers.
     */
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /** The started intents neither delivered nor run, in the order they were started. */
    final List<Intent> others = new ArrayList<Intent>();

    /** Binds AudioService; run() will also run the intent services that are one of runs or a subclass of it. */
    ServiceHost(Class<?>... runs) {
        this.runs = Arrays.asList(runs);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    /** Hands each started intent to AudioService or to its intent service, as Android would; keeps the others. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the started-service queue is empty, so intents started while one is being
        // handled are taken in the same run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // A component class that doesn't load means the test setup is wrong, so run stops
                // here.
                throw new IllegalStateException(e);
            }
            if (type == AudioService.class) {
                // Every intent gets flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            } else if (runs.stream().anyMatch(run -> run.isAssignableFrom(type))) {
                // A fresh intent service is built per intent, and handleIntent runs its work on
                // this thread before the loop goes on.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Lets callbacks the intent posted run before the next started intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks item position of the context menu group, as a long press on a row and a tap on the item would. */
    static boolean contextItem(Activity activity, int group, int position) {
        // The item's id carries the position; only the group id tells the activity which context
        // menu it came from.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }
}
