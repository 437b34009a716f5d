/*
 * Describes one playable entry as plain strings plus a TrackType, and moves between components as
 * a Parcelable. Identity is uri plus type, never the text fields. The shared empty() instance
 * matches nothing, not even itself: areSame(empty(), empty()) is false.
 */
package com.dravolia;

import android.os.Parcel;
import android.os.Parcelable;

/** One entry of a station: a live stream, a remote file, an asset or a remote playlist to expand. */
public class AudioItem implements Parcelable {

    public enum TrackType {
        STREAM, FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The one instance empty() returns; isSameTrack compares against it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * Fields start as empty strings rather than null, so calls such as uri.startsWith work on a
     * fresh item.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    /** The shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same; null and an item do not.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Title, artist and the other text are ignored: two items with the same uri and type are
        // the same track even if their tags differ.
        return other != null && this != EMPTY && other != EMPTY
                && uri.equals(other.uri) && type == other.type;
    }

    /** A web address that may be shared. */
    public boolean isShareable() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDownloadable() {
        // A STREAM or PLAYLIST with a web address is shareable but not downloadable.
        return isShareable() && type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order;
        // the type travels by its name.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // valueOf throws for a name that no TrackType has.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
