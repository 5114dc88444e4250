/*
 * Mirrors AudioCacheLoader. On the worker thread it takes FILENAME and the parcelled AUDIO_CACHE
 * from the intent and serializes the map through writeTo into a private app file. It then reports
 * with one broadcast, whose action ends in the result word and which carries the file name back.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files, and broadcasts
 * SAVED, ERROR, or CANCELLED when the service is destroyed before the write.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUDIO_CACHE");
        // Stays ERROR for a missing name or map and for any write failure; only a completed
        // writeTo sets SAVED.
        String result = "ERROR";
        if (this.cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (ObjectOutputStream out = new ObjectOutputStream(this.openFileOutput(fileName, MODE_PRIVATE))) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FILENAME", fileName);
        this.sendBroadcast(broadcast);
    }
}
