/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus stored in a private SharedPreferences file,
 * and as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader and stores the
 * result in the static currentPlaylist. EXPAND rebuilds that playlist with tracks from four
 * string-array resources through Playlist.PlaylistBuilder, optionally saving it, and SAVE writes
 * it out. CANCEL is acted on in onStartCommand, which flags the loader and builder so
 * onHandleIntent reports a CANCELLED status.
 */
package com.rennelor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for managing Playlists in a background thread.
 * Helper methods are provided both for building intents and for reading the current
 * {@link PlaylistStatus}.
 * <p>
 * Intent actions supported ("com.rennelor.Audioplayer_1603471631_13b6c68c6b.PlaylistManager.action.*"):
 * - LOAD: load a Playlist from a file
 * - EXPAND: expand the current Playlist with the tracks found in resource arrays
 * - SAVE: save the current Playlist to a file
 * - CANCEL: cancel the running load or expansion
 *
 * @see android.app.IntentService
 */
public class Audioplayer_1603471631_13b6c68c6b_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix for action and broadcast names, also returned by getPackagePrefix so other components
     * can build the same names.
     */
    private final static String PACKAGE_PREFIX = "com.rennelor.Audioplayer_1603471631_13b6c68c6b.PlaylistManager.";
    /**
     * Extra keys use this prefix, not PACKAGE_PREFIX, so receivers must read extras with exactly
     * these strings.
     */
    private final static String EXTRA_PREFIX = "com.rennelor.PlaylistManager.extra.";

    // Preferences
    private static final String PREF_FILE_NAME = "com.rennelor.Audioplayer_1603471631_13b6c68c6b.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; readStatus turns it back into a constant
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Intent broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for EXTRA_STATUS, so setStatus must come before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with other components through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE work on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Most recent loader, created by both loading and saving; onStartCommand and onDestroy set its
     * state from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1603471631_13b6c68c6b_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1603471631_13b6c68c6b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String strFilename) {

        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1603471631_13b6c68c6b_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, strFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null on every failure path and leaves the reason in status (STALE, ERROR_LOADING or
     * NOT_FOUND) for onHandleIntent to put in its broadcast.
     */
    private Playlist loadPlaylist(String strFilename, long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before open, so the file's age is measured from the moment the load began.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, strFilename);

                if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {

                    long diff = now - playlistLoader.timestamp;

                    // Example with maxAgeMillisecs 86,400,000 (one day): a timestamp 90,000,000 ms
                    // before now gives diff 90,000,000, over the limit, so STALE and null; a
                    // timestamp in the future gives a negative diff, also STALE.
                    if (maxAgeMillisecs > 0 && (diff < 0L || diff > maxAgeMillisecs)) {
                        // The playlist found is too old: it must be rebuilt
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only reached after open finished without cancellation or failure.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the Playlist just loaded over to AudioService
                        AudioService.playlistLoaded(playlist);
                    }
                } else {
                    // A cancel overrides this with CANCELLED_LOADING in onHandleIntent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; every other read error ends as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored value, not the instance field, so it reports the last recorded status from
     * any component, even with no service running; UNKNOWN when nothing was stored. A stored
     * string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; otherwise a loader is built around the playlist to
     * write it.
     */
    private void savePlaylist(Playlist playlist, String strFilename) {

        boolean saved = false;

        if (playlist != null && strFilename != null && !("".equals(strFilename))) {

            // Set here as well as in onHandleIntent because an EXPAND with auto-save reaches this
            // method directly; while SAVING, onDestroy leaves the loader uncancelled.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, strFilename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a write that returned without IOException counts; the error broadcast carries the
        // filename but no playlist id.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(strFilename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFilename, null);
        }
    }

    /**
     * The field is updated before the preferences so that broadcastError, called right after,
     * reports this status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String strFilename) {

        // Inform the receivers that the playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent for failures and cancellations alike, with EXTRA_STATUS telling them apart; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String strFilename, String playlistId) {

        // Inform the receivers that an operation on the playlist failed or was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (strFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status through readStatus, so any component holding a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain an instance of LocalBroadcastManager to send Intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED by setting its state directly; during
        // SAVING the loader is left alone so a write in progress is not flagged.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time in arrival order; CANCEL intents
        // also arrive here after onStartCommand has handled them and do nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String strFilename  = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is missing. createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends as ERROR_LOADING with an error broadcast, without
                // creating a loader.
                if (strFilename != null && !("".equals(strFilename))) {
                    Playlist playlist = loadPlaylist(strFilename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING and currentPlaylist is not
                    // replaced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else if (playlist == null) {
                        // The loading failed, so we inform the receivers
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, as left by
                        // loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);

                        // Inform the receivers that the playlist could not be loaded
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The loading succeeded, so we broadcast an Intent
                        // to let the receivers know the Playlist has been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver reacting to it finds the new
                        // playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot: if another component replaces currentPlaylist meanwhile,
                // the expansion still uses the one taken here.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // An absent extra leaves 0, which is not a valid resource id.
                    int idFiles        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int idTitles       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int idTrackTypes   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean bAutoSave  = false;
                    String strFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Auto-save needs the flag; a null filename passes this test, but savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!("".equals(strFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        bAutoSave = true;
                    }

                    // A cancel seen before the build returns without reading any resource.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {

                        Resources resources = getResources();

                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(idFiles);
                                String[] titles = resources.getStringArray(idTitles);
                                String[] descriptions = resources.getStringArray(idDescriptions);
                                String[] trackTypes = resources.getStringArray(idTrackTypes);

                                // Version, origin, sort mode and flags are copied from the
                                // unexpanded playlist, so only its tracks differ after expansion.
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.version = unexpandedPlaylist.version;
                                builder.origin = unexpandedPlaylist.origin;
                                builder.sortMode = unexpandedPlaylist.sortMode;
                                builder.flags = unexpandedPlaylist.flags;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel arriving during the build reports
                    // CANCELLED_EXPANDING, not EXPANDED.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the Playlist over to AudioService again after the expansion
                        AudioService.playlistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, as in LOAD, so receivers read the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion first, then of the save or its error.
                        if (bAutoSave) {
                            savePlaylist(expandedPlaylist, strFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId stays null, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE uses whatever currentPlaylist holds; a null one ends as ERROR_SAVING in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String strFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, strFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread as soon as CANCEL is sent, because onHandleIntent
            // would only see it after the running request finished; the flags let that request
            // notice.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The intent still goes to super, so every action, CANCEL included, is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
