/*
 * Models a playlist as a fixed list of items plus playback state that can change: the current
 * index, a shuffled play order, the repeat and shuffle modes and the player state. advance,
 * previous and step walk the play order to move the current index, and shuffle draws a new order.
 * PlaylistBuilder turns resource rows into items and expands "file" rows by listing the device's
 * storage, while PlaylistLoader saves a playlist as JSON with a timestamp and reads it back. Both
 * keep a volatile state that another thread may set to CANCELLED, and their long loops check it
 * between steps.
 */
package com.rennelor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of audio tracks with a current index (-1 = none), a repeat mode and a shuffle
 * mode. The service and the screens share one instance where they can, so the current index and
 * playerState the service moves show up in the screens' rows.
 * <p>
 * A screen's list comes from four parallel string arrays: files, titles, descriptions and track
 * types. The track types are:
 * <ul>
 * <li>"asset": a file bundled in the app's assets, relative to the playlist's folder, which is
 * the part of the playlist id before its last "/" ("Audio595600" for "Audio595600/playlist_6");</li>
 * <li>"file": a file on the device, by its path, relative to external storage unless absolute; a
 * path ending in "/" names a folder, which stands for the audio files in it;</li>
 * <li>"remote": a remote file by its URL, which the audio cache can download;</li>
 * <li>"stream": a live stream by its URL.</li>
 * </ul>
 * A list that holds a "file" entry is expandable: its playlist manager expands it on its worker
 * thread (reading the device's files and folders), saves it as JSON and reloads it later. Other
 * lists are built straight from the resources.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * folder is taken from id in the constructor, and build lets name fall back on the id.
     */
    public final String id, name, folder;
    /**
     * PlaylistLoader saves and restores it, and build copies it from the builder.
     */
    public String ownerClassName;
    /**
     * Volatile, so a change made on one thread is seen by the other threads that share the
     * instance.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Metadata the playlist managers carry over to the playlist they expand. */
    public String type, source, description, options, title, creator, image, sequence, loop,
            rollingWindow, pauseTime, version, origin, sortMode, flags;

    /**
     * Fixed at construction as a read-only wrapper around a copy, so later changes to the caller's
     * list do not show here.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled: item indices. */
    private volatile int[] order;
    /**
     * -1 means no current track; setCurrentIndex and step only ever store -1 or an index taken
     * from the play order.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Because the test is slash > 0, a null id, an id with no slash and an id like "/x" all
        // give an empty folder.
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash > 0 ? id.substring(0, slash) : "";
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // The shuffle order starts as 0..size-1, and only shuffle replaces it, always with a whole
        // new array.
        this.order = sequentialOrder(items.size());
    }

    private static int[] sequentialOrder(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /** Nothing has to be prepared before a playlist is compared with the service's. */
    static void ensureInitialized() {
    }

    /** True when the types array holds a "file" entry with a path. */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // The scan stops at the shorter of the two arrays, and a "file" row with an empty path
        // does not count.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId), files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.FILE && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test means that nothing counts as current when there is no current track, not
        // even index -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first row that matches by AudioItem.matches wins, and the result is -1 when none
            // does.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private int[] playOrder() {
        // Sequential mode builds a fresh identity order on every call, so the stored shuffle order
        // is kept but ignored until shuffling is turned back on.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : sequentialOrder(items.size());
    }

    /**
     * Moves to the next track in play order. A COMPLETED track under ONE_TRACK stays current. At
     * the end of the list ALL_TRACKS wraps to the first track; otherwise nothing moves and the
     * result is false. With no current track the first one becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, and step would fail on playOrder[0].
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only when a track reaches its end; a MANUAL advance still moves on, and
        // with no current track the call falls through to step, which picks the first.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    /** Moves back in play order; before the first track ALL_TRACKS wraps to the last. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    /**
     * Finds where the current track sits in play order, moves by direction and wraps only under
     * ALL_TRACKS. With order {2, 0, 1}, current 1 at position 2 and direction 1, position 3 is
     * past the end, so OFF returns false while ALL_TRACKS wraps to (3 + 3) % 3 = 0 and makes item
     * 2 current.
     */
    private boolean step(int direction) {
        int[] playOrder = playOrder();
        int position = -1;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        // When there is no current track, or it is not in the order, the first track in play order
        // becomes current in either direction, and that counts as a move.
        if (position == -1) {
            currentIndex = playOrder[0];
            return true;
        }
        position += direction;
        if (position < 0 || position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the length first keeps the remainder non-negative: -1 becomes (-1 + n) % n =
            // n - 1, the last position.
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Draws a new play order that starts with the current track; the rows keep their order. */
    public void shuffle() {
        // Shuffles every index but the current one and then puts the current one first, so the
        // playing track stays current and the rest follow in a random order; with no current track
        // every index is shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] newOrder = new int[rest.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = rest.get(i);
        }
        // One assignment to the volatile field, so a reader on another thread sees either the old
        // array or the new one.
        order = newOrder;
    }

    /** The same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Only the ids decide, and a null id is never the same as anything, not even its own
        // playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same rows. */
    public boolean isIdenticalTo(Playlist other) {
        return other == this || (isSameAs(other) && hasSameItems(other));
    }

    public boolean hasSameItems(Playlist other) {
        // Compares row by row with AudioItem.matches; null or a different size gives false, and
        // two empty playlists have the same items.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, shuffled into the same play order. */
    public boolean sharesOrderWith(Playlist other) {
        // Compares the stored shuffle orders even in sequential mode, where those orders do not
        // decide what plays.
        return hasSameItems(other) && Arrays.equals(order, other.order);
    }

    /**
     * Builds a playlist from the resource arrays, or as a playlist manager's expansion of a loaded
     * playlist. The manager's thread may cancel it while addTracks runs.
     */
    public static class PlaylistBuilder {
        public String id, name, ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String type, source, description, options, title, creator, image, sequence, loop,
                rollingWindow, pauseTime, version, origin, sortMode, flags;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read as parallel rows, and addTracks indexes titles, descriptions
         * and types by the files index, so each must be at least as long as files.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                                             int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds one track per row; a "file" row is looked up on the device (see Playlist). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Only a fresh builder moves to RUNNING; a cancelled one stays cancelled and a
            // finished one stays DONE.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // Cancellation is checked before each row, so a cancel from another thread stops the
            // loop at the next row, and the rows already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.of(types[i]);
                if (type == AudioItem.Type.FILE) {
                    addLocalFiles(files[i], titles[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        private void addLocalFiles(String path, String title, String description) {
            // A leading "/" means an absolute path; anything else lies under external storage, so
            // "Music/a.mp3" becomes that directory's Music/a.mp3.
            File file = path.startsWith("/") ? new File(path)
                    : new File(Environment.getExternalStorageDirectory(), path);
            // A path without a trailing "/" is a single file, added only if it exists as a regular
            // file; otherwise nothing is added.
            if (!path.endsWith("/")) {
                if (file.isFile()) {
                    items.add(new AudioItem(file.getPath(), title, description, AudioItem.Type.FILE));
                }
                return;
            }
            File[] children = file.listFiles();
            // listFiles gives null for a missing folder, for a path that is not a folder or on an
            // I/O error, and then no tracks are added.
            if (children == null) {
                return;
            }
            // Sorted by File's natural order, which compares paths, so the rows keep the same
            // order from run to run.
            Arrays.sort(children);
            for (File child : children) {
                String fileName = child.getName();
                int dot = fileName.lastIndexOf('.');
                // The type comes from the lower-cased extension alone, so "Song.MP3" looks up
                // "mp3". A name with no dot, or whose only dot comes first (dot <= 0), gets no
                // type and is skipped, and the title drops the extension, giving "Song".
                String mime = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
                if (child.isFile() && mime != null && mime.startsWith("audio/")) {
                    items.add(new AudioItem(child.getPath(), fileName.substring(0, dot),
                            description, AudioItem.Type.FILE));
                }
            }
        }

        /** The new playlist, or null when the builder was cancelled. */
        public Playlist build() {
            // A cancelled builder gives null rather than a partial playlist.
            if (isCancelled()) {
                return null;
            }
            // Id and name fall back on each other; when both are null the id is null, and the
            // playlist is then never the same as another.
            Playlist playlist = new Playlist(id != null ? id : name, name != null ? name : id, items);
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.type = type;
            playlist.source = source;
            playlist.description = description;
            playlist.options = options;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.sequence = sequence;
            playlist.loop = loop;
            playlist.rollingWindow = rollingWindow;
            playlist.pauseTime = pauseTime;
            playlist.version = version;
            playlist.origin = origin;
            playlist.sortMode = sortMode;
            playlist.flags = flags;
            state = PlaylistLoader.State.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The file records the time it
     * was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by the managers' main thread to cancel; read by their worker thread. */
        public volatile State state = State.PENDING;
        /** When the opened file was saved, in epoch milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /**
         * A loader without a playlist can open and read but cannot save, since save walks
         * playlist.items.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A state set by a cancel is kept. */
        private void finish(State end) {
            // Keeps a cancel from the main thread from being overwritten by DONE or FAILED when
            // the worker finishes later.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        public void open(Context context, String fileName) throws IOException {
            // A cancel before opening skips the read and leaves json unset.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the reading after the current buffer, the text read so far is
                // still parsed below, and finish then keeps the state CANCELLED whatever the
                // parser finds.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp fails the loader just as bad JSON does,
                // though json may already be set by then.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                finish(State.FAILED);
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // uri and type are required, title and description default to empty text, and
                // album, artist and year stay null when absent.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.optString("name"), items);
                result.ownerClassName = json.optString("ownerClassName", null);
                // The current index, the play order and the player state are not stored, so a
                // loaded playlist starts with no current track and an identity order.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                finish(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
                // Wrapping the error in IOException lets callers handle a bad file and a missing
                // one in the same catch.
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes this loader's playlist, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null album, artist or year leaves its key out, since JSONObject.put with a
                    // null value removes the key, and readPlaylist then reads it back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The time is taken before writing and also kept in the field, so a caller can
                // check the age without reopening the file.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("timestamp", timestamp).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
