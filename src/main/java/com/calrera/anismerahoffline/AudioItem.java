/*
 * A track record that screens and AudioService pass through a Parcel. uri, title, description and
 * trackType are fixed at construction, while artist, album and year are mutable and set
 * afterwards. matches compares only type, uri and title, so the same track with different tags
 * still counts as the same.
 */
package com.calrera.anismerahoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset uri is a path under the playlist's assets folder.
 */
public class AudioItem implements Parcelable {
   /**
    * One shared instance: changing its artist, album or year through one caller shows in every
    * other caller.
    */
   private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

   public final String uri;
   public final String title;
   public final String description;
   public String artist = "";
   public String album = "";
   public String year = "";
   public final TrackType trackType;

   public AudioItem(String uri, String title, String description, TrackType trackType) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }

   public static AudioItem empty() {
      return EMPTY;
   }

   public boolean isAsset() {
      return trackType == TrackType.ASSET;
   }

   public boolean isRemote() {
      return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   /**
    * True for an address others can open: a remote file or a live stream.
    */
   public boolean isShareable() {
      return isRemote() || trackType.isLiveStream();
   }

   public boolean matches(AudioItem other) {
      // Null-tolerant comparison; items differing only in description, artist, album or year still
      // match.
      return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
   }

   public static boolean isSame(AudioItem a, AudioItem b) {
      // Also true when both are null; a null a with a non-null b gives false.
      return a == b || (a != null && a.matches(b));
   }

   private static boolean equal(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // The write order here must equal the read order in createFromParcel; trackType travels as
      // its enum name and comes back through valueOf.
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(trackType.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // The tags are read before the constructor call because the parcel has to be read in
         // write order and the type, needed by the constructor, comes last.
         String uri = in.readString(), title = in.readString(), description = in.readString();
         String artist = in.readString(), album = in.readString(), year = in.readString();
         AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
         item.artist = artist;
         item.album = album;
         item.year = year;
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
