/*
 * Models one playlist track: its tags, its uri, and the TrackType that says how the uri is opened.
 * AudioService and the screens compare tracks with isSameAs or areSame, which look only at the uri
 * and the type. The is* methods tell callers which source rules apply. The item crosses component
 * boundaries as a Parcel, written and read field by field in one fixed order.
 */
package com.dalrinor.koleksilagubugis;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are those of the R.array.*_track_types entries.
     * M3U is a remote playlist that the expander replaces with the tracks it lists.
     */
    public enum TrackType {
        ASSET, URL, LIVE, M3U;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Trims and upper-cases with a fixed locale before valueOf, so " live " gives LIVE. A name
         * that matches no constant throws IllegalArgumentException.
         */
        static TrackType of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * A single shared instance: empty() returns it every time. Its uri is null, so isSameAs never
     * matches it to anything, while areSame(EMPTY, EMPTY) holds by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String description;
    /** An asset name (relative to the playlist's folder), or a URL. */
    public String uri;
    public TrackType source;

    public AudioItem(String title, String description, String uri, TrackType source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True when the uri is a public address worth sharing. */
    public boolean isShareable() {
        return source == TrackType.URL || source == TrackType.LIVE;
    }

    /** A remote file (not a live stream) that the download cache can fetch. */
    public boolean isDownloadable() {
        return source == TrackType.URL;
    }

    /**
     * Title and tags play no part: two items with the same uri and source are the same track, and
     * a null uri on this side never matches.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. A null a with a non-null b does not, and a non-null a
        // delegates to isSameAs.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in CREATOR, which reads the same eight
        // strings back in sequence.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String genre = in.readString();
            String year = in.readString();
            // Java evaluates the arguments left to right, so description, uri and source are read
            // in the order they were written. The four tags are set afterwards because the
            // constructor does not take them.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.genre = genre;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
