/*
 * Brings the cache service's per-item records for the playlist shown by Audio38738 in line with
 * the player and the disk, and refreshes the list when anything changed. doInBackground walks the
 * playlist once off the UI thread. For each item it clears the completed mark, starts a queued
 * download, or marks a stale playing or streaming record as stopped, as the rules below decide.
 * With a bound audio service it also records the current item's live state. onPostExecute notifies
 * the adapter on the UI thread.
 */
package com.bellatro.workout_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {

   /**
    * This must be set before execute, because every step reaches the playlist, the services and
    * the adapter through it.
    */
   Audio38738 activity;


   @Override
   protected final void onCancelled() {}

   @Override
   protected final Object doInBackground(Object ... params) {
      boolean changed = false;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         // Going by the calls, this flag holds the cache-check setting and the next one holds the
         // auto-cache setting.
         boolean isCurrentPlaylist = AppSettings.isCacheCheckEnabled();
         boolean isCurrentTrack = AppSettings.isAutoCacheEnabled();
         if(this.activity.audioService != null) {
            // If the service plays a different playlist, currentItem is AudioItem.empty().
            // isPlaylistActive is then false, so the live-state block at the end of the loop is
            // skipped for every item.
            boolean isPlaylistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if(isPlaylistActive) {
               currentItem = this.activity.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int itemCount = this.activity.playlist.size();

            // Cancellation is tested before each item, so a cancelled task stops partway through;
            // records already changed stay changed.
            for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
               AudioItem item = this.activity.playlist.getItem(index);
               if(item != null) {
                  String cacheKey = item.getUri();
                  boolean isCurrentItem = item.isSameItem(currentItem);
                  if(this.activity.audioCacheService.contains(cacheKey)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
                     // A cached entry is kept only while the check is enabled and its file is found.
                     if(cacheItem.isCached()) {
                        if(!isCurrentPlaylist || !Audio38738.cacheFileExists(this.activity, cacheKey)) {
                           this.activity.audioCacheService.setCompleted(cacheKey, false);
                           changed = true;
                        }
                     }

                     CacheState cacheState = cacheItem.getState();
                     // A queued item starts downloading only when auto-caching is on and the item
                     // is downloadable and not a live stream.
                     if(isCurrentTrack && cacheState == CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.getType().isLiveStream()) {
                           this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                        // After a full pass, only the current item of the active playlist is left
                        // playing or streaming, and only while the service has not stopped.
                        if(!isPlaylistActive || !isCurrentItem || this.activity.audioService.getState() == PlayerState.Stopped) {
                           this.activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // This runs even for items with no cache record. It writes streaming, playing or
                  // paused for the current item, and writes nothing if the service is neither
                  // playing nor paused.
                  if(isPlaylistActive && isCurrentItem) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
                        } else {
                           this.activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
                        }

                        changed = true;
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without a bound service, only the completed marks are checked, by the same rule as
            // above, and item states are left as they are.
            int itemCount = this.activity.playlist.size();

            for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
               AudioItem item = this.activity.playlist.getItem(index);
               if(item != null) {
                  String cacheKey = item.getUri();
                  if(this.activity.audioCacheService.contains(cacheKey)
                        && this.activity.audioCacheService.getItem(cacheKey).isCached()
                        && (!isCurrentPlaylist || !Audio38738.cacheFileExists(this.activity, cacheKey))) {
                     this.activity.audioCacheService.setCompleted(cacheKey, false);
                     changed = true;
                  }
               }
            }
         }
      }

      // This is false when nothing changed, and also when the playlist or the cache service was
      // null.
      return new Boolean(changed);
   }

   @Override
   protected final void onPostExecute(Object flag) {
      Boolean result = (Boolean)flag;
      // On the UI thread, a cancelled task or an unchanged pass skips the redraw; otherwise the
      // adapter shows the new cache states.
      if(!this.isCancelled() && result.booleanValue()) {
         BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
         if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
         }
      }

   }
}
