/*
 * Holds the result of one track-info lookup as plain public fields, defaulting to zero counts and
 * empty strings so readers need no null checks.
 */
package com.dravolia;

/** What a track-info lookup found: a live stream's statistics, or a file's tags. */
public class TrackInfo2 {

    /**
     * Built with all defaults; its fields are public and shared by every caller of empty(), so
     * writing to them changes the no-info value for all.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Non-zero while the stream is on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";
    String streamTitle = "";

    /** The one shared "no info" instance; callers compare by reference. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The current song of a stream, or a file's title tag; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
