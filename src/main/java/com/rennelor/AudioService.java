/*
 * Drives one MediaPlayer for the held playlist on the main thread. Screens send PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents or bind through ServiceBinder. Managers publish playlists through the
 * static playlistLoaded, and a PLAY naming an unknown playlist sends that manager's load intent
 * and waits for its broadcast. Every state change goes through setState, which mirrors it into the
 * playlist, moves the service in and out of the foreground, and broadcasts it. Player callbacks
 * compare their MediaPlayer with the current one, so a released player is ignored.
 */
package com.rennelor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of the playlist it is handed with the platform MediaPlayer: a bundled asset
 * relative to the playlist's folder, the audio cache's downloaded copy of a track, or else the
 * file, remote file or live stream by its uri. It reports to the screens through local
 * broadcasts, and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from building the player until onPrepared; only Playing and Paused count as
     * prepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.rennelor.audio.action.";
    private static final String EXTRA = "com.rennelor.extra.";
    private static final String BROADCAST = "com.rennelor.broadcast.";
    private static final String CHANNEL = "audio_playback";
    /** The cache file all screens share; its downloaded copies are played instead of the network. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The playlists the managers loaded, by id, for a PLAY request that names one. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy; volatile so that managers' threads see the current
     * value.
     */
    private static volatile AudioService instance;

    /** The PLAYER_TYPE the screens send along; 0 is the streaming player. */
    public int playerType;

    /**
     * Bound to the main looper, so playlist swaps posted from managers' threads run on the thread
     * that uses the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    /**
     * These fields are volatile because they are read without a lock.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY of the paused track resumes it only while this is set; pausing sets it. */
    private boolean resumeRequested;
    /** Waits for the manager that loads the playlist an auto-play request names. */
    private BroadcastReceiver managerReceiver;

    /**
     * Called on a manager's worker thread after it loaded a playlist: a running service holding a
     * playlist with the same id takes the new one.
     */
    static void playlistLoaded(final Playlist loaded) {
        // A null playlist is ignored before anything is stored.
        if (loaded == null) {
            return;
        }
        loadedPlaylists.put(loaded.id, loaded);
        final AudioService service = instance;
        if (service != null) {
            // The swap is posted, and isSameAs is checked when the post runs against whatever
            // playlist the service holds at that moment.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.isSameAs(service.playlist)) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the playlist its expansion built: it replaces the
     * loaded copy of that id, as a loaded playlist does.
     */
    static void playlistExpanded(Playlist expanded) {
        // Expansion follows the same path, so the expanded copy replaces the loaded one under the
        // same id.
        playlistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist without starting or stopping playback. A new copy of the playlist being
     * played is pointed at the playing track; null is ignored.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // The same object is ignored, so handing over the held playlist again does not reset its
        // index.
        if (newPlaylist == null || newPlaylist == old) {
            return;
        }
        if (old != null) {
            if (newPlaylist.isSameAs(old) && currentItem != null) {
                // The new copy is pointed at the playing track: for example, if it now sits at
                // index 5 instead of 3, the index becomes 5. With no exact match the uri alone is
                // searched.
                int index = newPlaylist.indexOf(currentItem);
                newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(currentItem.uri));
                newPlaylist.playerState = state;
            } else {
                // Playback is not stopped; only the old playlist's mirror is set to Stopped so its
                // rows stop showing as playing.
                old.playerState = PlaybackState.Stopped;
            }
        }
        // The service's repeat mode follows the new playlist.
        repeatMode = newPlaylist.repeatMode;
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, or preparing to play. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** Still preparing a track. */
    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track plays from the network, not from a file on the device. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, or -1 when unknown. */
    public int getCurrentPosition() {
        // Only asked of the player while Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast carries the requested position.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** Applies to whatever the service plays. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The mode is also written into the playlist, so taking the same playlist again later
            // restores it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumeRequested(boolean resume) {
        resumeRequested = resume;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so that playlistLoaded can reach the running service.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26 on; the foreground notification uses this
        // channel, and IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // No PLAYLIST_ID, or the held playlist's id, plays from the held playlist; an index of
            // -1 means the current track.
            if (playlistId == null || playlistId.equals(playlist != null ? playlist.id : null)) {
                play(index);
            } else if (loadedPlaylists.containsKey(playlistId)) {
                setPlaylist(loadedPlaylists.get(playlistId));
                play(index);
            } else {
                // A playlist that no manager has published yet is loaded first.
                playWhenLoaded(playlistId, index, intent);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance returns false nothing changes and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            // With no previous track, the current one restarts from 0; if nothing is prepared,
            // seekTo does nothing.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            } else {
                seekTo(0);
            }
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    /**
     * An auto-play request for a playlist the service does not hold: the manager's load intent is
     * sent, and the track plays once that manager reports the playlist loaded.
     */
    private void playWhenLoaded(final String playlistId, final int index, Intent request) {
        String prefix = request.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent load = request.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Without both the manager prefix and the load intent, the request is dropped.
        if (prefix == null || load == null) {
            return;
        }
        String title = request.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // The title stands in as the now-playing text until the playlist arrives.
            nowPlayingText = title;
        }
        // Only one load is awaited at a time; a newer request replaces the older receiver.
        forgetPendingLoad();
        final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NOT_LOADED and ERROR skip this block and reach forgetPendingLoad, which gives
                // up.
                if (loaded.equals(intent.getAction())) {
                    Playlist newPlaylist = loadedPlaylists.get(playlistId);
                    // A LOADED broadcast for another id, or one whose playlist was not published,
                    // returns early and keeps waiting. The playlist itself comes from
                    // loadedPlaylists, not from the broadcast.
                    if (!playlistId.equals(intent.getStringExtra("com.rennelor.PlaylistManager.extra.PLAYLIST_ID"))
                            || newPlaylist == null) {
                        return;
                    }
                    setPlaylist(newPlaylist);
                    play(index);
                }
                // Reached after the track starts or on a failure broadcast, so the receiver is
                // removed only once the wait is over.
                forgetPendingLoad();
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(managerReceiver, filter);
        try {
            // A cancelled load intent means no broadcast will come, so the wait ends at once.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            forgetPendingLoad();
        }
    }

    private void forgetPendingLoad() {
        if (managerReceiver != null) {
            broadcasts.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at the index, or the current one for -1. The paused current track resumes
     * when a resume was requested; anything else starts from the beginning.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no current index, -1 becomes 0 through max(-1, 0), so the first track plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all three: Paused, a requested resume and the same track; otherwise the
        // track is prepared again from the start.
        if (state == PlaybackState.Paused && resumeRequested && item != null && item.matches(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the index moves, and from then on it is no longer the
        // current player, so its callbacks are ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // The playlist's index has already moved when an index with no item stops playback.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // An empty or null title falls back to the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // The text is set before Preparing, so the foreground notification that setState builds
        // shows the new title.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // onPrepared starts the player later; any failure up to this point is reported through
            // fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset first; only the network branch below sets it again.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // An asset is opened inside the playlist's folder: folder "music" with uri "a.mp3"
            // gives "music/a.mp3", and an empty folder uses the uri as it is. The descriptor is
            // closed when the try ends, after the player has been given it.
            try (AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            return;
        }
        // A downloaded copy is used only when the shared cache is registered, marks the uri as
        // downloaded, and the file still exists.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        String cached = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        if (cached != null && new File(cached).isFile()) {
            player.setDataSource(cached);
        } else {
            // A FILE uri is read from the device and so is not streaming even without a cached
            // copy; REMOTE and STREAM uris are.
            streaming = item.type != AudioItem.Type.FILE;
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        // Only a playing track pauses; while Preparing the request is ignored and the track starts
        // when preparation ends.
        if (state == PlaybackState.Playing) {
            player.pause();
            resumeRequested = true;
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback; the playlist stays. */
    private void stop() {
        // The playlist and its index stay, so a later PLAY with -1 starts that track again.
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and reports the current track as unplayable. */
    private void fail() {
        // The message names the track by its now-playing text, which stop leaves unchanged.
        String title = nowPlayingText;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A replaced player, or a state other than Preparing, means the preparation is no longer
        // wanted.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Goes on as the repeat mode says: the same track, the next one, or from the top. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // advance with COMPLETED applies the repeat mode; false means the end of the list, so
            // playback stops.
            if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The playlist's mirror is updated first, since the screens redraw their rows from it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification. Paused leaves the
            // foreground but keeps the notification. Preparing and Playing enter the foreground
            // with the current title.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
                    .setContentIntent(ownerScreenIntent()).setOngoing(true).build());
        }
        // PLAYER_TYPE goes along so screens can tell which player is reporting.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** Opens the screen the playlist belongs to. */
    private PendingIntent ownerScreenIntent() {
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner == null) {
            // Without an owner class, the notification opens nothing when tapped.
            return null;
        }
        Intent open = new Intent().setComponent(new ComponentName(this, owner))
                .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and updates its extras on
        // each call.
        return PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list every category of the intent, so screens that register
        // receivers need CATEGORY_DEFAULT in their filters.
        broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        // The pending receiver and the player are released before instance is cleared; after that,
        // playlistLoaded no longer reaches this service.
        forgetPendingLoad();
        releasePlayer();
        instance = null;
        super.onDestroy();
    }
}
