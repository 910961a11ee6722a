/*
 * Runs an Android service, both bound and started, that wraps an in-memory audio cache map. It
 * forwards each CacheStore call to that map and turns cache events into app-wide broadcasts. A
 * download request starts the FileDownloader service, and that service's DOWNLOADING, DOWNLOADED,
 * CANCELLED and ERROR broadcasts return through FileDownloaderReceiver, which updates the item's
 * status and re-broadcasts under AudioCache action names. Saving and loading the whole cache go
 * through the AudioCacheSaver and AudioCacheLoader services, with pending names guarding against
 * duplicate requests and queuedFile holding a load that must wait for the current file to be
 * saved. onCreate registers the three receivers, and onDestroy unregisters them, saves the current
 * file and drops the cache.
 */
package com.bellatro.workout_music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache service that sends broadcast updates and manages file downloads
 */
public class AudioCacheService extends Service implements CacheStore {
  private final Handler handler = new Handler();
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * The backing store that every CacheStore method here forwards to. It is replaced whole when a
   * load completes and set to null in onDestroy, which is why each forwarding method checks it for
   * null.
   */
  CacheStore cache = new AudioCacheMap();
  CacheListener listener;
  /**
   * Name of the cache file whose contents are in cache. It stays empty until a load completes, and
   * requestLoad reads empty as "nothing to save before loading".
   */
  String currentFile = "";
  /**
   * A load that must wait until currentFile has been saved. It is cleared once that load is
   * started, or when the request names the file that is already current.
   */
  String queuedFile = "";
  /**
   * Set when a request goes to the loader or saver service, and cleared when the matching receiver
   * gets any result for it.
   */
  boolean loading;
  boolean saving;
  /**
   * Name sent to the loader or saver that has had no answer yet. Receivers ignore results for any
   * other name, and startLoad and startSave refuse a second request for the same name while it is
   * pending.
   */
  String pendingLoadFile;
  String pendingSaveFile;

  @Override
  public final CacheItem getItem(final String from_uri) {
    // Falls back to an empty item, and the getters below fall back to empty or NONE values, once
    // onDestroy has set cache to null.
    return (cache != null) ? cache.getItem(from_uri) : CacheItem.empty();
  }

  @Override
  public final String getCacheDirectory() {
    return (cache != null) ? cache.getCacheDirectory() : "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setProgress(final String from_uri, final int progress) {
    if (cache != null) {
      cache.setProgress(from_uri, progress);
    }
  }

  @Override
  public final void setProgressStatus(final String from_uri, final int progress, final CacheState status) {
    if (cache != null) {
      cache.setProgressStatus(from_uri, progress, status);
    }
  }

  @Override
  public final void setStatus(final String from_uri, final CacheState status) {
    if (cache != null) {
      cache.setStatus(from_uri, status);
    }
  }

  @Override
  public final void setPath(final String from_uri, final String to_file) {
    if (cache != null) {
      cache.setPath(from_uri, to_file);
    }
  }

  /**
   * Called by FileDownloaderReceiver after the item is marked completed. The autoplay flag travels
   * from the original request through FileDownloader and back, so listeners get it together with
   * the final path.
   */
  final void broadcastDownloaded(final String from_uri, final String to_file, final boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", from_uri);
    intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", to_file);
    intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }

  @Override
  public final void setCompleted(final String from_uri, final boolean completed) {
    if (cache != null) {
      cache.setCompleted(from_uri, completed);
    }
  }

