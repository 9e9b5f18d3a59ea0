/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading opens a file with
 * Playlist.PlaylistLoader, rejects it when its timestamp is older than the allowed age, and caches
 * the result in a static field. Expanding rebuilds that cached playlist through
 * Playlist.PlaylistBuilder with track arrays taken from resource ids, replaces the cache and can
 * then save it. Saving writes the cached playlist to a named file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers.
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

/** An IntentService for loading and saving Playlist data. Loaded playlists are cached.  Clients can receive broadcasts reporting when a playlist was loaded, saved, expanded, or when there was an error. */
public class Audio596299_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.rennelor.Audio596299.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, without the Audio596299 segment, so
     * senders must use these constants rather than building keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.rennelor.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.rennelor.Audio596299.PlaylistManager";
    /**
     * The single SharedPreferences key under which setStatus stores the status name and readStatus
     * reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 hours. It is used only when a load intent omits EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    //Actions, extras and categories for broadcasts
    private static final String BROADCAST = PREFIX + "broadcast.";
    /**
     * ERROR and PLAYLIST_NOT_LOADED broadcasts carry EXTRA_STATUS, while LOADED, EXPANDED and
     * SAVED carry the filename or playlist id instead.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //the manager's status is private, but other classes read it via the static method readStatus()
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the cached playlist outlives a single service instance; load and expand replace
     * it, while expand and save read it.
     */
    private static Playlist loadedPlaylist;

    public Audio596299_PlaylistManager() {
        super("Audio596299_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread rather than in the queue, because queued
        // intents wait until the current one finishes on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel(); 
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running while the status is SAVING, so a write in
        // progress is not cut short.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here, in which case broadcastError leaves out the
                    // filename extra.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel seen through the flag, the loader or the builder takes priority
                    // over any result, so a playlist read before the cancel is dropped rather than
                    // cached.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, for example STALE or
                        // NOT_FOUND, so receivers can tell why no playlist came back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion works only on a playlist already cached by a load, an earlier expand
                // or setLoadedPlaylist.
                Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // A missing extra defaults to 0, which is passed unchanged to getStringArray
                // below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even when the flag is true. A null filename
                // with the flag true still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the playback settings so the expanded playlist keeps the
                            // sequence, loop, rolling window and pause time of the cached one.
                            playlistExpander.sequence = playlist.sequence;
                            playlistExpander.loop = playlist.loop;
                            playlistExpander.rollingWindow = playlist.rollingWindow;
                            playlistExpander.pauseTime = playlist.pauseTime;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // a failed or cancelled expansion leaves expandedPlaylist null
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the cache is replaced and
                    // the broadcast goes out.
                    AudioService.playlistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The save runs only after the EXPANDED broadcast, so receivers first get the
                // expanded notice and later a SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is done in onStartCommand().
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand. It validates its inputs, writes through a new
     * PlaylistLoader that is kept in playlistLoader so onDestroy can see it, and broadcasts SAVED
     * or ERROR. The status is set before every broadcast because broadcastError reads it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null for each outcome other than a fresh read, leaving the reason in status for the
     * caller's broadcast. The current time is taken before open() so slow opening does not count
     * toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // A cancel overrides this with CANCELLED_LOADING in onHandleIntent.
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with the default max age of 86,400,000 ms and a timestamp 90,000,000 ms
            // before now, age 90,000,000 exceeds the limit and gives STALE. A timestamp later than
            // now gives a negative age, which is also treated as STALE.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, but the static cache is assigned only
            // afterwards in onHandleIntent and only if no cancel was seen.
            AudioService.playlistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is reported
            // as NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Keeps the field used by broadcasts and the persisted value used by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Builds a load request whose max age of 0 makes loadPlaylist skip the staleness check and
     * accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio596299_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
    }

    /**
     * Reports the current status field, so callers must call setStatus before this; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status without needing a running service. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                String statusStr = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                return PlaylistStatus.valueOf(statusStr);
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * These helpers check only the persisted status, so a service killed before it wrote a final
     * status still reads as busy.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING; 
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Replaces the static cache directly, which lets code outside the service supply the playlist
     * that a later expand or save request acts on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist; 
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist; 
    }
}
