/*
 * Checks Playlist's index moves, shuffle order, matching rules, JSON save and read-back, and
 * builder cancellation, each test building fresh lists through the playlist helper or
 * PlaylistBuilder and asserting on the results. The Robolectric runner supplies the Application
 * whose resources fill the builder and whose private files the JSON test writes and then reads.
 * Tests share no lists; only those files live in the app's storage.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.rennelor.Playlist.AdvanceReason;
import com.rennelor.Playlist.RepeatMode;
import com.rennelor.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Context for resource arrays and private files; Robolectric gives each test a fresh
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://host/" + i + ".mp3", "Track " + i, "", AudioItem.Type.REMOTE));
        }
        return new Playlist(id, id, items);
    }

    @Test
    public void indexMovesFollowTheRepeatMode() {
        Playlist list = playlist("a/list", 3);
        // A new list has no current track, index -1, and a manual advance from there lands on 0.
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With the default repeat mode, completing the last index 2 does not move on and returns
        // false; ALL_TRACKS then wraps 2 to 0, and previous wraps 0 back to 2.
        assertFalse(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on completion, but a manual advance from 1 still moves to 2.
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(1);
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        // An out-of-range index 7 on a three-item list is not clamped: it resets to -1, leaving no
        // current item, and getItem(3) past the end gives null.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertNull(list.getItem(3));
        assertFalse(list.isValidIndex(-1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("a/list", 10);
        list.setCurrentIndex(3);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // Shuffling changes only the play order: getItem(4) still holds "Track 4" afterwards.
        list.shuffle();
        assertEquals("Track 4", list.getItem(4).title);
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // Starting at index 3, completed advances under the default repeat mode must visit all 10
        // indexes exactly once before advance returns false; a repeat would make add return false.
        while (list.advance(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(10, played.size());

        Playlist copy = playlist("a/list", 10);
        // hasSameItems holds for the unshuffled copy, while sharesOrderWith does not.
        assertTrue(list.sharesOrderWith(list));
        assertTrue(list.hasSameItems(copy));
        assertFalse(list.sharesOrderWith(copy));
        // Back in SEQUENTIAL, a manual advance from 3 goes to 4, so the shuffled order no longer
        // applies.
        list.shuffleMode = ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        list.advance(AdvanceReason.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void playlistsAndItemsMatch() {
        Playlist list = playlist("a/list", 3), same = playlist("a/list", 2), other = playlist("b/list", 3);
        // isSameAs holds for the same id even when the length differs, and fails for null or
        // another id; isIdenticalTo also needs the same items. The folder is the id's part before
        // the slash, so "a/list" gives "a".
        assertTrue(list.isSameAs(same));
        assertFalse(list.isSameAs(null));
        assertFalse(list.isSameAs(other));
        assertFalse(list.isIdenticalTo(same));
        assertTrue(list.isIdenticalTo(playlist("a/list", 3)));
        assertEquals("a", list.folder);

        AudioItem item = list.getItem(1);
        AudioItem renamed = new AudioItem(item.uri, "Other title", "", AudioItem.Type.REMOTE);
        // Items built alike in different lists are the same track, and null never is; matches
        // fails when only the title differs, and empty items match nothing, not even each other.
        assertTrue(AudioItem.isSameTrack(item, same.getItem(1)));
        assertFalse(AudioItem.isSameTrack(null, item));
        assertFalse(item.matches(renamed));
        assertFalse(item.matches(AudioItem.empty()));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        // indexOf needs a matching item, so the renamed one gives -1, while indexOfUri finds it at
        // 1 by uri alone.
        assertEquals(1, list.indexOf(same.getItem(1)));
        assertEquals(-1, list.indexOf(renamed));
        assertEquals(1, list.indexOfUri(renamed.uri));
        assertEquals(item.uri, list.getItemUri(1));

        // The parcel is rewound to 0 before reading; the item read back through CREATOR must still
        // match the original.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(item.matches(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void savedJsonReadsBackWithItsTimestampAndModes() throws Exception {
        Playlist list = new Playlist.PlaylistBuilder("Audio595831/playlist_7", null)
                .fromResources(app, R.array.Audio595831_track_files, R.array.Audio595831_track_titles,
                        R.array.Audio595831_track_descriptions, R.array.Audio595831_track_types).build();
        // Both modes are set before saving so the read-back can show that they are stored.
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // before brackets the save, so the stored timestamp must fall between it and the moment
        // after open.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(app, "list.json");

        // A loader built without a playlist opens the file first, which already exposes timestamp,
        // and only then builds the list through readPlaylist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "list.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isIdenticalTo(list));
        assertEquals("Audio595831", read.folder);
        assertSame(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertSame(ShuffleMode.SHUFFLE, read.shuffleMode);
        // The resource types make item 0 an asset and item 2 a live stream.
        assertTrue(read.getItem(0).isAsset() && read.getItem(2).type.isLiveStream());

        // Text that is not JSON does not make open throw; the loader reports hasFailed instead,
        // whereas a missing file does throw FileNotFoundException.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.open(app, "broken.json");
        assertTrue(broken.hasFailed());
        try {
            new Playlist.PlaylistLoader().open(app, "absent.json");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio595600_track_types, R.array.Audio595600_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio595831_track_types, R.array.Audio595831_track_files));
        // After cancel, addTracks is still accepted without error, but build returns null.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x/y", "y");
        builder.cancel();
        builder.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"remote"});
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }
}
