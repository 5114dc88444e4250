/*
 * Tests Playlist and AudioItem: building a playlist from resource arrays, moving through it by
 * repeat and shuffle mode, comparing lists and tracks, and a parcel round trip. ARRAYS serves as a
 * fake table of string-array resources, which arrays() exposes through a Resources wrapper and
 * setArrays() fills. PlaylistManagerTest uses the same helpers, together with list(), to give its
 * managers tracks and URLs.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The map is static and never cleared, so arrays from one test stay until a later setArrays
     * call overwrites their keys.
     */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /** Resources whose string arrays are ARRAYS, so an array can hold a LocalServer URL. */
    static Resources arrays(Resources base) {
        // Only getStringArray is replaced; an id that is not in the map gives null, whereas real
        // Resources throws NotFoundException.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS.get(id);
            }
        };
    }

    static void setArrays(String[]... arrays) {
        // Argument i goes to id i+1, so the files, titles, descriptions and types arrays become
        // ids 1 to 4.
        for (int i = 0; i < arrays.length; i++) ARRAYS.put(i + 1, arrays[i]);
    }

    static Playlist list(String id, String... urls) {
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "file");
        // Each URL also serves as its track's title and description, and every track has the type
        // "file".
        return new Playlist.PlaylistExpander(id, "T").addTracks(urls, urls, urls, types).build();
    }

    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Resources getResources() {
            return arrays(super.getResources());
        }
    };

    @Test
    public void buildsFromTrackArrays() {
        setArrays(new String[]{"tone.mp3", "http://h/a.mp3", "http://h/live", "http://h/x.m3u", "http://h/b.mp3", "c.mp3"},
                new String[]{"T0", "T1", "T2", "T3", "T4", "T5"}, new String[]{"D0", "D1", "D2", "D3", "D4", "D5"},
                new String[]{"asset", "file", "stream", "playlist", "?", "?"});
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio203349/playlist_1";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.addTracks(context, 1, 2, 3, 4).build();
        assertEquals(6, playlist.getTrackCount());
        assertEquals("Audio203349", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        AudioItem.Type[] types = new AudioItem.Type[6];
        for (int i = 0; i < 6; i++) types[i] = playlist.getItem(i).type;
        assertArrayEquals(new AudioItem.Type[]{AudioItem.Type.ASSET, AudioItem.Type.WEB_FILE, AudioItem.Type.LIVE_STREAM,
                AudioItem.Type.PLAYLIST, AudioItem.Type.WEB_FILE, AudioItem.Type.ASSET}, types);
        assertEquals("T2", playlist.getItem(2).title);
        assertEquals("D2", playlist.getItem(2).description);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(1).isDownloadable() && !playlist.getItem(2).isDownloadable());
        // This holds while a "playlist" type is present; with only an asset left, the same call
        // gives false.
        assertTrue(Playlist.isExpandable(context, 4, 1));
        setArrays(new String[]{"tone.mp3"}, null, null, new String[]{"asset"});
        assertFalse(Playlist.isExpandable(context, 4, 1));
    }

    @Test
    public void movesByRepeatMode() {
        Playlist p = list("a", "u0", "u1", "u2");
        Playlist.AdvanceMode auto = Playlist.AdvanceMode.AUTOMATIC, manual = Playlist.AdvanceMode.MANUAL;
        // With the default repeat mode, AUTOMATIC advances 0 to 1 to 2, then returns false and
        // stays at 2; MANUAL wraps round to 0.
        assertTrue(p.moveToNext(auto) && p.moveToNext(auto));
        assertFalse(p.moveToNext(auto));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(manual));
        assertEquals(0, p.getCurrentIndex());
        // Moving back from index 0 wraps round to the last index, 2.
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(auto));
        assertEquals("u0", p.getCurrentItem().url);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on index 0, while a manual advance still moves to
        // 1.
        p.moveToNext(auto);
        assertTrue(p.isCurrentIndex(0));
        p.moveToNext(manual);
        assertTrue(p.isCurrentIndex(1));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getUrl(-1));
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = list("a", "u0", "u1", "u2", "u3", "u4");
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // last starts at 2 so that it holds the current index even if no move succeeds.
        int last = 2;
        while (p.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            seen.add(last = p.getCurrentIndex());
        }
        // Starting from index 2, the automatic moves visit each of the other four indices exactly
        // once before returning false.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 3, 4)), seen);
        assertEquals(last, p.getCurrentIndex());
        p.moveToPrevious();
        assertTrue(seen.contains(p.getCurrentIndex()) && p.getCurrentIndex() != last);
        // Shuffling leaves the items in place: index 0 still holds u0, so the play order is kept
        // apart from the items.
        assertEquals("u0", p.getItem(0).url);
    }

    @Test
    public void comparesListsAndTracks() {
        Playlist a = list("x", "u0", "u1"), b = list("x", "u0", "u1"), c = list("x", "u1");
        // isSameList compares only ids (c has other tracks), while matches needs the same tracks
        // as well as the same current index.
        assertTrue(a.isSameList(c) && !a.hasSameTracks(c) && !a.matches(c));
        assertTrue(a.hasSameTracks(b) && a.matches(b));
        b.setCurrentIndex(1);
        assertFalse(a.matches(b) || a.isSameList(list("y", "u0", "u1")) || a.isSameList(null));
        AudioItem renamed = new AudioItem("other", "", "u1", AudioItem.Type.WEB_FILE);
        // The URL is the same but the title differs, so indexOfItem gives -1, while indexOfUrl
        // finds index 1.
        assertEquals(-1, a.indexOfItem(renamed));
        assertEquals(1, a.indexOfUrl("u1"));
        assertEquals(1, a.indexOfItem(b.getItem(1)));
        assertTrue(AudioItem.isSame(null, null) && !AudioItem.isSame(renamed, null) && !AudioItem.isSame(null, renamed));

        renamed.year = "1999";
        Parcel parcel = Parcel.obtain();
        renamed.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before the written item can be read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(renamed) && "1999".equals(copy.year));
    }
}
