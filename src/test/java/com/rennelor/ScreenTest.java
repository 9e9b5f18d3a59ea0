/*
 * Drives each of the three screens, Audio595600, Audio595831 and Audio596299, as real Robolectric
 * activities bound to a live AudioService and AudioCacheService, running every test once per
 * Screen entry. setUp starts a fresh StreamHost and gives every media source a 60-second length.
 * Tests that need known tracks call useTestPlaylist before launch. The helpers then click views
 * and pick menu entries, and they wait through host.runUntil or Broadcasts.runUntil until the
 * service state and the views agree. tearDown closes the stream host and registers null for
 * audio_cache.dat before the next parameter runs.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.rennelor.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each screen's jobs, through the real activity and the services it binds. The loopback stream
 * host and the registered media info are the only fakes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /** A screen and the few things in which the three differ. */
    static final class Screen {
        /**
         * The activity class to launch; its simple name becomes name, which labels the parameter
         * and prefixes the saved playlist file.
         */
        final Class<? extends Activity> type;
        final String name, playlistId;
        /**
         * Resource arrays from which opensWithItsRowsAndIdleControls derives the expected row
         * titles.
         */
        final int titlesId, typesId;
        /**
         * expandable marks screens that send the PlaylistManager EXPAND intent and read their
         * playlist from a saved file; setsSounds marks screens whose rows offer context groups 1
         * to 3.
         */
        final boolean expandable, setsSounds;

        Screen(Class<? extends Activity> type, String playlistId, int titlesId, int typesId, boolean expandable,
               boolean setsSounds) {
            this.type = type;
            this.titlesId = titlesId;
            this.typesId = typesId;
            this.name = type.getSimpleName();
            this.playlistId = playlistId;
            this.expandable = expandable;
            this.setsSounds = setsSounds;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The name pattern {0} uses Screen.toString, so each run is labelled by the activity's simple
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {new Screen(Audio595600.class, "Audio595600/playlist_6", R.array.Audio595600_track_titles,
                        R.array.Audio595600_track_types, true, true)},
                {new Screen(Audio595831.class, "Audio595831/playlist_7", R.array.Audio595831_track_titles,
                        R.array.Audio595831_track_types, false, true)},
                {new Screen(Audio596299.class, "Audio596299/playlist_8", R.array.Audio596299_track_titles,
                        R.array.Audio596299_track_types, true, false)},
        });
    }

    /**
     * Row positions in useTestPlaylist's order, with the asset at 0: the remote file is 1, the
     * stream 2 and the slow file 3.
     */
    private static final int REMOTE = 1, STREAM = 2, SLOW = 3;
    private final Screen screen;
    /**
     * Starts the services and lets tests wait; its delivered list holds the intents that the tests
     * inspect.
     */
    private final Host host = new Host();
    private StreamHost streamHost;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        streamHost = new StreamHost();
        // Every source reports a length of 60000 ms, which the screen shows as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The services are started before any launch, and the asserts read these same instances.
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        streamHost.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The screen's playlist, on the test's stream host: an asset, a remote file, a stream, a slow file. */
    private void useTestPlaylist() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(screen.playlistId, null).addTracks(
                new String[]{"tone.wav", streamHost.url("/remote.wav"), streamHost.url("/live.wav"), streamHost.url("/slow")},
                new String[]{"Bundled tone", "Remote tone", "Live stream", "Slow tone"},
                new String[]{"A tone", "A remote tone", "A stream", "A slow tone"},
                new String[]{"asset", "remote", "stream", "remote"}).build();
        playlist.ownerClassName = screen.type.getName();
        // Expandable screens get the list through the file named after the screen, written before
        // launch; the others take it from the service.
        if (screen.expandable) {
            new Playlist.PlaylistLoader(playlist).save(host.app, screen.name + "_playlist.json");
        } else {
            // The screen adopts the service's copy of its playlist when it connects.
            service.setPlaylist(playlist);
        }
    }

    private void launch() {
        launch(null);
    }

    /** Launches the screen with the intent, or the plain launch intent for null. */
    private void launch(Intent intent) {
        // setup runs the activity through create, start and resume; launch returns only once the
        // adapter has rows and row 0 is laid out, so the helpers can use row(0) at once.
        controller = Robolectric.buildActivity(screen.type, intent).setup().visible();
        activity = controller.get();
        host.runUntil("rows", () -> adapter().getItemCount() > 0 && row(0) != null);
    }

    private RecyclerView.Adapter<?> adapter() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Until the RecyclerView has an adapter, a fresh PlaylistAdapter built from nulls is
        // returned, so the wait conditions can call getItemCount without a null check.
        return adapter != null ? adapter : new PlaylistAdapter(host.app, null, null, null, 0);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        // Null while the position is not laid out, which launch's wait relies on.
        return holder != null ? holder.itemView : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // host.deliver follows each action here and in contextItem and pickOption, before any
        // check is made.
        host.deliver();
    }

    /** Long-presses the row and picks the context-menu entry of the group; false when not offered. */
    private boolean contextItem(int position, int group) {
        // The row builds its context menu as a long press would, and the first item whose group
        // matches is picked; item ids are never consulted.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.deliver();
                return true;
            }
        }
        return false;
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void pickOption(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.deliver();
    }

    private void until(PlaybackState state) {
        // The state must match, and the play button must be hidden while Playing and shown in any
        // other state, so the controls have caught up as well.
        host.runUntil(state.name(), () -> service.getPlaybackState() == state
                && shown(R.id.play) != (state == PlaybackState.Playing));
    }

    /** Taps the row and waits until its track plays. */
    private void tapAndPlay(int position) {
        row(position).performClick();
        host.deliver();
        until(PlaybackState.Playing);
    }

    private String sharedText() {
        // Each call consumes the next started activity, which must be an ACTION_SEND; its
        // EXTRA_TEXT is returned.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is dropped.
        activity.removeDialog(2);
        // The wait requires the newest dialog to have its title view and to be showing, so its
        // fields are filled before they are read.
        assertTrue(contextItem(position, 6));
        host.runUntil("track info", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so an assert of "" covers both hidden and blank fields.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsRowsAndIdleControls() {
        launch();
        // The rows of the resource arrays; the device's Music folder, if listed, holds nothing.
        String[] titles = host.app.getResources().getStringArray(screen.titlesId);
        String[] types = host.app.getResources().getStringArray(screen.typesId);
        java.util.List<String> expected = new java.util.ArrayList<>(), shown = new java.util.ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // The expected titles keep resource order and skip every entry typed file.
            if (!types[i].equals("file")) {
                expected.add(titles[i]);
            }
        }
        for (int i = 0; i < adapter().getItemCount(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(expected, shown);
        // Only expandable screens send the PlaylistManager EXPAND intent on launch.
        assertEquals(screen.expandable, host.delivered.stream().anyMatch(i -> i.getAction() != null
                && i.getAction().endsWith("PlaylistManager.action.EXPAND")));
        // Before anything plays, the title shows no_track and both times read 0:00, with play
        // shown and pause hidden.
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void playsPausesStopsAndSkipsFromTheControls() throws Exception {
        useTestPlaylist();
        launch();
        // Playing row 1 shows its title, the 1:00 total from the 60000 ms media info, pause in
        // place of play, and an activated row.
        tapAndPlay(REMOTE);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(row(REMOTE).isActivated());
        Broadcasts.runUntil("a second played", () -> text(R.id.time_current).equals("0:01"));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 30000 ms: the label shows 0:30 at
        // once, and the service position follows later.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        Broadcasts.runUntil("the service seeks", () -> service.getCurrentPosition() >= 30000);

        click(R.id.pause);
        until(PlaybackState.Paused);
        assertTrue(shown(R.id.play));
        // Slot 0 records a visible time label and slot 1 a hidden one; both must be seen while
        // paused.
        boolean[] blinked = new boolean[2];
        Broadcasts.runUntil("the paused time blinks", () -> {
            blinked[activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? 0 : 1] = true;
            return blinked[0] && blinked[1];
        });
        click(R.id.play);
        until(PlaybackState.Playing);
        // Resuming keeps the sought position and does not start over.
        assertTrue(service.getCurrentPosition() >= 30000);

        // next from row 1 reaches the stream, prev comes back, and the service index ends at
        // REMOTE.
        click(R.id.next);
        host.runUntil("next track", () -> text(R.id.track_title).equals("Live stream"));
        click(R.id.prev);
        host.runUntil("previous track", () -> text(R.id.track_title).equals("Remote tone"));
        assertEquals(REMOTE, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChangeAndKeepTheirModes() throws Exception {
        useTestPlaylist();
        launch();
        // Each indicator click toasts the new mode; the first repeat click gives one-track, and
        // the second gives ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After recreate, the rebuilt options menu must still check shuffle on and repeat all.
        controller.recreate();
        activity = controller.get();
        host.runUntil("rows", () -> adapter().getItemCount() > 0);
        activity.invalidateOptionsMenu();
        Broadcasts.runUntil("menu", () -> optionsItem(R.id.shuffle_mode_on) != null);
        assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());

        // Menu picks change the service at once; the menu checks appear only after another
        // rebuild.
        pickOption(R.id.shuffle_mode_off);
        pickOption(R.id.repeat_mode_single);
        assertSame(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.invalidateOptionsMenu();
        Broadcasts.runUntil("menu", () -> optionsItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
        useTestPlaylist();
        // Asset reads come through a file descriptor, so every descriptor maps to the key asset
        // under which the artist is registered; the remote file gets a tagged title by its url.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(streamHost.url("/remote.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged remote tone");
        launch();

        Dialog dialog = trackInfo(0);
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("A tone", text(dialog, R.id.description_text));

        dialog = trackInfo(REMOTE);
        // The tagged title replaces the playlist title, and the missing artist reads "".
        assertEquals("Tagged remote tone", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));

        dialog = trackInfo(STREAM);
        // For the stream, the title joins the playlist title and the now-playing text served by
        // the stream host with a blank line, and the status must show online, 12 of 25 listeners
        // and a bitrate of 128.
        assertEquals("Live stream\n\nArtist - Song, with comma", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(host.app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 12, 25)));
        assertTrue(status, status.endsWith(host.app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        useTestPlaylist();
        // MediaStore queries go to MediaStoreHost, WRITE_SETTINGS starts refused, and external
        // storage is mounted, which the tone.wav check at the end needs.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Screens without setsSounds must offer none of groups 1 to 3 on row 0.
        if (!screen.setsSounds) {
            assertFalse(contextItem(0, 1) || contextItem(0, 2) || contextItem(0, 3));
            return;
        }
        // Registered before any pick, then awaited once per group.
        Broadcasts results = new Broadcasts("com.rennelor.SetRingtoneService.RINGTONE_SET");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertFalse(Settings.System.canWrite(host.app));
        // Each group maps through types[group - 1], so group 3 must set TYPE_ALARM. Only group 1
        // walks through the permission steps, and later groups find both already granted.
        for (int group = 1; group <= 3; group++) {
            assertTrue(contextItem(0, group));
            if (group == 1) {
                // First the write-settings screen, then the storage permission.
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                Broadcasts.runUntil("settings screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
                Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                // App ops allow the write before the settings result is delivered, after which the
                // screen asks for WRITE_EXTERNAL_STORAGE.
                shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                        AppOpsManager.MODE_ALLOWED);
                shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            host.deliver();
            results.await("com.rennelor.SetRingtoneService.RINGTONE_SET");
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
        }
        // After the three picks, the asset exists as tone.wav in the public Alarms folder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav").exists());
        // The stream row still offers group 1 but refuses it with a toast naming ringtone.
        assertTrue(contextItem(STREAM, 1));
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception {
        useTestPlaylist();
        launch();
        // The shared text is "Listening to" and the title, plus the url for a remote item; the
        // asset gets no url.
        assertTrue(contextItem(REMOTE, 4));
        assertEquals("Listening to Remote tone " + streamHost.url("/remote.wav"), sharedText());
        assertTrue(contextItem(0, 4));
        assertEquals("Listening to Bundled tone", sharedText());

        // With nothing playing, the options share names the app; once the stream plays, it shares
        // that track with its url.
        pickOption(R.id.share);
        assertEquals("Listening to " + host.app.getString(R.string.app_name), sharedText());
        tapAndPlay(STREAM);
        pickOption(R.id.share);
        assertEquals("Listening to Live stream " + streamHost.url("/live.wav"), sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // Non-expandable screens have no refresh entry.
        if (!screen.expandable) {
            launch();
            assertNull(optionsItem(R.id.refresh));
            return;
        }
        launch();
        // Cleared so that only the EXPAND sent by the refresh is counted.
        host.delivered.clear();
        pickOption(R.id.refresh);
        // The refresh action view stays expanded until the reload ends, and the test then waits
        // for it to collapse.
        assertTrue(MenuItemCompat.isActionViewExpanded(optionsItem(R.id.refresh)));
        host.runUntil("expanded again", () -> !MenuItemCompat.isActionViewExpanded(optionsItem(R.id.refresh)));
        assertTrue(host.delivered.stream().anyMatch(i -> i.getAction().endsWith("PlaylistManager.action.EXPAND")));
        assertEquals(3, adapter().getItemCount());
    }

    @Test
    public void cacheEntriesDownloadPlayCancelAndDelete() throws Exception {
        useTestPlaylist();
        launch();
        // The condition picks group 12 itself, so it retries until the entry is offered, and the
        // wait then requires a cached file that exists.
        host.runUntil("cache bound", () -> contextItem(REMOTE, 12));
        String remote = streamHost.url("/remote.wav");
        host.runUntil("downloaded", () -> cache.isCached(remote) && new File(cache.getFilePath(remote)).exists());
        File copy = new File(cache.getFilePath(remote));
        // After group 19, the test waits for the downloaded file to disappear.
        assertTrue(contextItem(REMOTE, 19));
        host.runUntil("deleted", () -> !copy.exists());

        // Group 11 plays row 1, and isStreaming must be false.
        assertTrue(contextItem(REMOTE, 11));
        until(PlaybackState.Playing);
        assertEquals(REMOTE, service.getPlaylist().getCurrentIndex());
        assertFalse("the downloaded copy plays", service.isStreaming());

        assertTrue(contextItem(SLOW, 12));
        String slow = streamHost.url("/slow");
        // The pick on the slow row must reach DOWNLOADING before group 13 is picked; slowRest is
        // counted down only after that, and the item must end CANCELLED and not cached.
        host.runUntil("downloading", () -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextItem(SLOW, 13));
        streamHost.slowRest.countDown();
        host.runUntil("cancelled", () -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void rowEntriesPlayPauseRestartAndStop() throws Exception {
        useTestPlaylist();
        launch();
        // Group 16 is absent before the row plays and offered once it does.
        assertFalse(contextItem(REMOTE, 16));
        assertTrue(contextItem(REMOTE, 14));
        until(PlaybackState.Playing);
        assertTrue(contextItem(REMOTE, 16));
        until(PlaybackState.Paused);
        // A single pass lets time move before group 18, after which the position must return to 0;
        // group 17 then stops playback and the time reads 0:00.
        Broadcasts.runUntil("time passes", () -> true);
        assertTrue(contextItem(REMOTE, 18));
        Broadcasts.runUntil("back at the start", () -> service.getCurrentPosition() == 0);
        assertTrue(contextItem(REMOTE, 17));
        until(PlaybackState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsStopAndGoToCurrentTrack() throws Exception {
        useTestPlaylist();
        launch();
        tapAndPlay(REMOTE);
        pickOption(R.id.stop);
        until(PlaybackState.Stopped);
        assertTrue(shown(R.id.play));
        // Stop keeps the playlist and its index in the service, yet goto_current_track still
        // toasts no_current_track.
        assertSame("the service keeps the playlist", REMOTE, service.getPlaylist().getCurrentIndex());
        pickOption(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationDoesNotRestartTheAutoPlayTrack() throws Exception {
        useTestPlaylist();
        // AutoPlayTrack names row 1. After recreation, no delivered intent may carry TRACK_INDEX
        // while playback goes on.
        launch(new Intent(host.app, screen.type).putExtra("AutoPlayTrack", REMOTE));
        tapAndPlay(REMOTE);
        host.delivered.clear();
        controller.recreate();
        activity = controller.get();
        until(PlaybackState.Playing);
        assertFalse(host.delivered.stream().anyMatch(i -> i.hasExtra("com.rennelor.extra.TRACK_INDEX")));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndStatusText() throws Exception {
        useTestPlaylist();
        launch();
        tapAndPlay(REMOTE);
        String status = text(R.id.track_title);
        trackInfo(0);

        // The saved state goes into a newly built activity, not through recreate, and both the
        // status text and row 0's info dialog must come back.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(screen.type).setup(saved).visible();
        activity = controller.get();
        host.runUntil("rows", () -> adapter().getItemCount() > 0);
        host.runUntil("status again", () -> text(R.id.track_title).equals(status));
        host.runUntil("dialog again", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Bundled tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
