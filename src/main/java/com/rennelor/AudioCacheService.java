package com.rennelor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The item accessors of CacheRequest below forward to the current map and return false, an empty
 * string or CacheItem.empty() once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service
    implements CacheRequest
{
    /**
     * Handles results of AudioCacheLoader. A MERGE_AND_DELETE result comes from loadAndMerge and
     * folds another file into the current cache; a plain result comes from startLoading and is
     * acted on only when it names currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennelor.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // The merged map is looked up in the static registry by the loaded file's
                    // name; if none is registered there, nothing is merged and no LOADED broadcast
                    // is sent.
                    if (intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one and drop its file
                        boolean merged = false;
                        // Merging the current file into itself is skipped, since it would delete
                        // the file the current cache is saved to.
                        if (!fileName.equals(currentFile))
                        {
                            AudioCacheMap loaded = findCache(fileName);
                            if (loaded != null)
                            {
                                // The listeners are moved onto the loaded map so its evictions and
                                // status changes are broadcast by this service once it becomes the
                                // current cache.
                                loaded.evictionListener = evictionListener;
                                loaded.statusListener = cacheStatusListener;
                                // The loaded map absorbs the current entries and then stands in
                                // for the current file. Example: current file "a", merge of "b":
                                // b's map takes a's entries, is registered under "a", the file "b"
                                // is deleted, marked not found and dropped from the registry.
                                if (loaded != cache && cache != null)
                                    loaded.mergeFrom(cache);
                                cache = loaded;
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs asynchronously and its result
                                // is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleter(new FileDeleter.Callback() {

                                        @Override
                                        public final void onResult(boolean deleted)
                                        {
                                        }

                                    }).execute(path);
                                // The not-found mark makes loadAndMerge skip this name from now
                                // on, since the file is being removed.
                                markNotFound(AudioCacheService.this, fileName);
                                // Without this removal findCache would keep returning the merged
                                // map under its old name as well as under currentFile.
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Raising lastChangeTime makes isChangedSinceSave true, so the next
                            // saveIfChanged writes the merged entries to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if (fileName.equals(currentFile))
                    {
                        // A map registered under fileName becomes the cache and takes the entries
                        // of the map used meanwhile. If none is registered, switchCache makes a
                        // new map and calls startLoading, which starts nothing while loadingFile
                        // still names this file; loadingFile is cleared only afterwards.
                        switchCache(fileName, true);
                        // A load that was waiting for this file is no longer needed once the file
                        // has arrived.
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancellations for any name other than loadingFile are stale and ignored, which
                // keeps a later load's state intact.
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // A missing merge source is only remembered, so loadAndMerge will not ask for it
                // again; no error is broadcast for it.
                if (intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFile))
                {
                    // The error broadcast carries an empty FILE extra because it concerns the
                    // cache file rather than an item.
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // Failures of merge loads are silent; only the failing plain load of loadingFile
                // is reported and cleared.
                if (!intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheSaver for savingFile. Each of the three outcomes clears
     * savingFile and then starts the load held in pendingFile, so a pending load begins only after
     * the save in flight ends.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennelor.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // A result for a name other than savingFile belongs to an earlier save and changes
                // nothing.
                if (fileName != null && fileName.equals(savingFile))
                {
                    // Changes made while the saver ran may be missing from the file, so the save
                    // counts from when it started.
                    lastSaveTime = saveStartTime;
                    // The saver's result is re-broadcast under the service's own SAVED action so
                    // clients listen to one set of actions.
                    Intent saved = new Intent();
                    saved.setAction("com.rennelor.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.rennelor.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);
                    // Clearing savingFile lets startSaving accept the same file name again; it
                    // returns early while the name matches.
                    savingFile = "";
                    // startLoading clears pendingFile itself when it starts the load; the explicit
                    // clear after it covers the case where startLoading returned early because
                    // that file is already loading.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.rennelor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // Unlike SAVED, lastSaveTime is left alone here, so the cache still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.rennelor.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records a finished download in a cache file
     * other than the current one. The KEY extra holds the download's URI, the same string
     * pendingDownloads stores.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennelor.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.rennelor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.rennelor.extra.PATH");
                    // The autoplay intent is sent only when the forwarded request still has
                    // AUTOPLAY true; FileDownloaderReceiver sets it false when the current cache
                    // already played the item.
                    if (intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) { }
                    }
                    // Only a key still in pendingDownloads is counted down, so a download already
                    // counted by FileDownloaderReceiver is not counted twice.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // When the last tracked download ends, a changed cache is saved and
                        // stopForeground(true) also removes the download notification. Clamping to
                        // zero keeps a surplus terminal event from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        // A key not tracked here was already handled for the current cache;
                        // DOWNLOADED is still broadcast so listeners learn the path.
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.rennelor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.rennelor.extra.KEY");
                // Cancellations and errors from the updater only release the download's count; no
                // broadcast is sent for them.
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.rennelor.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.rennelor.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied when it was requested for currentFile or
     * when its URI is an item of the current cache; a DOWNLOADED event for another cache file is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the currently active cache file
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.rennelor.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                // pendingDownloads is a set, so adding a URI that download() already added keeps
                // one entry.
                if (uri != null && uri.length() > 0 && (forCurrentFile || cache.contains(uri)))
                {
                    String path = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.rennelor.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.rennelor.extra.FROM_URI", uri);
                    broadcast.putExtra("com.rennelor.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // For a URI in the current cache the file is marked cached before the state
                    // change, so a status listener reacting to DOWNLOADED already sees it as
                    // cached.
                    if (forCurrentFile || cache.contains(uri))
                    {
                        String path = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                        }
                        // This is decided before the URI is removed below, because after removal
                        // isPendingDownload would return false and the download would never be
                        // counted down.
                        boolean countDown = forCurrentFile || isPendingDownload(uri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (countDown)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file is also recorded in that file
                    // through AudioCacheUpdater, started as a foreground service with all extras
                    // of the original broadcast, including any autoplay intent.
                    if (!forCurrentFile)
                    {
                        // Record the download in the cache file it was requested for
                        String path = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                        // The updater needs the cache file name, the URI and the target path; a
                        // broadcast missing any of them is not forwarded.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent update = new Intent("com.rennelor.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            // An item of the current cache had its autoplay sent above already.
                            if (cache.contains(uri))
                                update.putExtra("com.rennelor.extra.AUTOPLAY", false);
                            // These three extras overwrite whatever the copied extras held under
                            // the same keys. If the current cache took the item above, its URI has
                            // left pendingDownloads, so the updater's SAVED result only
                            // re-broadcasts DOWNLOADED and counts nothing down.
                            update.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            update.putExtra("com.rennelor.extra.KEY", uri);
                            update.putExtra("com.rennelor.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                // Progress updates the notification only; no state change or broadcast is made for
                // it.
                if (uri != null && uri.length() > 0 && (forCurrentFile || cache.contains(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.rennelor.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.rennelor.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                    // Show only the file name of the target path
                    String name = "";
                    // Example: "/data/files/audio/a.mp3" gives "a.mp3"; a backslash is searched
                    // only when the path has no '/', and a path with neither separator is shown
                    // whole.
                    if (path != null)
                    {
                        name = path;
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            name = path.substring(slash + 1);
                    }
                    // The shared builder is reused, so the text and progress set here stay on it
                    // until the next download or progress event replaces them.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Posting under the foreground notification's id updates that notification
                    // instead of adding a second one.
                    notificationManager.notify(NOTIFY_ID_FILE_DOWNLOADING, notification);
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || cache.contains(uri)))
                {
                    // The CANCELLED state is set for any matching URI, but only a tracked download
                    // or one for the current file releases its count.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || cache.contains(uri)))
                {
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.rennelor.extra.ERROR_MESSAGE");
                    // A downloader message goes out in the FILE extra of the ERROR broadcast,
                    // unlike broadcastErrorMessage, which puts the message in ERROR_MESSAGE and
                    // the URI in FILE.
                    if (message != null && message.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.rennelor.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.rennelor.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    } else
                    {
                        broadcastError();
                    }
                    if (forCurrentFile || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * The same id is used by startForeground and by the progress updates, so both act on one
     * notification.
     */
    private static final int NOTIFY_ID_FILE_DOWNLOADING = R.id.audio_download_notification;

    /**
     * Size passed to each AudioCacheMap this service constructs.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Each started download adds one here and each terminal event takes one away; calling
     * startForeground again with the same id replaces the notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads = activeDownloads + 1;
        startForeground(NOTIFY_ID_FILE_DOWNLOADING, notification);
    }

    /**
     * The registry is static, shared by every instance of this service in the process, and created
     * on first use. A null map removes the entry, since ConcurrentHashMap accepts no null values;
     * a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (map != null)
                cacheRegistry.put(fileName, map);
            else
                cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        else
            return null;
    }

    /**
     * The flag is kept in the private preferences file "AudioCacheService" under "notfound_" plus
     * the file name; apply writes it in the background, while the in-memory value is visible to
     * isNotFound at once.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, then records savingFile
     * and saveStartTime. A second request for the name already being saved is dropped until the
     * saver's result clears savingFile; a request for another name replaces savingFile, so the
     * earlier save's result is then ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null)
        {
            if (fileName.equals(savingFile))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.rennelor.extra.FILENAME", fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current file. A registered map is reused, and when merge is true it
     * absorbs the entries of the cache being left. If no map is registered, a new one replaces the
     * current cache, holding its entries when merge is true, and a load of fileName is started.
     * When that load reports LOADED, the loaded map takes over.
     */
    private void switchCache(String fileName, boolean merge)
    {
        AudioCacheMap map = findCache(fileName);
        if (map == null)
        {
            AudioCacheMap left = cache;
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
            if (merge && left != null)
                cache.mergeFrom(left);
            registerCache(fileName, cache);
            startLoading(fileName);
        } else
        {
            map.evictionListener = evictionListener;
            map.statusListener = cacheStatusListener;
            if (merge && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // currentFile is updated last in both branches, after the old map has been merged or
        // replaced.
        currentFile = fileName;
    }

    /**
     * A null or empty name, or one never marked, counts as found.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    private void saveCacheFile(String fileName)
    {
        // Whatever name is given, the current map is what gets saved, so a SAVE_CACHE request with
        // an explicit name writes the current entries under that name.
        startSaving(fileName, cache);
    }

    private void addPendingDownload(String uri)
    {
        // The set is created on first use and set back to null by the receivers whenever a removal
        // empties it.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * deleted is true when the evicted item's file was deleted. False means the file could not be
     * removed, and an error naming that path is broadcast.
     */
    private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {

        @Override
        public final void onEvicted(String uri, String path, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }

    };
    /**
     * Number of downloads started by download() whose terminal event has not yet been handled; the
     * service stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs of downloads started or reported as downloading; null instead of empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Time in milliseconds of the last item status change or merge; compared with lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a save succeeds, so changes made while the saver ran still count
     * as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * The file names below use "" for none; loadingFile and savingFile are reset to "" when their
     * receivers are registered in onCreate.
     */
    private String currentFile;
    private String pendingFile;
    private String savingFile;
    private String loadingFile;
    private AudioCacheMap cache;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional listener called after each status change broadcast.
     */
    private CacheRequest.StatusListener statusListener;
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Every status change of the current map bumps lastChangeTime and is broadcast with the state
     * name and the URI.
     */
    private final CacheRequest.StatusListener cacheStatusListener = new CacheRequest.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rennelor.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rennelor.extra.STATUS", state.name());
            intent.putExtra("com.rennelor.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, state);
        }

    };

    /**
     * Field initializers run before this body, so evictionListener is already set when the first
     * map is built; its status listener is attached in onCreate.
     */
    public AudioCacheService()
    {
        currentFile = "";
        pendingFile = "";
        cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
    }

    // True when the cache changed after it was last saved
    private boolean isChangedSinceSave()
    {
        // Example: a change at 5000 ms after a save that started at 4000 ms gives 5000 > 4000, so
        // a save is due.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and shared, on the "audio_cache" channel that onCreate creates;
     * callers set the content text before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves the current map under currentFile only when it changed since the last successful save.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
            saveCacheFile(currentFile);
    }

    final boolean isPendingDownload(String uri)
    {
        // False for a null URI or when nothing is tracked.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public final boolean queueDownload(String uri)
    {
        // Queues without overwrite, autoplay or autoplay intent; the result is that of download.
        return download(uri, false, false, null);
    }

    public final void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = cache.getState(uri);
            // Only a queued or running download can be cancelled; the downloader's CANCELLED
            // broadcast then updates the state and the count.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.rennelor.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennelor.extra.FROM_URI", uri);
                intent.putExtra("com.rennelor.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri)
    {
        // Returns true as soon as a cached item is found and downloads are allowed; the file is
        // deleted asynchronously and the outcome arrives as a DELETED or ERROR broadcast, not as
        // the return value.
        if (cache != null && uri != null && uri.length() > 0 && ConnectionPrefs.isDownloadAllowed() && cache.isCached(uri))
        {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    new FileDeleter(new FileDeleter.Callback() {

                        @Override
                        public final void onResult(boolean deleted)
                        {
                            if (deleted)
                            {
                                cache.setFlag(uri, false);
                                cache.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else
                            {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    }).execute(path);
                } else
                {
                    // A file already gone needs no deletion; the item is reset to READY without a
                    // broadcast.
                    cache.setFlag(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean isCached(String uri)
    {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    public final boolean hasItem(String uri)
    {
        if (cache != null)
            return cache.contains(uri);
        else
            return false;
    }

    public final CacheItem getCacheItem(String uri)
    {
        // With no map, CacheItem.empty() is returned, so callers need no null check.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final void setItemFlag(String uri, boolean cached)
    {
        if (cache != null)
            cache.setFlag(uri, cached);
    }

    public final void setItemState(String uri, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(uri, state);
    }

    public final void setItemStatusWithValue(String uri, int value, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setStatusWithValue(uri, value, state);
    }

    public final void setItemPriority(String uri, int priority)
    {
        if (cache != null)
            cache.setPriority(uri, priority);
    }

    public final String getFilePath(String uri)
    {
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    public final String getItemName(String uri)
    {
        if (cache != null)
            return cache.getItemName(uri);
        else
            return "";
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    public final void loadAndMerge(String fileName)
    {
        // Names marked not found and the current file are skipped. loadingFile is not set, so a
        // merge load does not block a plain load and its result is handled in the MERGE_AND_DELETE
        // branch of the loader receiver.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelor.extra.FILENAME", fileName);
            intent.putExtra("com.rennelor.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void startLoading(String fileName)
    {
        // A second request for the file already loading is dropped. Setting loadingFile before
        // startService lets the loader's results be matched to this request.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelor.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Example: current file "a", switch to "b": a's map is registered and saved as "a", then b's
     * registered map is used, or a new map is made and "b" is loaded. With no current file yet,
     * the first switch merges the entries collected so far into the new file.
     */
    public final void switchToFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            // After onDestroy has cleared cache, the switch skips the save and goes straight to
            // switchCache without merging.
            if (cache != null)
            {
                if (fileName.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(fileName, false);
        }
    }

    private void saveCurrentCache()
    {
        // Registering first lets the old file's map be found again by name when the user switches
        // back.
        registerCache(currentFile, cache);
        saveCacheFile(currentFile);
    }

    /**
     * An empty FILE extra marks an error that concerns no single item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennelor.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds a cached item whose file exists, so no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FROM_URI", uri);
        intent.putExtra("com.rennelor.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FROM_URI", uri);
        intent.putExtra("com.rennelor.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelor.extra.FROM_URI", uri);
        intent.putExtra("com.rennelor.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Low importance makes no sound. Secret visibility hides the notification on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set to AudioCacheMap.EMPTY is replaced by a real one before listeners are
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        // From here on, status changes of the map are broadcast and counted as changes to save.
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered only if not already registered, so a repeated onCreate on
        // the same instance adds no duplicates.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelor.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennelor.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennelor.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennelor.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennelor.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelor.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennelor.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennelor.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelor.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennelor.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennelor.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennelor.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennelor.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennelor.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no helper result reaches the service while it is
        // torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must come before cache is cleared, since saveIfChanged reads the current
        // map and currentFile.
        saveIfChanged();
        if (cache != null)
        {
            // The map may still sit in the static registry; removing its listeners stops it from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already being downloaded counts as success without a second request.
        if (isPendingDownload(uri))
            return true;
        if (cache != null && uri != null && uri.length() > 0)
        {
            // overwrite only bypasses this check; a cached item whose file no longer exists falls
            // through to a new download.
            if (!overwrite && cache.isCached(uri))
            {
                String path = cache.getFilePath(uri);
                if (new File(path).exists())
                {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (ConnectionPrefs.isDownloadAllowed())
            {
                // Only a download that starts raises activeDownloads and enters the foreground;
                // its terminal event counts it down again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                // The directory is created before the path is chosen so the downloader can write
                // into it.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.createFilePath(uri);
                cache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennelor.extra.FROM_URI", uri);
                intent.putExtra("com.rennelor.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.rennelor.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennelor.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in the
                // downloader's broadcasts, where it decides whether the result belongs to the
                // current cache.
                intent.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.rennelor.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.rennelor.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite, whatever overwrite was passed
                // here.
                intent.putExtra("com.rennelor.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                // Responses of type text/html are listed as unacceptable for an audio download.
                intent.putStringArrayListExtra("com.rennelor.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Returns false when the cache is null, the URI is empty or downloads are not
                // allowed; no request is sent then.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START only keeps the service running. START_NOT_STICKY: the service is not restarted
        // after being killed.
        if (action.equals("com.rennelor.AudioCache.action.START"))
            return START_NOT_STICKY;
        // Without a file name, the request falls back to currentFile; ONLY_IF_CHANGED skips the
        // save when nothing changed since the last successful save.
        if (action.equals("com.rennelor.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            if (!intent.getBooleanExtra("com.rennelor.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
                saveCacheFile(fileName);
        } else
        if (action.equals("com.rennelor.AudioCache.action.LOAD_CACHE"))
        {
            // Without a file name, the current file is reloaded; startLoading ignores an empty
            // name.
            String fileName = intent.getStringExtra("com.rennelor.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            startLoading(fileName);
        } else
        if (!action.equals("com.rennelor.AudioCache.action.SET_ITEM"))
        {
            if (action.equals("com.rennelor.AudioCache.action.DOWNLOAD"))
            {
                download(intent.getStringExtra("com.rennelor.extra.FROM_URI"), intent.getBooleanExtra("com.rennelor.extra.OVERWRITE", false), intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false), intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT"));
            } else
            if (action.equals("com.rennelor.AudioCache.action.DELETE"))
            {
                deleteCachedFile(intent.getStringExtra("com.rennelor.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }
}
