package com.lanrenex.deen;

/**
 * The tags read from a track: any of them may be null.
 */
public class TrackMetadata {
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
}
