/*
 * Drives one audio screen under Robolectric, one scenario per test, reading every result from
 * views, menu items, toasts, dialogs, shared text and the intents the screen starts. The scenarios
 * cover playback controls that follow the service's broadcasts, shuffle and repeat state that
 * survives reopening, sharing, track info for files and live streams, the set-as-sound permission
 * flow, rotation, and playlists handed over by the playlist manager. Each test opens the screen
 * before touching it. Reopening or recreating it partway through a test is how the tests check
 * which state is kept.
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the second audio screen, driven as in Audio203349Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio203356Test extends AudioScreenTestBase<Audio203356> {
    public Audio203356Test() {
        // The 75000 matches the 1:15 total time asserted after the first row is tapped: 75000 ms
        // is 75 seconds, or one minute and fifteen seconds. The three asset names give the three
        // rows, shown with titles such as "Kacer Ropel".
        super(Audio203356.class, "Kacer Calls", 1, Audio203356_PlaylistManager::setCurrentPlaylist, 75000,
                "kacer_masteran", "kacer_pikat", "kacer_ropel");
    }

    @Test
    public void opensFromLauncherListingTracksWithTintedControls() {
        open(null);
        assertEquals("Kacer Calls", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Kacer Ropel", rowTitle(2));
        // Both tints use SRC_IN, so only the colour separates the next button's white from the
        // repeat indicator's colour checked below.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.next)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.rgb(150, 190, 152), PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The refresh item is missing when the screen opens with no saved state; the refresh test
        // adds it by passing NeedRefreshAction in the opening bundle.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapPlaysAndControlsFollowTheServicesBroadcasts() {
        open(null);
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Kacer Masteran", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        click(R.id.pause);
        assertTrue(service.isPaused());
        // A state value other than playing hides the pause button, which the play click below
        // relies on to resume.
        screen.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED").putExtra(PACKAGE_PREFIX + "extra.STATE", "Gone"));
        idle();
        assertEquals(View.GONE, visibility(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Kacer Pikat", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Kacer Masteran", text(R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true, since no touch moves the
        // bar here. 62000 ms reaches the service and shows as "1:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 62000, true);
        idle();
        assertEquals(62000, service.getPosition());
        assertEquals("1:02", text(R.id.time_current));
        // This is the reverse direction: a position broadcast of 9000 ms moves the bar and shows
        // "0:09", with no seek sent back to the service.
        screen.sendBroadcast(new Intent(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED").putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", 9000));
        idle();
        assertEquals(9000, bar.getProgress());
        assertEquals("0:09", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptForTheNextOpening() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Only the toast after the third tap is checked, which shows that tapping repeatedly
        // cycles the mode back to off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The second opening must restore both modes, so the menu check marks show the saved
        // values instead of defaults.
        open(null);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        // Turning shuffle off from the menu and then on from the button gives the "on" toast
        // again, so the button and the menu change one shared mode.
        select(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsNowPlayingElseCurrentTrackElseTheAppsName() {
        open(null);
        // Before any row is tapped, the first track is shared as the current track.
        select(R.id.share);
        assertEquals("Listening to Kacer Masteran", shared());
        tap(1);
        select(R.id.share);
        assertEquals("Listening to Kacer Pikat", shared());
        // A row's context menu shares that row even though another track is playing.
        assertTrue(contextSelect(2, "Share"));
        assertEquals("Listening to Kacer Ropel", shared());
        select(R.id.stop);
        drive();
        // After stopping, an empty playlist leaves no track at all, so the share text falls back
        // to the app's name.
        hand("PLAYLIST_LOADED");
        select(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), shared());
    }

    @Test
    public void trackInfoShowsTheItemsTitleWithItsTagsElseItsOwnText() {
        String source = asset("kacer_pikat");
        // Tags are registered for the asset's source. The title tag is ignored in the assertions
        // below, because the item's own title wins, while the album tag fills a field the item
        // lacks.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");
        open(null);
        assertTrue(contextSelect(1, "Track info"));
        assertEquals("Kacer Pikat", info(R.id.title_text));
        assertEquals("Calls", info(R.id.album_text));
        // Untagged fields come back null, not empty.
        assertNull(info(R.id.artist_text));
        assertNull(info(R.id.year_text));
        assertEquals("A calling song.", info(R.id.description_text));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // This item's file has no tags, so every tag field stays null and only the item's own text
        // shows.
        hand("PLAYLIST_LOADED", new AudioItem("Lost", "Not shipped.", "lost.ogg", AudioItem.Type.ASSET));
        assertTrue(contextSelect(0, "Track info"));
        assertEquals("Lost", info(R.id.title_text));
        assertNull(info(R.id.album_text));
        assertEquals("Not shipped.", info(R.id.description_text));

        // Showing the info dialog directly, without picking a row first, gives the failure toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSkipsAUrlThatFailed() throws Exception {
        open(null);
        // The lookup reads the comma-separated line from /7.html. The asserts map it this way: 4
        // listeners, 0 offline, peak 8, max 50, 2 unique, 64 kbps, and the song title "Morning".
        try (LocalServer server = new LocalServer().serve("/7.html", "text/html",
                "<html><body>4,0,8,50,2,64,Morning</body></html>".getBytes())) {
            hand("PLAYLIST_LOADED", stream("Radio", server.url("/live")), stream("Gone", "http://127.0.0.1:1/live"));
            // The lookup runs inside the try, so the server is still open while it reads.
            assertTrue(contextSelect(0, "Track info"));
        }
        // The song title from the status page is added to the stream's own title after a blank
        // line.
        assertEquals("Radio\n\nMorning", info(R.id.title_text));
        assertEquals("Stream is offline\nListeners: 4 (2 unique)\nPeak listeners: 8\nMax listeners: 50\nBitrate: 64 kbps",
                info(R.id.shoutcast_text));
        screen.removeDialog(2);
        // Port 1 refuses the connection, so the screen records the URL in lastBadUrl and shows no
        // status block.
        assertTrue(contextSelect(1, "Track info"));
        assertEquals("http://127.0.0.1:1/live", screen.lastBadUrl);
        assertNull(info(R.id.shoutcast_text));
        // Any async task now fails the test, so opening the info again proves that a URL already
        // recorded as bad is not looked up.
        ShadowPausedAsyncTask.overrideExecutor(task -> fail("no lookup for a URL that failed"));
        assertTrue(contextSelect(1, "Track info"));
        assertEquals("Gone", info(R.id.title_text));
    }

    @Test
    public void setAsAlarmGoesThroughSettingsAndTheStorageRationaleToTheService() {
        // Write-settings access is denied and a storage rationale is due. This sends the flow
        // through both dialogs before the service is started.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open(null);
        assertTrue(contextSelect(2, "Set as alarm sound"));
        tapDialogButton(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result comes back only after access is allowed, so the screen moves on to the
        // storage rationale.
        shadowOf(screen).receiveResult(settings, 0, null);
        tapDialogButton(Dialog.BUTTON_POSITIVE);
        // Request code 3 belongs to the alarm flow; the refusal test uses code 2 for the
        // notification sound.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionResult(3, PackageManager.PERMISSION_GRANTED);

        Intent set = drive().get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Kacer Ropel", ((AudioItem) set.getParcelableExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        // The folder extra is the screen class's simple name.
        assertEquals("Audio203356", set.getStringExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        // 4 is RingtoneManager.TYPE_ALARM.
        assertEquals(4, set.getIntExtra(PACKAGE_PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsSoundRefusalsEndTheFlowOrSayWhy() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open(null);
        assertTrue(contextSelect(0, "Set as ringtone"));
        // The settings dialog is cancelled instead of answered. A later result from the settings
        // screen must then show nothing.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(contextSelect(0, "Set as notification sound"));
        // A negative answer to the rationale requests no permission, and a later denial starts no
        // service.
        tapDialogButton(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        permissionResult(2, PackageManager.PERMISSION_DENIED);
        assertTrue(drive().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MEDIA_SHARED counts as not mounted, so the flow stops with a toast before anything else
        // happens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertTrue(contextSelect(0, "Set as ringtone"));
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream cannot become a sound, so the toast appears and SetRingtoneService is
        // never started.
        hand("PLAYLIST_LOADED", stream("Radio", "http://127.0.0.1:1/live"));
        assertTrue(contextSelect(0, "Set as alarm sound"));
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(drive().stream().noneMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void rotationKeepsInfoDialogAndFailedUrlAndARestartTheListPosition() {
        open(null);
        tap(2);
        assertTrue(contextSelect(0, "Track info"));
        // The bad URL is set by hand so the recreate can be shown to keep it.
        screen.lastBadUrl = "http://127.0.0.1:1/live";
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Kacer Ropel", text(R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The reopened info dialog still shows row 0, not the playing track 2.
        assertEquals("Kacer Masteran", info(R.id.title_text));
        assertEquals("http://127.0.0.1:1/live", screen.lastBadUrl);

        // Forty rows are enough to scroll well past the first screen, which the top > 20 check
        // confirms.
        AudioItem[] many = new AudioItem[40];
        for (int i = 0; i < many.length; i++) {
            many[i] = new AudioItem("Track " + i, "", "kacer_pikat.ogg", AudioItem.Type.ASSET);
        }
        hand("PLAYLIST_LOADED", many);
        list().scrollToPosition(30);
        idle();
        int top = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Stopping the screen saves the first fully visible row under "listIndex" in the screen's
        // private preferences.
        controller.pause().stop();
        assertEquals(top, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        open(null);
        hand("PLAYLIST_LOADED", many);
        assertTrue(top > 20);
        // After reopening and loading the same rows, the saved row is laid out, so the list was
        // restored near it and not at the top.
        assertNotNull(list().getLayoutManager().findViewByPosition(top));
    }

    @Test
    public void managerPlaylistsAreTakenWithSavedModesSavedAndExpansionRequested() {
        open(null);
        click(R.id.indicator_shuffle);
        // The handed-over playlist takes on the shuffle mode already chosen on the screen. The
        // same instance goes to the service, and a SAVE is started.
        Playlist loaded = hand("PLAYLIST_LOADED", new AudioItem("One", "", "kacer_ropel.ogg", AudioItem.Type.ASSET));
        assertEquals("One", rowTitle(0));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertSame(loaded, service.getPlaylist());
        assertEquals(PACKAGE_PREFIX + "Audio203356.PlaylistManager.action.SAVE", drive().get(0).getAction());

        // A failed load asks the manager to expand the playlist from the track file array, keeping
        // the chosen shuffle mode on the manager's current playlist.
        broadcast("PLAYLIST_NOT_LOADED", null);
        Intent expand = drive().get(0);
        assertEquals(PACKAGE_PREFIX + "Audio203356.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio203356_track_files, expand.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio203356_PlaylistManager.getCurrentPlaylist().shuffleMode);
    }

    @Test
    public void recreatedWhileTheManagerLoadsShowsTheListItHolds() {
        open(null);
        // The manager is still loading when the screen is recreated, so the screen must show the
        // list the manager holds.
        recreateWhileManager("LOADING", new AudioItem("One", "", "kacer_pikat.ogg", AudioItem.Type.ASSET));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("One", rowTitle(0));
    }

    @Test
    public void expandablePlaylistShowsRefreshProgressUntilExpandedOrFailed() {
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        open(state);
        select(R.id.refresh);
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // A loading error keeps the refresh spinner; only an expanding error or a finished
        // expansion clears it.
        broadcast("ERROR", "ERROR_LOADING");
        assertNotNull(refresh.getActionView());
        broadcast("ERROR", "ERROR_EXPANDING");
        assertNull(refresh.getActionView());
        select(R.id.refresh);
        hand("PLAYLIST_EXPANDED", new AudioItem("Two", "", "kacer_pikat.ogg", AudioItem.Type.ASSET));
        assertNull(refresh.getActionView());
        assertEquals("Two", rowTitle(0));
    }

    @Test
    public void stopFromMenuAndGoToCurrentTrackMessage() {
        open(null);
        tap(1);
        // Stopping clears the title and shows play. With no current track, going to it only shows
        // a toast.
        select(R.id.stop);
        drive();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
        select(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}
