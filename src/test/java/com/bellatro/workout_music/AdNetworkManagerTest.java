/*
 * Checks loadNextFallbackNetwork by reading private static fields through reflection. It ignores a
 * null view, otherwise advances the shared fallback index by one per call, and leaves the network
 * slot it reads empty.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkManagerTest {
    @Test
    public void nullViewIgnoredElseIndexAdvancesAndNoNetworkChosen() throws Exception {
        AdNetworkManager manager = new AdNetworkManager();
        // The index is static and outlives any one manager, so it is reset first and the counts
        // below start at 0.
        manager.resetFallbackIndex();
        // A null view changes nothing: the index stays 0.
        manager.loadNextFallbackNetwork(null);
        assertEquals(0, staticField("fallbackIndex"));

        View view = new View(RuntimeEnvironment.getApplication());
        // Two calls with a real view move the index from 0 to 2.
        manager.loadNextFallbackNetwork(view);
        manager.loadNextFallbackNetwork(view);
        assertEquals(2, staticField("fallbackIndex"));
        assertNull(staticField("leadBoltNetwork"));
    }

    // the index and the slots are private statics with no accessor
    private static Object staticField(String name) throws Exception {
        // getDeclaredField reaches the private field, and get(null) reads it because it is static.
        Field field = AdNetworkManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
