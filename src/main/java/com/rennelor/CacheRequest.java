/*
 * Declares only the callback through which listeners hear, by key, each new CacheItem.CacheState
 * of a cached item.
 */
package com.rennelor;

/**
 * The audio cache's side of a request, implemented by AudioCacheService. Its StatusListener hears
 * every change of a cached item's state.
 */
public interface CacheRequest {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
