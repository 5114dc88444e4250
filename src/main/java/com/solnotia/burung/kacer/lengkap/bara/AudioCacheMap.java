/*
 * A uri with no entry reads as a fresh empty CacheItem from find, which is not stored, while every
 * setter goes through add, which stores an entry on first write. Status changes reach the single
 * listener only when the status actually differs. Parcels and files both carry the bare HashMap
 * through Java serialization, so CacheItem must stay Serializable.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache index: a CacheItem per track uri. It travels in intents as a Parcelable, and
 * its entries are stored in the app's files as a serialized HashMap. The screens' tasks use it off the main thread, so
 * every method holds the map's lock.
 */
public class AudioCacheMap implements CacheStatus, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items;
    /**
     * Not written to parcels or files, so a map rebuilt by CREATOR or readFrom has no listener
     * until setListener is called.
     */
    private transient CacheStatus.CacheStatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    private CacheItem find(String uri) {
        CacheItem item = items.get(uri);
        // Returning an unstored empty item keeps lookups from growing the map, but changes made to
        // that returned object are not kept.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem add(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String uri) {
        // Differs from isCached: true as soon as any setter has touched the uri, even when the
        // file is not on disk.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return find(uri).cached;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        return find(uri).status;
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        return find(uri);
    }

    @Override
    public synchronized String getPath(String uri) {
        return find(uri).path;
    }

    @Override
    public synchronized String getFileName(String uri) {
        return new File(find(uri).path).getName();
    }

    /** A path in the cache folder, named by the uri's hash and its last segment. */
    @Override
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a uri ending in /song.mp3 gives the uri hash in hex, then _song.mp3, inside
        // getCacheDirPath. A uri with no path segment uses audio as the name.
        return new File(getCacheDirPath(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    @Override
    public String getCacheDirPath() {
        // The folder is Android/data/<package>/cache/audio under external storage, where the
        // package name is taken from this class's package.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheStatus.CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = add(uri);
        // Setting the same status twice notifies the listener only once. The listener runs on the
        // caller's thread while the map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        add(uri).cached = downloaded;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        add(uri).progress = progress;
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        add(uri).path = path;
    }

    @Override
    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener notified of the new status already
        // sees the new progress. Both calls re-enter the same lock, which Java monitors allow.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The whole entry map is written under the lock, so no setter can change it during
        // serialization.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Used by AudioCacheSaver, with readFrom as its counterpart in AudioCacheLoader. Both must
     * write and read the bare HashMap for saved files to stay readable.
     */
    synchronized void writeTo(ObjectOutputStream out) throws IOException {
        out.writeObject(items);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The cast only checks that the object is a HashMap. Its key and value types are not
        // checked until an entry is used, and any other object throws the ClassCastException that
        // AudioCacheLoader catches.
        return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
    }
}
