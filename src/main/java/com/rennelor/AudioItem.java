/*
 * Holds one playlist track and travels between components as a Parcelable. The Type enum decides
 * where the uri is read from, whether the track can be cached and whether it can be shared.
 * matches decides whether two items are the same track.
 */
package com.rennelor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its type says where the uri points (see {@link Playlist} for the type
 * names): a bundled asset relative to the playlist's folder, a file on the device, a remote file
 * or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track types array, such as "asset" or "stream". */
        static Type of(String name) {
            // Case and surrounding spaces are ignored, so " Stream " gives STREAM; an unknown name
            // throws IllegalArgumentException. Locale.US keeps the case mapping independent of the
            // device's language.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance; matches checks for it by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /**
     * album, artist and year are not set by the constructor and start as null.
     */
    public String uri, title, description, album, artist, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item that no playlist item matches. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the audio cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** Remote files and live streams have a URL worth sharing; assets and device files do not. */
    public boolean hasShareableUri() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Same track: same type, uri and title. Nothing matches null or the empty item. */
    public boolean matches(AudioItem other) {
        // The empty item is recognised by identity, so a separate item with the same empty fields
        // still matches others. TextUtils.equals treats two nulls as equal, and description,
        // album, artist and year are ignored.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false instead of throwing.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the same order that createFromParcel reads them; changing one
        // order means changing both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type must not be null, or name() throws.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The order is fixed by writeToParcel, so all fields are read before the item is
            // built.
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String album = in.readString(), artist = in.readString(), year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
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
