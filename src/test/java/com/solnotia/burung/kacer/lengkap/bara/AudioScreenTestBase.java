/*
 * Test scaffolding that opens one audio screen through the launcher and then drives it as a user
 * and the player would. setUp registers fake media for each track and binds a directly built
 * AudioService. open reaches the screen by clicking its launcher entry, and the helpers tap rows,
 * buttons, menus and dialogs. Robolectric only records started services without running them, so
 * drive hands the intents aimed at the service to onStartCommand. The playlist manager's state is
 * set through the setCurrentPlaylist hook, broadcasts and shared preferences. setUp must run
 * before open, and open before any screen helper.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Drives an audio screen opened from the launcher, with a bound player service. The screen's
 * assets sit in the folder named after its class, and its playlist manager broadcasts under
 * that name too.
 */
public abstract class AudioScreenTestBase<T extends AndromoActivity> {
    static final String PACKAGE_PREFIX = "com.solnotia.burung.kacer.lengkap.bara.";
    final Application app = RuntimeEnvironment.getApplication();
    private final String folder;
    private final String manager;
    private final Class<T> type;
    private final String entryTitle;
    /**
     * Zero-based position of the screen's entry in the launcher list; open checks that entryTitle
     * sits there.
     */
    private final int entry;
    /**
     * Makes a playlist the screen's current one; hand and recreateWhileManager use it instead of a
     * real load.
     */
    private final Consumer<Playlist> setCurrentPlaylist;
    private final int duration;
    private final String[] tracks;
    AudioService service;
    ActivityController<T> controller;
    T screen;

    AudioScreenTestBase(Class<T> type, String title, int entry, Consumer<Playlist> setCurrentPlaylist, int duration, String... tracks) {
        this.type = type;
        this.entryTitle = title;
        this.entry = entry;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.duration = duration;
        this.tracks = tracks;
        folder = type.getSimpleName();
        // Action prefix of the screen's playlist manager, e.g. a screen class Foo gives
        // PACKAGE_PREFIX + "Foo.PlaylistManager.", to which broadcast appends "broadcast." and the
        // action.
        manager = PACKAGE_PREFIX + folder + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        // Runs AsyncTask background work on the calling thread, so results wait only for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keys each asset file descriptor by its start offset. asset() builds the same key, so the
        // media info registered below is found when the player opens the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : tracks) {
            // Each track reports the given duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset(track)), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService for AudioService then returns this service's own binder, so the screen and
        // the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    String asset(String track) {
        // The descriptor is closed at once because only its start offset is needed; a missing
        // asset fails the test.
        try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + track + ".ogg")) {
            return "asset@" + fd.getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void open(Bundle state) {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView entries = launcher.findViewById(R.id.list);
        // Checks the launcher order: with a different order, the click below would open another
        // screen.
        assertEquals(entryTitle, entries.getAdapter().getItem(entry));
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        // The click only records the started intent, and the screen is built from it so it gets
        // the launcher's extras.
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity());
        // A non-null state is passed to setup, so the screen is created and restored from that
        // bundle.
        screen = ((state == null) ? controller.setup() : controller.setup(state)).get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the player the intents the screen started; returns the others. */
    List<Intent> drive() {
        List<Intent> others = new ArrayList<>();
        // Drains the started-service queue. idle() runs after each intent, so posts that follow
        // from it, and any services they start, are handled in the same call. The loop ends when
        // the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else {
                others.add(next);
            }
        }
        return others;
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tap(int position) {
        row(position).performClick();
        drive();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    Menu menu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Runs the screen's prepare step first, so item visibility and titles match the current
        // state before a test reads or selects them.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
    }

    /** Long-press menu of a row, through the adapter; selects its entry with that title. */
    boolean contextSelect(int position, String title) {
        // Builds the row's long-press menu without a real press: createContextMenu runs the row's
        // registered menu code. Returns false when no item has that title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return true;
            }
        }
        return false;
    }

    void broadcast(String action, String status) {
        // The status extra key has no folder part, unlike the action. hand passes null as the
        // status.
        screen.sendBroadcast(new Intent(manager + "broadcast." + action).putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status));
        idle();
    }

    /** Gives the screen's playlist manager a playlist, then tells the screen with that action. */
    Playlist hand(String action, AudioItem... items) {
        // The items are copied into a mutable ArrayList, so the screen can change the list.
        Playlist playlist = new Playlist(folder + "/loaded", "Loaded", new ArrayList<AudioItem>(List.of(items)));
        setCurrentPlaylist.accept(playlist);
        broadcast(action, null);
        return playlist;
    }

    /** Recreates the screen while its playlist manager, holding these items, is in that status. */
    void recreateWhileManager(String status, AudioItem... items) {
        setCurrentPlaylist.accept(new Playlist(folder + "/loaded", "Loaded", new ArrayList<AudioItem>(List.of(items))));
        // commit writes synchronously, so the recreated screen reads this status when it starts.
        app.getSharedPreferences(PACKAGE_PREFIX + folder + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
        controller.recreate();
        // recreate builds a new activity instance, so the field is refreshed.
        screen = controller.get();
        idle();
    }

    static AudioItem stream(String title, String url) {
        return new AudioItem(title, "", url, AudioItem.Type.LIVE_STREAM);
    }

    String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so a test can tell an absent value from an empty one.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, so a test picks the mode
        // the screen sees.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    void permissionResult(int request, int result) {
        // Reports a result for the external storage permission alone, under the given request
        // code.
        screen.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }
}
