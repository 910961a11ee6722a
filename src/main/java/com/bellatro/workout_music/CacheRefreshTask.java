package com.bellatro.workout_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * activity must be set before execute(), since doInBackground reads it without a null check.
 */
final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {
    Audio38746 activity;

    /**
     * Reconciles cache entries with the playlist. It returns Boolean.FALSE when the playlist or
     * cache service is null.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        boolean changedAny = false;
        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            boolean keepRecent = AppSettings.isKeepRecentEnabled();
            boolean autoQueue = AppSettings.isAutoQueueEnabled();
            if (activity.audioService != null) {
                boolean playlistLoaded;
                AudioItem targetItem;
                // When the service holds another playlist, no item counts as current. Every
                // PLAYING or STREAMING entry is then reset.
                playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (playlistLoaded) {
                    targetItem = activity.audioService.getCurrentItem();
                } else {
                    targetItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per item, so a cancelled run can stop halfway
                    // through the list.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.get(i);
                    if (item != null) {
                        String fileName = item.getFileName();
                        boolean isTarget = item.isSameItem(targetItem);
                        if (activity.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // Cached files are dropped unless kept as recent.
                            if (cacheItem.isCached()) {
                                boolean recent = false;
                                if (keepRecent) {
                                    recent = Audio38746.access$3100(activity, fileName);
                                }
                                // With keepRecent off, every cached entry in the playlist is
                                // removed.
                                if (!recent) {
                                    activity.audioCacheService.remove(fileName, false);
                                    changedAny = true;
                                }
                            }
                            // The state comes from the CacheItem fetched before any removal above.
                            CacheState state = cacheItem.getState();
                            if (autoQueue && (state == CacheState.QUEUED)) {
                                // Queued items are downloaded only when auto-queue is on, the item
                                // is downloadable, and its location is not local.
                                if (item.isDownloadable() && (!item.getLocation().isLocal())) {
                                    activity.audioCacheService.download(item.getFileName(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!playlistLoaded) || (!isTarget))) {
                                activity.audioCacheService.setState(fileName, CacheState.STOPPED);
                                changedAny = true;
                            }
                        }
                        // The current item's state follows the service: streaming, playing, or
                        // paused. Any other service state leaves it as is.
                        if (playlistLoaded && isTarget) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fileName, CacheState.STREAMING);
                                    // changedAny is set on every setState call, even if the state
                                    // was already the same.
                                    changedAny = true;
                                } else {
                                    activity.audioCacheService.setState(fileName, CacheState.PLAYING);
                                    changedAny = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fileName, CacheState.PAUSED);
                                changedAny = true;
                            }
                        }
                    }
                }
            } else {
                // With no player service bound, only the removal pass runs. States are left
                // unchanged.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.get(i);
                    if (item != null) {
                        String fileName = item.getFileName();
                        if (activity.audioCacheService.contains(fileName) && activity.audioCacheService.getItem(fileName).isCached()) {
                            boolean recent = false;
                            if (keepRecent) {
                                recent = Audio38746.access$3100(activity, fileName);
                            }
                            if (!recent) {
                                activity.audioCacheService.remove(fileName, false);
                                changedAny = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changedAny);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The list refreshes only when something changed and the task was not cancelled.
        if ((!isCancelled()) && ((Boolean) result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
