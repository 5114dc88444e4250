/*
 * Keeps an audio cache map inside an Android service and coordinates separate worker services that
 * download files and save or load the map. Status queries and setters are delegated to the current
 * map, which is replaced wholesale whenever a load completes. Work is started with intents to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader, and their outcomes come back as broadcasts
 * to three inner receivers registered in onCreate. Those receivers update the map and rebroadcast
 * AudioCache events. The shared file-name fields track which map file is loaded, being loaded,
 * being saved, or waiting to be loaded once a save finishes.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStatus itself by forwarding to the current cache map, so clients bound through
 * ServiceBinder can query and update items without holding the map.
 */
public class AudioCacheService extends Service implements CacheStatus {
    /**
     * Name of the map file whose contents are in cache; stays empty until a LOADED broadcast for
     * the file in loadingFileName arrives.
     */
    private String loadedFileName = "";
    /**
     * Set when a load starts and cleared on any loader outcome; it blocks duplicate loads of the
     * same file and filters out stale loader broadcasts.
     */
    private String loadingFileName;
    /**
     * Set when a save starts and cleared on any saver outcome; it blocks a second save of the same
     * file and filters out saver broadcasts meant for other files.
     */
    private String savingFileName;
    /**
     * File to load after the save of loadedFileName ends; an empty string means nothing is
     * waiting.
     */
    private String pendingFileName = "";
    /**
     * Replaced by each loaded map and set to null in onDestroy; every delegating method below
     * checks for null for that reason.
     */
    private CacheStatus cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private boolean isSaving;
    private boolean isLoading;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional external observer; it gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheStatus.CacheStatusListener listener;

