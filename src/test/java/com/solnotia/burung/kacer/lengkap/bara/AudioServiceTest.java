/*
 * Tests AudioService directly by calling onStartCommand and its setters and watching the
 * broadcasts it sends. Each broadcast goes into heard as its state, its error message or its bare
 * action name, so a test can assert the exact order of events. Tracks are fake web files that
 * Robolectric's media player reports as 2000 ms long. The main looper moves only when a test idles
 * it, so a track ends only when a test idles for that long.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PACKAGE_PREFIX = "com.solnotia.burung.kacer.lengkap.bara.";
    /**
     * Broadcasts in arrival order; only a test clears it.
     */
    final List<String> heard = new ArrayList<String>();
    AudioService service;

    @Before
    public void bind() {
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE_PREFIX + "broadcast." + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops PACKAGE_PREFIX and the ten characters of "broadcast.", so the track-change
                // broadcast is recorded as "TRACK_CHANGED".
                String b = intent.getAction().substring(PACKAGE_PREFIX.length() + 10);
                String state = intent.getStringExtra(PACKAGE_PREFIX + "extra.STATE");
                String text = intent.getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE");
                // A state extra wins over an error message, and an error message wins over the
                // action name.
                heard.add(state != null ? state : text != null ? text : b);
            }
        }, filter);
        // The binder exposes the service through its reference field; the start intent is only
        // there to obtain the binder.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(PACKAGE_PREFIX + "audio.action.START"))).reference.get();
    }

    static AudioItem web(String name) {
        // Registering media info lets the shadow player prepare this URL with no server behind it:
        // 2000 ms long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + name), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return new AudioItem(name, "", "http://127.0.0.1/" + name, AudioItem.Type.WEB_FILE);
    }

    Playlist use(AudioItem... items) {
        Playlist playlist = new Playlist("Audio203349/list", "List", Arrays.asList(items));
        service.setPlaylist(playlist);
        return playlist;
    }

    void send(String action, int track) {
        // The start id is fixed at 1. idle(0) runs everything already posted to the main looper
        // without moving the clock.
        service.onStartCommand(new Intent(action).putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", track), 0, 1);
        idle(0);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playIntentPreparesAndPlaysAnAssetTrack() {
        // Same key as offsetOf: the shadow player knows an asset by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offsetOf("Audio203349/kacer_gacor.ogg")), new ShadowMediaPlayer.MediaInfo(200, 0));
        Playlist playlist = use(web("first"), new AudioItem("Tone", "", "kacer_gacor.ogg", AudioItem.Type.ASSET));
        send(service.getPlayAction(), 1);
        // Order for a fresh play: track change, title, then the two states, then a position
        // update.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing", "POSITION_CHANGED"), heard);
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(200, service.getDuration());
        assertTrue(service.isPlaying() && service.isActive() && !service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    int offsetOf(String asset) {
        try {
            return (int) RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pauseResumeSeekAndStop() {
        use(web("a"));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        // A paused player does not count as active.
        assertTrue(service.isPaused() && !service.isActive());
        service.seekTo(1500);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Play after a pause resumes from the seek point instead of starting again.
        assertEquals(1500, service.getPosition());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped() && !service.isPrepared());
        // After stop the player is unprepared and the position reads -1.
        assertEquals(-1, service.getPosition());
        // The first two entries are the track and title broadcasts of the first play.
        assertEquals(Arrays.asList("Preparing", "Playing", "POSITION_CHANGED", "Paused", "POSITION_CHANGED", "Playing", "POSITION_CHANGED", "Stopped"),
                heard.subList(2, heard.size()));
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        Playlist playlist = use(web("a"), web("b"), web("c"));
        send(service.getPlayAction(), 2);
        // Next from the last of three tracks wraps to the first, and previous then wraps back to
        // index 2.
        send(service.getNextAction(), 0);
        assertEquals("a", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = use(web("a"), web("b"));
        send(service.getPlayAction(), 0);
        // Each idle(2000) lets one 2000 ms track finish. Trace: a ends and b plays; ONE_TRACK
        // replays b; ALL_TRACKS wraps from b to a; with OFF, the end of b stops playback and
        // leaves the index at 1.
        idle(2000);
        assertEquals("b", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(2000);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2000);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void failedTracksAreSkippedUntilAllHaveFailed() {
        // The first item throws when its URL is set, and the second names an asset that cannot be
        // opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/bad"), new IOException("gone"));
        AudioItem bad = new AudioItem("Bad", "", "http://127.0.0.1/bad", AudioItem.Type.LIVE_STREAM);
        use(bad, new AudioItem("Missing", "", "missing.ogg", AudioItem.Type.ASSET), web("good"));
        send(service.getPlayAction(), 0);
        assertTrue(heard.contains("Unable to play Bad") && heard.contains("Unable to play Missing"));
        assertTrue(service.isPlaying());
        // The count is back to zero once a track plays.
        assertEquals(0, service.errorCount);

        heard.clear();
        use(bad, new AudioItem("Missing", "", "missing.ogg", AudioItem.Type.ASSET));
        // Starting at Missing, both items fail. The count reaches 2, the size of the list, and the
        // service stops without playing.
        send(service.getPlayAction(), 1);
        assertEquals(2, service.errorCount);
        assertEquals(Arrays.asList("Stopped", "Unable to play Bad"), heard.subList(heard.size() - 2, heard.size()));
        assertFalse(heard.contains("Playing"));
    }

    @Test
    public void interstitialReceiverKeepsTheFirstPausedTrackWhileAwaited() {
        Context app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        try {
            use(web("a"), web("b"));
            send(service.getPlayAction(), 0);
            // While awaited, a pause hands the paused item to InterstitialHelperBase and clears
            // the flag, so the second pause, on b, changes nothing.
            InterstitialHelperBase.awaitingCurrentItem = true;
            send(service.getPauseAction(), 0);
            send(service.getPlayAction(), 1);
            send(service.getPauseAction(), 0);
            assertEquals("http://127.0.0.1/a", InterstitialHelperBase.currentItem.url);
            assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        } finally {
            // The receiver is registered on the shared application, so it is removed even when an
            // assertion fails.
            InterstitialHelperBase.unregisterReceiver(app);
        }
    }
}
