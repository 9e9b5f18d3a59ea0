/*
 * Holds one fixed snapshot of a cache record; its state enum is also the value that CacheRequest's
 * StatusListener reports.
 */
package com.rennelor;

/**
 * A snapshot of one record of the audio cache: its state, whether its download is on disk, the
 * name of that file in the cache directory and an int value (a priority or playback position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final CacheState state;
    public final boolean downloaded;
    public final String fileName;
    public final int priority;

    /**
     * Package-private, so only code in this package makes records.
     */
    CacheItem(CacheState state, boolean downloaded, String fileName, int priority) {
        this.state = state;
        this.downloaded = downloaded;
        this.fileName = fileName;
        this.priority = priority;
    }

    /** The record of a uri the cache does not know. */
    public static CacheItem empty() {
        // State NONE with downloaded false marks the record as unknown, so callers should check
        // state to tell it apart.
        return new CacheItem(CacheState.NONE, false, "", 0);
    }
}
