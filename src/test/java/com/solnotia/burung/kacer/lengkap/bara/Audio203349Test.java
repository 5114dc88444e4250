/*
 * Robolectric tests of the Audio203349 screen working with the real AudioService. Each test opens
 * the screen, acts through taps, menus, context menus or broadcasts, then checks both the visible
 * labels and the service's state. They cover listing and highlighting, playback controls, sharing
 * the service with another playlist, playback errors, how shuffle and repeat are stored, sharing,
 * track info for assets and live streams, the permission steps for setting a sound, recreation,
 * playlist manager broadcasts and stop.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio203349Test extends AudioScreenTestBase<Audio203349> {
    public Audio203349Test() {
        // The three track names are the rows the tests expect, in this order; rowTitle(1) is Kacer
        // Ngeplong.
        super(Audio203349.class, "Kacer Songs", 0, Audio203349_PlaylistManager::setCurrentPlaylist, 61000,
                "kacer_gacor", "kacer_ngeplong", "kacer_ngerol");
    }

    /** The last intent the screen started for another service than the player. */
    Intent lastStarted() {
        List<Intent> others = drive();
        return others.isEmpty() ? null : others.get(others.size() - 1);
    }

    @Test
    public void opensFromLauncherListingTracksWithTintedControls() {
        // With no saved state the screen shows its own title and all three tracks. Play is tinted
        // white, the shuffle indicator takes rgb(150, 190, 152), and there is no refresh item.
        open(null);
        assertEquals("Kacer Songs", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Kacer Ngeplong", rowTitle(1));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.rgb(150, 190, 152), PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysAndControlsPauseResumeSkipAndSeek() {
        open(null);
        // Tapping row 1 starts that track in the service; the title, total time, play/pause swap
        // and row highlight all follow from that.
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Kacer Ngeplong", text(R.id.track_title));
        // 61000 ms is 61 s, which TimeFormat shows as 1:01.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Only the current row has the translucent highlight, and other rows are plain
        // transparent.
        assertEquals(highlight(), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(0).getBackground()).getColor());

        click(R.id.pause);
        assertTrue(service.isPaused());
        // The play button comes back only after the state broadcast has been delivered and the
        // looper has run.
        screen.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED"));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.next);
        assertEquals("Kacer Ngerol", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Kacer Ngeplong", text(R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A user drag to 30500 ms seeks the service. The label shows 0:30 because TimeFormat drops
        // the 500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30500, true);
        idle();
        assertEquals(30500, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    int highlight() {
        // The same arithmetic as PlaylistAdapter's highlight: keep the primary colour's RGB and
        // set alpha to 0x40.
        return (app.getResources().getColor(R.color.primary) & 0xFFFFFF) | 0x40000000;
    }

    @Test
    public void anotherPlayingListIsLeftAloneAndButtonsMoveOnlyThisList() {
        // A list already playing in the service is not replaced when the screen opens. Next on the
        // screen moves only the screen's own list: its highlight goes to row 1 while the other
        // list stays at index 0.
        Playlist other = new Playlist("Audio203349/other", "Other", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("Far", "", "kacer_ngerol.ogg", AudioItem.Type.ASSET), new AudioItem("Near", "", "kacer_gacor.ogg", AudioItem.Type.ASSET))));
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        idle();
        open(null);
        assertSame(other, service.getPlaylist());
        click(R.id.next);
        assertEquals(highlight(), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0, other.getCurrentIndex());
        // Advancing the service's own list changes its now playing text, but the screen still
        // shows play and an empty title because it is not showing that list.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
        idle();
        assertEquals("Near", service.getNowPlayingText());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void playStartsThisListWhileAnotherListsTrackIsPaused() {
        service.setPlaylist(new Playlist("Audio203349/other", "Other", new ArrayList<AudioItem>(List.of(new AudioItem("Far", "", "kacer_ngerol.ogg", AudioItem.Type.ASSET)))));
        // With another list's track paused, play on this screen switches the service to this list
        // and starts its first track.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        idle();
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        open(null);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Kacer Gacor", service.getCurrentItem().title);
    }

    @Test
    public void trackMovesOnAtItsEndAfterTheScreenComesBack() {
        open(null);
        tap(0);
        // After recreation the screen must reconnect to the service. Idling 61000 ms runs track 0
        // to its end, and the next track, Kacer Ngeplong, is then shown.
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        assertTrue(service.isPlaying());
        assertEquals("Kacer Ngeplong", text(R.id.track_title));
    }

    @Test
    public void whenEveryTrackFailsTheTitleKeepsTheLastError() {
        for (String track : new String[]{"kacer_gacor", "kacer_ngeplong", "kacer_ngerol"}) {
            // Every asset fails to load, so after tap(0) the service tries each track in turn and
            // stops; the title keeps the error from the last one tried.
            ShadowMediaPlayer.addException(DataSource.toDataSource(asset(track)), new IOException("unreadable"));
        }
        open(null);
        tap(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Kacer Ngerol", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        open(null);
        // The repeat button cycles from off to one track to all, with a toast for each step, and
        // the menu's checked items match the buttons.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        // Menu choices are stored by enum name in the AudioActivity preferences. With repeat off
        // again, the next tap on the repeat button goes back to ONE_TRACK.
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_off);
        SharedPreferences modes = screen.getSharedPreferences(PACKAGE_PREFIX + "AudioActivity", 0);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsNowPlayingElseCurrentTrackAndRowsShareTheirOwn() {
        open(null);
        // With nothing playing, share names the current track. After tap(2) it names the playing
        // track, and a row's context Share names that row.
        select(R.id.share);
        assertEquals("Listening to Kacer Gacor", shared());
        tap(2);
        select(R.id.share);
        assertEquals("Listening to Kacer Ngerol", shared());
        assertTrue(contextSelect(1, "Share"));
        assertEquals("Listening to Kacer Ngeplong", shared());
    }

    @Test
    public void trackInfoShowsAssetTagsHidingEmptyRows() {
        // The retriever shadow has only an artist and a year for this asset, so the album reads
        // null and the description comes from the track itself.
        String source = asset("kacer_ngeplong");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Magpie Robin");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2021");
        open(null);
        assertTrue(contextSelect(1, "Track info"));
        assertEquals("Kacer Ngeplong", info(R.id.title_text));
        assertEquals("Magpie Robin", info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertEquals("2021", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("Sharp, ringing notes.", info(R.id.description_text));

        // Asking for dialog 3 at this point shows a toast instead of track info.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndRemembersAFailedUrl() throws Exception {
        open(null);
        // The first server serves a status page; the second serves nothing, so the lookup for the
        // Gone stream fails.
        try (LocalServer server = new LocalServer().serve("/7.html", "text/html",
                "<html><body>5,1,9,100,3,128,Dawn Chorus</body></html>".getBytes());
             LocalServer none = new LocalServer()) {
            hand("PLAYLIST_LOADED", new AudioItem("Radio", "Birds live", server.url("/live"), AudioItem.Type.LIVE_STREAM),
                    stream("Gone", none.url("/live")));
            assertTrue(contextSelect(0, "Track info"));
            // The body 5,1,9,100,3,128,Dawn Chorus parses as current 5, status 1, peak 9, max 100,
            // unique 3, bitrate 128 and song Dawn Chorus. The non-zero status reads as online, and
            // the song is added under the track title.
            assertEquals("Radio\n\nDawn Chorus", info(R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    info(R.id.shoutcast_text));
            assertNull(info(R.id.artist_text));
            // A successful lookup leaves no bad URL recorded.
            assertNull(screen.lastBadUrl);

            screen.removeDialog(2);
            assertTrue(contextSelect(1, "Track info"));
            assertEquals("Gone", info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));
            // The failed lookup shows no status section and records the stream URL as the screen's
            // last bad URL.
            assertEquals(none.url("/live"), screen.lastBadUrl);
        }
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsToTheService() {
        // With write-settings refused, the first step is a dialog whose positive button opens the
        // system write-settings screen. Coming back with that allowed leads to the storage
        // permission request, and granting it starts SetRingtoneService.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open(null);
        assertTrue(contextSelect(0, "Set as ringtone"));
        tapDialogButton(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionResult(1, PackageManager.PERMISSION_GRANTED);

        Intent set = lastStarted();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Kacer Gacor", ((AudioItem) set.getParcelableExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio203349", set.getStringExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        // The service receives the row's track, the screen's asset folder and type 1, which is
        // RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, set.getIntExtra(PACKAGE_PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsSoundRefusalsEachSayWhy() {
        // Each refusal stops before the service starts: declining the settings dialog, denying
        // storage, storage that is not mounted, and a live stream track.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open(null);
        assertTrue(contextSelect(0, "Set as notification sound"));
        tapDialogButton(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertTrue(contextSelect(0, "Set as alarm sound"));
        permissionResult(3, PackageManager.PERMISSION_DENIED);
        assertNull(lastStarted());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(contextSelect(0, "Set as alarm sound"));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hand("PLAYLIST_LOADED", stream("Radio", "http://127.0.0.1:1/live"));
        drive();
        assertTrue(contextSelect(0, "Set as notification sound"));
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted());

        // On a device without telephony, the ringtone entry is not handled at all.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextSelect(0, "Set as ringtone"));
    }

    @Test
    public void rotationKeepsStatusAndInfoDialogAndPauseSavesListPosition() {
        // Recreation keeps the playing title and the open info dialog for row 2. Pausing writes
        // list index 0 and current track 1 to the screen's own preferences.
        open(null);
        tap(1);
        assertTrue(contextSelect(2, "Track info"));
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Kacer Ngeplong", text(R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Kacer Ngerol", info(R.id.title_text));

        controller.pause();
        SharedPreferences saved = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
    }

    @Test
    public void managerPlaylistsAreTakenWithSavedModesAndExpansionRequested() {
        open(null);
        // The repeat tap sets ONE_TRACK before the manager's list arrives, so the loaded list must
        // take that saved mode.
        click(R.id.indicator_repeat);
        Playlist loaded = hand("PLAYLIST_LOADED", new AudioItem("One", "", "kacer_ngerol.ogg", AudioItem.Type.ASSET));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("One", rowTitle(0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertSame(loaded, service.getPlaylist());

        broadcast("PLAYLIST_NOT_LOADED", null);
        // PLAYLIST_NOT_LOADED makes the screen ask the manager to expand, using the manager's
        // EXPAND action.
        assertEquals(PACKAGE_PREFIX + "Audio203349.PlaylistManager.action.EXPAND", lastStarted().getAction());
    }

    @Test
    public void recreatedWhileTheManagerExpandsShowsTheListItHolds() {
        open(null);
        // Recreation while the manager reports EXPANDING must still show the list the manager
        // holds.
        recreateWhileManager("EXPANDING", new AudioItem("One", "", "kacer_ngerol.ogg", AudioItem.Type.ASSET));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("One", rowTitle(0));
    }

    @Test
    public void expandablePlaylistShowsRefreshProgressUntilExpandedOrFailed() {
        // These saved-state flags make the refresh item show progress from the start. An expanded
        // list or an ERROR carrying ERROR_EXPANDING ends it, and selecting refresh starts it
        // again.
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("StartProgressWhenActionReady", true);
        open(state);
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        hand("PLAYLIST_EXPANDED", new AudioItem("Two", "", "kacer_gacor.ogg", AudioItem.Type.ASSET));
        assertNull(refresh.getActionView());
        assertEquals("Two", rowTitle(0));

        select(R.id.refresh);
        assertNotNull(refresh.getActionView());
        broadcast("ERROR", "ERROR_EXPANDING");
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopFromMenuAndGoToCurrentTrackMessage() {
        // Stop resets the time label to 0:00 and leaves no current track, so going to the current
        // track only shows a toast.
        open(null);
        tap(0);
        select(R.id.stop);
        drive();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        select(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}
