/*
 * Declares the cache contract: per-uri lookups, setters that create missing entries, and one
 * listener slot whose callback carries a uri and its new status. setProgressAndStatus sets both
 * values in a single call rather than two separate ones.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The audio cache as its users see it: entries keyed by track uri. Setters add the entry when
 * the uri is not there yet; getters give NONE, false, "" or an empty item for an unknown uri.
 */
public interface CacheStatus {
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    CacheItem getCacheItem(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String createFileName(String uri);

    String getCacheDirPath();

    void setListener(CacheStatusListener listener);

    /**
     * Each setter, by the contract above, adds an entry for an unknown uri instead of ignoring it.
     */
    void setStatus(String uri, CacheItem.Status status);

    void setDownloaded(String uri, boolean downloaded);

    void setProgress(String uri, int progress);

    void setPath(String uri, String path);

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);
}
