/*
 * Reconciles the activity's cache records with its playlist and player on a background thread,
 * then redraws the list if anything changed. doInBackground walks every playlist item. It clears
 * stale cached marks, may start downloads for queued items, stops playing or streaming marks that
 * no longer apply, and sets the current item's mark from the player. With no player service bound,
 * only the cached-mark pass runs. The Boolean change flag goes to onPostExecute, which on the UI
 * thread calls notifyDataSetChanged.
 */
package com.bellatro.workout_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {
    /**
     * Must be assigned before execute, since doInBackground dereferences it without a null check.
     */
    Audio38746 activity;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changedAny = false;
        // Without a playlist or a cache service there is nothing to reconcile, and false is
        // returned.
        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            boolean keepRecent = AppSettings.isCacheCheckEnabled();
            boolean autoQueue = AppSettings.isAutoCacheEnabled();
            if (activity.audioService != null) {
                boolean playlistLoaded;
                AudioItem targetItem;
                // The service's current item counts only when the service holds the same playlist.
                // Otherwise AudioItem.empty() is the item every entry is compared against.
                playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (playlistLoaded) {
                    targetItem = activity.audioService.getCurrentItem();
                } else {
                    targetItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per item, so a cancel stops the walk between
                    // items. Changes already written stay in the cache service.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.getUri();
                        boolean isTarget = item.isSameItem(targetItem);
                        // Items with no cache record skip these steps but still reach the
                        // current-item update below.
                        if (activity.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A cached mark is kept only while the check is on and finds the file.
                            if (cacheItem.isCached()) {
                                boolean recent = false;
                                if (keepRecent) {
                                    recent = activity.isFileCached(fileName);
                                }
                                // With the check off, every cached mark in the playlist is
                                // cleared.
                                if (!recent) {
                                    activity.audioCacheService.setCompleted(fileName, false);
                                    changedAny = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // Example: with auto-queue on, a QUEUED item that is downloadable and
                            // not live starts downloading. With auto-queue off, a QUEUED item
                            // falls to the else-if, which does nothing because QUEUED is neither
                            // PLAYING nor STREAMING.
                            if (autoQueue && (state == CacheState.QUEUED)) {
                                // Queued items are downloaded only when auto-queue is on, the item
                                // is downloadable, and it is not a live stream.
                                if (item.isDownloadable() && (!item.getType().isLiveStream())) {
                                    // Starting a download does not set changedAny, so on its own
                                    // it causes no list redraw.
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!playlistLoaded) || (!isTarget) || (activity.audioService.getState() == PlayerState.Stopped))) {
                                // A PLAYING or STREAMING mark becomes STOPPED in three cases: the
                                // service holds another playlist, the item is not the current one,
                                // or the player is stopped.
                                activity.audioCacheService.setStatus(fileName, CacheState.STOPPED);
                                changedAny = true;
                            }
                        }
                        // The current item's state follows the service: streaming, playing, or
                        // paused. A stopped service has it reset above; any other leaves it as is.
                        if (playlistLoaded && isTarget) {
                            // These statuses are written on every run, even when unchanged, so
                            // changedAny is true whenever the current item is playing or paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                                    changedAny = true;
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                                    changedAny = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName, CacheState.PAUSED);
                                changedAny = true;
                            }
                        }
                    }
                }
            } else {
                // With no bound player, only stale cached marks are cleared. QUEUED, PLAYING and
                // STREAMING states are left as they are.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.getUri();
                        if (activity.audioCacheService.contains(fileName) && activity.audioCacheService.getItem(fileName).isCached()) {
                            boolean recent = false;
                            if (keepRecent) {
                                recent = activity.isFileCached(fileName);
                            }
                            if (!recent) {
                                activity.audioCacheService.setCompleted(fileName, false);
                                changedAny = true;
                            }
                        }
                    }
                }
            }
        }
        // The flag is boxed so that onPostExecute can cast its Object result back to Boolean.
        return new Boolean(changedAny);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The isCancelled guard and the empty onCancelled mean a cancelled run never redraws the
        // list.
        if ((!isCancelled()) && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
