/*
 * Tests the background tasks that fetch stream status and audio tags, using a local HTTP server
 * and Robolectric's fake metadata retriever. The tasks run their background work inline, and their
 * results reach the listeners only when the main looper is idled. Both listeners append to heard:
 * status info as objects or as "message code" strings, and tags as title|album|artist|year. So one
 * list shows the order of every callback.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    final List<Object> heard = new ArrayList<>();
    final ShoutcastInfoTask.Listener status = new ShoutcastInfoTask.Listener() {
        public void onShoutcastInfo(ShoutcastInfo info) { heard.add(info); }
        public void onStatusChanged(String message, int code) { heard.add(message + " " + code); }
    };
    final InfoTask.Listener tags = (title, album, artist, year) -> heard.add(title + "|" + album + "|" + artist + "|" + year);

    @Before
    public void runTasksInline() {
        // execute then runs doInBackground on the calling thread; onPostExecute still waits for
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        try (LocalServer server = new LocalServer().serve("/7.html", "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Blackbird &amp; Thrush, live</body></html>".getBytes())) {
            // The task gets the stream URL, but the server serves only the status page, so the
            // result must come from there. The six numbers fill the fields below in order, and the
            // rest of the body, commas included and with &amp; decoded, becomes the title.
            new ShoutcastInfoTask(status).execute(server.url("/;stream.mp3"));
            idle();
        }
        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals("Blackbird & Thrush, live", info.getSongTitle());
        assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    }

    @Test
    public void streamWithoutStatusPageReportsItsUrlThenEmpty() throws Exception {
        try (LocalServer other = new LocalServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>".getBytes());
             LocalServer none = new LocalServer()) {
            new ShoutcastInfoTask(status).execute(other.url("/live"));
            new ShoutcastInfoTask(status).execute(none.url("/live"));
            new ShoutcastInfoTask(status).execute("not a url");
            idle();
            // Each failure gives a status callback with the URL and a code, then an empty info: -3
            // for a page without the values, -1 when nothing is served or the URL is invalid.
            assertEquals(List.of(other.url("/live") + " -3", ShoutcastInfo.empty(), none.url("/live") + " -1",
                    ShoutcastInfo.empty(), "not a url -1", ShoutcastInfo.empty()), heard);
        }
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlMissingOnesEmpty() throws Exception {
        File file = File.createTempFile("track", ".wav");
        Files.write(file.toPath(), new byte[64]);
        // The temp file is opened at offset 0, so its tags are registered under "asset@0".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@0", METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("asset@0", METADATA_KEY_ARTIST, "Robin");
        ShadowMediaMetadataRetriever.addMetadata("asset@0", METADATA_KEY_YEAR, "2001");
        try (LocalServer server = new LocalServer().serve("/song.mp3", "audio/mpeg", new byte[64])) {
            ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), METADATA_KEY_ALBUM, "Woods");
            new AssetTagTask(tags).execute(new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64));
            new RemoteTagTask(tags).execute(server.url("/song.mp3"));
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/gone.mp3")), new IllegalArgumentException());
            new RemoteTagTask(tags).execute(server.url("/gone.mp3"));
            idle();
        }
        // Missing tags come back as empty strings, and a retriever exception gives all four fields
        // empty.
        assertEquals(List.of("Dawn||Robin|2001", "|Woods||", "|||"), heard);
    }

    @Test
    public void cancelledTasksCallNoListener() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Each task is cancelled before idle(), so its posted result finds a cancelled task
            // and neither listener is called.
            new ShoutcastInfoTask(status).execute(server.url("/")).cancel(true);
            new RemoteTagTask(tags).execute(server.url("/a.mp3")).cancel(true);
            idle();
        }
        assertTrue(heard.isEmpty());
    }
}
