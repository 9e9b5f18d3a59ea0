/*
 * Checks that the track info tasks hand tags, a Shoutcast status or null to their callbacks, and
 * that SetRingtoneService copies a bundled asset and makes it each default sound. Tags come from
 * the Robolectric shadow retriever, and the status comes from StreamHost or a local HttpServer.
 * Each listener stores its argument and sets called. awaitCall waits for that flag and clears it,
 * so every execute needs one awaitCall before the next.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Track info tasks and SetRingtoneService; the shadow retriever and a loopback server are the hosts. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Holds the last value given to the listener, which is null when a task reports failure.
     */
    private final TrackInfoData[] tags = new TrackInfoData[1];
    private boolean called;
    private final TrackInfoTask.TrackInfoCallbackListener listener = data -> {
        tags[0] = data;
        return called = true;
    };

    /**
     * Clearing the flag after the wait keeps the next awaitCall from passing on this callback.
     */
    private void awaitCall() {
        Broadcasts.runUntil("callback", () -> called);
        called = false;
    }

    @Test
    public void tagsOfAnAssetAndAFileReachTheListener() throws Exception {
        // Every file-descriptor source maps to the key "asset", so metadata added under that key
        // is what the retriever returns for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_DATE, "20190101");
        new AssetInfoTask(listener).execute(host.app.getAssets().openFd("Audio595600/tone.wav"));
        awaitCall();
        assertEquals("Tone", tags[0].title);
        // The stored date 20190101 reaches the listener as the year 2019 alone.
        assertEquals("2019", tags[0].year);

        File file = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1});
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new LocalTrackInfoTask(listener).execute(file.getPath());
        awaitCall();
        assertEquals("Band", tags[0].artist);
        assertEquals("Album", tags[0].album);
        // No title was added for this path, so the field stays null.
        assertNull(tags[0].title);

        String missing = new File(host.app.getFilesDir(), "missing.mp3").getPath();
        // The retriever throws for this path, and the test expects the task to pass null, not
        // partial tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("no file"));
        new LocalTrackInfoTask(listener).execute(missing);
        awaitCall();
        assertNull(tags[0]);
    }

    @Test
    public void aLiveStreamsStatusComesFromItsStatusPage() throws Exception {
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        HtmlFetchTask.HtmlFetchCallbackListener fetched = info -> {
            result[0] = info;
            return called = true;
        };
        try (StreamHost streamHost = new StreamHost()) {
            // Nothing is served at /live.wav, so the status can only come from /7.html on the same
            // host and port.
            new HtmlFetchTask(fetched).execute(streamHost.url("/live.wav"));
            awaitCall();
            assertEquals(12, result[0].currentListeners);
            assertEquals(1, result[0].online);
            assertEquals(30, result[0].peakListeners);
            assertEquals(100, result[0].maxListeners);
            assertEquals(25, result[0].uniqueListeners);
            assertEquals(128, result[0].bitrate);
            // The whole title survives, commas included, after the six numbers 12,1,30,100,25,128
            // fill their fields in order.
            assertEquals("Artist - Song, with comma", result[0].getSongTitle());

        }
        // This server's status page holds no comma-separated numbers, so the task must report
        // null.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        new HtmlFetchTask(fetched).execute("http://127.0.0.1:" + other.getAddress().getPort() + "/live");
        awaitCall();
        other.stop(0);
        // result[0] still held the first status, so null here shows that the callback set it.
        assertNull(result[0]);
        // No server answers on the stream's port any more.
        int port;
        // Binding port 0 and closing the socket right away gives a port with no listener, so the
        // connection fails.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String gone = "http://127.0.0.1:" + port + "/live";
        new HtmlFetchTask(fetched).execute(gone);
        awaitCall();
        // A failed connection also reaches the listener, as null.
        assertNull(result[0]);
    }

    @Test
    public void aBundledTrackBecomesRingtoneNotificationAndAlarmSound() {
        // MediaStoreHost answers for the MediaStore authority, so the service's inserts land in
        // mediaStore.rows.
        MediaStoreHost mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        Broadcasts results = new Broadcasts("com.rennelor.SetRingtoneService.RINGTONE_SET", "com.rennelor.SetRingtoneService.ERROR");
        // An ASSET item that, with the folder Audio595600, names the tone.wav asset used in the
        // first test.
        AudioItem tone = new AudioItem("tone.wav", "Bundled tone", "", AudioItem.Type.ASSET);
        List<Integer> types = Arrays.asList(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        List<String> folders = Arrays.asList(Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS);
        // types and folders are matched by index: ringtone, notification and alarm each have their
        // own public directory.
        for (int i = 0; i < 3; i++) {
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra("com.rennelor.SetRingtoneService.AUDIO_ITEM", tone)
                    .putExtra("com.rennelor.SetRingtoneService.AUDIO_FOLDER", "Audio595600")
                    .putExtra("com.rennelor.SetRingtoneService.RINGTONE_TYPE", types.get(i)));
            host.deliver();
            results.await("com.rennelor.SetRingtoneService.RINGTONE_SET");
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders.get(i)), "tone.wav");
            // The last path segment of the default sound's URI is the row id in mediaStore.rows,
            // and that row's DATA must be the copy's path.
            assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(Long.parseLong(sound.getLastPathSegment()))
                    .getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(copy.length() > 0);
        }

        // There is no folder extra and the asset does not exist, so the service must send ERROR,
        // not RINGTONE_SET.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.rennelor.SetRingtoneService.AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.Type.ASSET))
                .putExtra("com.rennelor.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.deliver();
        results.await("com.rennelor.SetRingtoneService.ERROR");
    }
}
