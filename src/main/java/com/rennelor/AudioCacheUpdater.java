/*
 * Finishes a download in a cache file that may not be loaded. It uses the map registered under
 * AUDIO_CACHE_FILENAME if there is one, otherwise reads the file, otherwise starts empty. It then
 * marks the uri as downloaded to PATH, saves the file, and broadcasts SAVED or ERROR while in the
 * foreground.
 */
package com.rennelor;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the uri
 * (KEY) is marked downloaded to PATH there, and the file is saved. It reports SAVED with the
 * download's AUTOPLAY extras, or ERROR. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.rennelor.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.inForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY"), path = intent.getStringExtra(EXTRA + "PATH");
        // The result starts as SAVED with the KEY extra; a failure only changes the action, so
        // receivers of ERROR still learn which uri failed.
        Intent result = new Intent("com.rennelor.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            // A registered map is changed in place, so its other users see the download. A map
            // read here is only saved and is not registered.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new cache file starts empty.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // The file name and flag are set before the state, so a status listener told by
            // setState sees a complete record.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            // PATH and the auto-play extras are added only on success; AUTOPLAY defaults to false.
            result.putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            result.setAction("com.rennelor.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
