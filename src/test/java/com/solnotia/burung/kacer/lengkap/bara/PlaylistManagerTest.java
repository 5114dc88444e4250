/*
 * Runs the same playlist scenarios against both generated managers, Audio203349 and Audio203356.
 * Each step builds a new service and calls onHandleIntent directly on the test thread. Its result
 * is read back through the manager's static readStatus and from the last broadcast the shadow
 * application saw. The current playlist is static per manager, so the tests set it or clear it
 * between steps to force a load to come from the file. The subclasses route resource arrays
 * through PlaylistTest.ARRAYS, so ids 1 to 4 can hold URLs from a LocalServer.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the manager's name in their prefix, while extras share one
     * prefix without it.
     */
    private static final String PACKAGE_PREFIX = "com.solnotia.burung.kacer.lengkap.bara.", EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
    private static final String[] MANAGERS = {"Audio203349", "Audio203356"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A public static subclass is needed so that Robolectric can build it and so that its
     * getResources can return the fake arrays.
     */
    public static class Manager49 extends Audio203349_PlaylistManager {
        @Override
        public Resources getResources() {
            return PlaylistTest.arrays(super.getResources());
        }
    }

    public static class Manager56 extends Audio203356_PlaylistManager {
        @Override
        public Resources getResources() {
            return PlaylistTest.arrays(super.getResources());
        }
    }

    /**
     * Only the suffix is checked: any name that does not end in "49" gets Manager56.
     */
    private android.app.IntentService service(String n) {
        Class<? extends android.app.IntentService> c = n.endsWith("49") ? Manager49.class : Manager56.class;
        return Robolectric.buildService(c).create().get();
    }

    private Intent intent(String n, String action, String filename) {
        return new Intent(PACKAGE_PREFIX + n + ".PlaylistManager.action." + action).putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }

    private void handle(android.app.IntentService s, Intent intent) {
        // onHandleIntent is protected but reachable from this package, and calling it directly
        // runs the step to completion before the method returns.
        if (s instanceof Manager49) ((Manager49) s).onHandleIntent(intent);
        else ((Manager56) s).onHandleIntent(intent);
    }

    /** Runs one intent on a new manager; returns the status it leaves. */
    private PlaylistStatus run(String n, Intent intent) {
        // Because each run gets a new service, only static state and written files carry over from
        // one step to the next.
        handle(service(n), intent);
        return status(n);
    }

    private PlaylistStatus status(String n) {
        return n.endsWith("49") ? Audio203349_PlaylistManager.readStatus(app) : Audio203356_PlaylistManager.readStatus(app);
    }

    private static Playlist current(String n) {
        return n.endsWith("49") ? Audio203349_PlaylistManager.getCurrentPlaylist() : Audio203356_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String n, Playlist p) {
        if (n.endsWith("49")) Audio203349_PlaylistManager.setCurrentPlaylist(p);
        else Audio203356_PlaylistManager.setCurrentPlaylist(p);
    }

    private Intent lastBroadcast(String n) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This throws when nothing has been broadcast, and the check below makes sure the
        // broadcast came from manager n rather than from the manager the loop tested before it.
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.getAction().startsWith(PACKAGE_PREFIX + n + ".PlaylistManager.broadcast."));
        return last;
    }

    private String lastAction(String n) {
        // The greedy pattern removes everything up to the last dot, so
        // "...broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return lastBroadcast(n).getAction().replaceAll(".*\\.", "");
    }

    private Intent expand(String n, String filename) {
        // Ids 1 to 4 match the keys that setArrays fills: files, titles, descriptions and track
        // types.
        return intent(n, "EXPAND", filename).putExtra(EXTRA_PREFIX + "FILES_RES_ID", 1).putExtra(EXTRA_PREFIX + "TITLES_RES_ID", 2)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    }

    private void setBlank(String n) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The part of the id before the slash becomes the playlist's folder, as the assertion at
        // the end of the save test shows for n + "/p".
        builder.id = n + "/playlist";
        setCurrent(n, builder.build());
    }

    @Test
    public void saveThenLoadGivesBackTracksModesAndIndex() {
        for (String n : MANAGERS) {
            Playlist saved = PlaylistTest.list(n + "/p", "u0", "u1", "u2");
            saved.setCurrentIndex(2);
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setCurrent(n, saved);
            assertEquals(PlaylistStatus.SAVED, run(n, intent(n, "SAVE", "s.json")));
            assertEquals("s.json", lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "FILENAME"));
            assertEquals("PLAYLIST_SAVED", lastAction(n));
            // The current playlist is cleared so that whatever is current afterwards must have
            // come from s.json.
            setCurrent(n, null);
            assertEquals(PlaylistStatus.FRESH, run(n, intent(n, "LOAD", "s.json")));
            assertEquals("PLAYLIST_LOADED", lastAction(n));
            Playlist loaded = current(n);
            assertTrue(loaded.isSameList(saved) && loaded.hasSameTracks(saved) && loaded.isCurrentIndex(2));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
            assertEquals(n, loaded.folder);

            // An empty filename fails as ERROR_SAVING, with the generic ERROR broadcast rather
            // than PLAYLIST_NOT_LOADED.
            assertEquals(PlaylistStatus.ERROR_SAVING, run(n, intent(n, "SAVE", "")));
            assertEquals("ERROR", lastAction(n));
        }
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        for (String n : MANAGERS) {
            setCurrent(n, PlaylistTest.list(n + "/p", "u0"));
            run(n, intent(n, "SAVE", "old.json"));
            // Sleeping 20 ms makes the file older than the 5 ms maximum age below, while a maximum
            // of 0 still loads it as FRESH.
            Thread.sleep(20);
            assertEquals(PlaylistStatus.STALE, run(n, intent(n, "LOAD", "old.json").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 5L)));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction(n));
            assertEquals("STALE", lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "STATUS"));
            assertEquals(PlaylistStatus.FRESH, run(n, intent(n, "LOAD", "old.json").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L)));
            assertEquals(PlaylistStatus.NOT_FOUND, run(n, intent(n, "LOAD", "none.json")));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction(n));
            // Mode 0 is MODE_PRIVATE in the app's files directory, which is where LOAD reads the
            // name from, as this test relies on.
            try (OutputStream out = app.openFileOutput("bad.json", 0)) {
                out.write("{not json".getBytes(StandardCharsets.UTF_8));
            }
            // A file that cannot be parsed leaves the status at LOADING, unlike a null filename,
            // which gives ERROR_LOADING.
            assertEquals(PlaylistStatus.LOADING, run(n, intent(n, "LOAD", "bad.json")));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction(n));
            assertEquals(PlaylistStatus.ERROR_LOADING, run(n, intent(n, "LOAD", null)));
            assertEquals("ERROR", lastAction(n));
        }
    }

    @Test
    public void expandFetchesM3uAndPlsThenSaves() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Expected mapping: the -1 length marks a live stream, 125 a web file, and relative
            // names are resolved against the list's URL. The blank line is skipped, and the entry
            // without EXTINF takes the list entry's own title "A". All three take description d1.
            server.serve("/a.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:1/live\n"
                    + "#EXTINF:125,Song\nsong.mp3\n\nplain.mp3\n").getBytes(StandardCharsets.UTF_8));
            server.serve("/b.pls", "audio/x-scpls", "[playlist]\nFile1=http://127.0.0.1:1/s\nTitle1=Station\nLength1=-1\nNumberOfEntries=1\n"
                    .getBytes(StandardCharsets.UTF_8));
            PlaylistTest.setArrays(new String[]{"tone.mp3", server.url("/a.m3u"), server.url("/b.pls")},
                    new String[]{"Tone", "A", "B"}, new String[]{"d0", "d1", "d2"}, new String[]{"asset", "playlist", "playlist"});
            for (String n : MANAGERS) {
                setBlank(n);
                // SAVE_AFTER_EXPANDING makes the save the final broadcast, so the expansion
                // broadcast is the second to last.
                assertEquals(PlaylistStatus.SAVED, run(n, expand(n, "e.json")));
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                Intent expanded = sent.get(sent.size() - 2);
                assertEquals(PACKAGE_PREFIX + n + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
                assertEquals(n + "/playlist", expanded.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
                Playlist p = current(n);
                // Five tracks: the kept asset, three from the M3U file and one from the PLS file.
                assertEquals(5, p.getTrackCount());
                String[] expect = {"Tone ASSET tone.mp3 d0", "Radio One LIVE_STREAM http://127.0.0.1:1/live d1",
                        "Song WEB_FILE " + server.url("/song.mp3") + " d1", "A WEB_FILE " + server.url("/plain.mp3") + " d1",
                        "Station LIVE_STREAM http://127.0.0.1:1/s d2"};
                for (int i = 0; i < 5; i++) {
                    AudioItem item = p.getItem(i);
                    assertEquals(expect[i], item.title + " " + item.type + " " + item.url + " " + item.description);
                }
                setCurrent(n, null);
                assertEquals(PlaylistStatus.FRESH, run(n, intent(n, "LOAD", "e.json")));
                assertTrue(current(n).hasSameTracks(p));
            }
        }
    }

    @Test
    public void expandFailsOnUnreachableListOrNoPlaylist() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // /missing.m3u is never served, so LocalServer answers 404.
            PlaylistTest.setArrays(new String[]{"tone.mp3", server.url("/missing.m3u")}, new String[]{"T", "M"},
                    new String[]{"", ""}, new String[]{"asset", "playlist"});
            for (String n : MANAGERS) {
                setBlank(n);
                assertEquals(PlaylistStatus.ERROR_EXPANDING, run(n, expand(n, "x.json")));
                assertEquals("ERROR_EXPANDING", lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "STATUS"));
                assertEquals(n + "/playlist", lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
                // With no current playlist, expansion still fails the same way, but the broadcast
                // has no playlist id.
                setCurrent(n, null);
                assertEquals(PlaylistStatus.ERROR_EXPANDING, run(n, expand(n, "x.json")));
                assertNull(lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
            }
        }
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        // This socket accepts connections but never answers, so the manager's fetch blocks until
        // the cancel arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PlaylistTest.setArrays(new String[]{"http://127.0.0.1:" + silent.getLocalPort() + "/slow.pls"},
                    new String[]{"S"}, new String[]{""}, new String[]{"playlist"});
            for (String n : MANAGERS) {
                setBlank(n);
                android.app.IntentService s = service(n);
                // The expansion runs on its own thread because it blocks, and it uses the same
                // instance s so that the cancel reaches it.
                Thread worker = new Thread(() -> handle(s, expand(n, "c.json")));
                worker.start();
                try (Socket request = silent.accept()) {
                    // Reading one byte waits until the request has actually been sent, so the
                    // cancel arrives mid-fetch.
                    request.getInputStream().read();
                    // CANCEL goes through onStartCommand, the path that queues intents, while the
                    // expansion holds the handler on the worker thread.
                    s.onStartCommand(new Intent(PACKAGE_PREFIX + n + ".PlaylistManager.action.CANCEL"), 0, 1);
                    // The join happens while the socket is still open, so the worker must end
                    // because of the cancel, not because the connection closed.
                    worker.join(10000);
                }
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(n));
                assertEquals("CANCELLED_EXPANDING", lastBroadcast(n).getStringExtra(EXTRA_PREFIX + "STATUS"));
                assertTrue(shadowOf(s).isStoppedBySelf());
                setCurrent(n, PlaylistTest.list(n + "/p", "u0"));
                // The same cancelled instance handles these steps, and its later LOAD reports
                // CANCELLED_LOADING, so the cancel outlasts the expansion.
                handle(s, intent(n, "SAVE", "c.json"));
                handle(s, intent(n, "LOAD", "c.json"));
                assertEquals(PlaylistStatus.CANCELLED_LOADING, status(n));
            }
        }
    }
}
