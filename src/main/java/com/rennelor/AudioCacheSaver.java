/*
 * Enters the foreground, writes the map that AudioCacheService has registered under FILENAME to
 * that private file, leaves the foreground, then broadcasts an action ending in SAVED or ERROR
 * with the file name.
 */
package com.rennelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file of the app's private
 * files, and reports SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.rennelor.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        inForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        try {
            // A file name with no registered map ends as ERROR, because the null map fails inside
            // write and the RuntimeException is caught.
            write(this, fileName, AudioCacheService.findCache(fileName));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // Passing true also removes the notification, and this happens before the result is
        // broadcast.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.rennelor.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
    }

    /** The cache's file services are started in the foreground, so they must enter it. */
    static void inForeground(IntentService service) {
        // The saver and the updater share this notification id and the audio_cache channel, so
        // only one such notification shows at a time.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void write(IntentService service, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                service.openFileOutput(fileName, MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }
}
