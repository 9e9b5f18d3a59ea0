/*
 * Robolectric tests that drive AudioCacheService through intents and direct calls and then wait
 * for its local broadcasts. Host provides the app and services and is polled through runUntil
 * until a condition holds. StreamHost serves the fetched URLs, and Broadcasts collects the listed
 * actions. await takes each broadcast out of the list, so a test only ever sees broadcasts it has
 * not yet consumed.
 */
package com.rennelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Downloads, cancels, deletes, saves and loads through the real AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A prefixes actions and EXTRA prefixes extras; both must match the strings the service uses.
     */
    private static final String A = "com.rennelor.AudioCache.", EXTRA = "com.rennelor.extra.";
    private final Host host = new Host();
    private StreamHost streamHost;
    private AudioCacheService cache;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        streamHost = new StreamHost();
        cache = host.service(AudioCacheService.class);
        // Only these actions are collected.
        broadcasts = new Broadcasts(A + "broadcast.DOWNLOADED", A + "broadcast.ERROR", A + "broadcast.DOWNLOADING",
                A + "broadcast.DELETED", A + "broadcast.SAVED", A + "broadcast.LOADED", A + "broadcast.ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        streamHost.close();
        for (String name : new String[]{"audio_cache.dat", "screen_cache.dat"}) {
            // Registering null under both cache names keeps a cache from one test from being found
            // by name in the next.
            AudioCacheService.registerCache(name, null);
        }
    }

    private void download(String uri, PendingIntent autoplay) {
        // AUTOPLAY is set exactly when an autoplay PendingIntent is given, so the two extras
        // always agree.
        host.app.startService(new Intent(A + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoplay != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
    }

    private Intent await(String action) {
        // A one-element array lets the lambda hand out the match. Removing it inside the for-each
        // loop works only because the loop returns straight after, and it means a later await for
        // the same action needs a new broadcast.
        Intent[] found = new Intent[1];
        host.runUntil(action, () -> {
            for (Intent intent : broadcasts.received) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                    broadcasts.received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = streamHost.url("/remote.wav");
        Intent play = new Intent("com.rennelor.audio.action.PLAY", null, host.app, AudioService.class);
        download(uri, PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        Intent downloaded = await(A + "broadcast.DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(new File(cache.getCacheDirectory(), "remote.wav").getPath(), path);
        assertArrayEquals(StreamHost.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertEquals(path, cache.getFilePath(cache.getCacheItem(uri).fileName));
        // The PLAY intent among the delivered intents shows that the service fired the autoplay
        // PendingIntent after the download.
        assertTrue(host.delivered.stream().anyMatch(i -> "com.rennelor.audio.action.PLAY".equals(i.getAction())));
        // A second request for the cached URI answers ALREADY_IN_CACHE with the same path, this
        // time with no autoplay.
        download(uri, null);
        assertEquals(path, await(A + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("nothing downloads, so the service is out of the foreground", shadowOf(cache).isForegroundStopped());

        // A text/html response must end in ERROR, with the item marked ERROR and no partial file
        // named page left behind.
        download(streamHost.url("/page"), null);
        assertTrue(await(A + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").startsWith("Not audio (text/html)"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(streamHost.url("/page")).state);
        assertFalse(new File(cache.getCacheDirectory(), "page").exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = streamHost.url("/slow");
        download(uri, null);
        // Waiting for DOWNLOADING makes sure the cancel reaches a transfer that is already
        // running, not a queued one.
        await(A + "broadcast.DOWNLOADING");
        cache.cancelDownload(uri);
        host.deliver();
        // slowRest holds back the rest of /slow until it is counted down, so the cancel is made
        // before the body can finish.
        streamHost.slowRest.countDown();
        host.runUntil("cancelled", () -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        // No file whose name starts with slow may remain, whatever name the partial download used.
        assertEquals(0, new File(cache.getCacheDirectory()).listFiles((dir, name) -> name.startsWith("slow")).length);
    }

    @Test
    public void aDownloadIsRecordedInTheCacheFileItWasAskedFor() throws Exception {
        // The first switch finds no saved file and the service reports that as ERROR. Consuming
        // that broadcast here keeps it from being read later as a download error.
        cache.switchToFile("audio_cache.dat");
        await(A + "broadcast.ERROR");
        String uri = streamHost.url("/slow");
        download(uri, null);
        await(A + "broadcast.DOWNLOADING");
        // Switching while /slow is in flight checks that the finished download is recorded in
        // audio_cache.dat, the file that was active when it started, and not in screen_cache.dat.
        cache.switchToFile("screen_cache.dat");
        streamHost.slowRest.countDown();

        await(A + "broadcast.DOWNLOADED");
        // The record is checked three ways: absent from the now-active cache, present in the
        // audio_cache.dat cache found by name, and present when that file is read from disk. An
        // AudioCacheUpdater intent must also have been delivered.
        assertFalse(cache.isCached(uri));
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(uri));
        assertTrue(AudioCacheLoader.read(host.service(AudioCacheLoader.class), "audio_cache.dat").isCached(uri));
        assertTrue(host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("AudioCacheUpdater")));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = streamHost.url("/remote.wav");
        download(uri, null);
        String path = await(A + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        host.app.startService(new Intent(A + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, await(A + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // Deleting keeps the record but resets it to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void recordsAreSavedLoadedAndMerged() throws Exception {
        // A record made before the first cache file is chosen is kept in that file.
        cache.setItemPriority("http://host/a.mp3", 7);
        cache.switchToFile("audio_cache.dat");
        // On the first run there is no cache file to load yet.
        await(A + "broadcast.ERROR");
        cache.setItemState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        host.app.startService(new Intent(A + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertEquals("audio_cache.dat", await(A + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second map, holding b.mp3 as downloaded and flagged, is written straight to
        // screen_cache.dat so loadAndMerge has a file to merge.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        other.setState("http://host/b.mp3", CacheItem.CacheState.DOWNLOADED);
        other.setFlag("http://host/b.mp3", true);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("screen_cache.dat", 0))) {
            other.writeTo(out);
        }
        // A new run forgets the saved map, so it has to be read back from its file.
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchToFile("audio_cache.dat");
        await(A + "broadcast.LOADED");
        // QUEUED comes back from disk, which shows that SAVE_CACHE wrote the state set after the
        // switch.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://host/a.mp3").state);

        cache.loadAndMerge("screen_cache.dat");
        assertEquals("screen_cache.dat", await(A + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://host/b.mp3"));
        // a.mp3's priority of 7, set before any file was chosen, survives both the reload and the
        // merge.
        assertEquals(7, cache.getCacheItem("http://host/a.mp3").priority);
        // The deletion is waited for rather than checked at once, since it need not have happened
        // by the time LOADED arrives.
        host.runUntil("merged file deleted", () -> !host.app.getFileStreamPath("screen_cache.dat").exists());
    }
}
