/*
 * A plain data holder with public fields. Tracks are compared with isSameTrack rather than equals,
 * and type decides how the player opens url. The Parcel constructor reads the seven fields in the
 * order writeToParcel writes them, with type as its enum name.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its url is a path inside the playlist's asset folder for an asset
 * track, else a web address. Handed between the screens and the player in intents and bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is; the type strings of the track arrays are in Playlist (TYPE_...).
     */
    public enum Type {
        ASSET, WEB_FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String url, Type type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * Strings are non-null and empty here and the type is ASSET, while artist, album and year are
     * left null because no constructor sets them.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web file or a live stream: its url is worth showing and sharing. */
    public boolean hasWebUrl() {
        return type == Type.WEB_FILE || type == Type.LIVE_STREAM;
    }

    /** Only a web file of a known length can be kept in the download cache. */
    public boolean isDownloadable() {
        return type == Type.WEB_FILE;
    }

    /** Same url, type and title. */
    public boolean isSameTrack(AudioItem other) {
        // Description, artist, album and year are ignored, so two entries that differ only in
        // those count as the same track. TextUtils.equals treats two null urls or two null titles
        // as equal.
        return other != null && type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    /** Two nulls are the same; otherwise as isSameTrack. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a Type constant. Since
        // writeToParcel calls type.name(), type must be non-null whenever an item is parcelled.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Must match the read order of the Parcel constructor, so a new field has to be added at
        // the same place in both.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
