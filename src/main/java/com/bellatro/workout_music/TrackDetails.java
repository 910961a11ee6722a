package com.bellatro.workout_music;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {

   String title;
   String artist;
   String album;
   List entries;
   String url;
   final TrackOwner owner;


   /**
    * Every string starts empty and entries starts as an empty list, so none is null after
    * construction.
    */
   private TrackDetails(TrackOwner owner) {
      this.owner = owner;
      this.title = "";
      this.artist = "";
      this.album = "";
      this.url = "";
      this.entries = new ArrayList();
   }

   // Package-level entry point to the private constructor; the byte is ignored.
   TrackDetails(TrackOwner owner, byte marker) {
      this(owner);
   }

}
