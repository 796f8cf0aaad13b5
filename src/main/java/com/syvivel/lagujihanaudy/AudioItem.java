/*
 * Describes one playlist track with its tags and a Source that decides how the player opens it:
 * asset, cacheable remote file, live stream or playlist file. isSameItem matches tracks loosely by
 * url, while equals and hashCode compare every field. The Parcelable form writes the strings in a
 * fixed order and the source by its enum name.
 */
package com.syvivel.lagujihanaudy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the url is the file name inside the playlist's folder.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track type string ("asset", "remote", "stream", "playlist") to its source. Any
         * other type is an asset.
         */
        static Source fromType(String type) {
            // Null and any unrecognised type, "asset" included, fall through to ASSET.
            if ("remote".equals(type)) {
                return REMOTE_FILE;
            }
            if ("stream".equals(type)) {
                return LIVE_STREAM;
            }
            if ("playlist".equals(type)) {
                return PLAYLIST_FILE;
            }
            return ASSET;
        }
    }

    /**
     * Shared by every empty() call, with null title, description and url.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    String title;
    String description;
    String url;
    String album;
    String artist;
    String year;
    Source source;

    AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String normalizeUrl(String url) {
        return url != null ? url.trim() : null;
    }

    /**
     * True when both items exist and point at the same url, ignoring case and surrounding blanks.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    boolean isCacheable() {
        // Only remote files are cacheable; live streams are remote but not cacheable.
        return source == Source.REMOTE_FILE;
    }

    boolean isRemote() {
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSameItem: urls must match exactly and tags such as album count too, so a
        // retagged copy of a track is not equal.
        return same(title, other.title) && same(description, other.description) && same(url, other.url)
                && same(album, other.album) && same(artist, other.artist) && same(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        for (Object value : new Object[]{title, description, url, album, artist, year, source}) {
            // Uses the same fields as equals, with null as 0, so equal items hash alike.
            hash = 31 * hash + (value != null ? value.hashCode() : 0);
        }
        return hash;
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written last; the order of writes here must match the reads in createFromParcel.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // The source was written last, so it is read after the six strings; album, artist and
            // year are set afterwards because the constructor doesn't take them.
            AudioItem item = new AudioItem(title, description, url, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