    /**
     * Hands a snapshot of the map to AudioCacheSaver. The result arrives later at
     * AudioCacheSaverReceiver, which only accepts it if its file name still equals savingFileName.
     */
    private void saveCacheToFile(final String fileName) {
        // Null or empty names are ignored, as is a repeat request for the file already being
        // saved. Requesting "a.dat" twice before SAVED arrives starts only one save.
        if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the current cache to be an AudioCacheMap so it can travel as a
            // parcelable extra.
            saveIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            saveIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
            this.isSaving = true;
            this.savingFileName = fileName;
            this.startService(saveIntent);
        }

    }

    /**
     * This method and the getters below return neutral values when the map is gone: false,
     * Status.NONE, CacheItem.empty() or an empty string.
     */
    @Override
    public final boolean contains(String uri) {
        return this.cache != null?this.cache.contains(uri):false;
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null?this.cache.isCached(uri):false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return this.cache != null?this.cache.getStatus(uri):CacheItem.Status.NONE;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        return this.cache != null?this.cache.getCacheItem(uri):CacheItem.empty();
    }

    @Override
    public final String getPath(String uri) {
        return this.cache != null?this.cache.getPath(uri):"";
    }

    @Override
    public final String getFileName(String uri) {
        return this.cache != null?this.cache.getFileName(uri):"";
    }

    @Override
    public final String createFileName(String uri) {
        return this.cache != null?this.cache.createFileName(uri):"";
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null?this.cache.getCacheDirPath():"";
    }

    /**
     * Starts AudioCacheLoader for the named file. Completion arrives at AudioCacheLoaderReceiver,
     * which swaps in the loaded map.
     */
    final void loadCache(final String fileName) {
        // Ignores empty names and repeat requests for the file already being loaded.
        if(fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
            this.isLoading = true;
            this.loadingFileName = fileName;
            this.startService(loadIntent);
            // Clearing the pending name here stops the saver receiver from starting a second load
            // of the same file later.
            if(fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }

    }

    @Override
    public final void setListener(CacheStatus.CacheStatusListener listener) {
        this.listener = listener;
    }

    /**
     * The setters are no-ops once the cache is null. Status changes made through them reach
     * listeners through the map's listener installed in onCreate or on load.
     */
    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if(this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }

    }

    @Override
    public final void setProgress(String uri, int progress) {
        if(this.cache != null) {
            this.cache.setProgress(uri, progress);
        }

    }

    @Override
    public final void setPath(String uri, String path) {
        if(this.cache != null) {
            this.cache.setPath(uri, path);
        }

    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if(this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }

    }

    /**
     * Returns true if the file is already present or a download was queued. It returns false for a
     * null or empty uri, a null cache, or storage that is not ready.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if(this.cache != null && uri != null && uri.length() > 0) {
            String path;
            // The shortcut applies only if overwrite is false and the item is cached. If the
            // cached path no longer exists on disk, control falls through to a fresh download.
            if(!overwrite && this.cache.isCached(uri)) {
                path = this.cache.getPath(uri);
                if((new File(path)).exists()) {
                    // The file is already present, so the item is marked READY and listeners get
                    // ALREADY_IN_CACHE with the path and autoplay flag. No download starts.
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", path);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(broadcast);
                    return true;
                }
            }

            if(CachePrefs.isStorageReady()) {
                // QUEUED is set before the worker starts. DOWNLOADING is set only when
                // FileDownloader reports it, which is why cancelDownload acts only in that later
                // state.
                this.cache.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(this.cache.getCacheDirPath())).mkdirs();
                path = this.cache.createFileName(uri);
                // The new file name becomes the item's path, and the TO_PATH extra reads it back
                // from the map so both agree.
                this.cache.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", this.cache.getPath(uri));
                downloadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.solnotia.burung.kacer.lengkap.bara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(downloadIntent);
                return true;
            }
        }

        return false;
    }

    // When another cache file is already loaded, it is saved first; the requested one is loaded once saving ends.
    public final void requestLoad(String fileName) {
        // fileName must not be null. An empty name does nothing.
        if(fileName.length() > 0) {
            if(this.loadedFileName != null && this.loadedFileName.length() != 0) {
                if(!fileName.equals(this.loadedFileName)) {
                    // For example, with "a.dat" loaded, a request for "b.dat" records "b.dat" as
                    // pending and saves "a.dat". Whichever saver outcome arrives for "a.dat" then
                    // starts loading "b.dat".
                    this.pendingFileName = fileName;
                    this.saveCacheToFile(this.loadedFileName);
                } else {
                    // Asking for the file that is already loaded drops any earlier pending
                    // request, so nothing further happens.
                    this.pendingFileName = "";
                }
            } else {
                // No map file is loaded yet, so there is nothing to save first and loading starts
                // at once.
                this.loadCache(fileName);
            }
        }

    }

    /**
     * A cancel request is sent only for a DOWNLOADING item. QUEUED and every other status are left
     * alone. The downloader's CANCELLED broadcast later sets the item's status through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if(this.cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(uri);
            if(status != CacheItem.Status.QUEUED) {
                if(status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                    this.startService(cancelIntent);
                    return;
                }

            }
        }
    }

    /**
     * Returns true whenever the uri is cached and storage is ready, even before the background
     * delete finishes and even if the stored path is empty. The outcome is reported later by
     * broadcast.
     */
    public final boolean deleteCacheFile(final String uri) {
        if(this.cache != null && uri != null && uri.length() > 0 && CachePrefs.isStorageReady() && this.cache.isCached(uri)) {
            String filePath = this.cache.getPath(uri);
            if(filePath != null && filePath.length() > 0) {
                if((new File(filePath)).exists()) {
                    // FileDeleteTask deletes the file off the calling thread and then calls back
                    // with whether it succeeded.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if(deleted) {
                                // The item stays in the map but is marked not downloaded and
                                // READY, and listeners get DELETED with the old path.
                                AudioCacheService.this.cache.setDownloaded(uri, false);
                                AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.DELETED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                                broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", filePath);
                                AudioCacheService.this.sendBroadcast(broadcast);
                            } else {
                                // On failure the item's state is left unchanged. The ERROR
                                // broadcast carries a formatted message naming the path.
                                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE", message);
                                broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(broadcast);
                            }

                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the map is reset synchronously and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(uri, false);
                    this.cache.setStatus(uri, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sent for every status change made through the map's listener. The status travels as its enum
     * name.
     */
    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.STATUS", status.name());
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILE", uri);
        this.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
        this.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a worker reports
     * failure without detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILE", "");
        this.sendBroadcast(broadcast);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // ServiceBinder is given this service, so bound clients work directly with its public
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A missing map or the shared EMPTY map is replaced by a fresh one, so setListener is
        // never installed on the shared instance.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Every status change is rebroadcast first and then passed to the external listener. The
        // loader receiver installs the same listener on each newly loaded map.
        this.cache.setListener(new CacheStatus.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatusChange(uri, status);
                if(AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, status);
                }

            }
        });
        IntentFilter filter;
        // Each receiver is registered only if its field is null, so a second onCreate call does
        // not register it twice. onDestroy unregisters each one and nulls its field.
        if(this.downloaderReceiver == null) {
            (filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.DOWNLOADED")).addAction("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            (filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.SAVED")).addAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.registerReceiver(this.saverReceiver, filter);
                // Saving and loading state is reset when the receivers are registered, so no old
                // name can block a new request.
                this.isSaving = false;
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            (filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.LOADED")).addAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.registerReceiver(this.loaderReceiver, filter);
                this.isLoading = false;
                this.loadingFileName = "";
            }
        }

    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if(!(action = intent.getAction()).equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.START")) {
            if(action.equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName == null || fileName.length() == 0) {
                    // Without a FILENAME extra, saving and loading use the same default file name.
                    fileName = "com.solnotia.burung.kacer.lengkap.bara_cache.dat";
                }

                this.saveCacheToFile(fileName);
            } else if(action.equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName == null || fileName.length() == 0) {
                    fileName = "com.solnotia.burung.kacer.lengkap.bara_cache.dat";
                }

                this.loadCache(fileName);
            } else if(!action.equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", false);
                    this.download(uri, overwrite, autoplay);
                } else if(action.equals("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DELETE")) {
                    this.deleteCacheFile(intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI"));
                }
            }
        }

        // START_NOT_STICKY means Android does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches this instance after
        // destruction.
        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.isSaving = false;
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.isLoading = false;
            this.loadingFileName = "";
        }

        // Because savingFileName was just reset to an empty string, this final save of the loaded
        // map is never blocked by an earlier save. Its result is not received here. Nothing is
        // saved if no map file was loaded.
        this.saveCacheToFile(this.loadedFileName);
        if(this.cache != null) {
            this.cache.setListener(null);
        }

        // The map already travels in the save intent, so dropping it afterwards does not affect
        // that save. The getters then return their neutral values.
        this.cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into status updates and AudioCache broadcasts. Uris that are
     * not in the current map are ignored, for example downloads started before another map file
     * was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            if("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.DOWNLOADING".equals(action = intent.getAction())) {
                String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH");
                    // DOWNLOADING uses a separate if, but its action cannot match any branch of
                    // the chain below, so exactly one branch runs per broadcast.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            }

            if("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED status, so a listener that
                    // reacts to the status already sees the flag. The autoplay flag given to
                    // download is passed through the downloader back to listeners.
                    AudioCacheService.this.cache.setDownloaded(uri, true);
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", path);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcast);
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.CANCELLED);
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when there is one; otherwise the
                    // generic error with an empty FILE is sent.
                    if(message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Installs a loaded map only if the broadcast names the file in loadingFileName. Results for
     * other or abandoned loads change nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.LOADED".equals(action = intent.getAction())) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The parcelled map replaces the current one outright. It has no listener yet,
                    // which is why one is attached just below.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUDIO_CACHE");
                    if(fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }

                    AudioCacheService.this.cache.setListener(new CacheStatus.CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatusChange(uri, status);
                            if(AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(uri, status);
                            }

                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The loading state is cleared only after LOADED has been broadcast, so a new
                    // load of the same name started during that broadcast is still blocked.
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                // A cancelled or failed load leaves the previous map and loadedFileName unchanged
                // and only clears the loading state.
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Each of the three saver outcomes for the file in savingFileName ends the save and then loads
     * any pending file. A failed or cancelled save therefore still lets requestLoad switch files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.SAVED".equals(action = intent.getAction())) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself, because the name matches. The
                        // clear that follows only matters if loadCache skipped the call, for
                        // example while the same file was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
                // Error outcome: the generic error is broadcast without a message, and then the
                // pending file is loaded exactly as after a successful save.
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }
}
