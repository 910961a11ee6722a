/*
 * IntentService that fetches one remote file per intent on its worker thread. onStartCommand runs
 * on the main thread before the intent is queued, so a CANCEL marks its uri in a concurrent set
 * that the copy loop checks between buffers. The queued CANCEL intent itself is then skipped. The
 * body streams into a temp file that is renamed over the target only after a complete copy. Every
 * outcome goes out as a package-only broadcast keyed by FROM_URI.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through TO_PATH.tmp, one intent at a time, and broadcasts
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. A CANCEL intent stops the running download of its
 * FROM_URI; it is taken on the main thread, since the worker is busy with that download.
 */
public class FileDownloader extends IntentService {
  static final String CANCEL = "com.bellatro.workout_music.FileDownloader.action.CANCEL";
  /**
   * Shared by the main thread, which adds uris, and the worker, which reads and removes them,
   * hence the concurrent map.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ((intent == null) || CANCEL.equals(intent.getAction())) {
      return;
    }
    String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.bellatro.workout_music.extra.TO_PATH");
    File target = new File(toPath);
    File temp = new File(toPath + ".tmp");
    // Clears any mark left from earlier for this uri, so only a cancel that arrives after this
    // point stops the download.
    cancelled.remove(fromUri);
    // Without OVERWRITE, an existing target counts as downloaded at once, and no request is made.
    if (!intent.getBooleanExtra("com.bellatro.workout_music.extra.OVERWRITE", false) && target.exists()) {
      downloaded(intent, fromUri, toPath);
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra("com.bellatro.workout_music.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // getResponseCode performs the request. Any status outside 200 to 299, such as 304 or 404,
      // is reported as an error.
      int code = connection.getResponseCode();
      if ((code < 200) || (code > 299)) {
        error(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      // String.valueOf turns a missing content type into the text null. Lower-casing lets
      // lower-case entries in the refused list match by prefix whatever casing the server sends;
      // for example, Text/HTML; charset=utf-8 matches text/html.
      String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
      ArrayList<String> refused = intent.getStringArrayListExtra("com.bellatro.workout_music.extra.UNACCEPTABLE_MIME_TYPES");
      if (refused != null) {
        for (String mimeType : refused) {
          if (type.startsWith(mimeType)) {
            error(fromUri, "Unacceptable content type " + type);
            return;
          }
        }
      }
      Intent downloading = broadcast("DOWNLOADING", fromUri);
      downloading.putExtra("com.bellatro.workout_music.extra.TO_PATH", toPath);
      sendBroadcast(downloading);
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        // The cancel check runs after each read, so a cancel takes effect within one 8192-byte
        // buffer. The loop also ends at end of stream.
        for (int n; ((n = in.read(buffer)) != -1) && !cancelled.contains(fromUri); ) {
          out.write(buffer, 0, n);
        }
      }
      // remove both tests and clears the mark, so the mark cannot affect a later request for the
      // same uri.
      if (cancelled.remove(fromUri)) {
        temp.delete();
        sendBroadcast(broadcast("CANCELLED", fromUri));
      } else if (temp.renameTo(target)) {
        downloaded(intent, fromUri, toPath);
      } else {
        // Thrown into the catch below, so a failed rename is reported like any I/O error and the
        // temp file is removed.
        throw new IOException("Could not rename " + temp);
      }
    } catch (IOException e) {
      // Removes a partial temp file; the target is left as it was.
      temp.delete();
      error(fromUri, e.toString());
    } finally {
      // The finally block also runs on the early returns for HTTP and content-type errors.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private Intent broadcast(String name, String fromUri) {
    Intent intent = new Intent("com.bellatro.workout_music.FileDownloader.broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", fromUri);
    return intent;
  }

  private void downloaded(Intent request, String fromUri, String toPath) {
    Intent intent = broadcast("DOWNLOADED", fromUri);
    intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", toPath);
    // AUTOPLAY is copied from the request, so the receiver knows whether to play the file once it
    // is ready.
    intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY",
        request.getBooleanExtra("com.bellatro.workout_music.extra.AUTOPLAY", false));
    sendBroadcast(intent);
  }

  private void error(String fromUri, String message) {
    Intent intent = broadcast("ERROR", fromUri);
    intent.putExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE", message);
    sendBroadcast(intent);
  }
}
