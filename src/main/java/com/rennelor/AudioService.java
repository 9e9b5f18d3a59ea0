package com.rennelor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service. So far it holds the playlists its managers hand over.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlists the managers loaded, by id, for a PLAY request that names one. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;

    /**
     * Called on a manager's worker thread after it loaded a playlist: a running service holding a
     * playlist with the same id takes the new one.
     */
    static void playlistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        loadedPlaylists.put(loaded.id, loaded);
        final AudioService service = instance;
        if (service != null) {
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
     * Called on a manager's worker thread with a playlist as it was before its expansion: the
     * loaded copy of that id is out of date.
     */
    static void playlistExpanded(Playlist unexpanded) {
        loadedPlaylists.remove(unexpanded.id);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
