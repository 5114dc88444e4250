/*
 * Runs playlist LOAD, EXPAND and SAVE requests on an IntentService worker thread. It reports each
 * outcome by broadcast and persists a status name in private SharedPreferences, which other
 * components read through the static helpers. LOAD reads a file through Playlist.PlaylistFileStore
 * and accepts it only if it is not older than a maximum age. EXPAND builds a new playlist from
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist. The
 * static currentPlaylist is the shared hand-off: loads and expansions replace it, while expansion
 * and save read it. CANCEL is acted on in onStartCommand by flagging the request and cancelling
 * the active store or expander.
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

public class Audio203349_PlaylistManager extends IntentService {

    
    
    
    /**
     * Name of the private SharedPreferences file that holds the status; writeStatus and the static
     * readers share it.
     */
    private static final String PREFS_BASENAME = "com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager";

    
    private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

    
    /**
     * Static so other components can read it through getCurrentPlaylist. It is replaced by a
     * successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these,
     * while onHandleIntent's worker thread assigns and uses them.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * In-memory copy of the last written status; broadcasts put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a CANCEL arrives, and checked by LOAD and EXPAND after their work.
     */
    private volatile boolean cancelRequested;

    public Audio203349_PlaylistManager() {
        super("Audio203349_PlaylistManager");
    }

    
    /**
     * Returns null when the read is cancelled or fails, when the file is missing or unreadable, or
     * when it is older than maxAgeMillis. The status records which case occurred, except after a
     * cancel or failure, where it is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        
        // A new store for each load lets onStartCommand and onDestroy cancel this particular read
        // through the field.
        playlistStore = new Playlist.PlaylistFileStore();
        if(playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                
                
                playlistStore.readFile(this, filename);
                
                if(!playlistStore.isCancelled()  &&  !playlistStore.hasFailed()) {

                    final long ageMillis = now - playlistStore.savedTimeMillis;
                    
                    // A non-positive maxAgeMillis disables the age check; otherwise the age must
                    // lie in 0..maxAgeMillis. A file saved two hours ago passes the one-day
                    // default and is FRESH. A negative age, meaning a save time in the future,
                    // counts as STALE.
                    if(maxAgeMillis <= 0  ||  (ageMillis >= 0  &&  ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);

                        writeStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
        // broadcast; broadcastError leaves out the filename extra when it is null.
        if(playlist == null  ||  (filename == null  ||  "".equals(filename))) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {

            writeStatus(PlaylistStatus.SAVING);

            
            
            playlistStore = new Playlist.PlaylistFileStore(playlist);

            if(playlistStore != null) {

                try {
                    
                    
                    playlistStore.writeFile(this, filename);
                    // SAVED is written only after writeFile returns without an exception, and the
                    // PLAYLIST_SAVED broadcast follows it.
                    writeStatus(PlaylistStatus.SAVED);

                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch(IOException e) {
                    e.printStackTrace();

                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    
    private void writeStatus(PlaylistStatus status) {
        
        
        // The field is updated first so that a following broadcastError sends this same status.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_STATUS, status.name());
                // commit writes synchronously; every caller runs on the worker thread from
                // onHandleIntent.
                editor.commit();
            }
        }
    }

    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as last written, so callers write the error status before calling
        // this.
        broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    
    
    
    
    
    
    
    /**
     * Static so any component with a ContextWrapper can poll the persisted status; it returns
     * UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
        if(preferences != null  &&  preferences.contains(PREFS_KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Counts EXPANDING as loading, as well as LOADING.
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On destroy a store is marked cancelled only when no save is in progress, so a running
        // write is left to finish; an active expander is cancelled either way.
        if(status !=  PlaylistStatus.SAVING) {
            
            if(playlistStore != null  &&  (playlistStore.isPending()  ||  playlistStore.isRunning())) {
                playlistStore.mode = Playlist.PlaylistFileStore.PlaylistStoreMode.CANCELLED;
            }
        }

        if(playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, one queued intent at a time, so
        // LOAD, EXPAND and SAVE requests never overlap.
        if(intent != null) {
            final String action = intent.getAction();
            if("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME");
                
                // The default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails at once with ERROR_LOADING.
                if(filename == null  ||  "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    
                    // Cancellation takes precedence over any result, even a playlist that was
                    // read, and is reported as CANCELLED_LOADING.
                    if(cancelRequested  ||  (playlistStore != null  &&  playlistStore.isCancelled())  ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
                        
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the store failed or was cancelled without an exception.
                            broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {

                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                
                
                // Expansion works on the playlist most recently loaded or set; the static field is
                // read once into a local.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                if(playlist != null) {
                    playlistId = playlist.id;
                    
                    // Each resource ID defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                
                    final int titlesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                
                    final int descriptionsResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                
                    final int trackTypesResId = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    
                    final String filename = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME");
                
                    // Saving after expansion needs both the flag and a filename other than the
                    // empty string. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename)  &&  intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    
                    
                    Playlist newPlaylist = null;
                    
                    // A CANCEL that arrived before this point ends the request without building
                    // anything.
                    if(cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {
                        
                        
                        final Resources resources = getResources();
                        if(resources != null) {

                            
                            // The expander is kept in a field so onStartCommand or onDestroy can
                            // cancel it while addTracks and build run. It is given the id, title
                            // and other metadata of the current playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(playlistExpander != null) {
                                
                                final String[] files = resources.getStringArray(filesResId);
                                
                                final String[] titles = resources.getStringArray(titlesResId);
                                
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                
                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.album = playlist.album;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    
                    // A cancelled expander is reported as CANCELLED_EXPANDING, whatever build
                    // returned.
                    if(playlistExpander != null  &&  playlistExpander.isCancelled()) {
                        
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if(newPlaylist == null) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            writeStatus(PlaylistStatus.EXPANDED);

                            if(newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // PLAYLIST_EXPANDED broadcast, which identifies it by id.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            
                            if(saveAfterExpanding) {
                                // Saving moves the status from EXPANDED through SAVING to SAVED or
                                // ERROR_SAVING, with its own broadcasts.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null here.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever getCurrentPlaylist returns; a null playlist ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME");
                
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent is delivered, before the intent is
        // queued for the worker. This lets CANCEL take effect while an earlier request is still
        // being handled.
        if(intent != null  &&  "com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            
            cancelRequested = true;

            
            if(playlistStore != null) {
                playlistStore.mode = Playlist.PlaylistFileStore.PlaylistStoreMode.CANCELLED;
            }
            
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            
            // stopSelf asks the service to stop; the intent is still passed to the superclass,
            // which supplies the return value.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
