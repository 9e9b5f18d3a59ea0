/*
 * Runs the real AudioService under Robolectric and checks its playback state, its local broadcasts
 * and its current track as started intents reach it. Host owns the single service instance and
 * hands it queued intents only inside host.runUntil, so every step that sends an intent must then
 * wait through until() or host.runUntil before asserting. A Broadcasts receiver collects the
 * service's local broadcasts, and until() drains that list each time, so each assertion sees only
 * what came after the previous wait. The shadow MediaPlayer reports a fixed duration for every
 * data source unless a test overrides it.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.rennelor.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback through the real AudioService; the shadow MediaPlayer stands in for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * B and EXTRA are the service's broadcast-action and extra prefixes; until() strips B so that
     * an action reads as, for example, "STATE_CHANGED".
     */
    private static final String B = "com.rennelor.broadcast.", EXTRA = "com.rennelor.extra.";
    /**
     * Built in a field initializer, so its constructor resets the process-wide
     * LocalBroadcastManager before setUp registers the receiver below.
     */
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Each data source reports a duration of 60000 ms and no preparation delay, which is the
        // 60000 that getDuration is expected to return.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = host.service(AudioService.class);
        playlist = new Playlist.PlaylistBuilder("Audio595831/playlist_7", null).fromResources(host.app,
                R.array.Audio595831_track_files, R.array.Audio595831_track_titles,
                R.array.Audio595831_track_descriptions, R.array.Audio595831_track_types).build();
        // The notification's content intent is expected to open this class, as checked after the
        // first play.
        playlist.ownerClassName = "com.rennelor.Audio595831";
        service.setPlaylist(playlist);
        // Registered after the Host reset, so the receiver sits on the same fresh manager the
        // service broadcasts through.
        broadcasts = new Broadcasts(B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "TRACK_CHANGED",
                B + "ERROR", B + "POSITION_CHANGED");
    }

    private void send(String action, int index) {
        // startService only queues the intent in Robolectric; the service sees it when
        // Host.deliver runs inside a later wait.
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    /** Runs until the service reaches the state, and returns the broadcasts seen on the way. */
    private List<String> until(PlaybackState state) {
        // Waiting on the state alone is not enough: the matching STATE_CHANGED broadcast can still
        // be on the looper, so the second wait requires a received intent whose STATE extra names
        // the same state.
        host.runUntil(state.name(), () -> service.getPlaybackState() == state);
        host.runUntil("broadcasts", () -> broadcasts.received.stream().anyMatch(
                i -> state.name().equals(i.getStringExtra(EXTRA + "STATE"))));
        // Each entry is the action without B plus the state name when present, so
        // com.rennelor.broadcast.STATE_CHANGED with STATE "Playing" becomes "STATE_CHANGED
        // Playing".
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            String stateName = intent.getStringExtra(EXTRA + "STATE");
            seen.add(intent.getAction().substring(B.length()) + (stateName != null ? " " + stateName : ""));
        }
        // Clearing here means the next call reports only broadcasts that arrive after this one
        // returns.
        broadcasts.received.clear();
        return seen;
    }

    @Test
    public void playsPausesResumesStopsAndSkips() {
        // Index 1 is the remote track: the test expects its title, a streaming source and the
        // owner class on the foreground notification.
        send(service.getPlayAction(), 1);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                until(PlaybackState.Playing).toString());
        assertEquals("Remote tone", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(PlaybackState.Playing, playlist.playerState);
        // The shadow of the notification's PendingIntent gives back the intent it wraps, which
        // names the playlist's ownerClassName and carries fromNotification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.rennelor.Audio595831", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Only the looper needs to run here, so Broadcasts.runUntil is used without delivering
        // intents; the position must pass 1000 ms so the pause has something to keep.
        Broadcasts.runUntil("playing a while", () -> service.getCurrentPosition() >= 1000);
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        assertEquals("[STATE_CHANGED Paused]", until(PlaybackState.Paused).toString());
        int pausedAt = service.getCurrentPosition();
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED Playing]", until(PlaybackState.Playing).toString());
        // Resuming continues from the paused position rather than restarting at 0.
        assertTrue(service.getCurrentPosition() >= pausedAt);
        service.seekTo(500);
        Broadcasts.runUntil("position", () -> !broadcasts.received.isEmpty());
        // The first broadcast after the seek is expected to carry SEEK_POSITION 500.
        assertEquals(500, broadcasts.received.remove(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));

        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        until(PlaybackState.Stopped);
        assertSame(playlist, service.getPlaylist());
        // After a stop the playlist stays attached but there is no current item, and the position
        // reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());

        // NEXT from index 1 goes to index 2, the live stream; two PREVIOUS steps then go back to
        // index 0.
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        until(PlaybackState.Playing);
        assertEquals("Live stream", service.getNowPlayingText());
        host.app.startService(new Intent(service.getPreviousAction(), null, host.app, AudioService.class));
        until(PlaybackState.Playing);
        host.app.startService(new Intent(service.getPreviousAction(), null, host.app, AudioService.class));
        until(PlaybackState.Playing);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse("a bundled asset plays from the app", service.isStreaming());
    }

    @Test
    public void endOfTrackGoesOnAsTheRepeatModeSays() {
        // A 100 ms duration makes each track end almost at once, so end-of-track handling runs
        // within the wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        send(service.getPlayAction(), 2);
        until(PlaybackState.Playing);
        // With no repeat mode set in the test, index 2 ends, playback stops and the index stays at
        // 2.
        until(PlaybackState.Stopped);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        until(PlaybackState.Playing);
        // The first wait sees the start; the second needs a fresh Playing broadcast, and a
        // Preparing before it shows the same track was prepared again.
        assertTrue("the track starts again", until(PlaybackState.Playing).contains("STATE_CHANGED Preparing"));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, playback moves on past the last track and wraps around to index 0.
        host.runUntil("wrapped to the first track", () -> playlist.getCurrentIndex() == 0);
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // The shadow throws the IOException when the live-stream source of index 2 is set, so
        // preparing that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/live.wav"), new IOException("gone"));
        send(service.getPlayAction(), 2);
        host.runUntil("error", () -> broadcasts.received.stream().anyMatch(i -> i.getAction().equals(B + "ERROR")));
        Intent error = broadcasts.received.stream().filter(i -> i.getAction().equals(B + "ERROR")).findFirst().get();
        // The message is the error_playing_track string formatted with the failing track's title.
        assertEquals(host.app.getString(R.string.error_playing_track, "Live stream"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertSame(PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void autoPlayLoadsTheNamedPlaylistThroughItsManager() throws Exception {
        // The saved playlist reuses the same resource arrays under another id, so only the id
        // shows whether the service loaded it.
        Playlist saved = new Playlist.PlaylistBuilder("Audio595600/playlist_6", null).fromResources(host.app,
                R.array.Audio595831_track_files, R.array.Audio595831_track_titles,
                R.array.Audio595831_track_descriptions, R.array.Audio595831_track_types).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio595600_playlist.json");
        // Earlier tests' loads and expansions stay registered in this process.
        java.lang.reflect.Field loaded = AudioService.class.getDeclaredField("loadedPlaylists");
        loaded.setAccessible(true);
        ((java.util.Map<?, ?>) loaded.get(null)).clear();
        Intent load = Audio595600_PlaylistManager.createLoadIntent(host.app, "Audio595600_playlist.json");
        // The PLAY intent names a playlist the service does not hold, plus the manager's action
        // prefix and a PendingIntent that loads the saved file.
        Intent play = new Intent("com.rennelor.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "Audio595600/playlist_6")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio595600_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Remote tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, load, PendingIntent.FLAG_IMMUTABLE));
        // Sending through a PendingIntent queues the start like any other, so Host.deliver hands
        // it over during the wait below.
        PendingIntent.getService(host.app, 3, play, PendingIntent.FLAG_IMMUTABLE).send();

        until(PlaybackState.Playing);
        assertEquals("Audio595600/playlist_6", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The manager saw a delivered intent, which shows the load intent was fired and passed
        // through Host.
        assertTrue(host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("Audio595600_PlaylistManager")));
    }
}
