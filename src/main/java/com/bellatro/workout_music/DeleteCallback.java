/*
 * Built per delete with the service, the track uri and the file path. FileDeleteTask calls
 * onDeleted on the main thread, which either marks the entry not cached and READY and then
 * broadcasts the deletion, or broadcasts an error naming the path.
 */
package com.bellatro.workout_music;

/**
 * Takes the result of deleting a cached file back to the service.
 */
final class DeleteCallback {
  final AudioCacheService service;
  final String fromUri;
  final String filePath;

  DeleteCallback(AudioCacheService service, String fromUri, String filePath) {
    this.service = service;
    this.fromUri = fromUri;
    this.filePath = filePath;
  }

  void onDeleted(boolean deleted) {
    if (deleted) {
      service.setCompleted(fromUri, false);
      service.setStatus(fromUri, CacheState.READY);
      service.broadcastDeleted(fromUri, filePath);
    } else {
      service.broadcastErrorMessage(fromUri, "Could not delete " + filePath);
    }
  }
}
