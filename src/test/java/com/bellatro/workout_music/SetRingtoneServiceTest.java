/*
 * Runs SetRingtoneService directly on an asset track and checks both outcomes. For a good asset,
 * the test expects a byte-for-byte copy in the external notifications directory, a media store row
 * with its title and notification flag set as the default notification sound, and a RINGTONE_SET
 * broadcast. For a missing asset it expects only an ERROR broadcast. setNotification builds the
 * service's intent and returns the action of the single broadcast it sent.
 */
package com.bellatro.workout_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The asset folder the service copies from; the test reads the same asset to compare bytes
     * with the copy.
     */
    private static final String FOLDER = "Audio38738/playlist_339043_310920_38738";
    private final Application app = RuntimeEnvironment.getApplication();

    private String setNotification(String assetName) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM", new AudioItem(assetName, "Beep", "", TrackType.ASSET))
                .putExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent runs on this thread, so the broadcast, the copied file and the media
        // store row exist once it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast per call: success and error are separate actions, never both.
        assertEquals(1, sent.size());
        return sent.get(0).getAction();
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        assertEquals("com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET", setNotification("track1.wav"));

        // The default notification URI must point at the media store row the service inserted.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The projection's order fixes the column indexes 0, 1 and 2 read below.
        try (Cursor entry = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION }, null, null, null);
                InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            assertEquals("Beep", entry.getString(1));
            // IS_NOTIFICATION reads as 1 when the row is flagged as a notification sound.
            assertEquals(1, entry.getInt(2));
        }
    }

    @Test
    public void missingAssetSendsError() {
        assertEquals("com.bellatro.workout_music.SetRingtoneService.ERROR", setNotification("missing.wav"));
    }
}
