/*
 * Runs each request on the service's worker thread. read fills a new map from the named private
 * file, the map is registered with AudioCacheService, and a local broadcast whose action ends in
 * the result reports back. The FILENAME and MERGE_AND_DELETE extras are echoed in that broadcast.
 */
package com.rennelor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new map, registers it with
 * AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR. Requests
 * are handled one at a time, in the order they came.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The prefix of every extra name; FILENAME and MERGE_AND_DELETE are appended to it.
     */
    private static final String EXTRA = "com.rennelor.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // registerCache runs only after read succeeds, so a failed load registers nothing.
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be told apart from other errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.rennelor.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", fileName)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }

    /** The records of a cache file. */
    static AudioCacheMap read(IntentService service, String fileName) throws IOException {
        // This map has no eviction listener. A file with more records than the maximum size still
        // drops its oldest records while it is read, and deletes their files without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // try-with-resources closes the stream even when readFrom throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(service.openFileInput(fileName)))) {
            map.readFrom(in);
        }
        return map;
    }
}
