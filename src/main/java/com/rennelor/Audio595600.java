/*
 * Runs one audio playlist screen. It gets the playlist either built straight from string-array
 * resources or loaded and expanded by Audio595600_PlaylistManager, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors playback in a seek bar, play/pause
 * buttons, a title line and shuffle/repeat indicators. Control flows outward as startService
 * intents to the playlist manager, the player and the cache service; results come back as local
 * broadcasts handled by the three inner receivers, which replace the playlist field, hand it to
 * the player through syncServicePlaylist and redraw the list. onStart binds both services and
 * registers the receivers, and onStop must undo each of them. Shuffle and repeat modes are kept in
 * shared preferences and read back ahead of the playlist's own values.
 */
package com.rennelor;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennelor.AudioService.PlaybackState;
import com.rennelor.Playlist.AdvanceReason;
import com.rennelor.Playlist.ExpandMode;
import com.rennelor.Playlist.PlaylistBuilder;
import com.rennelor.Playlist.RepeatMode;
import com.rennelor.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio595600 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener{
    private static boolean defaultEnabled = true;
    /**
     * One checker instance is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when a real swatch arrives (not -1), and painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. Several
     * branches compare it with R.string.no_track to decide whether the shown title may be
     * replaced, and it is saved as "StatusText" so a recreated screen shows the same line.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy, so it is null before the
     * first connection and after destruction; each use checks for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so each start registers exactly one instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds it or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Context-menu actions call it directly when present and
     * otherwise send equivalent intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart registers receivers with it and onStop unregisters them, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache-service connection and cancelled and dropped in onStop,
     * so at most one reconciliation runs per visible period.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 means the app's name id has not been read yet. onCreate fills it from NameFormatter.
     */
    int trackInfoScrollY, appNameId = -1;
    /**
     * Text shown by the track-info dialog. showTrackInfo fills them for live streams, and all six
     * are saved and restored across recreation so dialog 2 can be rebuilt with the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is non-null while a fetch is pending;
     * it is saved as "GettingTrackInfo", and finding it on restore makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Whichever fetch task dialog 3 started (HtmlFetchTask, AssetInfoTask or LocalTrackInfoTask).
     * It is cancelled when the progress dialog is cancelled and in onDestroy, and cleared by
     * showTrackInfo when a stream result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last stream whose status fetch failed. isNewBadHtml compares stream
     * URIs against it, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable chooses between asking the playlist manager and building from resources,
     * and lets onRestart refresh and onStop save. autoPlayFirst, when set, plays track 0 once both
     * a playlist and the service are present. retainedForConfigChange is set when the instance is
     * retained and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, retainedForConfigChange;
    /**
     * Created in onCreate. Several methods call getAdapter() on it without a null check, so they
     * may only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null,
     * startRefreshAnimation only records startProgressWhenReady so that the menu can start the
     * animation once it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) and row index kept across a permission or
     * settings round trip; -1 means nothing is pending, and every finishing path resets both.
     */
    private int pendingPermissionRequest = -1, pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * startProgressWhenReady remembers a refresh animation asked for before the menu existed.
     * needRefreshAction decides whether the refresh menu item is kept at all. Both survive
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 should be showing; its OK button and its cancel listener clear it, and
     * onSaveInstanceState saves it as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced when the manager reports a load or expansion, and
     * after onServiceConnected it may be the very same instance the player uses.
     */
    private Playlist playlist;
    private CacheRequest cacheListener;
    /**
     * One Toast is reused, so a newer message replaces the text of the previous one rather than
     * opening a second toast.
     */
    private Toast toast = null;
    /**
     * Both are overwritten by applyThemeColors. The active colour tints controls and enabled
     * indicators; the inactive one tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff,
            inactiveColor = 0xdfffffff;
    /**
     * serviceBinding becomes true when bindService is called and stays true until onStop unbinds.
     * serviceBound is true only between connect and disconnect. The four enabled flags gate the
     * context-menu entries and their actions, shareMenuVisible keeps or removes the share menu
     * item, and blinkVisible is the next visibility the blink timer applies.
     */
    private boolean serviceBound = false, serviceBinding = false,
            ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, shareMenuVisible = true,
            blinkVisible = false;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop, which also ends the
     * progressUpdater chain because that runnable checks this field.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by the matching setters. trackTitleView is cleared in playTrackAt and onStop
     * so that the next setTrackTitle looks the view up again.
     */
    private TextView currentTimeView,
            totalTimeView,
            trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread;
     * task callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Whichever of onServiceConnected or refreshAdapter sees it first resets it to -1, so it plays
     * at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The binder carries a reference to the service; get() can return null, which is why
            // the checks below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before any playlist is handed over, so they show whatever
            // the service was already doing.
            refreshPlaybackUi();
            // A screen that returns to a paused track of its own playlist starts blinking the time
            // again, matching stopTitleBlink in onStop.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this screen's playlist; resuming is turned
                // off so it does not continue a previous session on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                } else {
                    // When the service already holds an equivalent list, the screen adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter switches to that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit auto-play row wins over autoPlayFirst; both requests are consumed
                // here so a later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed last, after any playlist adoption, because getShuffleMode
            // and getRepeatMode fall back to the playlist or the service when no saved value is
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // Same binder pattern as the player connection: the binder holds a reference to the
            // bound service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared file name first and then merges the records
            // stored under this activity's own file name, in that order.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService
                    .loadAndMerge("Audio595600_cache.dat");
            // The cache records are then brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it has to
            // be set before execute.
            cacheTask.activity = Audio595600.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
     * while playback is paused; stopTitleBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(blinkVisible ? View.VISIBLE
                                        : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Builds share text for one item. With a title, the non-empty album, artist and year follow in
     * brackets, separated by commas; for title "Song", no album, artist "Band", year "1999" the
     * result is "Song (Band, 1999)". A shareable URI is appended after a space. Without a title
     * the URI alone is used, whether shareable or not.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts as present only when it is non-null and non-empty, so an empty
                // string behaves like a missing field.
                boolean hasAlbum = (album != null && album.length() > 0),
                        hasArtist = (artist != null && artist.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // Only URIs that hasShareableUri accepts are added to a titled description.
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        }
        // The result goes through R.string.listening_to unless the described part is empty; then
        // it is "", so callers fall back to the app's name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Records the pending type and row first, because the permission answer arrives later in
     * onRequestPermissionsResult and needs them. When the permission is already granted, the
     * action runs at once. Otherwise the system request uses the type itself as request code, so
     * results 1, 2 and 3 map back to ringtone, notification and alarm.
     */
    private void applyWithStoragePermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        int perm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, the user confirms first; OK asks
            // for the permission with the saved type as request code, while Cancel or backing out
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio595600.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Types other than 1, 2 and 3 fall through without an action, but the pending state is
            // still cleared below.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The argument is sent as the manager's MAX_AGE_MILLISECS extra. Callers pass one day, or 0
     * when a track-info dialog is being restored.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Asks the playlist manager to load the saved JSON file. It answers with PLAYLIST_LOADED,
        // or with PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
        // resources.
        Intent intent = new Intent(
                "com.rennelor.Audio595600.PlaylistManager.action.LOAD", null,
                this, Audio595600_PlaylistManager.class);
        intent.putExtra(
                "com.rennelor.PlaylistManager.extra.FILENAME",
                "Audio595600_playlist.json");
        intent.putExtra(
                "com.rennelor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called from the stream-status fetch callback and when a stream's status is known to fail.
     * The pending item and task are cleared first so a later save does not record a fetch that has
     * finished. All the dialog work is posted to the handler, so it runs on the main thread even
     * when the callback comes from elsewhere.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it anew.
                    removeDialog(3);
                    String shoutcast;
                    // Metadata counts as missing when null or when it is the very object returned
                    // by ShoutcastInfo.empty() (a reference comparison). Then only the stream's
                    // item title is shown.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A current song title is placed after a blank line: item title "Radio",
                        // song "Tune" gives "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline (any non-zero online
                        // value counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so dialog 2 hides those sections for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set above into the dialog views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. A pending auto-play starts only when the service is stopped, or paused
     * on a different playlist, so a track of this list that is already playing or paused is not
     * restarted; the request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio595600));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences used for the scroll row, which belongs to
     * this activity class alone. It holds "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.rennelor.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A saved mode always wins. The playlist, the service and OFF are used in turn only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string goes through RepeatMode.valueOf, so it must be a constant name;
     * setRepeatMode writes exactly mode.name(). With nothing stored the default is OFF.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    /**
     * Same pattern for "PLAYLIST_MODE"; setShuffleMode writes mode.name(), and the default is
     * SEQUENTIAL.
     */
    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible (NO_POSITION) row 0 is
     * saved. The playlist's player state and current index are stored in the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState",
                                playlist.playerState.name());
                        prefEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Uses isSameAs rather than identity, so an equivalent playlist instance held by the service
     * also counts as this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service is treated as having a radio; only PHONE_TYPE_NONE hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists the request
     * is remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again, since onStop drops it. When the service is missing or plays
     * another playlist, every control is reset to zeros and "no track". Otherwise the bar takes
     * the track's duration as its maximum and its position as progress (a -1 from the service
     * shows 0:00), the title may be refreshed, and progressUpdater is scheduled while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no status is known,
                    // or the status is the no-track text, so an error message already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText
                                    .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter
                                .format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter
                            .format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the 1000 ms polling chain that progressUpdater continues itself
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only while this playlist plays; the elapsed label
                // follows the thumb even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles the player's local broadcasts. Everything is ignored unless the service plays this
     * screen's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.rennelor.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateStr = intent.getStringExtra("com.rennelor.extra.STATE");
                // The state extra must hold a PlaybackState constant name, since valueOf is
                // applied to it.
                switch (PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it already shows the no-track text,
                        // which stays in place.
                        if (statusText != null &&
                                !statusText
                                        .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The controls switch to the playing layout as soon as preparation starts,
                        // before any audio is heard.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position and restarts the polling
                        // chain now that the track is prepared.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Pause shows the play button and starts the blinking time; any of the
                        // other states stops the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rennelor.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // Position in the same units the seek bar uses; a missing extra counts as 0.
                    int elapsed = intent.getIntExtra(
                            "com.rennelor.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(elapsed);
                    setCurrentTime(TimeFormatter.format(elapsed));
                }
            } else if ("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.rennelor.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. While stopped, any other text is blanked
                // unless the title already shows the no-track label, the same rule the Stopped
                // branch applies.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null
                        && !statusText
                        .equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.rennelor.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.rennelor.broadcast.ERROR"
                    .equals(action)) {
                // An error message, when present, takes over the title line.
                String text = intent.getStringExtra("com.rennelor.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelor.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennelor.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * position when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service is left alone when it is missing or no new playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares against the playlist field; both receiver callers set the field to
                // newPlaylist first, so this asks whether the service already holds an identical
                // list.
                boolean matchingPlaylist = servicePlaylist
                        .isIdenticalTo(playlist);
                if (!matchingPlaylist) {
                    // A service busy with an unrelated playlist is not touched at all; the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the track the
                    // service is actually playing. Otherwise that track is searched for in the new
                    // list, first as an item and then by URI. Example: index 3 holds a different
                    // item, the playing track is found at 5, so the new list's current index
                    // becomes 5; if it is not found, -1 fails isValidIndex and the index is left
                    // as it was.
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if (playingTrack == -1
                            || !AudioItem
                            .isSameTrack(servicePlaylist
                                            .getItem(playingTrack),
                                    audioService.getCurrentItem())) {
                        playingTrack = -1;
                        AudioItem currentTrack = audioService
                                .getCurrentItem();
                        if (currentTrack != null) {
                            playingTrack = newPlaylist
                                    .indexOf(currentTrack);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist
                                        .indexOfUri(currentTrack.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // The new list takes over the service's playback state so both report the same
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reacts to the playlist manager's replies. Loaded and expanded playlists replace the playlist
     * field, take the saved shuffle and repeat modes, are handed to the player and redrawn. A
     * failed load triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist: true when the service holds no playlist or an equivalent one.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist)));
                // Modes are read before the field changes because getRepeatMode and getShuffleMode
                // may fall back to the playlist field.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio595600_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back. The expansion branch does not save, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    // A service that had no playlist, or this screen's old one, is pointed at the
                    // fresh instance even when syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist)));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio595600_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops the animation whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennelor.Audio595600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.rennelor.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint. SEQUENTIAL resets the shuffle
     * drawable with the inactive tint. Any other mode gets the same look and returns early.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The screen's list is reshuffled when shuffle is turned on. The service's list is shuffled
     * separately only when it does not share its order with the screen's list, so one shared
     * instance is not shuffled twice. The mode is saved under "PLAYLIST_MODE", and a toast appears
     * only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null
                    || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ in
     * tint. Any other value gets the repeat icon with the inactive tint and returns early.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    color = activeColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    color = inactiveColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the screen's playlist, updates the indicator, saves the
     * mode under "REPEAT_MODE" and shows the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; backing
     * out or tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String promptText,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(promptText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Passing true asks for the playing layout, which is granted only while this playlist plays.
     * When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean updatePause) {
        boolean playing = updatePause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null stream URI that differs from the last one whose status fetch failed. A
     * null URI gives false, so its status is never fetched.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Records the pending action, then asks the user before opening the system write-settings page
     * for the app package with request code 50. onActivityResult checks the permission again and
     * continues with the storage-permission step; Cancel or backing out clears the pending state.
     */
    private void requestWriteSettingsThenApply(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingItemIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.rennelor"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Empty and null messages are ignored; the Toast is created once with empty text and reused
     * for later messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means "derive from the theme": the active colour becomes the text colour of
     * the toolbar theme, and it keeps its previous value if that theme attribute is missing. The
     * inactive colour is derived from the active one, or equals it without that theme. The shuffle
     * and repeat indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int themeSwatch) {
        if (themeSwatch == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeColor = themeSwatch;
            }
        } else {
            activeColor = themeSwatch;
        }
        int inactiveAlpha = activeColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveAlpha = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }
        inactiveColor = inactiveAlpha;
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a cell radio for ringtones only. Only then does SetRingtoneService receive the
     * item, the playlist folder and the type. Each failed check ends with a long toast; results
     * arrive later as broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeLabel accepts only the three RingtoneManager types; every
                        // caller passes one of them.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellRadio()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.rennelor.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.rennelor.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.rennelor.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the view lazily and does nothing when the layout has no such view.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The current index is set first, and the item is read from the adapter, which holds the same
     * playlist after refreshAdapter. Nothing is sent when the adapter has no item at that index or
     * the service is not yet connected. Otherwise the service gets the playlist and a play intent
     * with TRACK_INDEX; without a binding, the same intent is also bound, and playerConnection
     * refreshes the controls when it connects.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumeRequested(false);
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio595600.this,
                        audioService.getClass());
                serviceIntent
                        .putExtra(
                                "com.rennelor.extra.TRACK_INDEX",
                                index);
                startService(serviceIntent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Finds the view lazily; the blink timer and stopTitleBlink use the cached view as well.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons and the saved state
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers an empty playlist with the fixed id and the current modes as the manager's current
     * playlist, then asks the manager to expand it from the four track arrays and save the result
     * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or as ERROR with a status. The
     * refresh animation runs until one of these replies stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.rennelor.Audio595600.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio595600_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio595600/playlist_6";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio595600_PlaylistManager
                .setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra(
                "com.rennelor.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595600_track_files);
        expandIntent.putExtra(
                "com.rennelor.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595600_track_titles);
        expandIntent
                .putExtra(
                        "com.rennelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio595600_track_descriptions);
        expandIntent.putExtra(
                "com.rennelor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595600_track_types);
        expandIntent
                .putExtra(
                        "com.rennelor.PlaylistManager.extra.FILENAME",
                        "Audio595600_playlist.json");
        expandIntent
                .putExtra(
                        "com.rennelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so that is set to this screen's playlist
     * before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.rennelor.Audio595600.PlaylistManager.action.SAVE", null,
                Audio595600.this,
                Audio595600_PlaylistManager.class);
        saveIntent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME",
                "Audio595600_playlist.json");
        Audio595600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing while the time view has not been looked up yet; otherwise stops the timer and
     * leaves the time visible.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second, moving the bar and the label. The chain ends when the
     * service stops playing or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter
                                .format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*******************************
     * OnClickListener overrides
     *******************************/

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands over the screen's playlist and starts its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent
                            .putExtra(
                                    "com.rennelor.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent
                            .putExtra(
                                    "com.rennelor.extra.PLAYER_TYPE",
                                    0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio595600");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent to the service whichever playlist it is playing.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the list's current index moves and the rows are redrawn, with no
                // sound.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    // Same rule as previous, advancing as a manual step when this list is not
                    // playing.
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, using the saved mode as the current one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // each with its own toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**************************************
     * ItemClickListener implementation
     **************************************/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView gives for a detached row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio595600");
    }

    /**************************************
     * ContextMenuListener implementation
     **************************************/

    @Override
    public final void populateContextMenu(ContextMenu menu,
                                          int position) {
        // The group id carries the action and the item id carries the row, which
        // onContextItemSelected reads back; "Share" on row 4 becomes group 4 with id 4. Nothing is
        // added for a position outside the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the enabled flag and a voice radio.
            if (ringtoneEnabled && hasCellRadio()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries, each offered where onContextItemSelected acts on it.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play is always offered; pause and stop only for the row that is current in the list
            // the service is playing.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart appears for the current row, or for any row while the cache service is
            // bound.
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /*******************************
     * AndromoActivity overrides
     *******************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings page. When the permission now holds and
        // an action is pending, the flow continues to the storage-permission step; otherwise the
        // pending state is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    applyWithStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that populateContextMenu stored; -1 goes straight to the
        // base class.
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each of the three sound actions first needs write-settings permission, then
                    // storage permission, and ends in setRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, menuIndex);
                        } else {
                            requestWriteSettingsThenApply(
                                    1,
                                    menuIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, menuIndex);
                        } else {
                            requestWriteSettingsThenApply(
                                    2,
                                    menuIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, menuIndex);
                        } else {
                            requestWriteSettingsThenApply(
                                    3,
                                    menuIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares describeItem's text, or "listening to" plus the app name when that
                    // text is empty; no chooser is shown when the item or the playlist is missing.
                    if (shareEnabled) {
                        String promptText;
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist
                                    .getItem(menuIndex);
                            if (selectedItem != null) {
                                promptText = describeItem(selectedItem);
                                if (promptText.length() == 0) {
                                    promptText = getString(
                                            R.string.listening_to,
                                            NameFormatter.getName(this,
                                                    appNameId));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        promptText);
                            } else {
                                intent = null;
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-and-play hands the cache service a PendingIntent that later starts
                // AudioService playing this row. That intent carries the playlist id, the manager
                // prefix, the title and a nested PendingIntent that can reload the playlist file.
                // Both PendingIntents take fresh request codes from IdGenerator, so separate
                // downloads get separate PendingIntents rather than sharing one.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist
                                .getItem(menuIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent autoPlayIntent = new Intent(
                                        "com.rennelor.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                autoPlayIntent
                                        .putExtra(
                                                "com.rennelor.extra.TRACK_INDEX",
                                                menuIndex);
                                autoPlayIntent
                                        .putExtra(
                                                "com.rennelor.extra.PLAYER_TYPE",
                                                0);
                                if (currentPlaylist != null) {
                                    autoPlayIntent
                                            .putExtra(
                                                    "com.rennelor.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                }
                                autoPlayIntent
                                        .putExtra(
                                                "com.rennelor.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio595600_PlaylistManager
                                                        .getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent
                                            .putExtra(
                                                    "com.rennelor.extra.TITLE",
                                                    title);
                                }
                                Intent loadIntent = Audio595600_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio595600_playlist.json");
                                autoPlayIntent
                                        .putExtra(
                                                "com.rennelor.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(
                                                        this,
                                                        IdGenerator.next(),
                                                        loadIntent, 0));
                                PendingIntent resultParam = PendingIntent
                                        .getService(
                                                this,
                                                requestCode,
                                                autoPlayIntent, 0);

                                if (resultParam != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService
                                                .download(selectedItem.uri,
                                                        false, true,
                                                        resultParam);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.rennelor.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent
                                                .putExtra(
                                                        "com.rennelor.extra.FROM_URI",
                                                        selectedItem.uri);
                                        cacheIntent
                                                .putExtra(
                                                        "com.rennelor.extra.AUTOPLAY",
                                                        true);
                                        cacheIntent
                                                .putExtra(
                                                        "com.rennelor.extra.AUTOPLAY_INTENT",
                                                        resultParam);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio595600");
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download: queued without playback, either through the bound service or a
                // DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
                // downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist
                                .getItem(menuIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .queueDownload(selectedItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.rennelor.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent
                                            .putExtra(
                                                    "com.rennelor.extra.FROM_URI",
                                                    selectedItem.uri);
                                    serviceIntent
                                            .putExtra(
                                                    "com.rennelor.extra.AUTOPLAY",
                                                    false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist
                                .getItem(menuIndex);
                        if (selectedItem != null) {
                            audioCacheService
                                    .cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio595600");
                    break;
                // Pause and stop check again that the row is the current one of the playing list,
                // because playback may have moved on since the menu opened.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuIndex)) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio595600.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuIndex)) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio595600.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // For the current row, restart seeks to 0 and, when the cache service is bound,
                // sets the row's priority to 0. Any other row only gets priority 0 and only with
                // the cache service. Rows are redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistReset = false;
                        if (playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuIndex)) {
                            playlistReset = true;
                            audioService.playerType = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(menuIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                playlistReset = true;
                                audioCacheService.setItemPriority(playlist.getItemUri(menuIndex), 0);
                            }
                        }
                        if (playlistReset) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist
                                .getItem(menuIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.rennelor.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent
                                        .putExtra(
                                                "com.rennelor.extra.FROM_URI",
                                                selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Stores the item and shows dialog 3; its onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist
                                .getItem(menuIndex);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every handled group returns true, even
                    // when its action did nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595600_activity_title);
    }

    @Override
    public void onCreate(Bundle sis) {
        // The base onCreate runs first, since the views looked up below come from the content
        // layout.
        super.onCreate(sis);
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Audio595600_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View root = musicControls.inflate();
            if (root == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton randomButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (randomButton != null) {
            randomButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
// Use this setting to improve performance if you know that changes
// in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
// Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the sentinel for "not read yet", so the name id is fetched only once per instance.
        if (appNameId == -1) {
            appNameId = NameFormatter.getNameId(this);
        }
        // The local flag is also true when a fetch was pending, so the playlist load below uses a
        // max age of 0.
        boolean showingTrackInfo = false;
        if (sis != null) {
            showingTrackInfo = sis.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = sis.getString("LastBad7Html");
            trackInfoItem = sis.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = sis.getString("TrackInfoTitle");
            trackInfoAlbum = sis.getString("TrackInfoAlbum");
            trackInfoArtist = sis.getString("TrackInfoArtist");
            trackInfoYear = sis.getString("TrackInfoYear");
            trackInfoShoutcast = sis.getString("TrackInfoShoutcast");
            trackInfoDescription = sis.getString("TrackInfoDescription");
            trackInfoScrollY = sis.getInt("TrackInfoScrollY",
                    0);
            statusText = sis.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = sis
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = sis.getBoolean("NeedRefreshAction");
            playlistExpandable = sis.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start reads the auto-play extra; a recreated activity already played it.
        Intent intent = getIntent();
        if (intent != null && sis == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // While the manager is idle, an expandable playlist is requested from it (max age 0 when
        // restoring track info, one day otherwise), and any other playlist is built from the
        // resource arrays at once and shown.
        if (!Audio595600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio595600_track_types,
                    R.array.Audio595600_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio595600/playlist_6";
                PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio595600_track_files,
                        R.array.Audio595600_track_titles,
                        R.array.Audio595600_track_descriptions,
                        R.array.Audio595600_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                Playlist newPlaylist = resourceBuilder.build();
                playlist = newPlaylist;
                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start because a
            // recreated screen restored it; an expansion in progress shows the refresh animation.
            if (sis == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio595600_track_types,
                        R.array.Audio595600_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio595600_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display currentVDisplay = wm.getDefaultDisplay();
        if (currentVDisplay != null) {
            lastRotation = currentVDisplay.getRotation();
        }
        // Initial colours come from the theme; onToolbarSwatchReady may repaint them once a swatch
        // is known.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog; cancelling it stops a running fetch and removes the dialog,
     * so the next showDialog(3) runs onCreateDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows R.string.track_has_no_title.
                        text.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView
                            .findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Scrolling is posted so it runs after layout; scrolling earlier
                                // would be clamped while the content has no height.
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch a status page unless their URI is the last one that
                    // failed, in which case the dialog opens at once with empty status.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            trackInfoTask = new HtmlFetchTask(
                                    new HtmlFetchTask.HtmlFetchCallbackListener() {
                                        // The item is captured in the listener because the field
                                        // may be cleared or replaced before the fetch completes.
                                        private AudioItem localItem = item;

                                        @Override
                                        public boolean onHtmlFetchCompleted(ShoutcastInfo info) {
                                            // A stream that gave no status is recorded as the
                                            // new failure, so its status is not fetched again.
                                            if (info == null || info == ShoutcastInfo.empty()) {
                                                lastBadHtml = localItem.uri;
                                            }
                                            showTrackInfo(localItem, info);
                                            return true;
                                        }

                                    });
                            ((HtmlFetchTask) trackInfoTask)
                                    .execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        PlaylistTrackInfoTaskCompletedListener listener =
                                new PlaylistTrackInfoTaskCompletedListener(
                                        this, item);
                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set: folder "music" and URI "a.mp3" open "music/a.mp3".
                        boolean local = item.isAsset();
                        if (local) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets()
                                        .openFd(uri);
                                ((AssetInfoTask) trackInfoTask)
                                        .execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fetch state is
                                // dropped and a toast names the track.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        private AudioItem localItem = item;

                                        @Override
                                        public final void run() {
                                            Toast.makeText(
                                                            Audio595600.this,
                                                            getString(
                                                                    R.string.error_getting_track_info,
                                                                    localItem.title),
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read by
                            // LocalTrackInfoTask from their URI.
                            trackInfoTask = new LocalTrackInfoTask(listener);
                            ((LocalTrackInfoTask) trackInfoTask)
                                    .execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so only a generic error toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(
                                                Audio595600.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action type that applyWithStoragePermission used. A grant calls
        // setRingtone with the saved row; a denial, or an empty result array from an interrupted
        // request, does nothing. The pending state is cleared in every case, including codes
        // handled by the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED one is reloaded if older than one day.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus savedStatus = Audio595600_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (savedStatus == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts only when neither bound nor already binding, so repeated starts do not
        // stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.rennelor.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, keeping registration balanced.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.rennelor.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rennelor.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rennelor.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rennelor.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennelor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennelor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennelor.Audio595600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Shows the reset state at once; playerConnection refreshes again once the service
        // connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved as its item, so a recreated screen knows a fetch was in
        // progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon, or removed when hidden.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needed; a refresh asked for before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptions != null) {
            SubMenu optionsMenu = shuffleOptions.getSubMenu();
            if (optionsMenu != null) {
                int shuffleViewId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem targetView = optionsMenu.findItem(shuffleViewId);
                if (targetView != null) {
                    targetView.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int viewId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        viewId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        viewId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        viewId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem targetView = repeatMenu.findItem(viewId);
                if (targetView != null) {
                    targetView.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shuffle choices report false so the base class still sees them; the repeat choices
            // apply only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String promptText;
                // With a prepared track, the text is "listening to" plus the now-playing text
                // (unless that is the no-track label), followed by a shareable URI. Without one it
                // falls back to describeItem for the playlist's current item, and finally to the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    promptText = "";
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        promptText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (promptText.length() > 0) {
                            promptText += " ";
                        }
                        promptText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    promptText = describeItem(currentItem);
                } else {
                    promptText = "";
                }
                if (promptText.length() == 0) {
                    promptText = getString(
                            R.string.listening_to,
                            NameFormatter.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, promptText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshAdapter returns to it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio595600");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row each time the screen leaves the foreground.
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so it does not collide with a running job.
        if (playlistExpandable
                && !Audio595600_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The reconciliation task reads the services being unbound below, so it is cancelled
        // first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending or disconnected binding is released too.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each binding and receiver set up in onStart is released here so the next onStart can set
        // it up again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; clearing seekBar also
        // ends the progress polling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // playerConnection starts it again when the screen returns paused.
        stopTitleBlink();
    }

    @Override
    public void onDestroy() {
        // A fetch still running would report to a destroyed screen, so it is cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the base class signals a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeSwatch) {
        // A swatch of -1 leaves the controls background unchanged; the theme swatch is passed on,
        // with -1 meaning derive the colours from the theme.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeSwatch);
    }

    /*
      CacheSyncTask
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Reconciles the cache service's records with files on disk and with the player on a
         * background thread, reading the playlist and both services through this reference. It
         * returns true when any record changed, and onPostExecute then redraws the rows.
         */
        Audio595600 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean itemUpdated = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // With caching disabled no file is checked, so every downloaded record counts as
                // missing.
                boolean retainCache = (ConnectionPrefs
                        .isCacheEnabled());
                boolean precache = (ConnectionPrefs.isDownloadAllowed());
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item
                    // and compared against each row.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    itemUpdated = false;
                    // The loop checks isCancelled on every row, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(itemUri);
                                // A record flagged as downloaded whose file is missing loses the
                                // flag. A record in DOWNLOADED state goes back to NONE without its
                                // file, and gains the flag when the file exists.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (retainCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName
                                            .length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                            .exists());
                                    if (!fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(itemUri, false);
                                        itemUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (retainCache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName
                                                .length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                .exists());
                                        if (!fileExists) {
                                            activity.audioCacheService
                                                    .setItemState(
                                                            itemUri,
                                                            CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemFlag(itemUri, true);
                                        }
                                        itemUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With pre-caching allowed, QUEUED records of downloadable
                                // non-live items are queued again. Otherwise a record still marked
                                // PLAYING or STREAMING for a row that is not current becomes
                                // STOPPED.
                                if (precache
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist
                                                || !isCurrentItem) {
                                            activity.audioCacheService
                                                    .setItemState(
                                                            itemUri,
                                                            CacheItem.CacheState.STOPPED);
                                            itemUpdated = true;
                                        }
                                    }
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped without counting a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemState(
                                                        itemUri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(
                                                        itemUri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemState(itemUri,
                                                    CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                itemUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; continue skips rows whose record
                    // already matches the disk.
                    int count = activity.playlist.size();
                    itemUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (retainCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName
                                            .length() > 0 && new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                            .exists());
                                    if (!fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (retainCache
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName
                                                .length() > 0 && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                .exists());
                                        if (!fileExists) {
                                            activity.audioCacheService
                                                    .setItemState(
                                                            itemUri,
                                                            CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemFlag(itemUri, true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                itemUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
