/*
 * Drives a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService, with an AudioCacheService for downloads and a playlist manager service that loads,
 * expands and saves the list. onCreate builds the playlist from resource arrays or starts a load.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * that, so service fields are set only between those calls. The activity and the service can each
 * hold a playlist, and isSameAs decides whether controls go to the service as start intents or
 * only move the local current index. Shuffle and repeat modes are kept in shared preferences and
 * override the playlist's own modes, while track info dialogs, ringtone setting with two
 * permission steps and a background cache sync task complete the screen.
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
 * Audio list and player.
 */
public class Audio596299 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    // Shared preference file name suffix and keys for saving activity status
    private static final String PREF_FILE_SUFFIX = "AudioActivity";
    /**
     * saveListScroll writes the first three keys to the activity's own preferences, not to the
     * getPrefs file; restoreListScroll reads LIST_INDEX_KEY back to scroll the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENTTRACK_KEY = "currentTrack";
    /**
     * These two keys live in the getPrefs file. They hold enum constant names written by
     * setShuffleMode and setRepeatMode and parsed back with valueOf, so the stored text must match
     * a constant exactly.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Default action bar color
    private static final int DEFAULT_ACTION_BAR_COLOR = -1;

    // Default times
    private static final long DEFAULT_STALE_TIME_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * Both limits are one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. The stale time is the age
     * limit onRestart sends when a saved playlist is reloaded. The force-refresh time is sent by
     * onCreate unless a track info dialog was open or being fetched, in which case the limit is 0.
     */
    private static final long FORCE_REFRESH_TIME_MILLISECS = 1000L * 60 * 60 * 24;

    // Request codes to operate on each of the list items
    private static final int TRACK_CONTEXT_MENU_SETRINGTONE = 1;
    /**
     * Each code is used as the group id of a context menu entry, while the item id carries the
     * list position. onContextItemSelected switches on the group id, so all codes in this set must
     * stay distinct, including TRACK_INFO at 6.
     */
    private static final int TRACK_CONTEXT_MENU_SETNOTIFICATION = 2;
    private static final int TRACK_CONTEXT_MENU_SETALARM = 3;
    private static final int TRACK_CONTEXT_MENU_SHARE = 4;
    private static final int TRACK_CONTEXT_MENU_PLAY_CACHED = 11;
    private static final int TRACK_CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD = 14;
    private static final int TRACK_CONTEXT_MENU_PLAY_FROM_URL = 15;
    private static final int TRACK_CONTEXT_MENU_PAUSE = 16;
    private static final int TRACK_CONTEXT_MENU_STOP = 17;
    private static final int TRACK_CONTEXT_MENU_MARK_PLAYED = 18;
    private static final int TRACK_CONTEXT_MENU_DELETE_FILE = 19;
    private static final int TRACK_CONTEXT_MENU_TRACK_INFO = 6;

    // Permissions requests
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    /**
     * Codes for requestPermissions, reused in pendingRequestCode to remember which sound type to
     * set after a grant. REQUEST_PERMISSION_WRITE_SETTINGS is instead the startActivityForResult
     * code for the system write-settings screen, and onActivityResult handles it.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the info
     * dialog or starts the fetch behind the progress dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Saved status text to show when reconnecting to the service, etc
    private String statusText;

    // Posts UI updates to the main thread
    private final Handler handler = new Handler();

    // Track to play once the service and the playlist are ready
    private int autoPlayTrack = -1;

    // Whether to start playing the first track once ready
    private boolean autoPlayFirst;

    // This will never be null after onCreate()
    protected RecyclerView recyclerView;
    /**
     * saveListScroll reads the first fully visible row from this manager, and restoreListScroll
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // The playlist will always be non-null after the playlist load finishes
    private Playlist playlist;

    // Assets playlist information
    private static boolean enabled = true;
    /**
     * Used as the prefix of the preference file name and in the package URI sent to the system
     * write-settings screen.
     */
    private static final String PACKAGE_NAME =
            "com.rennelor";
    /**
     * Prefix of the playlist file name, giving the folder name plus "_playlist.json", and of the
     * cache data file the cache connection merges.
     */
    private static final String PLAYLIST_FOLDER =
            "Audio596299";
    private static final String PLAYLIST_NAME = PLAYLIST_FOLDER + "_playlist.json";

    // Playlist track info resources
    private static final int TRACK_FILES_ARRAY_ID =
            R.array.Audio596299_track_files;
    /**
     * Four parallel resource arrays describe the bundled tracks. The same ids go to
     * Playlist.isExpandable, to fromResources and to the expand intent, so their entries must line
     * up index by index.
     */
    private static final int TRACK_TYPES_ARRAY_ID =
            R.array.Audio596299_track_types;
    private static final int TRACK_TITLES_ARRAY_ID =
            R.array.Audio596299_track_titles;
    private static final int TRACK_DESCRIPTIONS_ARRAY_ID =
            R.array.Audio596299_track_descriptions;

    // The toolbar color
    private int toolbarColor;

    // Pending cache request
    private CacheRequest cacheRequest;

    // The app's name id, used for the fallback text when sharing
    int appNameId = -1;

    // Whether the playlist is supposed to expand
    private boolean playlistExpandable;

    // Whether the instance is being retained across a configuration change
    private boolean retainingInstance;

    // Action buttons
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily, only while null, by onCreate and updatePlayPauseButtons.
     */
    private ImageButton pauseButton;

    // Track information
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is asked for before the menu's refresh item exists.
     * onCreateOptionsMenu then starts it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the bundled list is
     * expandable and is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onSaveInstanceState keeps it, and onCreate uses it
     * to pick a zero age limit for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved from the open dialog and applied
     * again in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are what the info dialog shows. showTrackInfo or the fetch callbacks fill
     * them before showDialog, and they survive recreation through the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity treats
     * the dialog as in progress, and it is cleared when a result arrives or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. onDestroy and the progress dialog's cancel listener cancel it, and the
     * callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch gave no data. A later info request for the
     * same URI skips the fetch and shows the basic fields. It is saved in the bundle.
     */
    volatile String lastBadHtml;

    // Permission grant tracker
    private int pendingRequestCode = -1;
    /**
     * Sound type request code and list position held while a permission dialog or the system
     * settings screen is open. A value of -1 in either means nothing is pending, and each path
     * that ends a request resets both.
     */
    private int pendingItemIndex = -1;

    // Indicates which player to use, whether stream or download
    private PlayerType playerType = PlayerType.STREAM;

    // Maintain only one toast
    private Toast toast = null;

    // Color for icons that are enabled/active
    private int activeColor = 0xdfffffff;

    // Color for icons that are disabled/inactive
    private int inactiveColor = 0xdfffffff;

    // Playback controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink timer toggles its visibility and
     * stopTitleBlink makes it visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and after playTrack so the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    // Whether the blinking time text is currently shown
    private boolean blinkOn = false;

    // Service
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop, which unbinds while it is set. It
     * keeps onStart from binding twice while a connection is still pending.
     */
    private boolean bindPending = false;
    /**
     * Set when the service connects and cleared in onDestroy. Every use checks it for null because
     * it is absent until the binding completes.
     */
    private AudioService audioService;
    /**
     * On connect, the service is taken from the binder, the player UI is refreshed, the blink
     * restarts if paused, the two playlists are reconciled and any pending auto-play runs, in that
     * order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder)
        {
            // The binder is cast to the shared ServiceBinder type and the service is read from its
            // reference. The result is checked for null before each use below.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            // Set the UI
            refreshPlayerUi();

            // If just reconnecting, start title blink
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Paused playback of this playlist is shown by blinking the current time text,
                // restarted here because onStop stopped it.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) { blinkTimer.start(); }
                }
            }

            // Get the service's playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by the local one. A non-empty
                // one is adopted only when isSameAs matches, so the list shows the service's
                // current index and state. A different playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Check whether the existing playlist
                    // is the same as the one in the service
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service playlist and just set the index
                        playlist = servicePlaylist;
                        // Each place that hands a playlist to the service also sets playerType 0
                        // and clears the resume request, keeping the service state consistent.
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter is switched to the service's playlist object, so rows follow
                        // the service's index from now on.
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                else
                {
                    // Set the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                }

                // Check if it's necessary to play the selected item
                // or the item saved from the last run
                if (autoPlayTrack >= 0)
                {
                    // Auto-play runs once. The track from the launching intent comes first, else
                    // the first track, and both flags are cleared so a reconnect doesn't play
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update the icons
            updateShuffleIcon(currentShuffleMode());
            // The icons use the modes from preferences, which override the playlist's own modes.
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls still use the same object.
            serviceBound = false;
        }
    };

    // Cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder)
        {
            // The cache service is read from the shared binder type, like the audio service.
            cacheService =
                (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            // The default data file is selected first, then records from this playlist's own cache
            // file, named from PLAYLIST_FOLDER, are merged into it.
            cacheService.switchToFile("audio_cache.dat");  // The default file name
            cacheService.loadAndMerge(
                    PLAYLIST_FOLDER + "_cache.dat");
            // The cache records are then brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this activity reference, so
            // the field must be set before execute.
            cacheSyncTask.activity = Audio596299.this;
            // execute runs doInBackground off the main thread. onStop cancels the task and drops
            // the reference.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // A pending cache request is dropped with the connection, since it was tied to the old
            // service.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Synchronizes the cache state with the player
    private CacheSyncTask cacheSyncTask;

    // Used for blinking the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows the text when blinkOn is true and hides it otherwise, then flips the
            // flag. Starting from false, the text goes hidden, visible, hidden, and so on.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Timer to update the progress bar during playback
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop. refreshPlayerUi starts it.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The time text then shows 0:00 instead of a
                // formatted value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Which actions are offered in the track context menu
    private boolean canSetRingtone = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * are checked again in onContextItemSelected. Only share is on.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    // Whether the share action is shown in the toolbar
    private boolean showShareAction = true;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers are created in onStart and set back to null in onStop after unregistering, so a
     * null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The analytics title is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent screens come from a shared string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The base class calls this to set the layout. audio_main must contain the recycler and the
     * control stub that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: views and the list are set up before the saved bundle is read, and the
     * playlist is either built from resources now or stays null until the manager broadcasts a
     * load.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596299_activity_title);

        // Handle the controls
        ViewStub controls =
            (ViewStub)findViewById(R.id.music_controls);
        // The control stub is inflated once. NO_ID keeps whatever id the inflated layout declares,
        // and an inflation that returns no view hides the stub.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, then wired to onClick. A missing
        // button is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // Handle the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide the recycler. Here and in later methods it is used without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app's name id
        if (appNameId == -1)
        {
            // -1 means the id hasn't been read yet. It is read once per instance and used for the
            // fallback share text.
            appNameId = NameFormatter.getNameId(this);
        }

        // Get any saved status
        boolean wasShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved trackInfoItem
        // means a fetch was in progress, which also counts as showing track info for the load age
        // below.
        if (bundle != null)
        {
            showingTrackInfo = wasShowingTrackInfo =
                    bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) { wasShowingTrackInfo = true; }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Recreate the status text at the moment of closing
            statusText = bundle.getString("StatusText");
            // Showing the restored status text at once keeps the title from going blank until the
            // service connects.
            if (statusText != null) { setTrackTitle(statusText); }

            // Restore the UI state
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check for an intent specifying an item to start running; a recreated activity (with a
        // saved bundle) has already started it
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, where -1 means none. A recreated activity has
        // already started that track.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // Load the internal playlist from a file
        if (!Audio596299_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if the bundled list needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                                            TRACK_TYPES_ARRAY_ID,
                                            TRACK_FILES_ARRAY_ID);
            // An expandable list is loaded from its saved file by the manager service, which
            // replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
            // PlaylistManagerReceiver. playlist stays null until then.
            if (playlistExpandable)
            {
                // Read the internal expanded playlist
                needRefreshAction = true;
                // The age limit is 0 when the info dialog was open or being fetched, and
                // 86,400,000 ms (one day) otherwise. It is passed to the manager as the MAX_AGE
                // extra.
                long maxAge = 0;
                if (!showingTrackInfo && !wasShowingTrackInfo)
                {
                    maxAge = FORCE_REFRESH_TIME_MILLISECS;
                }
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Build the playlist we will show
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                // The name and owner class identify this list. expandPlaylist builds its template
                // with the same name.
                playlistBuilder.name = "Audio596299/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder =
                    playlistBuilder.fromResources(this,
                                TRACK_FILES_ARRAY_ID,
                                TRACK_TITLES_ARRAY_ID,
                                TRACK_DESCRIPTIONS_ARRAY_ID,
                                TRACK_TYPES_ARRAY_ID);
                // The builder takes the current shuffle and repeat modes so the new list agrees
                // with the icons and menu.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList creates the adapter on first call, restores the scroll and may start
                // auto-play.
                refreshList();
            }
        }
        else
        {
            // Start the spinner
            if (bundle == null)
            {
                // While the manager is busy, a fresh launch still works out whether the list is
                // expandable so the refresh item appears. A recreated activity restored both flags
                // from the bundle.
                playlistExpandable = needRefreshAction =
                    Playlist.isExpandable(this,
                            TRACK_TYPES_ARRAY_ID, TRACK_FILES_ARRAY_ID);
            }
            // The spinner runs only while expanding. A plain load shows no animation.
            if (Audio596299_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the initial ad
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // For rotation detection
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The display rotation is recorded once at creation, and only if a default display is
        // returned.
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) { displayRotation = defaultDisplay.getRotation(); }

        // Setup action bar and colors
        applyToolbarColors(DEFAULT_ACTION_BAR_COLOR);
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu;
        // this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share action
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh spinner if used
        refreshItem = null;
        // refreshItem is kept only when refresh is wanted. If startRefreshAnimation ran before the
        // menu existed, progressWhenReady starts the animation now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) { startRefreshAnimation(); }
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the submenu entries that match the current modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle and repeat mode choice
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();
                // Defaults to the off entry. Only SHUFFLE selects the on entry, and any other
                // value keeps off.
                int itemID = R.id.shuffle_mode_off;
                switch (shuffleMode)
                {
                    default:
                    case SEQUENTIAL:
                        break;

                    case SHUFFLE:
                        itemID = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = shuffleMenu.findItem(itemID);
                if (item != null) { item.setChecked(true); }
            }
        }
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode =
                        currentRepeatMode();
                // Defaults to the off entry. ONE_TRACK and ALL_TRACKS choose their own entries.
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemID);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for items this switch doesn't consume, and those reach the base class at
     * the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId())
        {
            // Shuffle entries leave handled false, so the item is passed on to the base class as
            // well. setShuffleMode copes with a null playlist itself.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat entries act only once a playlist exists. Without one they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Shows the no-current-track message and marks the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(Audio596299.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the list is replaced so refreshList can restore
            // it. expandPlaylist then asks the manager to rebuild the bundled list and starts the
            // spinner.
            case R.id.refresh:

                // Save the current position in the list
                saveListScroll();

                // Do the refresh
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                // Logs a Refresh event under the Audio category with this screen's key.
                Analytics.logEvent("Audio", "Refresh", "Audio596299");

                handled = true;
                break;

            // Share text comes from the service's now-playing title plus a shareable URI, else
            // from the playlist's current item, else a fallback naming the app.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // Get the track title
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the uri if it's a stream
                    AudioItem currentItem =
                        audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        // Example: title T and shareable URI U give the listening_to text for T,
                        // then a space, then U. With no title the text is U alone.
                        if (text.length() > 0) { text += " "; }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty result at this point uses the app name, read with the id cached in
                // onCreate.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            NameFormatter.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // Stop is sent as a start intent with the service's stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Items not consumed above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }
        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio596299");
    }

    /**
     * The menu is rebuilt each time it opens. Each entry uses its action code as the group id and
     * the list position as the item id, which onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone radio, checked through
        // hasPhoneService.
        if (canSetRingtone && hasPhoneService())
        {
            menu.add(TRACK_CONTEXT_MENU_SETRINGTONE, position, 0,
                     R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification)
        {
            menu.add(TRACK_CONTEXT_MENU_SETNOTIFICATION, position, 0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm)
        {
            menu.add(TRACK_CONTEXT_MENU_SETALARM, position, 0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (canShare)
        {
            menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0,
                     R.string.audio_context_menu_share);
        }
        // The cache and playback entries, each offered where onContextItemSelected acts on it.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Download entries are offered for downloadable items that are not live streams, the
            // same test onContextItemSelected repeats.
            menu.add(TRACK_CONTEXT_MENU_PLAY_CACHED, position, 0,
                     R.string.audio_context_menu_download_and_play);
            menu.add(TRACK_CONTEXT_MENU_QUEUE_DOWNLOAD, position, 0,
                     R.string.audio_context_menu_download);
        }
        // Cancel is offered for any item while the cache service is bound, since only a bound
        // service can cancel.
        if (item != null && cacheService != null)
        {
            menu.add(TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
                     R.string.audio_context_menu_cancel_download);
        }
        menu.add(TRACK_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD, position, 0,
                 R.string.audio_context_menu_play);
        // current is true only when the service plays this playlist and this row is its current
        // index.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        if (current)
        {
            menu.add(TRACK_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(TRACK_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for the playing row, or for any row while the cache is bound,
        // matching the cases the handler acts on.
        if (audioService != null && (current || cacheService != null))
        {
            menu.add(TRACK_CONTEXT_MENU_MARK_PLAYED, position, 0,
                     R.string.audio_context_menu_restart);
        }
        if (item != null)
        {
            menu.add(TRACK_CONTEXT_MENU_DELETE_FILE, position, 0,
                     R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id set in
     * populateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the list position. NO_POSITION (-1) goes to the base class unchanged.
        int position = item.getItemId(); // Position is the uniqueID if present
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId())
        {
            case TRACK_CONTEXT_MENU_SETRINGTONE:
                if (!canSetRingtone) { break; }

                // Changing the ringtone needs the write settings permission first
                if (canWriteSettings())
                {
                    // Setting a sound takes two steps: the system write-settings grant first,
                    // through askWriteSettings and onActivityResult, then storage permission
                    // through setRingtoneWithPermission.
                    setRingtoneWithPermission(
                            REQUEST_PERMISSION_SET_RINGTONE, position);
                }
                else
                {
                    askWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
                }
                break;

            case TRACK_CONTEXT_MENU_SETNOTIFICATION:
                if (!canSetNotification) { break; }
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(
                            REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                }
                else
                {
                    askWriteSettings(
                            REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                }
                break;

            case TRACK_CONTEXT_MENU_SETALARM:
                if (!canSetAlarm) { break; }
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(
                            REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                }
                else
                {
                    askWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                }
                break;

            case TRACK_CONTEXT_MENU_SHARE:
                if (!canShare) { break; }
                String text = "";

                // Try with the active item
                if (playlist != null)
                {
                    // A missing item or playlist only shows a toast. The share chooser starts only
                    // when an intent was built.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null)
                    {
                        Toast.makeText(Audio596299.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Describe the item
                        text = describeItem(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to,
                                    NameFormatter.getName(this, appNameId));
                        }

                        // Build the Intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }
                else
                {
                    Toast.makeText(Audio596299.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) { startActivity(intent); }
                break;

            // Download and play: a PendingIntent that starts playback is handed to the cache
            // service, which runs it after downloading.
            case TRACK_CONTEXT_MENU_PLAY_CACHED:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream())
                    {
                        break;
                    }
                    // A new request code from IdGenerator keeps this PendingIntent apart from
                    // earlier ones, since extras alone do not distinguish PendingIntents.
                    int pendingRequestId = IdGenerator.next();
                    Playlist activePlaylist = playlist;
                    String itemTitle = audioItem.title;

                    // The intent we will pass to the service
                    Intent playIntent =
                            new Intent("com.rennelor.audio.action.PLAY",
                                       null, this, AudioService.class);
                    // The play intent carries the position, player type 0, the playlist id, the
                    // manager's action prefix and the title, so the service can find and reload
                    // this playlist when the download ends.
                    playIntent.putExtra("com.rennelor.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
                    if (activePlaylist != null)
                    {
                        playIntent.putExtra("com.rennelor.extra.PLAYLIST_ID",
                                activePlaylist.id);
                    }

                    // Send the manager's action prefix
                    playIntent.putExtra("com.rennelor.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio596299_PlaylistManager.getActionPrefix());

                    // Send the title
                    if (itemTitle != null && !itemTitle.isEmpty())
                    {
                        playIntent.putExtra("com.rennelor.extra.TITLE", itemTitle);
                    }

                    // Send the pending Intent to reload the playlist
                    Intent loadIntent =
                        Audio596299_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                    // A second PendingIntent, with its own fresh request code, lets the service
                    // ask the manager to reload PLAYLIST_NAME.
                    PendingIntent loadPending =
                            PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.rennelor.extra.PLAYLIST_LOAD_INTENT",
                            loadPending);

                    // Change this to a PendingIntent
                    PendingIntent pendingPlayIntent =
                            PendingIntent.getService(this, pendingRequestId, playIntent, 0);
                    // Without a PendingIntent nothing can start playback, so the request stops
                    // with a toast.
                    if (pendingPlayIntent == null)
                    {
                        Toast.makeText(Audio596299.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Call the service to start playback
                    if (cacheService != null)
                    {
                        // With the cache bound, the download is requested directly. Otherwise a
                        // DOWNLOAD start intent with AUTOPLAY true and the PendingIntent lets the
                        // cache service begin playback itself.
                        cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                    }
                    else
                    {
                        Intent downloadIntent =
                                new Intent("com.rennelor.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.rennelor.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.rennelor.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.rennelor.extra.AUTOPLAY_INTENT",
                                pendingPlayIntent);
                        startService(downloadIntent);
                    }

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio596299");
                }
                break;

            // Both entries play the row directly through playTrack and log a Play event.
            case TRACK_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD:
            case TRACK_CONTEXT_MENU_PLAY_FROM_URL:
                playTrack(position);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio596299");

                break;

            case TRACK_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the service plays this playlist and this row is its
                // current item. Otherwise the entry does nothing.
                if (audioService == null
                    || playlist == null
                    || !playlist.isSameAs(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(position)) { break; }
                audioService.playerType = 0;
                audioService.setResumeRequested(false);
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                   null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case TRACK_CONTEXT_MENU_STOP:
                if (audioService == null
                    || playlist == null
                    || !playlist.isSameAs(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(position)) { break; }
                audioService.playerType = 0;
                audioService.setResumeRequested(false);
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
                startService(stopIntent);
                break;

            // Same item checks as download-and-play, but only queues the file. AUTOPLAY false in
            // the fallback intent means nothing plays afterwards.
            case TRACK_CONTEXT_MENU_QUEUE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream())
                    {
                        break;
                    }

                    // Try to queue the download and start it
                    if (cacheService != null)
                    {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent downloadIntent =
                                new Intent("com.rennelor.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.rennelor.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.rennelor.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            // Cancel needs a bound cache service, since there is no start-intent fallback here.
            case TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) { break; }

                    // Try to cancel the download
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when it is not bound.
            case TRACK_CONTEXT_MENU_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) { break; }

                    // Try to delete the file
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent =
                                new Intent("com.rennelor.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.rennelor.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;

            // For the playing row, playback seeks to 0 and the cache priority resets to 0. For
            // another row only the priority resets, and only with the cache bound. The list
            // redraws if either happened.
            case TRACK_CONTEXT_MENU_MARK_PLAYED:
                if (audioService != null && playlist != null)
                {
                    // Reset the media player if same playlist
                    boolean needRefresh = false;
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position);
                    if (isActive)
                    {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemPriority(
                                    playlist.getItemUri(position), 0);
                        }
                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemPriority(
                                playlist.getItemUri(position), 0);
                        needRefresh = true;
                    }

                    // Refresh
                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;

            // Stores the item and opens the progress dialog. onPrepareDialog then starts the fetch
            // for it.
            case TRACK_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) { break; }
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returns true for every group handled in the switch, including those that stopped early.
        return true;
    }

    // Handles permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Each request asks for one permission, so only the first result is checked, and
        // pendingItemIndex picks the track. Both pending fields are cleared afterwards for any
        // request code.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Handles activity completion
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen returns, the stored request resumes only if the grant is
        // now present and both pending values are set. Otherwise they are cleared.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_SETTINGS:

                // Try to proceed with the set ringtone operation
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        setRingtoneWithPermission(
                                pendingRequestCode, pendingItemIndex);   // Launch the process
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * play, pause and stop go to the service as start intents. prev and next go to the service
     * when it plays this list, else they only move the local index and redraw.
     */
    @Override
    public void onClick(View v)
    {
        // Handle main controls
        if (v == null) { return; }
        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Set the playlist first, then start playback
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                // Play hands over the playlist, then starts at the playlist's current index, or 0
                // without a playlist.
                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                   null, this, audioService.getClass());
                playIntent.putExtra("com.rennelor.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Send analytics queries
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio596299");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                   null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // isPlayingCurrentPlaylist also ensures audioService is not null before its actions
            // are read.
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                   null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Just change the current track number in the playlist
                playlist.previous();
                // Only the list redraws to show the new current row. Nothing starts playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(Audio596299.this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist the advance came from the user rather than from the
                // end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else
            {
                Toast.makeText(Audio596299.this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // Called after both onCreate() and onRestart()
    @Override
    public void onStart()
    {
        // Binds both services and registers the three local receivers. Each step is guarded so a
        // second onStart without onStop does not repeat it.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service
        if (!serviceBound && !bindPending)
        {
            // bindPending is set before binding and stays true after connecting, and onStop uses
            // it to decide whether to unbind.
            bindPending = true;
            Intent startIntent =
                    new Intent("com.rennelor.audio.action.START",
                               null, this, AudioService.class);
            // The START action with player type 0 goes in the binding intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            startIntent.putExtra("com.rennelor.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound turns true only in onServiceConnected, so this guard depends on the
            // connection having completed.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for playback updates
        if (audioReceiver == null)
        {
            // Local broadcasts from the audio service: state, now playing text, position, track
            // change and error.
            IntentFilter playIntentFilter =
                new IntentFilter("com.rennelor.broadcast.STATE_CHANGED");
            playIntentFilter.addAction("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playIntentFilter.addAction("com.rennelor.broadcast.POSITION_CHANGED");
            playIntentFilter.addAction("com.rennelor.broadcast.TRACK_CHANGED");
            playIntentFilter.addAction("com.rennelor.broadcast.ERROR");
            playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                        playIntentFilter);
            }
        }

        // Register for the set ringtone message
        if (ringtoneReceiver == null)
        {
            // Success and error broadcasts from the ringtone service.
            IntentFilter ringtoneIntentFilter =
                new IntentFilter("com.rennelor.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.rennelor.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneIntentFilter);
            }
        }

        // Register for the playlist loaded message
        if (playlistReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager,
            // under this screen's action prefix.
            IntentFilter playlistIntentFilter =
                new IntentFilter("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.rennelor.Audio596299.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistIntentFilter);
            }
        }

        // Refresh the player UI first time
        refreshPlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * A delayed ad load retries the content ad in the same container used by onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // This just tries to load the content ad again
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the fields cleared so no late callback shows a
        // dialog on a dead activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and current track are saved on every pause.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If automatic expansion is requested, check whether it's time to redo it
        if (playlistExpandable)
        {
            // On return, an expandable list is expanded again if the saved status is EXPANDED, or
            // reloaded with the one-day limit if SAVED. Other statuses change nothing.
            AdHelper.reset();
            PlaylistStatus status = Audio596299_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DEFAULT_STALE_TIME_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Writes the keys that onCreate reads back, so dialog contents and UI flags survive
        // recreation.
        super.onSaveInstanceState(state);

        // Any currently loading track info
        if (trackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        // This flag reopens the track info dialog
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open and its view exists. Otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        // Other state
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStop()
    {
        // Tears down what onStart set up: saves an expandable list unless the manager is busy,
        // cancels the sync, unbinds, unregisters and stops the animations.
        super.onStop();

        // Save any expanded playlists
        if (playlistExpandable && !Audio596299_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so two writes of the same file
            // don't overlap.
            savePlaylistToFile();
        }

        // Stop syncing the cache
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // For the connection, also when it is still pending or was disconnected
        if (bindPending)
        {
            // unbindService does not call onServiceDisconnected, so serviceBound is cleared here
            // by hand.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from get updates from playback events
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from get updates from set ringtone events
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from get updates from playlist events
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear transient UI references
        trackTitleView = null;
        // The seek bar is dropped so stale views aren't used while stopped. refreshPlayerUi looks
        // it up again.
        seekBar = null;

        // Turn off the refresh animation
        stopRefreshAnimation();
        // serviceConnection starts the blink again when the screen returns paused
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int actionBarTextColor)
    {
        // A color of -1 means no swatch. The control panel keeps its background, but icon colors
        // are still applied from the text color.
        if (color != -1)
        {
            // Remember the toolbar color
            toolbarColor = color;

            // Set the color for the music controls panel
            LinearLayout musicControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the other color items
        applyToolbarColors(actionBarTextColor);
    }

    ///////////////////////////////////////
    // Internal work methods
    ///////////////////////////////////////

    // Tries to set the ringtone, notification sound, or alarm sound
    // once the WRITE_EXTERNAL_STORAGE permission is granted.
    private void setRingtoneWithPermission(int requestCode, int trackNumber)
    {
        // Keep track of the parameters to be able to retry
        // if the user grants the permission
        pendingRequestCode = requestCode;
        // Both values are stored first so the rationale dialog or onRequestPermissionsResult can
        // finish the same request later.
        pendingItemIndex = trackNumber;

        // Start the request if not yet granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a dialog explains first. Its OK button requests the
            // permission with the stored code, and Cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain and ask for permission
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio596299.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // Ask without the rationale
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
            // Returns after asking. onRequestPermissionsResult sets the sound if the user grants.
            return;
        }

        // Set the ringtone, notification, or alarm
        switch (requestCode)
        {
            // Maps each request code to its RingtoneManager type. An unknown code sets nothing.
            case REQUEST_PERMISSION_SET_RINGTONE:
                setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The sound request has been sent, so nothing is pending any more.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // Asks the manager service to load PLAYLIST_NAME with the given age limit. The reply
        // arrives as a broadcast handled by PlaylistManagerReceiver.
        Intent intent =
            new Intent("com.rennelor.Audio596299.PlaylistManager.action.LOAD", null,
                       this, Audio596299_PlaylistManager.class);
        intent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.rennelor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Update the UI even if the activity is suspended
        trackInfoTask = null;
        // Clearing both fields first marks the fetch as finished, so a later save or cancel does
        // not restart it.
        trackInfoItem = null;
        if (handler != null)
        {
            // Posting runs the dialog swap on the handler's thread. The runnable closes the
            // progress dialog and fills the fields for DIALOG_TRACK_INFO.
            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // With Shoutcast data, the title becomes the item title, two
                                    // line separators and the song, for example T, blank line, S.
                                    // The status block lists online state, listeners, peak,
                                    // maximum and bitrate, one per line.
                                    if (info != null
                                         && info != ShoutcastInfo.empty())
                                    {
                                        String sep = System.getProperty("line.separator");
                                        if (info.getSongTitle().length() > 0)
                                        {
                                            trackTitle = item.title
                                                    + sep + sep + info.getSongTitle();
                                        }
                                        else
                                        {
                                            trackTitle = item.title;
                                        }
                                        trackShoutcast =
                                              getString(info.online != 0
                                                   ? R.string.metadata_status_online
                                                   : R.string.metadata_status_offline)
                                            + sep + getString(
                                                    R.string.metadata_current_listeners,
                                                    info.currentListeners, info.uniqueListeners)
                                            + sep + getString(
                                                    R.string.metadata_peak_listeners,
                                                    info.peakListeners)
                                            + sep + getString(
                                                    R.string.metadata_max_listeners,
                                                    info.maxListeners)
                                            + sep + getString(
                                                    R.string.metadata_bitrate, info.bitrate);
                                    }
                                    else
                                    {
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                    }
                                    // Streams have no artist, album or year, so onPrepareDialog
                                    // hides those rows.
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
        }
    }

    /**
     * Builds the share text. Examples: title T with album A and year Y gives the listening_to text
     * for "T (A, Y)". Title T with only artist R gives "T (R)". A stream also appends a space and
     * its URI. Without a title the URI alone is used, and with neither the text is "", so callers
     * fall back to the app's name.
     */
    private String describeItem(AudioItem item)
    {
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // If there is album info or artist info, add it to the text
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) { hasAlbum = true; }
                if (artist != null && artist.length() > 0) { hasArtist = true; }
                if (year != null && year.length() > 0) { hasYear = true; }

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    // Album comes first, then artist and year after commas. Album A and year Y
                    // without an artist give " (A, Y)".
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        // Without an album: the artist with an optional year, else the year alone,
                        // so year Y gives " (Y)".
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri())
                {
                    if (title.length() > 0) { title += " "; }
                    title += item.uri;
                }
                return getString(R.string.listening_to, title);
            }
            else
            {
                // An untitled item shares its URI alone, skipping the album logic, or returns ""
                // if there is no URI either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    return getString(R.string.listening_to, item.uri);
                }
                else
                {
                    return "";
                }
            }
        }
        else
        {
            return "";
        }
    }

    /**
     * Root of the last built info dialog. onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    private View trackInfoView;
    /**
     * A new view is inflated each time the dialog is created. OK and cancel both clear
     * showingTrackInfo so a recreated activity does not reopen it.
     */
    private Dialog getTrackInfoDialog()
    {
        trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
           .setTitle(R.string.audio_context_menu_track_info)
           .setView(trackInfoView)
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                 })
           .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
           .create();
    }

    /**
     * Builds the info dialog or an indeterminate progress dialog whose cancel stops the fetch.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                dialog = getTrackInfoDialog();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String infoMessage =
                        getString(R.string.getting_track_info);
                progressDialog.setMessage(infoMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task exists. Removing the dialog makes the next
                        // showDialog rebuild it and run onPrepareDialog again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, copies the stored fields into the view. For the progress dialog, starts
     * the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the flag is set and the view has been built.
                if (!showingTrackInfo || trackInfoView == null) { break; }
                TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        titleTextView.setText(trackTitle);
                    }
                    else
                    {
                        String invalidTitleMessage =
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(invalidTitleMessage);
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text together only when
                // non-empty, and otherwise hides all three. Album, year, Shoutcast and description
                // follow the same pattern.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the content has a
                        // height. The saved offset is applied only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied into a final local so the callbacks keep it after the field
                // is cleared.
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    // The removal is posted rather than done inside the prepare callback. A null
                    // item closes the progress dialog and tells that there is no track info.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio596299.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                // Live streams get Shoutcast status from an HTML fetch. Other tracks have their
                // tags read from an asset or a local file.
                if (item.type.isLiveStream())
                {
                    // Don't try to get the HTML title again
                    // if we already know we failed
                    if (!differsFromLastBadHtml(item.uri))
                    {
                        // No need to call the status task
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    // The field stays set during the fetch so a state save can restart it after
                    // recreation.
                    trackInfoItem = item;

                    // Create a task to get the shoutcast streaming data
                    HtmlFetchTask.HtmlFetchCallbackListener fetchCallback =
                            new HtmlFetchTask.HtmlFetchCallbackListener()
                    {
                        @Override
                        public boolean onHtmlFetchCompleted(ShoutcastInfo info)
                        {
                            // Remember the stream if it gave no usable data
                            if (info == null || info == ShoutcastInfo.empty())
                            {
                                // A null or empty result records this URI, so the next request for
                                // it skips the fetch.
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, info);
                            return true;
                        }
                    };

                    // Stored as trackInfoTask so onDestroy and the cancel listener can stop it.
                    HtmlFetchTask fetchTask = new HtmlFetchTask(fetchCallback);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                }
                else
                {
                    trackInfoItem = item;
                    // The callback clears the task and item at once, then posts the dialog change.
                    // Missing data or an empty title falls back to the item's own title.
                    TrackInfoTask.TrackInfoCallbackListener infoCallback =
                            new TrackInfoTask.TrackInfoCallbackListener()
                    {
                        @Override
                        public boolean onTrackInfoCompleted(final TrackInfoData data)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Fall back to the item's own title
                                        if (data != null && data.title != null
                                                && data.title.length() > 0)
                                        {
                                            trackTitle = data.title;
                                        }
                                        else
                                        {
                                            trackTitle = item.title;
                                        }
                                        // With null data, artist, album and year become empty and
                                        // their rows are hidden.
                                        trackArtist = (data != null ? data.artist : "");
                                        trackAlbum = (data != null ? data.album : "");
                                        trackYear = (data != null ? data.year : "");
                                        trackDescription = item.description;
                                        trackShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return true;
                        }
                    };
                    // Assets are opened under the playlist's folder: URI U with folder F becomes
                    // "F/U", and an empty or null folder leaves U as it is.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the dialog still opens with the item's
                            // title and description only.
                            e.printStackTrace();

                            // Show the dialog with the basic information
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    trackTitle = item.title;
                                                    trackArtist = "";
                                                    trackAlbum = "";
                                                    trackYear = "";
                                                    trackDescription = item.description;
                                                    trackShoutcast = "";
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                            }
                        }
                    }
                    else
                    {
                        // Other tracks pass their URI to the local tag reader.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(infoCallback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True for a non-null URI other than the last bad one. A null URI counts as already bad, so no
     * fetch is made.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Whether the cached file is present on storage
    private boolean cachedFileExists(String file)
    {
        // Resolves the name through the cache service's path and checks that the file exists.
        // Returns false without a bound cache or with an empty name.
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getFilePath(file)).exists();
    }

    /**
     * Without a TelephonyManager it assumes phone service. Otherwise any phone type except NONE
     * counts.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) { return true; }
        return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtones can be set only while external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item doesn't exist yet, progressWhenReady defers the start to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        progressWhenReady = false;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always cancels a deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getPrefs()
    {
        // The file is "com.rennelor.AudioActivity", opened in private
        // mode.
        return getSharedPreferences(PACKAGE_NAME + "." + PREF_FILE_SUFFIX, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling each one when
     * shuffle is turned on. It then updates the icon, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText)
    {
        // Update the active playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Shuffle if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles the local list each time, even if it was already
                // shuffled.
                playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist servicePlaylist =
            (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !servicePlaylist.hasSameItems(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // Set the image
        updateShuffleIcon(shuffleMode);

        // Save the mode for the next use
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the next currentShuffleMode call already reads
                // the new value.
                editor.commit();
            }
        }

        // Give the user a hint if possible
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. savedShuffleMode returns SEQUENTIAL when nothing is stored, so
     * the playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored text must be a ShuffleMode constant name, as setShuffleMode writes it. valueOf
     * throws IllegalArgumentException for other text.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
                    ? Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                PLAYLIST_MODE_KEY,
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                    : null);
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive. SHUFFLE keeps the drawable and tints
     * it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color = inactiveColor;
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setter whatever playlist it holds. The local list,
     * icon and preferences are updated next.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText)
    {
        // Update the player and the playlist
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Set the image
        updateRepeatIcon(repeatMode);

        // Save the mode for the next use
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // Give the user a hint if possible
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Same fallback order as currentShuffleMode, with OFF as the last default.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        // The saved mode overrides the playlist and the service
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored text must be a RepeatMode constant name, as setRepeatMode writes it, or valueOf
     * throws.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null
                    ? Playlist.RepeatMode.valueOf(
                            prefs.getString(REPEAT_MODE_KEY,
                                    Playlist.RepeatMode.OFF.name()))
                    : null);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
     * OFF is tinted inactive, and the other two get the active color from the last SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color = inactiveColor;
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the current playlist to the adapter, creating the adapter on first use, restores the
     * saved scroll and then handles auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null)
        {
            int layoutId = R.layout.audio_list_row_audio596299;
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, layoutId));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // After loading the new list, maintain the old scroll position
        restoreListScroll();

        // See if we need to start playing
        if (playlist != null && audioService != null)
        {
            // Check if it's necessary to play the selected item
            // or the item saved from the last run
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only when the service is loading or paused on a different
                // playlist. Otherwise the request is dropped but still cleared.
                boolean isSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading()
                        || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading()
                        || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing requested, the method returns here without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none, plus the playlist's player state name and
     * current index, in the activity's own preferences.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }

            // Save the current state for the next use
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItemPosition);
                    if (playlist != null)
                    {
                        editor.putString(PLAYERSTATE_KEY,
                            playlist.playerState.name());
                        editor.putInt(CURRENTTRACK_KEY,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE action starts,
     * so the service finds it when it runs.
     */
    private void savePlaylistToFile()
    {
        Intent intent =
            new Intent("com.rennelor.Audio596299.PlaylistManager.action.SAVE", null,
                       this, Audio596299_PlaylistManager.class);
        intent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio596299_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the saved row, or 0 if none is saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Puts a template list with this screen's name and current modes in the manager, then sends
     * the four resource ids so the service can fill it and save it afterwards. PLAYLIST_EXPANDED
     * or an ERROR broadcast stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.rennelor.Audio596299.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio596299_PlaylistManager.class);

        // Recreate the playlist template
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio596299/playlist_8";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio596299_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        // Call the playlist service to expand it
        intent.putExtra("com.rennelor.PlaylistManager.extra.FILES_RES_ID",
                        TRACK_FILES_ARRAY_ID);
        intent.putExtra("com.rennelor.PlaylistManager.extra.TITLES_RES_ID",
                        TRACK_TITLES_ARRAY_ID);
        intent.putExtra("com.rennelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        TRACK_DESCRIPTIONS_ARRAY_ID);
        intent.putExtra("com.rennelor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        TRACK_TYPES_ARRAY_ID);
        intent.putExtra("com.rennelor.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.rennelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Turn on the refresh animation
        startRefreshAnimation();
    }

    /**
     * The text is always recorded in statusText, even without a view, so onSaveInstanceState can
     * keep it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time views are looked up lazily and cached. Missing views make these setters do nothing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A value of -1 means the text color comes from the toolbar theme, and any other value is used
     * directly. The inactive color is derived from the active one through the theme. Shuffle and
     * repeat start inactive until their update methods run.
     */
    private void applyToolbarColors(int actionBarTextColor)
    {
        // Calculate the colors to use
        int baseColor = actionBarTextColor;
        if (baseColor == -1)
        {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                baseColor = ThemeUtils.getTextColor(
                            ThemeUtils.getThemedContext(this, attrId));
                activeColor = baseColor;
            }
        }
        else
        {
            activeColor = baseColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, attrId), activeColor);
        }

        // Set the colors of the main controls
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView lastButton = (ImageView)findViewById(R.id.prev);
        if (lastButton != null)
        {
            lastButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install, so the result is true.
     * From then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * OK opens the system screen for this package with REQUEST_PERMISSION_WRITE_SETTINGS, and
     * onActivityResult resumes the request. Cancel or back clears it.
     */
    private void askWriteSettings(int requestCode, int itemIndex)
    {
        // Keep track of the parameters in order to retry
        // if the permission is granted
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Explain and ask for permission
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(
                                    Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(settingsIntent,
                                        REQUEST_PERMISSION_WRITE_SETTINGS);
                            }
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
        String infoMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(infoMessage, listener, cancelListener);
    }

    // Returns whether the player is using the same playlist
    private boolean isPlayingCurrentPlaylist()
    {
        // Both objects must exist and isSameAs decides. This check gates sending controls to the
        // service.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Maintains just one Toast object on this activity
    private void showToast(String toastText)
    {
        // One Toast is reused, so quick mode changes replace its text instead of queueing several
        // toasts.
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * When the argument is true and the service plays this playlist, play is hidden and pause
     * shown. In every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isBeginningPlayback)
    {
        boolean showPlayButton =
            isBeginningPlayback && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again each time. If the service plays this playlist, the bar, times
     * and title follow it. Otherwise everything resets to zero and the no-track text.
     */
    private void refreshPlayerUi()
    {
        seekBar =
                    (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Set the status text if needed
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        // The service's title is used when no title view is cached yet or only the
                        // placeholder is shown.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current position
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown and is shown as 0:00.
                    String totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(totalTime);

                    // Start updating the progress bar
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second loop in progressRunnable, which stops once
                        // playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags seek, and only
                // while the service plays this playlist, though the time text always follows the
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With nothing of this playlist playing, the bar is disabled and all text resets.
                // The list redraws so no row appears active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop the title blink
                stopTitleBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Stops the timer and makes the time visible again, so it doesn't stay hidden mid-blink. This
     * needs the time view to have been looked up.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order: storage mounted, valid item, not a live stream, and phone service when a
     * ringtone is set. It then sends the item, folder and type to SetRingtoneService. Each failure
     * shows a toast.
     */
    private void setRingtone(int trackNumber, int ringtoneType)
    {
        // Disabled when external storage is not mounted
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item =
                playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
            if (item != null)
            {
                // Can't set a live stream as ringtone, ever
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    return;
                }

                // Can't set a ringtone without phone service
                if (!hasPhoneService()
                    && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Call the background service to set the ringtone etc
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.rennelor.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.rennelor.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setIntent.putExtra("com.rennelor.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(setIntent);
            }
            else
            {
                // Shouldn't happen
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Shouldn't happen
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        int stringId = R.string.ringtone;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Moves the playlist's current index, requires the adapter to have an item there, then hands
     * the playlist to the service and sends a play start intent with the index.
     */
    private void playTrack(int trackNumber)
    {
        // Set the current track of the playlist
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNumber);
        }

        // Do not play empty items
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackNumber) : null);
        if (item == null) { return; }

        // Play the track
        if (audioService != null)
        {
            // Set the playlist, and keep the service from resuming on its own
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);

            // Start the service with the selected track
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.rennelor.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);
            trackTitleView = null;   // Look the title view up again on the next update
            // If not bound yet, the play intent is also used to bind, and the connection callback
            // refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    // Handles broadcasts from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the success and error actions are matched, and neither branch acts.
            String action = intent.getAction();
            if ("com.rennelor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.rennelor.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Handles broadcasts from the local playlist service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // shouldSync is worked out before the field is replaced, comparing the service's list
            // with the old local list.
            boolean shouldSync = false;
            String action = intent.getAction();
            if ("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Check whether we need to sync
                shouldSync = (audioService != null
                              && (audioService.getPlaylist() == null
                                  || audioService.getPlaylist().isSameAs(playlist)));

                // Save the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // The modes are read before the playlist is replaced, so the user's choices carry
                // over to the loaded list.
                Playlist.ShuffleMode shuffleMode =
                        currentShuffleMode();

                // Preserve some user-selectable
                // playlist settings from the current playback
                Playlist loadedPlaylist = Audio596299_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore some transient properties
                    sync_the_service: if (audioService != null && playlist != null)
                    {
                        // The labeled block allows an early exit with break when the service plays
                        // a different playlist.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.ensureInitialized();

                            // Identical lists need no index work. Lists that are the same but not
                            // identical get their current index matched to the track the service
                            // is actually playing.
                            if (!servicePlaylist.isIdenticalTo(playlist))
                            {
                                // Leave the service alone if it plays another playlist
                                if (!servicePlaylist.isSameAs(playlist))
                                {
                                    break sync_the_service;
                                }

                                // Check whether we play the current selection
                                // or the service
                                int currentItem = servicePlaylist.getCurrentIndex();
                                // If the service's index doesn't point at its playing track, the
                                // new list is searched by item, then by URI. Example: the service
                                // plays U, which is at index 5 in the new list, so index 5 is set.
                                // With nothing playing the result is -1.
                                if (currentItem == -1
                                    || !AudioItem.isSameTrack(servicePlaylist.getItem(currentItem),
                                                              audioService.getCurrentItem()))
                                {
                                    // Set the current item of the
                                    // new playlist to the service's item
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        currentItem = playlist.indexOf(audioItem);
                                        if (currentItem == -1)
                                        {
                                            currentItem = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    else
                                    {
                                        currentItem = -1;
                                    }
                                }
                                // Invalid indices, including -1, leave the loaded list's own index
                                // unchanged.
                                if (playlist.isValidIndex(currentItem))
                                {
                                    playlist.setCurrentIndex(currentItem);
                                }
                            }
                            // The service's playback state is copied so rows show the live state.
                            playlist.playerState = audioService.getPlaybackState();
                        }

                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The list is bound first, then the icons are redrawn and the loaded list is
                    // saved back to its file.
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Save the playlist to file
                    savePlaylistToFile();

                    // Update the service if needed
                    if (shouldSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update the UI
                    refreshPlayerUi();
                    // A paused service on this playlist restarts the blink after the refresh.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) { blinkTimer.start(); }
                        }
                    }
                }
            }
            else if ("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Start a task to expand the bundled list to an external file
                expandPlaylist();
            }
            else if ("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Check whether we need to sync
                shouldSync = (audioService != null
                              && (audioService.getPlaylist() == null
                                  || audioService.getPlaylist().isSameAs(playlist)));

                // Save the current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Same merge as the loaded case, but the list is not saved here, since the expand
                // request asked the service to save after expanding. The spinner stops at the end
                // either way.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Retrieve the new playlist from the manager
                // Preserve some user-selectable
                // playlist settings from the current playback
                Playlist loadedPlaylist = Audio596299_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore some transient properties
                    sync_the_service: if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.ensureInitialized();

                            if (!servicePlaylist.isIdenticalTo(playlist))
                            {
                                // Leave the service alone if it plays another playlist
                                if (!servicePlaylist.isSameAs(playlist))
                                {
                                    break sync_the_service;
                                }

                                // Check whether we play the current selection
                                // or the service
                                int currentItem = servicePlaylist.getCurrentIndex();
                                if (currentItem == -1
                                    || !AudioItem.isSameTrack(servicePlaylist.getItem(currentItem),
                                                              audioService.getCurrentItem()))
                                {
                                    // Set the current item of the
                                    // new playlist to the service's item
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        currentItem = playlist.indexOf(audioItem);
                                        if (currentItem == -1)
                                        {
                                            currentItem = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    else
                                    {
                                        currentItem = -1;
                                    }
                                }
                                if (playlist.isValidIndex(currentItem))
                                {
                                    playlist.setCurrentIndex(currentItem);
                                }
                            }
                            playlist.playerState = audioService.getPlaybackState();
                        }

                        // Update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Update the service if needed
                    if (shouldSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh is done
                stopRefreshAnimation();
            }
            else if ("com.rennelor.Audio596299.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.rennelor.Audio596299.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs action,
                // and it stops the spinner.
                String statusString =
                        intent.getStringExtra("com.rennelor.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    // Handles playback broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only react when the service plays the current playlist
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (!isPlayingCurrentPlaylist()) { return; }

            // Update the UI
            if ("com.rennelor.broadcast.STATE_CHANGED".equals(action))
            {
                // Change the text and buttons
                String stateName =
                        intent.getStringExtra("com.rennelor.extra.STATE");
                // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped zeroes the position and clears the title to empty, unless the title
                    // already shows the placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the title unless it already shows no track
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh this any time the playback state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list redraws on every state change so the rows can show the new state.
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.rennelor.broadcast.POSITION_CHANGED".equals(action))
            {
                // Change the position
                if (seekBar != null)
                {
                    // The position comes from the extra, 0 if it is absent, and drives both the
                    // bar and the time text.
                    int seekPosition =
                            intent.getIntExtra("com.rennelor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.rennelor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set this info when the track changes
                String nowPlayingText =
                        intent.getStringExtra("com.rennelor.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. While stopped, a real title shown on
                // screen is replaced by empty text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText =
                            getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.rennelor.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("com.rennelor.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title. A missing message changes
                // nothing.
                String errorMessage =
                        intent.getStringExtra("com.rennelor.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Handles caching broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Syncs cache state to media player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. The task reads the playlist and services
         * through it.
         */
        Audio596299 activity;

        @Override
        protected final Object doInBackground(Object[] unused)
        {
            // Walks the playlist once and reconciles each cache record with the file on storage
            // and with the player. It returns whether any record changed so onPostExecute can
            // redraw.
            boolean anyChange = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Get the download options
                boolean useCache = ConnectionPrefs.isCacheEnabled();
                boolean resumeUnfinished = ConnectionPrefs.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // matches as current.
                    AudioItem serviceItem =
                            (isSamePlaylist
                                    ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean isCurrentTrack =
                                item.matches(serviceItem);
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem ci =
                                    activity.cacheService.getCacheItem(uri);

                            // A downloaded record stays flagged only while caching is on and its
                            // file exists. Otherwise the flag is cleared.
                            if (ci.downloaded)
                            {
                                // Unpin the item if its file is missing
                                if (!(useCache && activity.cachedFileExists(ci.fileName)))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    anyChange = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Pin the item if its file is there, else forget it
                                if (useCache && activity.cachedFileExists(ci.fileName))
                                {
                                    // A record in DOWNLOADED state without the flag gets flagged
                                    // when the file exists, and is reset to NONE otherwise.
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                anyChange = true;
                            }

                            // Resume queued downloads
                            CacheItem.CacheState ciState = ci.state;
                            // Queued downloads restart only when resuming is allowed and the item
                            // is downloadable and not a live stream.
                            if (resumeUnfinished && ciState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }

                            // The playing and streaming items
                            else if ((ciState == CacheItem.CacheState.PLAYING
                                        || ciState == CacheItem.CacheState.STREAMING)
                                     && (!isSamePlaylist || !isCurrentTrack))
                            {
                                // Reset the item's status
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                // PLAYING or STREAMING records that are not the service's current
                                // track become STOPPED.
                                anyChange = true;
                            }
                        }
                        // The current track's record becomes STREAMING or PLAYING while it plays,
                        // or PAUSED. A stopped player leaves it unchanged.
                        if (isSamePlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState cacheState =
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemState(uri, cacheState);
                                anyChange = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                anyChange = true;
                            }
                        }
                    }
                }
                else
                {
                    // Here we don't have a player to compare with
                    int trackCount = activity.playlist.size();
                    // Without a player only the file checks run, and play states are left as they
                    // are.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem ci =
                                    activity.cacheService.getCacheItem(uri);

                            // continue skips records that need no change, so anyChange is set only
                            // for changed ones.
                            if (ci.downloaded)
                            {
                                // All is well if the file is there
                                if (useCache && activity.cachedFileExists(ci.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                // Pin the item if its file is there, else forget it
                                if (useCache && activity.cachedFileExists(ci.fileName))
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChange = true;
                        }
                    }
                }
            }
            return anyChange;
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Called after doInBackground
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground. The list redraws only if the task
            // wasn't cancelled and something changed.
            Boolean anyChange = (Boolean)result;
            if (!isCancelled() && anyChange && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
