/*
 * Keeps the cache's records in a LinkedHashMap in access order, so iterating starts at the least
 * recently used record. Every method that writes goes through record, which creates a missing
 * record and then calls evictOverflow, and evictOverflow deletes the files of the records it
 * drops. setState tells the status listener outside the lock. writeTo and readFrom share one
 * binary format, so records keep their order when they are saved and loaded again.
 */
package com.rennelor;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records by uri, least recently used first. Past its capacity the oldest
 * record is dropped and its downloaded file deleted. The service's receivers, the screens' sync
 * tasks and the saver reach one map from different threads, so every method is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told only about evicted records that had a file name; records without one are dropped
     * silently.
     */
    public interface EvictionListener {
        /** deleted is false when the evicted record's file could not be removed. */
        void onEvicted(String key, String path, boolean deleted);
    }

    /** A map with no records, never used as a cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A new record has state NONE, is not downloaded, has an empty file name (meaning no file yet)
     * and has priority 0.
     */
    private static final class Record {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean downloaded;
        String fileName = "";
        int priority;
    }

    /**
     * Not guarded by the lock and read at eviction time; AudioCacheLoader and AudioCacheUpdater
     * leave it null.
     */
    EvictionListener evictionListener;
    /**
     * Read once into a local in setState, so a listener changed during the call is not half used.
     */
    CacheRequest.StatusListener statusListener;
    private final int maxSize;
    /**
     * The true flag sets access order: get and put move an entry to the end, so the iterator in
     * evictOverflow meets the least recently used entry first.
     */
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /** Downloads go to the app's folder on external storage. */
    public String getDirectory() {
        // Built again on each call from the package name. The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/AudioCache").getPath();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so unlike getItem and getState it leaves the
        // eviction order unchanged.
        return records.containsKey(key);
    }

    /** Never null: a uri without a record gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        Record record = records.get(key);
        // The item is built from the record's current values, so later changes to the record do
        // not show in it.
        return record == null ? CacheItem.empty()
                : new CacheItem(record.state, record.downloaded, record.fileName, record.priority);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        Record record = records.get(key);
        return record == null ? CacheItem.CacheState.NONE : record.state;
    }

    /** Creates the record when needed, then tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        // Only the write holds the lock; the listener runs after it is released, so a slow
        // listener does not hold up other threads using the map.
        synchronized (this) {
            record(key).state = state;
        }
        CacheRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * These are two separately locked steps, so another thread can see the new priority with the
     * old state in between.
     */
    public void setStatusWithValue(String key, int value, CacheItem.CacheState state) {
        setPriority(key, value);
        setState(key, state);
    }

    public synchronized void setPriority(String key, int value) {
        record(key).priority = value;
    }

    /** Marks whether the record's download is on disk. */
    public synchronized void setFlag(String key, boolean downloaded) {
        record(key).downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        Record record = records.get(key);
        return record != null && record.downloaded;
    }

    /** The name of the record's file in the cache directory. */
    public synchronized String getItemName(String key) {
        Record record = records.get(key);
        return record == null ? "" : record.fileName;
    }

    /**
     * The full path of a record's file, by its uri; any other argument is taken as the name of a
     * file in the cache directory.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        Record record = records.get(keyOrFileName);
        String fileName = record != null ? record.fileName : keyOrFileName;
        // An empty name gives "" rather than the folder itself. For example, a known uri with the
        // file name a.mp3 gives the cache folder plus /a.mp3, and an unknown argument b.mp3 gives
        // the cache folder plus /b.mp3.
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last segment is kept: "/x/y/song.mp3" is stored as "song.mp3" and later looked
        // for in the cache folder.
        record(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory that no file has yet, named after the uri's last segment. */
    public synchronized String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole as its base, with no extension, so
        // ".mp3" gives ".mp3_1" on a clash.
        String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // If My_Song.mp3 exists, it tries My_Song_1.mp3, then My_Song_2.mp3, and so on. No file or
        // record is created, so two calls made before either file is written can return the same
        // path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "_" + i + extension);
        }
        return file.getPath();
    }

    /** Copies the other map's records into this one; on the same uri the other's record wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, Record> copy;
        // The other map is copied under its own lock and applied under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.records);
        }
        synchronized (this) {
            for (Map.Entry<String, Record> entry : copy.entrySet()) {
                // Records are applied in the other map's access order, so its most recent ones end
                // up most recent here. Creating a record can evict this map's oldest ones and
                // delete their files, and records the other map lacks are kept.
                Record mine = record(entry.getKey()), theirs = entry.getValue();
                mine.state = theirs.state;
                mine.downloaded = theirs.downloaded;
                mine.fileName = theirs.fileName;
                mine.priority = theirs.priority;
            }
        }
    }

    /**
     * Callers hold the lock. A new key can trigger eviction, and with a maximum size of 0 the new
     * record itself is evicted and returned detached, so writes to it are lost.
     */
    private Record record(String key) {
        Record record = records.get(key);
        if (record == null) {
            record = new Record();
            records.put(key, record);
            evictOverflow();
        }
        return record;
    }

    private void evictOverflow() {
        Iterator<Map.Entry<String, Record>> eldest = records.entrySet().iterator();
        // For example, with a maximum of 2 holding a and b, adding c makes the size 3 and removes
        // a. Removing through the iterator avoids a ConcurrentModificationException.
        while (records.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, Record> entry = eldest.next();
            eldest.remove();
            if (!entry.getValue().fileName.isEmpty()) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvicted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes every record, for the cache file. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The format is an int count, then for each record a UTF key, a UTF state name, a boolean
        // downloaded flag, a UTF file name and an int priority. writeUTF throws for a string
        // longer than 65535 encoded bytes.
        out.writeInt(records.size());
        for (Map.Entry<String, Record> entry : records.entrySet()) {
            Record record = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(record.state.name());
            out.writeBoolean(record.downloaded);
            out.writeUTF(record.fileName);
            out.writeInt(record.priority);
        }
    }

    /** Adds the records of a cache file written by writeTo. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing. Keys already in the map are overwritten, so
        // reading into a map that has records merges the file into it.
        for (int count = in.readInt(); count > 0; count--) {
            Record record = record(in.readUTF());
            try {
                // An unknown state name becomes an IOException, so the loader reports ERROR;
                // records read before it stay in the map.
                record.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Not an audio cache file", e);
            }
            record.downloaded = in.readBoolean();
            record.fileName = in.readUTF();
            record.priority = in.readInt();
        }
    }
}
