/*
 * Handles each request on the IntentService worker thread, one at a time. The intent carries the
 * AudioItem, an optional asset folder and the sound type, which defaults to ringtone. The track's
 * bytes are read from assets or its URL and streamed into a new media-store entry flagged for that
 * type. On API 29 and later this goes through the media store itself; before that, through a file
 * in the public folder. The new entry's URI then becomes the system default. Any exception turns
 * the result broadcast into ERROR.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET when done,
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.bellatro.workout_music.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.bellatro.workout_music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than notification or alarm goes to the ringtones folder.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the track URI, extension included, names the saved file and
            // yields its MIME type.
            final String name = Uri.parse(item.getUri()).getLastPathSegment();
            final Uri uri;
            String path = item.getUri();
            // The folder prefixes only the asset path; a remote track is opened by its full URI.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            final InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.getUri()).openStream();
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                // At most one of the three flags is true. A type other than ringtone, notification
                // or alarm leaves all three false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                final OutputStream out;
                if (Build.VERSION.SDK_INT >= 29) {
                    // scoped storage: the media store names the file and hands out a stream to it
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // Makes the public folder when it doesn't exist yet.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // a track set before is replaced, not listed twice
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = new FileOutputStream(file);
                }
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8 KB blocks until end of stream. out is closed before in, and both
                    // are closed on failure.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after both streams are closed, so the default points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            Log.e("SetRingtoneService", "could not set sound", e);
            // Any failure, including a missing item in the intent, ends here and reports ERROR
            // instead of RINGTONE_SET.
            action = "com.bellatro.workout_music.SetRingtoneService.ERROR";
        }
        // Sent as an implicit broadcast carrying only the action and the default category.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
