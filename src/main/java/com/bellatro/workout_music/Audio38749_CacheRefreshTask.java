/*
 * Walks the shown playlist on a background thread and reconciles each entry with the cache service
 * and the player. Cached marks are cleared unless the cache check finds the file, and queued items
 * are downloaded again under auto caching. Stale playing states are set to STOPPED, and the
 * now-playing item gets STREAMING, PLAYING or PAUSED. doInBackground returns a Boolean change
 * flag, which onPostExecute uses to decide on a list redraw. The audio field must be set before
 * the task runs, because every step dereferences it.
 */
package com.bellatro.workout_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache entries of the shown playlist in line with the player. It
 * clears marks, restarts queued downloads and sets the state of the current track.
 * It returns whether the list needs a redraw.
 */
final class Audio38749_CacheRefreshTask extends AsyncTask {
    /**
     * The activity that supplies the playlist, the services and the adapter. It is read on the
     * background thread and again on the UI thread in onPostExecute.
     */
    Audio38749 audio;

    protected final Object doInBackground(Object params[]) {
        boolean changed = false;
        // Without a playlist or cache service nothing is checked, and false is returned.
        if (audio.playlist != null && audio.audioCacheService != null) {
            // autoCache holds the cache-check setting and offlineMode holds the auto-cache
            // setting; the rest of the method uses them under these local names.
            boolean autoCache = AppSettings.isCacheCheckEnabled();
            boolean offlineMode = AppSettings.isAutoCacheEnabled();
            if (audio.audioService != null) {
                // playlistActive is fixed once per pass, so a playlist switch during the loop is
                // not seen until the next run.
                boolean playlistActive = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the service plays another playlist, current is AudioItem.empty() and no
                // entry counts as now playing.
                AudioItem current = playlistActive ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = audio.playlist.size();
                for (int i = 0; i < count; i++) {
                    // A cancelled pass stops early, and its result never reaches the adapter.
                    if (isCancelled())
                        break;
                    // Null entries are skipped, so a gap in the playlist neither stops the pass
                    // nor sets changed.
                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String itemId = item.getUri();
                    boolean isNowPlaying = item.isSameItem(current);
                    // An entry unknown to the cache service skips the cache fixes below, but it
                    // can still take the now-playing status further down.
                    if (audio.audioCacheService.contains(itemId)) {
                        CacheItem cacheItem = audio.audioCacheService.getItem(itemId);
                        if (cacheItem.isCached()) {
                            // A mark is kept while the check is on and finds the file;
                            // otherwise it is cleared.
                            boolean busy = (autoCache && audio.isTrackCached(itemId));
                            if (!busy) {
                                audio.audioCacheService.setCompleted(itemId, false);
                                changed = true;
                            }
                        }
                        CacheState state = cacheItem.getState();
                        // With auto caching on, a queued downloadable item that is not a live stream
                        // is downloaded again. This does not set changed, so on its own it causes
                        // no redraw.
                        if (offlineMode && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                audio.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Only the track currently playing from this playlist keeps a playing state
                            if (!playlistActive || !isNowPlaying || audio.audioService.getState() == PlayerState.Stopped) {
                                audio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Only the now-playing item of the active playlist gets past here.
                    if (!playlistActive || !isNowPlaying)
                        continue;
                    // A playing service sets STREAMING or PLAYING, and a paused one sets PAUSED.
                    // A stopped one has had it reset above; any other leaves the entry as it is.
                    if (audio.audioService.isPlaying()) {
                        // Both playing states set changed even when the entry already had that
                        // state. So while the player is playing or paused, every pass reports a
                        // change and redraws the list.
                        if (audio.audioService.isStreaming()) {
                            audio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                            changed = true;
                        } else {
                            audio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (audio.audioService.isPaused()) {
                        audio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                        changed = true;
                    }
                }
            } else {
                // Without a player service only marks are cleared; playing states are not touched.
                int count = audio.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        if (audio.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                boolean busy = (autoCache && audio.isTrackCached(itemId));
                                if (!busy) {
                                    audio.audioCacheService.setCompleted(itemId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The flag is boxed because the raw AsyncTask passes its result as an Object, and
        // onPostExecute unboxes it.
        return new Boolean(changed);
    }

    /**
     * Cancellation needs no cleanup: any status already written to the cache service during the
     * pass stays written.
     */
    protected final void onCancelled() {
    }

    /**
     * The adapter is notified only when something changed, so a pass with no changes causes no
     * redraw.
     */
    protected final void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        if (!isCancelled() && changed) {
            // The adapter is read on the UI thread and may be null, in which case no redraw
            // happens.
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
