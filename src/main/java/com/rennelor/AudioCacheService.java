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
 * Keeps one AudioCacheMap as the current cache, named by currentFile. It starts loader, saver,
 * downloader and updater services and listens for their local broadcasts. Only one save
 * (savingFile) and one load (loadingFile) are tracked at a time. An empty string means none.
 */
public class AudioCacheService extends Service
    implements CacheRequest
{
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennelor.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (s != null && s.length() > 0)
                {
                    // A merge load runs in the background beside the current cache. It never
                    // changes loadingFile, and it reports LOADED only when something was merged.
                    if (intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one and drop its file
                        boolean merged = false;
                        // Merging the current file into itself is skipped. Without this, the
                        // current map would absorb its own entries and then its file would be
                        // deleted.
                        if (s.length() > 0 && !s.equals(currentFile))
                        {
                            AudioCacheMap audiocachemap = findCache(s);
                            if (audiocachemap != null)
                            {
                                if (audiocachemap != null)
                                {
                                    audiocachemap.evictionListener = evictionListener;
                                    audiocachemap.statusListener = cacheStatusListener;
                                    // The loaded map takes in the entries of the in-memory cache,
                                    // and then it becomes the current cache. It is registered
                                    // under currentFile, so the merged content is saved under that
                                    // name from now on.
                                    if (audiocachemap != cache && cache != null)
                                        audiocachemap.mergeFrom(cache);
                                    cache = audiocachemap;
                                    registerCache(currentFile, cache);
                                }
                                File file = getFileStreamPath(s);
                                String path = file.getAbsolutePath();
                                // The delete result is ignored. The source file is marked
                                // not-found and dropped from the registry either way, so
                                // loadAndMerge will not pick it up again.
                                if (file.exists())
                                    (new FileDeleter(new FileDeleter.Callback() {

                                        @Override
                                        public final void onResult(boolean flag)
                                        {
                                        }

                                    })).execute(new String[] {
                                        path
                                    });
                                AudioCacheService.markNotFound(AudioCacheService.this, s);
                                if (s.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(s);
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Moving lastChangeTime forward makes the next saveIfChanged write the
                            // merged cache back to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(s);
                        }
                    } else
                    if (s.equals(currentFile))
                    {
                        // A plain load is only applied when it matches the file now selected. A
                        // LOADED for a file the user has already switched away from is ignored.
                        // The current cache is merged into the loaded one so items added during
                        // the load are kept.
                        switchCache(s, true);
                        if (s.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(s);
                        loadingFile = "";
                    }
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (s != null && s.equals(loadingFile))
                {
                    broadcastCancelled(s);
                    loadingFile = "";
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // For a merge load, a missing file is only remembered. No error is broadcast,
                // because the user did not ask for that file.
                if (intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, s);
                } else
                if (s != null && s.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.rennelor.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only the tracked plain load
                // reports an error and clears loadingFile.
                if (!intent.getBooleanExtra("com.rennelor.extra.MERGE_AND_DELETE", false) && s != null && s.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

        public AudioCacheLoaderReceiver()
        {
        }
    }

    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennelor.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                // Saver results are matched against savingFile, so a late result from an older
                // save does not clear the guard for a newer one.
                if (s != null && s.equals(savingFile))
                {
                    // Changes made while the saver ran may be missing from the file, so the save
                    // counts from when it started.
                    lastSaveTime = saveStartTime;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.rennelor.AudioCache.broadcast.SAVED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.rennelor.extra.FILENAME", s);
                    broadcastManager.sendBroadcast(intent1);
                    savingFile = "";
                    // A load that waited for the save to finish starts here. The same happens in
                    // the CANCELLED and ERROR branches, so it is never left waiting.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.rennelor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (s != null && s.equals(savingFile))
                {
                    broadcastCancelled(s);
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
                String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
                if (s != null && s.equals(savingFile))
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

        public AudioCacheSaverReceiver()
        {
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes a finished download into a cache file
     * other than the current one.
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
                    String s = intent.getStringExtra("com.rennelor.extra.PATH");
                    // The autoplay intent is sent before the bookkeeping. A cancelled
                    // PendingIntent is ignored, so playback is simply skipped.
                    if (intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT");
                        if (pendingintent != null)
                            try
                            {
                                pendingintent.send();
                            }
                            catch (PendingIntent.CanceledException canceledexception) { }
                    }
                    // Only downloads this service counted in activeDownloads are counted down
                    // here. Others are still broadcast as DOWNLOADED.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // The set is dropped when it becomes empty. isPendingDownload treats
                            // null as "nothing pending".
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, s);
                        activeDownloads--;
                        // The value is clamped at zero so that a surplus terminal event cannot
                        // carry a negative count into the next batch. When the count reaches zero,
                        // unsaved changes are written and the foreground notification is removed.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, s);
                    }
                }
            } else
            if ("com.rennelor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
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

        public AudioCacheUpdaterReceiver()
        {
        }
    }

    /**
     * Handles FileDownloader events. An event applies to the current cache when it was started for
     * currentFile, or when the URI is already an item of the current cache.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String s1 = intent.getStringExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the currently active cache file
            boolean flag1;
            if (s1 != null)
                flag1 = s1.equals(currentFile);
            else
                flag1 = false;
            // This is a separate if rather than else-if. The actions differ, so at most one of
            // these branches runs.
            if ("com.rennelor.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String s2 = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (s2 != null && s2.length() > 0 && (flag1 || cache.contains(s2)))
                {
                    String s3 = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                    // A download started elsewhere is added to pendingDownloads here, but
                    // activeDownloads is not raised. The counter only rises in
                    // startForegroundNotification.
                    cache.setState(s2, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(s2);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.rennelor.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.rennelor.extra.FROM_URI", s2);
                    intent1.putExtra("com.rennelor.extra.TO_PATH", s3);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
            if ("com.rennelor.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String s2 = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (s2 != null && s2.length() > 0)
                {
                    if (flag1 || cache.contains(s2))
                    {
                        String s = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                        // The item is flagged as cached before its state changes. Listeners that
                        // react to DOWNLOADED therefore already see isCached true.
                        cache.setFlag(s2, true);
                        cache.setState(s2, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT");
                            if (pendingintent != null)
                                try
                                {
                                    pendingintent.send();
                                }
                                catch (PendingIntent.CanceledException canceledexception1) { }
                        }
                        boolean flag;
                        // The decision to count down is taken before the key is removed from
                        // pendingDownloads, because the removal would make isPendingDownload
                        // false.
                        if (flag1 || isPendingDownload(s2))
                            flag = true;
                        else
                            flag = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(s2);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(s2, s);
                        if (flag)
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
                    // The download was requested for another cache file. AudioCacheUpdater is
                    // asked to record it there, with the original extras copied and the filename,
                    // key and path extras set on top. It is started as a foreground service. On
                    // Android 8 and later it then has to call startForeground soon.
                    if (!flag1)
                    {
                        // Record the download in the cache file it was requested for
                        String s4 = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                        if (s1 != null && !s1.isEmpty() && s2 != null && !s2.isEmpty() && s4 != null && !s4.isEmpty())
                        {
                            Intent intent1 = new Intent("com.rennelor.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intent1.putExtras(intent.getExtras());
                            // An item of the current cache had its autoplay sent above already.
                            if (cache.contains(s2))
                                intent1.putExtra("com.rennelor.extra.AUTOPLAY", false);
                            intent1.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", s1);
                            intent1.putExtra("com.rennelor.extra.KEY", s2);
                            intent1.putExtra("com.rennelor.extra.PATH", s4);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent1);
                        }
                    }
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String s4 = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (s4 != null && s4.length() > 0 && (flag1 || cache.contains(s4)))
                {
                    long l1 = intent.getLongExtra("com.rennelor.extra.PROGRESS_BYTES", 0L);
                    long l = intent.getLongExtra("com.rennelor.extra.TOTAL_BYTES", 0L);
                    String s5 = intent.getStringExtra("com.rennelor.extra.TO_PATH");
                    // Show only the file name of the target path
                    String s = "";
                    if (s5 != null)
                    {
                        s = s5;
                        int i = s5.lastIndexOf('/');
                        if (i < 0)
                            i = s5.lastIndexOf('\\');
                        if (i >= 0)
                            s = s5.substring(i + 1);
                    }
                    // TOTAL_BYTES becomes the bar maximum and PROGRESS_BYTES the position. When
                    // both extras are missing, each defaults to 0.
                    Notification notification = getNotificationBuilder().setContentText(s).setProgress((int)l, (int)l1, false).build();
                    // This uses the same id as the foreground notification, so progress replaces
                    // that notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.rennelor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String s2 = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (s2 != null && s2.length() > 0 && (flag1 || cache.contains(s2)))
                {
                    cache.setState(s2, CacheItem.CacheState.CANCELLED);
                    // The same counting rule as DOWNLOADED applies. Only downloads of the current
                    // file, or downloads this service has pending, count down activeDownloads.
                    if (flag1 || isPendingDownload(s2))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(s2);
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
                String s2 = intent.getStringExtra("com.rennelor.extra.FROM_URI");
                if (s2 != null && s2.length() > 0 && (flag1 || cache.contains(s2)))
                {
                    cache.setState(s2, CacheItem.CacheState.ERROR);
                    String s = intent.getStringExtra("com.rennelor.extra.ERROR_MESSAGE");
                    // An error with a message is sent under the FILE extra. Otherwise the generic
                    // error with an empty FILE extra is sent.
                    if (s != null && s.length() > 0)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.rennelor.AudioCache.broadcast.ERROR");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.rennelor.extra.FILE", s);
                        broadcastManager.sendBroadcast(intent1);
                    } else
                    {
                        broadcastError();
                    }
                    if (flag1 || isPendingDownload(s2))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(s2);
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

        public FileDownloaderReceiver()
        {
        }
    }


    private static final int NOTIFY_ID_FILE_DOWNLOADING = R.id.audio_download_notification;

    /**
     * This is the capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises the count of downloads that keep the service in the foreground. Terminal
     * download events lower it again, and at zero the service leaves the foreground.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads = activeDownloads + 1;
        startForeground(NOTIFY_ID_FILE_DOWNLOADING, notification);
    }

    /**
     * The registry is static, so maps stay reachable by file name across service instances.
     * ConcurrentHashMap rejects null keys and values. That is why empty names are ignored and a
     * null map removes the entry instead of storing it.
     */
    public static void registerCache(String s, AudioCacheMap audiocachemap)
    {
        if (s != null && s.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
                if (audiocachemap != null)
                    cacheRegistry.put(s, audiocachemap);
                else
                    cacheRegistry.remove(s);
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String s)
    {
        if (s != null && s.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(s);
        else
            return null;
    }

    /**
     * The flag is stored in the private "AudioCacheService" preferences under "notfound_" plus the
     * name. For example, "a.cache" is stored as "notfound_a.cache". Nothing in this class clears
     * it. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String s)
    {
        if (s != null && s.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean((new StringBuilder("notfound_")).append(s).toString(), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * savingFile is set before the saver starts. A second request for the same file is dropped
     * until SAVED, CANCELLED or ERROR clears it. The map is registered under the name first.
     */
    private void startSaving(String s, AudioCacheMap audiocachemap)
    {
        if (s != null && s.length() > 0 && audiocachemap != null)
        {
            if (s.equals(savingFile))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(s, audiocachemap);
            intent.putExtra("com.rennelor.extra.FILENAME", s);
            savingFile = s;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes s the current file. A registered map is reused, and when flag is true it absorbs the
     * entries of the cache being left. If no map is registered, a new one replaces the current
     * cache, holding its entries when flag is true, and a load of s is started. When that load
     * reports LOADED, the loaded map takes over.
     */
    private void switchCache(String s, boolean flag)
    {
        AudioCacheMap audiocachemap = findCache(s);
        if (audiocachemap == null)
        {
            AudioCacheMap left = cache;
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
            if (flag && left != null)
                cache.mergeFrom(left);
            registerCache(s, cache);
            startLoading(s);
        } else
        {
            audiocachemap.evictionListener = evictionListener;
            audiocachemap.statusListener = cacheStatusListener;
            if (flag && cache != null && audiocachemap != cache)
                audiocachemap.mergeFrom(cache);
            cache = audiocachemap;
        }
        currentFile = s;
    }

    private static boolean isNotFound(Context context, String s)
    {
        boolean flag = false;
        if (s != null && s.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedpreferences != null)
                flag = sharedpreferences.getBoolean((new StringBuilder("notfound_")).append(s).toString(), false);
        }
        return flag;
    }

    private void saveCacheFile(String s)
    {
        startSaving(s, cache);
    }

    private void addPendingDownload(String s)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(s);
    }

    /**
     * A true flag means the evicted item's file was deleted. False means the file could not be
     * removed, and an error naming that path is broadcast.
     */
    private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {

        @Override
        public final void onEvicted(String s, String s1, boolean flag)
        {
            if (flag)
            {
                broadcastDeleted(s, s1);
                return;
            } else
            {
                broadcastErrorMessage(s, getString(R.string.unable_to_delete_file, new Object[] {
                    s1
                }));
                return;
            }
        }

    };
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private Set<String> pendingDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private String currentFile;
    private String pendingFile;
    private String savingFile;
    private String loadingFile;
    private AudioCacheMap cache;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheRequest.StatusListener statusListener;
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Every status change moves lastChangeTime forward, so the next saveIfChanged writes the
     * cache. The change is broadcast first and then passed to statusListener.
     */
    private final CacheRequest.StatusListener cacheStatusListener = new CacheRequest.StatusListener() {

        @Override
        public final void onStatusChanged(String s, CacheItem.CacheState cachestate)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rennelor.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.rennelor.extra.STATUS", cachestate.name());
            intent.putExtra("com.rennelor.extra.FILE", s);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(s, cachestate);
        }

    };

    public AudioCacheService()
    {
        currentFile = "";
        pendingFile = "";
        // The cache is created before onCreate without a status listener. onCreate attaches
        // cacheStatusListener.
        cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
    }

    // True when the cache changed after it was last saved
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves under currentFile only when something changed after the last SAVED.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            System.currentTimeMillis();
            saveCacheFile(currentFile);
        }
    }

    final boolean isPendingDownload(String s)
    {
        boolean flag1 = false;
        boolean flag = flag1;
        if (pendingDownloads != null)
        {
            flag = flag1;
            if (s != null)
                flag = pendingDownloads.contains(s);
        }
        return flag;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // onUnbind returns true, so Android calls onRebind for later binds instead of onBind.
        return new ServiceBinder<>(this);
    }

    public final boolean queueDownload(String s)
    {
        return download(s, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String s)
    {
        if (cache != null && s != null && s.length() > 0)
        {
            CacheItem.CacheState cachestate = cache.getState(s);
            if (cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.rennelor.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennelor.extra.FROM_URI", s);
                intent.putExtra("com.rennelor.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, even though the delete runs asynchronously and
     * may still fail. A failure is reported only through the error broadcast. If the file is
     * already gone, the item is reset to READY at once with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String s)
    {
        if (cache != null && s != null && s.length() > 0 && ConnectionPrefs.isDownloadAllowed() && cache.isCached(s))
        {
            final String s1 = cache.getFilePath(s);
            if (s1 != null && s1.length() > 0)
            {
                if ((new File(s1)).exists())
                {
                    (new FileDeleter(new FileDeleter.Callback() {

                        @Override
                        public final void onResult(boolean flag)
                        {
                            if (flag)
                            {
                                cache.setFlag(s, false);
                                cache.setState(s, CacheItem.CacheState.READY);
                                broadcastDeleted(s, s1);
                                return;
                            } else
                            {
                                broadcastErrorMessage(s, getString(R.string.unable_to_delete_file, new Object[] {
                                    s1
                                }));
                                return;
                            }
                        }

                    })).execute(new String[] {
                        s1
                    });
                } else
                {
                    cache.setFlag(s, false);
                    cache.setState(s, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean isCached(String s)
    {
        if (cache != null)
            return cache.isCached(s);
        else
            return false;
    }

    public final boolean hasItem(String s)
    {
        if (cache != null)
            return cache.contains(s);
        else
            return false;
    }

    public final CacheItem getCacheItem(String s)
    {
        if (cache != null)
            return cache.getItem(s);
        else
            return CacheItem.empty();
    }

    public final void setItemFlag(String s, boolean flag)
    {
        if (cache != null)
            cache.setFlag(s, flag);
    }

    public final void setItemState(String s, CacheItem.CacheState cachestate)
    {
        if (cache != null)
            cache.setState(s, cachestate);
    }

    public final void setItemStatusWithValue(String s, int i, CacheItem.CacheState cachestate)
    {
        if (cache != null)
            cache.setStatusWithValue(s, i, cachestate);
    }

    public final void setItemPriority(String s, int i)
    {
        if (cache != null)
            cache.setPriority(s, i);
    }

    public final String getFilePath(String s)
    {
        if (cache != null)
            return cache.getFilePath(s);
        else
            return "";
    }

    public final String getItemName(String s)
    {
        if (cache != null)
            return cache.getItemName(s);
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

    /**
     * Files marked not-found are skipped, and so is the current file. The loader deletes the
     * merged file afterwards, as the LOADED merge branch shows.
     */
    public final void loadAndMerge(String s)
    {
        if (s.length() > 0 && !isNotFound(this, s) && !s.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelor.extra.FILENAME", s);
            intent.putExtra("com.rennelor.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void startLoading(String s)
    {
        // A second request for the file already loading is ignored. loadingFile is cleared on
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (s != null && s.length() > 0 && !s.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelor.extra.FILENAME", s);
            loadingFile = s;
            startService(intent);
            if (s.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * With no current file yet, items gathered so far are merged into the new file's cache.
     * Otherwise the current cache is saved under its old name first, and the switch does not
     * merge.
     */
    public final void switchToFile(String s)
    {
        if (s.length() > 0)
        {
            if (cache != null)
            {
                if (s.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(s, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(s, false);
        }
    }

    /**
     * The cache is re-registered under currentFile first, so the registry holds this exact map for
     * that name.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFile, cache);
        saveCacheFile(currentFile);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.rennelor.extra.FILE", s);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FROM_URI", s);
        intent.putExtra("com.rennelor.extra.TO_PATH", s1);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FROM_URI", s);
        intent.putExtra("com.rennelor.extra.TO_PATH", s1);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennelor.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelor.extra.FROM_URI", s);
        intent.putExtra("com.rennelor.extra.TO_PATH", s1);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        // Importance 2 is IMPORTANCE_LOW, so there is no sound. Visibility -1 hides the
        // notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            notificationchannel.setLockscreenVisibility(-1);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // A cache left as AudioCacheMap.EMPTY is replaced, because status changes must reach
        // cacheStatusListener.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.rennelor.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.rennelor.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.rennelor.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.rennelor.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.rennelor.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentfilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.rennelor.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("com.rennelor.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("com.rennelor.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentfilter1);
                // The in-flight markers are reset along with registration. A stale name would make
                // startSaving or startLoading drop requests for that file.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.rennelor.AudioCacheLoader.broadcast.LOADED");
            intentfilter2.addAction("com.rennelor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentfilter2.addAction("com.rennelor.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter2.addAction("com.rennelor.AudioCacheLoader.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentfilter2);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.rennelor.AudioCacheUpdater.broadcast.SAVED");
            intentfilter3.addAction("com.rennelor.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter3.addAction("com.rennelor.AudioCacheUpdater.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentfilter3);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast arrives while the cache is being torn
        // down.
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
        // The save runs before cache is nulled, because saveCacheFile hands the current cache to
        // the saver.
        saveIfChanged();
        if (cache != null)
        {
            // The map can outlive the service in the static registry, so its listeners are
            // detached to stop callbacks into this instance.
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

    public final boolean download(String s, boolean flag, boolean flag1, PendingIntent pendingintent)
    {
        // A URI that is already pending returns true without another foreground step.
        if (isPendingDownload(s))
            return true;
        if (cache != null && s != null && s.length() > 0)
        {
            // When overwrite is false, a cached item whose file still exists is only reported as
            // ALREADY_IN_CACHE. A cached item whose file is missing is downloaded again.
            if (!flag && cache.isCached(s))
            {
                String s1 = cache.getFilePath(s);
                if ((new File(s1)).exists())
                {
                    cache.setState(s, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(s, s1);
                    return true;
                }
            }
            // When downloads are not allowed, the method returns false and the item's state is
            // left unchanged.
            if (ConnectionPrefs.isDownloadAllowed())
            {
                // Only a download that starts raises activeDownloads and enters the foreground;
                // its terminal event counts it down again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setState(s, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The path is created and stored on the item before the downloader starts. TO_PATH
                // is read back from the cache, so receivers and the cache agree on it.
                String s2 = cache.createFilePath(s);
                cache.setFilePath(s, s2);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennelor.extra.FROM_URI", s);
                intent.putExtra("com.rennelor.extra.TO_PATH", cache.getFilePath(s));
                intent.putExtra("com.rennelor.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennelor.extra.AUTOPLAY", flag1);
                // The requesting cache file travels with the download. Later events use it to tell
                // current-file downloads from those that AudioCacheUpdater must record elsewhere.
                intent.putExtra("com.rennelor.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.rennelor.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingintent != null)
                    intent.putExtra("com.rennelor.extra.AUTOPLAY_INTENT", pendingintent);
                intent.putExtra("com.rennelor.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                // An HTML response counts as a failed download instead of being saved as audio.
                intent.putStringArrayListExtra("com.rennelor.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                addPendingDownload(s);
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
    public int onStartCommand(Intent intent, int i, int j)
    {
        String action = intent.getAction();
        // START only keeps the service running. The value 2 is START_NOT_STICKY, so the service is
        // not restarted after being killed.
        if (action.equals("com.rennelor.AudioCache.action.START"))
            return 2;
        if (action.equals("com.rennelor.AudioCache.action.SAVE_CACHE"))
        {
            String s = intent.getStringExtra("com.rennelor.extra.FILENAME");
            // An empty filename falls back to currentFile. With ONLY_IF_CHANGED, the save happens
            // only if isChangedSinceSave is true.
            if ((s == null || s.length() == 0) && currentFile != null && currentFile.length() > 0)
                s = currentFile;
            if (!intent.getBooleanExtra("com.rennelor.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
                saveCacheFile(s);
        } else
        if (action.equals("com.rennelor.AudioCache.action.LOAD_CACHE"))
        {
            String s1 = intent.getStringExtra("com.rennelor.extra.FILENAME");
            String s = s1;
            if (s1 == null || s1.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                    s = currentFile;
            }
            startLoading(s);
        } else
        if (!action.equals("com.rennelor.AudioCache.action.SET_ITEM"))
        {
            if (action.equals("com.rennelor.AudioCache.action.DOWNLOAD"))
            {
                download(intent.getStringExtra("com.rennelor.extra.FROM_URI"), intent.getBooleanExtra("com.rennelor.extra.OVERWRITE", false), intent.getBooleanExtra("com.rennelor.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.rennelor.extra.AUTOPLAY_INTENT"));
            } else
            if (action.equals("com.rennelor.AudioCache.action.DELETE"))
            {
                deleteCachedFile(intent.getStringExtra("com.rennelor.extra.FROM_URI"));
            }
        }
        return 2;
    }
}
