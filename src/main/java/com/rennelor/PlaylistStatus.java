/*
 * Statuses fall into loading, expanding and saving groups, each with an in-progress value followed
 * by its outcomes, plus UNKNOWN.
 */
package com.rennelor;

/**
 * Status of a playlist manager's last operation. The names are stored in SharedPreferences and sent
 * in broadcasts, and read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
