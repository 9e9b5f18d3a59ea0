/*
 * Runs each LOAD, EXPAND, SAVE and CANCEL scenario once per playlist manager, through the
 * manager's own IntentService and its static helpers. Manager gathers each class's differently
 * named static members into one shape, so every test body reads the same for all four. Each test
 * resets the local broadcast manager and the manager's static current playlist, creates the
 * service, and then calls onStartCommand directly with intents built by send. Results are read
 * from the manager's local broadcasts with Broadcasts.await, and from its stored status and
 * current playlist.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** LOAD, EXPAND, SAVE and CANCEL through each of the four playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** One manager and its static members, which each manager spells its own way. */
    static final class Manager {
        /**
         * The service class each action intent is addressed to.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * current and setCurrent read and replace the manager's static playlist; status reads the
         * stored status, and the three predicates are its status helpers.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loadingOrExpanding, expanding, savingOrExpanding;

        Manager(Class<? extends IntentService> type, String screen, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loadingOrExpanding, Predicate<ContextWrapper> expanding,
                Predicate<ContextWrapper> savingOrExpanding) {
            this.type = type;
            // Action and broadcast names hang off this prefix, for example
            // "com.rennelor.Audio595831.PlaylistManager.action.LOAD".
            this.prefix = "com.rennelor." + screen + ".PlaylistManager.";
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loadingOrExpanding = loadingOrExpanding;
            this.expanding = expanding;
            this.savingOrExpanding = savingOrExpanding;
        }

        @Override
        public String toString() {
            // The simple class name becomes the "{0}" in each parameterised test's name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row binds one manager's own names, such as getStatus against readStatus or
        // getLoadedPlaylist, to the common Manager fields.
        return Arrays.asList(new Object[][]{
                {new Manager(Audio595600_PlaylistManager.class, "Audio595600",
                        Audio595600_PlaylistManager::getCurrentPlaylist, Audio595600_PlaylistManager::setCurrentPlaylist,
                        Audio595600_PlaylistManager::readStatus, Audio595600_PlaylistManager::isLoadingOrExpanding,
                        Audio595600_PlaylistManager::isExpanding, Audio595600_PlaylistManager::isSavingOrExpanding)},
                {new Manager(Audio595831_PlaylistManager.class, "Audio595831",
                        Audio595831_PlaylistManager::getCurrentPlaylist, Audio595831_PlaylistManager::setCurrentPlaylist,
                        Audio595831_PlaylistManager::getStatus, Audio595831_PlaylistManager::isLoadingOrExpanding,
                        Audio595831_PlaylistManager::isExpanding, Audio595831_PlaylistManager::isSavingOrExpanding)},
                {new Manager(Audio596299_PlaylistManager.class, "Audio596299",
                        Audio596299_PlaylistManager::getLoadedPlaylist, Audio596299_PlaylistManager::setLoadedPlaylist,
                        Audio596299_PlaylistManager::readStatus, Audio596299_PlaylistManager::isLoadingOrExpanding,
                        Audio596299_PlaylistManager::isExpanding, Audio596299_PlaylistManager::isSavingOrExpanding)},
                {new Manager(Audioplayer_1603471631_13b6c68c6b_PlaylistManager.class, "Audioplayer_1603471631_13b6c68c6b",
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::readStatus,
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::isExpanding,
                        Audioplayer_1603471631_13b6c68c6b_PlaylistManager::isSavingOrExpanding)},
        });
    }

    /**
     * Every manager shares this extra prefix; only the action and broadcast prefixes differ.
     */
    private static final String EXTRA = "com.rennelor.PlaylistManager.extra.";
    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private IntentService service;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // Must come before new Broadcasts, so the receiver registers on the fresh manager
        // instance.
        Broadcasts.forgetEarlierReceivers();
        // The current playlist is static, so a value left by an earlier test or manager is cleared
        // first.
        manager.setCurrent.accept(null);
        // Only created: nothing reaches the service except through send.
        service = Robolectric.buildService(manager.type).create().get();
        broadcasts = new Broadcasts(manager.prefix + "broadcast.PLAYLIST_LOADED",
                manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                manager.prefix + "broadcast.PLAYLIST_SAVED", manager.prefix + "broadcast.ERROR");
    }

    /**
     * Every intent carries the same four resource arrays and SAVE_AFTER_EXPANDING, whatever the
     * action; a null maxAge leaves the MAX_AGE_MILLISECS extra out.
     */
    private void send(String action, String fileName, Long maxAge) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio595600_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio595600_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio595600_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio595600_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The start id is 1 for every call.
        service.onStartCommand(intent, 0, 1);
    }

    private String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist template() {
        // Only the id is set, which is the same id the saved and expanded playlists carry.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio595600/playlist_6";
        return builder.build();
    }

    @Test
    public void loadsFreshPlaylistsOnly() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("Audio595600/playlist_6", "Saved")
                .fromResources(app, R.array.Audio595600_track_files, R.array.Audio595600_track_titles,
                        R.array.Audio595600_track_descriptions, R.array.Audio595600_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app, "fresh.json");

        // 86400000 ms is 24 hours, and the file was written a moment ago, so it loads.
        send("LOAD", "fresh.json", 86400000L);
        Intent loaded = broadcasts.await(manager.prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("Audio595600/playlist_6", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.size(), manager.current.get().size());
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

        File file = app.getFileStreamPath("fresh.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the saved timestamp back 25 hours puts it past the 24-hour limit, so the same
        // load now reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        send("LOAD", "fresh.json", 86400000L);
        assertEquals("STALE", statusOf(broadcasts.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")));
        // A maximum age of 0, as in the managers' load intents, turns the check off.
        send("LOAD", "fresh.json", 0L);
        broadcasts.await(manager.prefix + "broadcast.PLAYLIST_LOADED");

        // With no file and no age limit, the result is NOT_LOADED with NOT_FOUND.
        send("LOAD", "missing.json", null);
        assertEquals("NOT_FOUND", statusOf(broadcasts.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")));
        // A file that is not JSON fails parsing and is reported as NOT_LOADED with ERROR_LOADING.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        send("LOAD", "broken.json", 0L);
        assertEquals("ERROR_LOADING", statusOf(broadcasts.await(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")));
        // An empty file name goes out on the ERROR broadcast rather than NOT_LOADED.
        send("LOAD", "", null);
        assertEquals("ERROR_LOADING", statusOf(broadcasts.await(manager.prefix + "broadcast.ERROR")));
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws Exception {
        // One-byte song.wav and cover.jpg files in external Music are what the expansion finds.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        Files.write(new File(music, "song.wav").toPath(), new byte[]{1});
        Files.write(new File(music, "cover.jpg").toPath(), new byte[]{1});
        // The manager's current playlist and the running AudioService both start from a template
        // with the same id.
        manager.setCurrent.accept(template());
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(template());

        send("EXPAND", "expanded.json", null);
        Intent expanded = broadcasts.await(manager.prefix + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("Audio595600/playlist_6", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes a SAVED broadcast follow the EXPANDED one, and the status
        // ends as SAVED.
        broadcasts.await(manager.prefix + "broadcast.PLAYLIST_SAVED");
        Playlist playlist = manager.current.get();
        assertEquals(4, playlist.size());
        // Item 1 takes its title from the file name without its extension and its uri from the
        // full path.
        assertEquals("song", playlist.getItem(1).title);
        assertEquals(new File(music, "song.wav").getPath(), playlist.getItem(1).uri);
        assertEquals("Audio595600", playlist.folder);
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        // The expansion reaches the AudioService created above, which now holds the four-item
        // playlist.
        assertEquals("the playing service takes the expanded playlist", 4, player.getPlaylist().size());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        // setUp left no current playlist, so there is nothing to save and an ERROR with
        // ERROR_SAVING comes back.
        send("SAVE", "saved.json", null);
        assertEquals("ERROR_SAVING", statusOf(broadcasts.await(manager.prefix + "broadcast.ERROR")));

        manager.setCurrent.accept(template());
        send("SAVE", "saved.json", null);
        assertEquals("saved.json", broadcasts.await(manager.prefix + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelEndsLoadsAndExpansions() throws Exception {
        new Playlist.PlaylistLoader(template()).save(app, "fresh.json");
        manager.setCurrent.accept(template());
        // CANCEL is sent before any work starts; both later requests still come back cancelled.
        send("CANCEL", null, null);

        send("LOAD", "fresh.json", 0L);
        assertEquals("CANCELLED_LOADING", statusOf(broadcasts.await(manager.prefix + "broadcast.ERROR")));
        send("EXPAND", "expanded.json", null);
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.await(manager.prefix + "broadcast.ERROR")));
        // The cancelled expansion writes no file.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
        // The stored status stays CANCELLED_EXPANDING, so no later error replaced it.
        assertEquals("no second error follows", PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // No status has been stored yet, which reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(app));
        // Splitting on dots and taking part 2 gives the screen name, so the prefix
        // "com.rennelor.Audio595831.PlaylistManager." gives preferences named
        // "com.rennelor.Audio595831.PlaylistManager".
        String prefs = "com.rennelor." + manager.prefix.split("\\.")[2] + ".PlaylistManager";
        // Columns are loadingOrExpanding, expanding and savingOrExpanding: LOADING sets only the
        // first, EXPANDING all three, SAVING only the last and SAVED none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING,
                PlaylistStatus.SAVED};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the helper reads the new status on the next line.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i], manager.status.apply(app));
            assertEquals(expected[i][0], manager.loadingOrExpanding.test(app));
            assertEquals(expected[i][1], manager.expanding.test(app));
            assertEquals(expected[i][2], manager.savingOrExpanding.test(app));
        }
        // Writing a status leaves the current playlist untouched, still the null set in setUp.
        assertNull(manager.current.get());
    }
}
