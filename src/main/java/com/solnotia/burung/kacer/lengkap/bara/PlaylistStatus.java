/*
 * Each phase has a running state and its outcomes; loading can end FRESH, STALE, NOT_FOUND, in
 * error or cancelled.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * Where a PlaylistManager is in its work, stored by name in its preferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
