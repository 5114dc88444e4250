/*
 * A mutable record kept in AudioCacheMap and written out with it by Java serialization. Its
 * defaults of NONE, an empty path, not cached and progress 0 describe a track the cache has not
 * touched.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import java.io.Serializable;

/**
 * One entry of the audio cache: where the track's file goes, whether it is on disk, and the
 * track's download or playback status.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so files saved by AudioCacheSaver stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
