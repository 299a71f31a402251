package com.lanrenex.deen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in a screen's track types array.
     */
    public enum SourceType {
        ASSET("asset"),
        URL("url"),
        LIVE_STREAM("stream"),
        /** A remote list of tracks, expanded into them by Playlist.PlaylistExpander. */
        PLAYLIST("playlist");

        final String typeName;

        SourceType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static SourceType fromName(String typeName) {
            for (SourceType type : values()) {
                if (type.typeName.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return typeName != null && typeName.contains("://") ? URL : ASSET;
        }
    }

    public String title;
    public String description;
    /** An asset path relative to the playlist's folder, or a URL. */
    public String url;
    public SourceType source;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String title, String description, String url, SourceType source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", SourceType.URL);
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /** A remote track, a stream or a file. */
    public boolean isRemote() {
        return source == SourceType.URL || source == SourceType.LIVE_STREAM;
    }

    /** A remote track that can be downloaded into the cache (a live stream cannot). */
    public boolean isCacheable() {
        return source == SourceType.URL;
    }

    /** Shares name the track's URL too: an asset has none outside the app. */
    public boolean shouldShareUrl() {
        return isRemote();
    }

    /** The same track: same source and address. */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && url != null && url.equals(other.url);
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