  /**
   * Returns true when the file is already on disk, after broadcasting ALREADY_IN_CACHE, or when a
   * download has been handed to FileDownloader. It returns false for a null or empty URI, a null
   * cache, or no available storage, and in those cases leaves the status unchanged.
   */
  public final boolean startDownload(final String audioURI, final boolean overwrite, final boolean autoplay) {
    if ((cache != null) && (audioURI != null) && (audioURI.length() > 0)) {
      // The cached-file shortcut is taken only when overwrite is false. Example: overwrite false
      // and isCached true, but the file has been deleted from disk; exists() is false, so the code
      // falls through and queues a fresh download.
      if (!overwrite && cache.isCached(audioURI)) {
        String filePath = cache.getFilePath(audioURI);
        File file = new File(filePath);
        if (file.exists()) {
          // Resets the status to READY, because the file is known to exist and no download is
          // needed.
          cache.setStatus(audioURI, CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioURI);
          intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", filePath);
          intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", autoplay);
          sendBroadcast(intent);
          return true;
        }
      }
      if (AppSettings.isStorageAvailable()) {
        cache.setStatus(audioURI, CacheState.QUEUED);
        File cacheDir = new File(cache.getCacheDirectory());
        // Creates the cache directory before the downloader writes into it. The result is not
        // checked, so a directory that already exists is not a problem.
        cacheDir.mkdirs();
        String tempFile = cache.getTempPath(audioURI);
        // While the item is queued, its path is the temp path. The downloader, however, receives
        // the final file path as TO_PATH.
        cache.setPath(audioURI, tempFile);
        // Add the file to the download queue
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", audioURI);
        intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", cache.getFilePath(audioURI));
        intent.putExtra("com.bellatro.workout_music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bellatro.workout_music.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.bellatro.workout_music.extra.OVERWRITE", false);
        ArrayList<String> mimeTypeList = new ArrayList<>();
        mimeTypeList.add("text/html");
        // Passes text/html to the downloader as a MIME type it should not accept for an audio
        // download.
        intent.putStringArrayListExtra("com.bellatro.workout_music.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
        startService(intent);

        return true;
      }
    }
    return false;
  }

  /**
   * A generic error broadcast with an empty FILE extra. It is used when no message is available
   * and by the saver and loader receivers on failure.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Despite the parameter name, any file name can be passed here. The state is sent as its enum
   * name, so receivers match it as a string.
   */
  final void broadcastStatusChange(final String pendingLoadFile, final CacheState cacheState) {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.STATUS", cacheState.name());
    intent.putExtra("com.bellatro.workout_music.extra.FILE", pendingLoadFile);
    sendBroadcast(intent);
  }

  final void broadcastDownloading(final String from_uri, final String to_file) {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", from_uri);
    intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", to_file);
    sendBroadcast(intent);
  }

  @Override
  public final boolean contains(final String key) {
    return (cache != null) ? cache.contains(key) : false;
  }

  final void broadcastDeleted(final String from_uri, final String to_file) {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.FROM_URI", from_uri);
    intent.putExtra("com.bellatro.workout_music.extra.TO_PATH", to_file);
    sendBroadcast(intent);
  }

  @Override
  public final boolean isCached(final String key) {
    return (cache != null) ? cache.isCached(key) : false;
  }

  @Override
  public final CacheState getStatus(final String key) {
    return (cache != null) ? cache.getStatus(key) : CacheState.NONE;
  }

  /**
   * Uses the same ERROR action as broadcastError but adds ERROR_MESSAGE and puts the URI in FILE.
   * Listeners can tell the two forms apart by whether the message extra is present.
   */
  final void broadcastErrorMessage(final String from_uri, final String error) {
    Intent intent = new Intent();
    intent.setAction("com.bellatro.workout_music.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.bellatro.workout_music.extra.FILE", from_uri);
    sendBroadcast(intent);
  }

  @Override
  public final String getFilePath(final String key) {
    return (cache != null) ? cache.getFilePath(key) : "";
  }

  @Override
  public final String getFileName(final String key) {
    return (cache != null) ? cache.getFileName(key) : "";
  }

  @Override
  public final String getTempPath(final String key) {
    return (cache != null) ? cache.getTempPath(key) : "";
  }

  /**
   * Hands the entire AudioCacheMap to AudioCacheSaver as a parcelable extra, together with the
   * target name. Null or empty names are skipped, as is a name whose save is still pending, so
   * repeated requests for one file start the saver only once.
   */
  private void startSave(final String name) {
    if ((name != null) && (name.length() > 0) && (cache != null) && (!name.equals(pendingSaveFile))) {
      Intent intentToStartSave = new Intent(this, AudioCacheSaver.class);
      intentToStartSave.putExtra("com.bellatro.workout_music.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      intentToStartSave.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
      saving = true;
      pendingSaveFile = name;
      startService(intentToStartSave);
    }
  }

  /**
   * Starts AudioCacheLoader for the named file, unless the name is null, empty, already pending,
   * or there is no cache. The map itself arrives later in the LOADED broadcast handled by
   * AudioCacheLoaderReceiver.
   */
  final void startLoad(final String name) {
    if ((name != null) && (name.length() > 0) && (cache != null) && (!name.equals(pendingLoadFile))) {
      Intent loadCache = new Intent(this, AudioCacheLoader.class);
      loadCache.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
      loading = true;
      pendingLoadFile = name;
      startService(loadCache);

      // Clears the queue when this call starts the queued load, so a later save result does not
      // start the same load again.
      if (name.equals(queuedFile)) {
        queuedFile = "";
      }
    }
  }

  /*
   * Queue a request to load the entire cache
   */
  public final void requestLoad(final String name) {
    // With no current file, the load starts at once. For a different name, the load is queued and
    // the current file is saved first, and the saver receiver starts the queued load on any save
    // outcome. Example: with currentFile "a.dat", requestLoad("b.dat") sets queuedFile to "b.dat"
    // and calls startSave("a.dat"); on SAVED, startLoad("b.dat") runs. Asking for the file that is
    // already current drops any queued load.
    if ((name != null) && (name.length() > 0)) {
      if ((null == currentFile) || (currentFile.length() == 0)) {
        startLoad(name);
      } else {
        if (!name.equals(currentFile)) {
          queuedFile = name;
          startSave(currentFile);
        } else {
          queuedFile = "";
        }
      }
    }
  }

  /**
   * Saved, loaded and cancelled notices below all carry the cache file name in FILENAME. They are
   * sent only after a receiver has matched that name against the pending one.
   */
  final void broadcastSaved(final String name) {
    Intent intentSaved = new Intent();
    intentSaved.setAction("com.bellatro.workout_music.AudioCache.broadcast.SAVED");
    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
    intentSaved.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
    sendBroadcast(intentSaved);
  }

  final void broadcastLoaded(final String name) {
    Intent intentLoaded = new Intent();
    intentLoaded.setAction("com.bellatro.workout_music.AudioCache.broadcast.LOADED");
    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    intentLoaded.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
    sendBroadcast(intentLoaded);
  }

  final void broadcastCancelled(final String name) {
    Intent intentCancelled = new Intent();
    intentCancelled.setAction("com.bellatro.workout_music.AudioCache.broadcast.CANCELLED");
    intentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
    intentCancelled.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
    sendBroadcast(intentCancelled);
  }

  /**
   * Like broadcastError, but FILE carries the given name instead of an empty string.
   */
  final void broadcastFileError(final String name) {
    Intent intentSaved = new Intent();
    intentSaved.setAction("com.bellatro.workout_music.AudioCache.broadcast.ERROR");
    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
    intentSaved.putExtra("com.bellatro.workout_music.extra.FILE", name);
    sendBroadcast(intentSaved);
  }


  /**
   * A CANCEL action goes to FileDownloader, addressed explicitly with setClass, only when the
   * status is DOWNLOADING. The status becomes CANCELLED later, when FileDownloaderReceiver gets
   * the downloader's CANCELLED broadcast.
   */
  public final void cancelDownload(final String from_uri) {
    if ((cache != null) && (from_uri != null) && (from_uri.length() > 0)) {
      CacheState status = cache.getStatus(from_uri);
      if (status == CacheState.QUEUED) {
      } else if (status == CacheState.DOWNLOADING) {
        // Send a cancel message to the file downloader to interrupt the download thread
        Intent cancel = new Intent("com.bellatro.workout_music.FileDownloader.action.CANCEL");
        cancel.putExtra("com.bellatro.workout_music.extra.FROM_URI", from_uri);
        cancel.setClass(this, FileDownloader.class);
        startService(cancel);
      }
    }
  }

  /**
   * Returns true whenever storage is available and the URI is cached, even if the stored path is
   * empty and nothing is done. An existing file is deleted asynchronously by FileDeleteTask, and
   * DeleteCallback receives this service, the URI and the path. A file that is already gone is
   * reset right away to not completed and READY.
   */
  public final boolean deleteCachedFile(final String from_uri) {
    if ((cache != null) && (from_uri != null) && (from_uri.length() > 0)) {
      if (AppSettings.isStorageAvailable() && cache.isCached(from_uri)) {
        String filePath = cache.getFilePath(from_uri);
        if ((filePath != null) && (filePath.length() > 0)) {
          File file = new File(filePath);
          if (file.exists()) {
            // First, delete the file
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new DeleteCallback(this, from_uri, filePath));
            fileDeleteTask.execute(filePath);
          } else {
            // File doesn't exist, mark the item as not completed
            cache.setCompleted(from_uri, false);
            cache.setStatus(from_uri, CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Every bind returns a new ServiceBinder that wraps this service.
    return (new ServiceBinder(this));

  }

  /**
   * From API 33 (TIRAMISU), the overload taking RECEIVER_NOT_EXPORTED is used, so these receivers
   * do not get broadcasts from other apps. Older versions use the two-argument form.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes the system call onRebind when clients bind again after all of them have
    // unbound.
    return true;
  }

  @Override
  public void onCreate() {
    // Sets the shared static directory on AudioCacheMap to an "audio" folder inside the app's
    // cache directory, before any map is created below.
    AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
    // Replaces a missing map, or the shared EMPTY instance, with a fresh one, so the listener
    // below is not attached to EMPTY.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap();
    }
    cache.setListener(new ServiceCacheListener(this));

    // The null checks register each receiver at most once per service instance. onDestroy
    // unregisters them and sets them back to null.
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntents = new IntentFilter("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntents.addAction("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntents.addAction("com.bellatro.workout_music.FileDownloader.broadcast.CANCELLED");
      downloaderIntents.addAction("com.bellatro.workout_music.FileDownloader.broadcast.ERROR");
      downloaderIntents.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver(this);
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, downloaderIntents);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.bellatro.workout_music.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.bellatro.workout_music.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.bellatro.workout_music.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver(this);
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, saverFilter);
        // Resets the save tracking together with registration, so no stale pending name blocks
        // startSave.
        saving = false;
        pendingSaveFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.bellatro.workout_music.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.bellatro.workout_music.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.bellatro.workout_music.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, loaderFilter);
        // Resets the load tracking in the same way, so startLoad accepts the first request.
        loading = false;
        pendingLoadFile = "";
      }
    }

  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      pendingLoadFile = "";
    }
    // Runs after the receivers are unregistered, so this service does not handle the saver's
    // result. It also runs before cache is set to null, because startSave needs a non-null cache.
    // If no load ever completed, currentFile is empty and nothing is saved.
    startSave(currentFile);

    if (cache != null) {
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    String action = intent.getAction();

    // Dispatches on the action. START and SET_ITEM have no handling here, so sending them only
    // creates the service if it is not already running.
    if (action.equals("com.bellatro.workout_music.AudioCache.action.START")) {
    } else if (action.equals("com.bellatro.workout_music.AudioCache.action.SAVE_CACHE")) {
      // Save the cache asynchronously to a file
      String name = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((name == null) || (name.length() == 0)) {
        // Save and load use the same default name, so a save without a name and a load without a
        // name refer to one file.
        name = "com.bellatro.workout_music_cache.dat";
      }
      startSave(name);
    } else if (action.equals("com.bellatro.workout_music.AudioCache.action.LOAD_CACHE")) {
      String name = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((name == null) || (name.length() == 0)) {
        name = "com.bellatro.workout_music_cache.dat";
      }
      startLoad(name);
    } else if (action.equals("com.bellatro.workout_music.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.bellatro.workout_music.AudioCache.action.DOWNLOAD")) {
      String fromURI = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.bellatro.workout_music.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
      // A missing URI makes startDownload return false. Both flags default to false when the
      // extras are absent.
      startDownload(fromURI, overwrite, autoplay);
    } else if (action.equals("com.bellatro.workout_music.AudioCache.action.DELETE")) {
      String fromURI = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      deleteCachedFile(fromURI);
    }
    // START_NOT_STICKY means the system does not restart the service after killing it, so
    // onStartCommand is not called again with a null intent.
    return Service.START_NOT_STICKY;
  }

  /**
   * Turns FileDownloader broadcasts into status changes on the service's current cache and into
   * the service's own broadcasts. Each branch ignores URIs the current cache does not contain, for
   * example a download started before a different cache file was loaded.
   */
  public static class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // This check stands apart from the if/else chain below, but since an action equals only one
      // string, at most one branch runs per broadcast.
      if ("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
          String toFile = intent.getStringExtra("com.bellatro.workout_music.extra.TO_PATH");
          service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
          service.broadcastDownloading(fromUri, toFile);
        }
      }
      if ("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
          String toFile = intent.getStringExtra("com.bellatro.workout_music.extra.TO_PATH");
          // Marks the item completed, then sets its status to DOWNLOADED, then broadcasts using
          // the TO_PATH reported by the downloader.
          service.cache.setCompleted(fromUri, true);
          service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
          service.broadcastDownloaded(fromUri, toFile, autoplay);
        }
      } else if ("com.bellatro.workout_music.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
          // A cancellation only updates the status; nothing is re-broadcast from this branch.
          service.cache.setStatus(fromUri, CacheState.CANCELLED);
        }
      } else if ("com.bellatro.workout_music.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
          service.cache.setStatus(fromUri, CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE");
          // A non-empty message is forwarded with the URI; otherwise the generic error broadcast
          // with an empty FILE is sent.
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            service.broadcastErrorMessage(fromUri, errorMessage);
          } else {
            service.broadcastError();
          }
        }
      }
    }
  }

