/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is built straight from resource arrays, or loaded and expanded by the
 * Audio595831_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver replaces the activity's playlist, hands it to the player
 * and redraws the list. Playback progress reaches the screen through AudioServiceReceiver
 * broadcasts and a one-second progressUpdater runnable. onStart binds both services and registers
 * three receivers, and onStop undoes all of it, so broadcasts reach the activity only while it is
 * started. The context menu's group ids route rows to ringtone setting, sharing, track info
 * dialogs, cache downloads and playback commands.
 */
package com.rennelor;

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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist screen, acting as its own click, row click and row context-menu
 * listener for the controls and the playlist adapter.
 */
public class Audio595831 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Resource id of the app name, used when share text falls back to the app's name; resolved
     * once in onCreate.
     */
    int appNameId = -1;

    /**
     * Primary swatch color given by the toolbar callback; it is also painted behind the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; most playback paths
     * check it for null first, because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected; playTrackAt reads it to decide
     * whether to bind again or just refresh the UI.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks that bindService was called for the audio service even if no connection has arrived
     * yet, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBindRequested = false;

    /**
     * Bound cache service; null until cacheServiceConnection connects, in which case download
     * actions fall back to sending intents to the service instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * A non-null receiver field means it is registered with the local broadcast manager; onStop
     * unregisters it and sets it to null so the next onStart registers a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that brings cache records in line with the files on storage and with what
     * the player is doing right now. It returns true when it changed at least one record, and
     * onPostExecute then redraws the list. The activity reference is set by the cache connection
     * before execute().
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio595831 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean externalStorageAvailable = ConnectionPrefs.isStorageReady();
                boolean downloadAllowed = ConnectionPrefs.isDownloadAllowed();
                // With the player bound, playback states are reconciled as well; the else branch
                // below repeats only the file checks.
                if (activity.audioService != null) {
                    // "included" tells whether the player is on this same playlist; when it is
                    // not, the current item is AudioItem.empty() and isCurrentItem is also guarded
                    // by "included" where it matters.
                    boolean included = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = included ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the loop early, and onPostExecute then ignores the result.
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String itemUri = item.uri;
                                boolean isCurrentItem = item.matches(currentItem);
                                if (activity.cacheService.hasItem(itemUri)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                    // A record flagged as downloaded keeps the flag only if its
                                    // file name is non-empty and the file exists; when storage is
                                    // not ready, filePresent stays false and the flag is cleared.
                                    // For example, with storage unmounted, every flagged track in
                                    // the list loses its flag in one pass.
                                    if (cacheItem.downloaded) {
                                        boolean filePresent = false;
                                        if (externalStorageAvailable) {
                                            filePresent = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (!filePresent) {
                                            activity.cacheService.setItemFlag(itemUri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filePresent = false;
                                        if (externalStorageAvailable) {
                                            filePresent = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (filePresent) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    // The state is read from the record fetched above, before the
                                    // flag or state updates just made.
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued downloads are handed to the cache again only when
                                    // downloads are allowed by the connection settings and the
                                    // track is downloadable and not a live stream.
                                    if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!included || !isCurrentItem) {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's record is written from the player's live
                                // state: STREAMING or PLAYING while it plays, PAUSED while paused.
                                // A stopped player leaves the record as it is.
                                if (included && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // No player bound: only the downloaded-flag and file checks run, with the same
                    // rules as above.
                    changed = false;
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String itemUri = item.uri;
                                if (activity.cacheService.hasItem(itemUri)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                    if (cacheItem.downloaded) {
                                        boolean filePresent = false;
                                        if (externalStorageAvailable) {
                                            filePresent = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (!filePresent) {
                                            activity.cacheService.setItemFlag(itemUri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filePresent = false;
                                        if (externalStorageAvailable) {
                                            filePresent = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (filePresent) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; the adapter is redrawn only if the pass was not cancelled and
            // changed at least one record.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * One sync task per cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be shown; saved across recreation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; they are set by the fetch callbacks or
     * showTrackInfo and saved in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; the progress dialog reads it in onPrepareDialog, and a
     * non-null value in saved state makes onCreate treat the screen as busy.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose HTML fetch returned no info; isNewBadHtml compares against
     * it so that stream is not fetched again. It is volatile because it is written from a fetch
     * callback.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * When set, the next refreshPlaylistView or audio service connection starts track 0.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean isRetained;
    /**
     * Last text put into the track title view, kept even when the view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The refresh action's menu item; null until the options menu is created or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * pendingRequestCode and pendingItemIndex carry the sound type (1 ringtone, 2 notification, 3
     * alarm) and the row across permission and settings round trips; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private CacheRequest pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player type read from podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for active controls; applyToolbarColors replaces it with the swatch or theme text
     * color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when off; derived from activeColor in applyToolbarColors.
     */
    private int inactiveColor = 0xdfffffff;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAsAction = true;

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Visibility phase toggled by the blinker on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is built on the main thread, so posted runnables run on that
     * thread; dialog and fetch callbacks use it to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private int autoPlayTrackIndex = -1;

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 means the swatch has none, so the controls keep their background; the
     * dark color goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio595831_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and the playlist, then restores dialog and menu state; the services are bound
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the track info dialog or an info fetch is being restored, which makes
        // the playlist load below pass a maximum age of 0 instead of one day.
        boolean autoPlaying = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio595831_activity_title);

        // The controls are inflated into the ViewStub; with NO_ID as the inflated id, the inflated
        // layout keeps its own ids, which the findViewById calls below and applyToolbarColors look
        // up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);

            View stubView = musicControls.inflate();
            if (stubView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up lazily, here and again in
        // updatePlayPauseButtons, whenever the field is still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed present, since its calls below are made without a null
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app's name id as unset until it is read.
        if (appNameId == -1) {
            appNameId = NameFormatter.getNameId(this);
        }

        // Every key read here is written under the same name in onSaveInstanceState; a key renamed
        // on one side only would silently restore defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoPlaying = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoPlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again straight away; setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null && savedInstanceState == null) {
            // -1 means the intent asks for no track; refreshPlaylistView or the service connection
            // consumes the index once. A recreated activity has already consumed it.
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlaylistRefresh = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
        // file, and a fixed one is built from the resource arrays directly. When the manager is
        // already busy, its result will come as a broadcast, so only the flags are set up and
        // progress shown.
        if (!Audio595831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio595831_track_types,
                    R.array.Audio595831_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example, a fresh launch passes DateUtils.DAY_IN_MILLIS, while a restore that
                // shows track info or a pending fetch passes 0.
                loadPlaylist(!showingTrackInfo && !autoPlaying ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the playlist built in expandPlaylist.
                builder.id = "Audio595831/playlist_7";
                builder = builder.fromResources(this,
                        R.array.Audio595831_track_files,
                        R.array.Audio595831_track_titles,
                        R.array.Audio595831_track_descriptions,
                        R.array.Audio595831_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flag comes from saved state; only a first start
            // computes it here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio595831_track_types,
                        R.array.Audio595831_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio595831_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // The current rotation is stored so later rotations can be compared against it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Themed colors are applied now; onToolbarSwatchReady applies the swatch colors later.
        applyToolbarColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved so restoreListPosition can return to it after the playlist
        // is shown again.
        saveListPosition();

        isRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist: an EXPANDED status
     * triggers a new expansion, and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio595831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when already bound or already requested; the START intent with player
        // type 0 is the one the service receives on binding.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.rennelor.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager and so receive only this app's
        // broadcasts, and only between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelor.broadcast.STATE_CHANGED");
            filter.addAction("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennelor.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennelor.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennelor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennelor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennelor.Audio595831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the player connects this shows the idle state; onServiceConnected calls it again
        // once the service is known.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it,
        // since an expansion saves its own result.
        if (playlistIsExpandable && !Audio595831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled before the services go away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is done only when a bind was requested, since unbindService throws for a
        // connection that is not bound. A pending or disconnected binding is released too.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped so they are looked up again;
        // progressUpdater stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        // The service connection starts it again when the screen returns paused.
        stopBlinking();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        isRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog, fetch, title and menu state under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a missing key restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is shown;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the playlist menu, pins the share action to the toolbar, and keeps the refresh
     * action only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Progress requested before the menu existed is started here, now that the refresh item
        // can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens. For example, RepeatMode.ONE_TRACK checks repeat_mode_single, and OFF keeps the
     * default repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending fetch is cancelled and the player reference dropped before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; entries not marked handled are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act and count as handled only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio595831");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is built from the player when it has a prepared track: the "listening
                // to" phrase with the now-playing text, plus the item's URI when it can be shared.
                // Otherwise it comes from the playlist's current item, and finally from the app's
                // name. For example, now-playing "Song" with a shareable URI U gives the phrase
                // for "Song" followed by " U".
                String currentText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    currentText = buildNowPlayingText(playlistItem);
                }
                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, NameFormatter.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Routes the control bar buttons; each action needs a bound player, except prev and next,
     * which move the local selection when the player is on another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the player and starts at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.rennelor.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio595831");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, prev and next go to the service; otherwise
                // only the selection in the list moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Builds the row context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, and each sound entry
            // also depends on its enable flag.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
            // The cache and playback entries, each offered where onContextItemSelected acts on it.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
                menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, ContextMenu.NONE, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row that is current in the playlist the
            // player is using.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null && (current || cacheService != null)) {
                menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_restart);
            }
            if (item != null) {
                menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * A negative position is ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio595831");
    }

    /**
     * Dispatches on the group id set in populateContextMenu, with the item id as the row; an item
     * id of -1 is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When system settings can
            // be written, the storage permission step follows; otherwise the settings screen is
            // requested first and onActivityResult continues the same request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Sharing a row builds text with buildNowPlayingText, falls back to the app's
                // name, and shows a toast when the playlist or item is missing.
                Intent shareIntent = null;
                if (shareEnabled) {
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, NameFormatter.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Track info: the item is stored in pendingItem and the progress dialog shown;
            // onPrepareDialog starts the fetch from there.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for the audio service is built with the row index,
            // player type, playlist id, manager action prefix, title and a PendingIntent that
            // reloads the saved playlist. It is wrapped in a PendingIntent that the cache service
            // fires after the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Request codes come from IdGenerator so separate downloads get separate
                        // PendingIntents rather than one being reused for an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.rennelor.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra("com.rennelor.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            serviceIntent.putExtra("com.rennelor.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        serviceIntent.putExtra("com.rennelor.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio595831_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.rennelor.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Audio595831_PlaylistManager.createLoadIntent(this,
                                "Audio595831_playlist.json");
                        serviceIntent.putExtra("com.rennelor.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.rennelor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennelor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennelor.extra.AUTOPLAY", true);
                                intent.putExtra("com.rennelor.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio595831");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent with
            // autoplay false when it is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.rennelor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennelor.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.rennelor.extra.AUTOPLAY", false);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the row, like a plain row click.
            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio595831");
                break;
            // Pause and stop act only when the row is current in the player's playlist, and clear
            // the resume request first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentItem) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentItem) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart rewinds the current track to 0 and sets the row's cache priority to 0; for
            // another row, only the priority changes. The rows are redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean currentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean rewound = false;
                    if (currentItem) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getItemUri(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getItemUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file, directly on the bound cache service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.rennelor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennelor.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, since onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for pendingItem each
     * time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, line and text are shown only when its value is non-empty,
            // and hidden otherwise; an empty title shows a "no title" string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text is laid out,
                        // returning to the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI matches lastBadHtml skips the HTML fetch and shows basic
                // info. Otherwise the fetch runs, and a null result stores the URI so the next
                // request for it skips the fetch.
                if (item.type.isLiveStream()) {
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingItem = item;
                        HtmlFetchTask.HtmlFetchCallbackListener listener = new HtmlFetchTask.HtmlFetchCallbackListener() {
                            @Override
                            public boolean onHtmlFetchCompleted(ShoutcastInfo info) {
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                                return true;
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.TrackInfoCallbackListener listener = new TrackInfoTask.TrackInfoCallbackListener() {
                        @Override
                        public boolean onTrackInfoCompleted(TrackInfoData data) {
                            // Missing tag values become null here, then empty strings below; an
                            // empty title falls back to the playlist item's title.
                            final String title = data != null ? data.title : null, artist = data != null ? data.artist : null,
                                    album = data != null ? data.album : null, year = data != null ? data.year : null;
                            pendingTask = null;

                            pendingItem = null;

                            if (handler != null) {
                                // The results are applied on the main thread, where the progress
                                // dialog is swapped for the info dialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist != null && artist.length() > 0 ? artist : "";
                                        trackInfoAlbum = album != null && album.length() > 0 ? album : "";
                                        trackInfoYear = year != null && year.length() > 0 ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                            return true;
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets, at
                    // the playlist folder joined with the URI. For example, folder "music" and URI
                    // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            String folder = playlist.folder;
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read by URI with LocalTrackInfoTask.
                        LocalTrackInfoTask infoTask = new LocalTrackInfoTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio595831.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If settings
        // are now writable, the saved request continues; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission request codes are the sound types 1 to 3, so a granted result applies that
     * sound to the saved row. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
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
     * Updates the controls from player broadcasts; broadcasts are ignored while the player is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.rennelor.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.rennelor.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the title shows the now-playing text, pause is shown and
                    // the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole playback UI, which also schedules
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time and shows play; the title is cleared
                    // unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after any state change so their play markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rennelor.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; the position defaults to
                // 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.rennelor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.rennelor.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the "no track" string; while the player is
                // stopped, other text is blanked instead of showing stale text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.rennelor.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rennelor.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rennelor.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
     * is handed to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the player used the old playlist, or none, is computed before the field
                // is replaced, so the comparison is made against the list the screen showed until
                // now.
                boolean serviceUsesCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The user's repeat and shuffle modes are carried over onto the newly loaded
                // playlist.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio595831_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back to the file; the expanded case below is not,
                    // since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceUsesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // If the player is paused on this playlist, the time display starts blinking
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio595831_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Expansion ended, so the refresh progress stops.
                stopRefreshProgress();
            } else if ("com.rennelor.Audio595831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennelor.Audio595831.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING stops the refresh progress here.
                String statusString = intent.getStringExtra("com.rennelor.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the player's list is not the identical object and is not the same playlist
                // as the loaded one, the player is left untouched. For the same playlist, the
                // player's index is kept if it still points at the playing item; otherwise the
                // loaded list is searched by item, then by URI. For example, player index 4 no
                // longer matching its item, with that item found at 2 in the loaded list, makes 2
                // the current index.
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int serviceListIndex = serviceList.getCurrentIndex();
                    if (serviceListIndex == -1 ||
                            !AudioItem.isSameTrack(serviceList.getItem(serviceListIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceListIndex = loadedPlaylist.indexOf(currentItem);
                            if (serviceListIndex == -1) {
                                serviceListIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceListIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceListIndex);
                    }
                }
                // The player's playback state is copied onto the playlist, which saveListPosition
                // later stores.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String prefName = "com.rennelor.AudioActivity";
        return getSharedPreferences(prefName, MODE_PRIVATE);
    }

    /**
     * The saved mode wins; getSavedShuffleMode returns a value whenever preferences exist, so the
     * playlist, player and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name must match a ShuffleMode constant for valueOf
     * to succeed.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Same order as getShuffleMode: saved mode first, then playlist, player, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the player's playlist, updates the
     * indicator, stores it and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String response) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is shuffled separately only when it does not hold the same
                // items as the screen's list.
                boolean toShuffle = false;
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameItems(playlist)) {
                        toShuffle = true;
                    }
                } else {
                    toShuffle = true;
                }
                if (toShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (response != null && response.length() > 0) {
            showToast(response);
        }
    }

    /**
     * Applies the repeat mode to the player and the playlist, updates the indicator, stores the
     * mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String response) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (response != null && response.length() > 0) {
            showToast(response);
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startingIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startingIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1 becomes 0) with the playlist's player state and
     * current index in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the player and a playlist exist and the player uses this same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, hands this playlist to the player and sends a PLAY intent with the row
     * index; the item is taken from the adapter, so an invalid row sends nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.rennelor.extra.TRACK_INDEX", position);
            startService(playIntent);

            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // If the player is not bound yet, it is bound with the same PLAY intent and the UI
            // refreshes on connection; otherwise it refreshes now.
            if (!audioServiceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text before touching the view, so it can be saved even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with the same id and current modes is set as the manager's current one, and the
     * intent names the arrays, the JSON file and a save after expanding; the result arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.rennelor.Audio595831.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio595831_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio595831/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio595831_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio595831_track_files);
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio595831_track_titles);
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio595831_track_descriptions);
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio595831_track_types);
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME",
                "Audio595831_playlist.json");
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);

        startRefreshProgress();
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.rennelor.Audio595831.PlaylistManager.action.LOAD",
                null,
                this,
                Audio595831_PlaylistManager.class);
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME",
                "Audio595831_playlist.json");
        // The manager decides whether the saved file is fresh enough using this age in
        // milliseconds. onCreate and onRestart pass one day.
        loadIntent.putExtra("com.rennelor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state and, on the main thread, swaps the progress dialog for the info
     * dialog filled from the item and optional station info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Station info is compared by identity with the shared empty instance, which
                    // means "no data". With data, the title becomes the track title, a blank line,
                    // then the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // For example, item title "Radio" with song "Tune" gives "Radio", two line
                        // breaks, then "Tune"; an empty song title leaves "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle() :
                                item.title;
                        // The station block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Station info has no tag fields, so artist, album and year stay empty and
                    // their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Formats an item as title with artist, album and year in parentheses, then its URI when
     * shareable. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)". With
     * no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String format = "";
        if (item != null) {
            String title = item.title != null && item.title.length() > 0 ? item.title : "";
            String artist = item.artist != null && item.artist.length() > 0 ? item.artist : "";
            String album = item.album != null && item.album.length() > 0 ? item.album : "";
            String year = item.year != null && item.year.length() > 0 ? item.year : "";
            if (title.length() > 0) {
                if (artist.length() > 0 || album.length() > 0 || year.length() > 0) {
                    title += " (";
                    if (artist.length() > 0) {
                        title += artist;
                        if (album.length() > 0) {
                            title += ", " + album;
                        }
                        if (year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (album.length() > 0) {
                        title += album;
                        if (year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (year.length() > 0) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                format = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                format = item.uri;
            }
        }

        // An item with nothing to describe gives "", so callers fall back to the app's name.
        return format.length() > 0 ? getString(R.string.listening_to, format) : format;
    }

    /**
     * A null URI counts as not new, so onPrepareDialog shows basic info without fetching.
     */
    private boolean isNewBadHtml(String currentUri) {
        return currentUri != null && (!currentUri.equals(lastBadHtml));
    }

    /**
     * The playlist is handed to the manager as its current one before the SAVE intent starts it,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.rennelor.Audio595831.PlaylistManager.action.SAVE",
                null,
                this,
                Audio595831_PlaylistManager.class);
        saveIntent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME",
                "Audio595831_playlist.json");
        Audio595831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the control tints: the swatch color when given, else the toolbar theme's text color.
     * The inactive color is derived from the active one through the theme, and shuffle and repeat
     * start with the inactive tint until their indicators are updated.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = swatchColor;
            }
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playImageView = (ImageView) findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    /**
     * The pause button replaces play only when the caller reports playing and the player is on
     * this playlist. For example, the player playing another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isResuming) {
        isResuming = isResuming && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isResuming ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isResuming ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE keeps the icon and
     * switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then restores the scroll position.
     * The autoplay index from the intent is then consumed once the player is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio595831);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The track starts when the player is active, or paused on a different playlist; the
            // index is cleared either way, so it is used at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceUsesCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !serviceUsesCurrent)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingPlaylistRefresh) {
                boolean serviceUsesCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !serviceUsesCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay, pendingPlaylistRefresh is left as it is.
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the player when it uses this playlist,
     * and otherwise shows the idle state with "no track".
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or it shows nothing
                    // or "no track", so a shown error or status text survives.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionText = "0:00";
                    // A position of -1 from the player shows 0:00 with the bar at 0; the duration
                    // is handled the same way.
                    if (currentPosition != -1) {
                        currentPositionText = TimeFormatter.format(currentPosition);
                        seekBar.setProgress(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentPositionText);
                    int trackDuration = audioService.getDuration();
                    String durationText = "0:00";
                    if (trackDuration != -1) {
                        durationText = TimeFormatter.format(trackDuration);
                    }
                    setTotalTimeText(durationText);

                    // Progress polling starts only while the player is actually playing;
                    // progressUpdater keeps itself going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks the player only while it uses this playlist, but the time label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs the time view already looked up; the view is then made visible so blinking cannot
     * leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item into its progress view, or, before the menu exists, flags it for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request, then asks for storage write permission when it is missing, showing a
     * rationale dialog first when the platform asks for one. With permission already granted, the
     * sound is set at once and the pending request cleared.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed is the sound type, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions(Audio595831.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio595831.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks storage, playlist, row and track type, then asks SetRingtoneService to set the sound,
     * passing the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundForItem(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on a device without a phone radio; notification
                        // and alarm sounds still can.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rennelor.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.rennelor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rennelor.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and switches on which one was pressed;
     * cancelling goes to the separate cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Treats a device as a phone unless the telephony service reports PHONE_TYPE_NONE; without a
     * TelephonyManager it answers true.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            has = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the result returns with code 50.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennelor"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }


    /**
     * On connection the service is taken from the binder, the UI is refreshed and a paused player
     * resumes blinking. If the player already holds this playlist, the screen adopts the player's
     * instance so both share one object; if the player holds no playlist, it is given this one.
     * Then a pending autoplay or refresh starts its track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A player holding a different, non-empty playlist is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference stays until onDestroy, while
            // the binding is still unbound in onStop because serviceBindRequested remains set.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache switches to its shared data file and merges this playlist's file
     * into it, in that order, before the sync task compares the records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio595831_cache.dat");
            // The cache records are then brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio595831.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Polls the player once a second while it plays, moving the seek bar and time label; it stops
     * rescheduling when playback stops or the seek bar reference is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
