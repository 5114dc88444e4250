/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, keeping
 * the result in the static currentPlaylist that the rest of the process reads through
 * getCurrentPlaylist. Every step writes a PlaylistStatus both to the volatile status field and to
 * private SharedPreferences under "STATUS", so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. Each outcome is also announced
 * by a broadcast carrying filename, playlist id or status extras. EXPAND and SAVE both work on
 * whatever currentPlaylist holds, so a successful LOAD or a setCurrentPlaylist call must come
 * first. A CANCEL intent is acted on in onStartCommand rather than in the queue.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203356_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; written on the worker thread after a successful
     * LOAD or EXPAND, and by setCurrentPlaylist from any caller.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;
    /**
     * Hold the job that is currently running so that onStartCommand and onDestroy can reach it
     * from the main thread; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFileStore playlistStore;

    public Audio203356_PlaylistManager() {
        // IntentService uses this name for its worker thread; the UNKNOWN status is set only in
        // memory, and preferences are not written until the first updateStatus call.
        super("Audio203356_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the read finishes and the file is fresh enough, otherwise
     * null; a cancelled or failed read leaves the status as the caller last set it, which is
     * LOADING on the LOAD path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.playlistStore = new Playlist.PlaylistFileStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.readFile(this, filename);
                if (!(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())) {
                    long age = currentTimeMillis - this.playlistStore.savedTimeMillis;
                    // A negative age, meaning saved in the future, counts as stale. With the
                    // default of a day, a file saved 25 hours ago is stale and yields null.
                    boolean stale = age < 0 || age > maxAgeMillis;
                    // A maxAgeMillis of zero or less turns the age check off, so even a file dated
                    // in the future is loaded.
                    if (maxAgeMillis <= 0 || !stale) {
                        result = this.playlistStore.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file that updateStatus writes; a missing key gives UNKNOWN, and a
     * stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a store built from it; on success the status becomes SAVED and
     * PLAYLIST_SAVED carries the filename, while a null playlist, a null or empty filename, or an
     * IOException gives ERROR_SAVING and an error broadcast without an id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistFileStore(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.writeFile(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a poller calling readStatus sees the new value before the
     * worker moves on to its next step.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call updateStatus before
     * this for the broadcast to report the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is writing under SAVING is left to finish; any other pending or running
        // store is marked CANCELLED before the service goes away.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null)) {
            if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
                this.playlistStore.mode = Playlist.PlaylistFileStore.PlaylistStoreMode.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD reads the named file and reports PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an
            // error broadcast.
            if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day; for example, 86,400,000 ms is passed into
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A CANCEL received during the read, or a store marked cancelled, sends
                    // control to CANCELLED_LOADING below. An expander left cancelled by an earlier
                    // EXPAND in this instance does the same.
                    if (!this.cancelRequested && (this.playlistStore == null || !this.playlistStore.isCancelled())) {
                        if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is replaced before the broadcast, so
                                    // receivers that call getCurrentPlaylist already get the new
                                    // playlist.
                                    currentPlaylist = playlist;
                                    loadedIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(loadedIntent);
                                    return;
                                }
                                return;
                            }
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers know why nothing was loaded.
                            notLoadedIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                            return;
                        }
                    }
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds currentPlaylist from four string-array resources named by id in
                // the extras.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist expanded;
                    String playlistId = source.id;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source == null) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source's id and title, copies its
                            // artist, album, description and image, then adds tracks from the four
                            // arrays passed in matching order.
                            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.artist = source.artist;
                                this.playlistExpander.album = source.album;
                                this.playlistExpander.description = source.description;
                                this.playlistExpander.imageUrl = source.imageUrl;
                                expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // Cancellation is checked after build, so a CANCEL that arrives during the
                    // build discards the result instead of publishing it.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expanded != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                expandedIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs only after PLAYLIST_EXPANDED has been sent, so the
                                // status moves from EXPANDED through SAVING to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expanded, filename);
                                return;
                            }
                            return;
                        }
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no currentPlaylist to expand, so the error broadcast
                // carries no playlist id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING itself; when currentPlaylist is null it replaces SAVING
                // with ERROR_SAVING at once.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME"));
            } else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistStore != null) {
                this.playlistStore.mode = Playlist.PlaylistFileStore.PlaylistStoreMode.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