  /**
   * Handles saver results whose name matches pendingSaveFile. Saved, cancelled and error outcomes
   * each clear the save tracking and then start any queued load, so a failed save still lets the
   * requested load go ahead.
   */
  public static class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
          service.broadcastSaved(pendingSaveFile);
          service.saving = false;
          service.pendingSaveFile = "";
          if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
            // startLoad already clears queuedFile when it starts the load. The extra clear covers
            // the case where startLoad declines, for example because the same name is already
            // loading.
            service.startLoad(service.queuedFile);
            service.queuedFile = "";
          }
        }
      } else if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
          service.broadcastCancelled(pendingSaveFile);
          service.saving = false;
          service.pendingSaveFile = "";
          if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
            service.startLoad(service.queuedFile);
            service.queuedFile = "";
          }
        }
      } else if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
          service.broadcastError();
          service.saving = false;
          service.pendingSaveFile = "";
          if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
            service.startLoad(service.queuedFile);
            service.queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results whose name matches pendingLoadFile. Only LOADED changes the cache: it
   * replaces service.cache and currentFile. Cancelled and error outcomes leave both unchanged and
   * only clear the load tracking.
   */
  public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
          service.currentFile = pendingLoadFile;
          // The whole map is swapped for the one parcelled by the loader, and the previous map and
          // its listener are dropped.
          service.cache = (AudioCacheMap) intent.getParcelableExtra("com.bellatro.workout_music.extra.AUDIO_CACHE");
          if (pendingLoadFile.equals(service.queuedFile)) {
            service.queuedFile = "";
          }
          // The new map gets a LoaderCacheListener built from this receiver, not the
          // ServiceCacheListener attached in onCreate.
          service.cache.setListener(new LoaderCacheListener(this));
          service.broadcastLoaded(pendingLoadFile);
          service.loading = false;
          service.pendingLoadFile = "";
        }
      } else if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
          service.broadcastCancelled(pendingLoadFile);
          service.loading = false;
          service.pendingLoadFile = "";
        }
      } else if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
        if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
          service.broadcastError();
          service.loading = false;
          service.pendingLoadFile = "";
        }
      }
    }
  }
}
