/*
 * Exercises the audio cache service together with the intent services it starts (saver, loader and
 * downloader) against a local HTTP server. Started services are taken from the application's queue
 * and run by hand, each on the test thread. The main looper is then idled so their broadcasts land
 * and can be searched by action. Work that finishes on other threads, namely the cancelled
 * download and the file deletions, is polled until its broadcast appears.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String PACKAGE_PREFIX = "com.solnotia.burung.kacer.lengkap.bara.", BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCache.broadcast.";
    /**
     * Only the bytes matter: the download test compares the cached file with them exactly.
     */
    static final byte[] AUDIO = "ID3 chirp".getBytes();
    Application app;
    AudioCacheService svc;
    LocalServer server;
    String song;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage must be mounted for downloads to start; the error test removes it and gets false
        // from download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
        // The HTML page tests the refusal of a non-audio content type. /gone.mp3 is never served,
        // so it returns a 404.
        server = new LocalServer().serve("/bird.mp3", "audio/mpeg", AUDIO)
                .serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        song = server.url("/bird.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an action with a single string extra and delivers it straight to onStartCommand with
     * start id 1, so no service is started for the command itself.
     */
    Intent cmd(String action, String key, String value) {
        Intent i = new Intent(PACKAGE_PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(PACKAGE_PREFIX + "extra." + key, value);
        svc.onStartCommand(i, 0, 1);
        return i;
    }

    /** Runs the next service the cache started, as the system would, and delivers its broadcasts. */
    Intent runNext() {
        Intent i = shadowOf(app).getNextStartedService();
        String c = i.getComponent().getClassName();
        // The service is chosen by class-name suffix, and anything else is run as a
        // FileDownloader. Calling onHandleIntent directly does the work before this method
        // returns. A service must already have been started, or i is null.
        if (c.endsWith("Saver")) Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        else if (c.endsWith("Loader")) Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        else Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        // Idling delivers the broadcasts and main-thread posts that the service queued.
        shadowOf(Looper.getMainLooper()).idle();
        return i;
    }

    /**
     * Searches newest first, so a repeated action returns its latest broadcast, or null if none
     * was sent.
     */
    Intent sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (int n = all.size() - 1; n >= 0; n--) if (all.get(n).getAction().equals(action)) return all.get(n);
        return null;
    }

    Intent await(String action) throws InterruptedException {
        // Polls at most 500 times with a 20 ms pause, about ten seconds, idling the main looper
        // each time. It returns null if the broadcast never comes.
        for (int n = 0; n < 500 && sent(action) == null; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sent(action);
    }

    void saveMap(String file, String uri) {
        // Runs the saver directly to write an index file marking uri as downloaded, which the load
        // tests read back.
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloaded(uri, true);
        Intent i = new Intent().putExtra(PACKAGE_PREFIX + "extra.AUDIO_CACHE", map).putExtra(PACKAGE_PREFIX + "extra.FILENAME", file);
        Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
    }

    @Test
    public void bindLoadsAndSavesTheLoadedFileBeforeSwitching() {
        saveMap("a.dat", song);
        ServiceBinder<?> binder = (ServiceBinder<?>) svc.onBind(new Intent(app, AudioCacheService.class));
        // The binder holds a reference to the service instance that created it.
        assertSame(svc, binder.reference.get());
        svc.requestLoad("a.dat");
        assertEquals("a.dat", runNext().getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
        assertTrue(svc.isCached(song));
        // Switching files saves the loaded a.dat first. The load of b.dat is only started after
        // that save, and is the next service in the queue.
        svc.requestLoad("b.dat");
        Intent save = runNext();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", sent(BROADCAST_PREFIX + "SAVED").getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("b.dat", load.getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
    }

    @Test
    public void saveAndLoadCacheIntentsStoreTheIndex() {
        svc.setDownloaded(song, true);
        cmd("SAVE_CACHE", "FILENAME", "c.dat");
        runNext();
        assertEquals("c.dat", sent(BROADCAST_PREFIX + "SAVED").getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
        // A new service starts empty, so the cached state after loading c.dat can come only from
        // the index file.
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(svc.isCached(song));
        cmd("LOAD_CACHE", "FILENAME", "c.dat");
        runNext();
        assertNotNull(sent(BROADCAST_PREFIX + "LOADED"));
        assertTrue(svc.isCached(song));
    }

    @Test
    public void missingOrUnreadableIndexEndsInError() throws Exception {
        cmd("LOAD_CACHE", "FILENAME", "none.dat");
        runNext();
        // A missing file fails in the loader, and the cache service passes that on as its own
        // error.
        assertNotNull(sent(PACKAGE_PREFIX + "AudioCacheLoader.broadcast.ERROR"));
        assertNotNull(sent(BROADCAST_PREFIX + "ERROR"));
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not an index".getBytes());
        }
        // Clearing the broadcasts keeps the first run's error from satisfying the second check.
        shadowOf(app).clearBroadcastIntents();
        cmd("LOAD_CACHE", "FILENAME", "bad.dat");
        runNext();
        assertNull(sent(BROADCAST_PREFIX + "LOADED"));
        assertNotNull(sent(BROADCAST_PREFIX + "ERROR"));
    }

    @Test
    public void destroyedSaverCancelsAndThePendingLoadStillStarts() {
        saveMap("a.dat", song);
        svc.requestLoad("a.dat");
        runNext();
        svc.requestLoad("b.dat");
        Intent save = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        // The saver is destroyed before it handles its intent, so it reports CANCELLED. The
        // pending load of b.dat is still started.
        saver.onDestroy();
        saver.onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.dat", sent(BROADCAST_PREFIX + "CANCELLED").getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
        assertEquals("b.dat", shadowOf(app).getNextStartedService().getStringExtra(PACKAGE_PREFIX + "extra.FILENAME"));
    }

    @Test
    public void downloadIntentFetchesTheFileOnce() throws Exception {
        Intent i = new Intent(PACKAGE_PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PACKAGE_PREFIX + "extra.FROM_URI", song).putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY", true);
        svc.onStartCommand(i, 0, 1);
        // The downloader is asked to accept any audio type, which the refusal test depends on.
        assertEquals("audio/*", runNext().getStringExtra(PACKAGE_PREFIX + "extra.ACCEPT_HEADER"));
        Intent done = sent(BROADCAST_PREFIX + "DOWNLOADED");
        assertTrue(done.getBooleanExtra(PACKAGE_PREFIX + "extra.AUTOPLAY", false));
        assertNotNull(sent(BROADCAST_PREFIX + "DOWNLOADING"));
        assertTrue(svc.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getStatus(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(svc.getPath(song)).toPath()));
        // A cached URI returns true without starting a service and answers with ALREADY_IN_CACHE
        // and the path.
        assertTrue(svc.download(song, false, false));
        assertEquals(svc.getPath(song), sent(BROADCAST_PREFIX + "ALREADY_IN_CACHE").getStringExtra(PACKAGE_PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Once the file is gone from disk, the entry no longer counts as cached and the download
        // starts again.
        new File(svc.getPath(song)).delete();
        assertTrue(svc.download(song, false, false));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() {
        String page = server.url("/page.html"), gone = server.url("/gone.mp3");
        svc.download(page, false, false);
        runNext();
        assertEquals(CacheItem.Status.ERROR, svc.getStatus(page));
        assertFalse(svc.isCached(page));
        // A refused download leaves no file behind.
        assertFalse(new File(svc.getPath(page)).exists());
        assertTrue(sent(BROADCAST_PREFIX + "ERROR").getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        svc.download(gone, false, false);
        runNext();
        assertEquals(CacheItem.Status.ERROR, svc.getStatus(gone));
        assertTrue(sent(BROADCAST_PREFIX + "ERROR").getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(CachePrefs.isStorageReady());
        assertFalse(svc.download(song, false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // 32 << 20 is 33554432 bytes, or 32 MiB, large enough that the cancel arrives while the
        // download is still running.
        String big = server.serve("/big.mp3", "audio/mpeg", new byte[32 << 20]).url("/big.mp3");
        svc.download(big, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        // The status is set to DOWNLOADING so that cancelDownload treats the URI as running and
        // starts the CANCEL intent.
        svc.setStatus(big, CacheItem.Status.DOWNLOADING);
        svc.cancelDownload(big);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PACKAGE_PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Both intents go to one downloader instance with start ids 1 and 2, so the cancel reaches
        // the running download.
        downloader.withIntent(download).startCommand(0, 1);
        downloader.withIntent(cancel).startCommand(0, 2);
        assertNotNull(await(PACKAGE_PREFIX + "FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, svc.getStatus(big));
        assertFalse(svc.isCached(big));
        assertFalse(new File(svc.getPath(big)).exists());
        // Cancelling removes both the final file and the .part file.
        assertFalse(new File(svc.getPath(big) + ".part").exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        svc.download(song, false, false);
        runNext();
        String path = svc.getPath(song);
        cmd("DELETE", "FROM_URI", song);
        // Deletion finishes off the test thread, so the DELETED broadcast is awaited.
        assertEquals(path, await(BROADCAST_PREFIX + "DELETED").getStringExtra(PACKAGE_PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(song));
        assertEquals(CacheItem.Status.READY, svc.getStatus(song));
    }

    @Test
    public void undeletableFileIsReportedAndMissingFileIsReset() throws Exception {
        File dir = new File(svc.getCacheDirPath(), "dir");
        // A directory that still holds a file cannot be deleted. The error names its path, and the
        // entry stays cached.
        assertTrue(new File(dir, "inside").mkdirs());
        svc.setPath("u", dir.getPath());
        svc.setDownloaded("u", true);
        assertTrue(svc.deleteCacheFile("u"));
        assertTrue(await(BROADCAST_PREFIX + "ERROR").getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE").contains(dir.getPath()));
        assertTrue(svc.isCached("u"));
        // A path that does not exist is not an error: the entry is reset to READY and stops
        // counting as cached.
        svc.setPath("v", dir.getPath() + "/none");
        svc.setDownloaded("v", true);
        assertTrue(svc.deleteCacheFile("v"));
        assertFalse(svc.isCached("v"));
        assertEquals(CacheItem.Status.READY, svc.getStatus("v"));
    }

    @Test
    public void statusChangesReachTheListenerAndGoOut() {
        List<String> heard = new ArrayList<>();
        svc.setListener((uri, status) -> heard.add(uri + " " + status));
        saveMap("a.dat", song);
        svc.requestLoad("a.dat");
        runNext();
        svc.setStatus(song, CacheItem.Status.QUEUED);
        // Setting the same status twice reaches the listener only once.
        svc.setStatus(song, CacheItem.Status.QUEUED);
        assertEquals(List.of(song + " QUEUED"), heard);
        Intent change = sent(BROADCAST_PREFIX + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(PACKAGE_PREFIX + "extra.STATUS"));
        assertEquals(song, change.getStringExtra(PACKAGE_PREFIX + "extra.FILE"));
    }
}
