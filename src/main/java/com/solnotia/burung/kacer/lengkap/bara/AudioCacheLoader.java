/*
 * Handles each request on the IntentService worker thread, one at a time. It takes FILENAME from
 * the intent, deserializes the map through AudioCacheMap.readFrom, and sends exactly one broadcast
 * per request. That broadcast always carries the file name back, so receivers can match the result
 * to their request.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an AudioCacheMap from the named file in the app's files and broadcasts it with LOADED.
 * A missing or unreadable file gives ERROR; a service destroyed before the read gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
        // Starts as ERROR and is replaced only on cancellation or success, so a null or empty
        // name, or any read failure, reports ERROR.
        Intent broadcast = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.ERROR");
        if (this.cancelled) {
            broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.CANCELLED");
        } else if (fileName != null && fileName.length() > 0) {
            try (ObjectInputStream in = new ObjectInputStream(this.openFileInput(fileName))) {
                broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
                broadcast.setAction("com.solnotia.burung.kacer.lengkap.bara.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
        this.sendBroadcast(broadcast);
    }
}
