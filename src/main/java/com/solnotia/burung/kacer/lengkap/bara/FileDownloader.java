/*
 * As an IntentService, onHandleIntent takes intents one at a time on a worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. A download intent sends
 * DOWNLOADING and then exactly one result: DOWNLOADED with TO_PATH and AUTOPLAY, CANCELLED, or
 * ERROR with a message. The only state the two threads share is cancelUri, which the copy loop
 * polls before every read.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The data goes to a ".part" file that replaces TO_PATH only when complete. A
 * CANCEL intent stops the download of its FROM_URI, whether running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.solnotia.burung.kacer.lengkap.bara.FileDownloader.action.CANCEL";
    /**
     * Written on the main thread and read on the worker, hence volatile; it holds one uri, so a
     * second CANCEL that arrives before the first is handled replaces it.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is noted at once; the intent is still queued, and clears the note when its
        // turn comes, after the download it stops.
        if (CANCEL.equals(intent.getAction())) {
            this.cancelUri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcast(String name, String uri) {
        // The action is the class prefix plus the given suffix, e.g. "DOWNLOADED" gives
        // ...FileDownloader.broadcast.DOWNLOADED, and every broadcast carries FROM_URI.
        Intent broadcast = new Intent("com.solnotia.burung.kacer.lengkap.bara.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", uri);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // By this point the cancel has already acted; the note is cleared only if no later
            // CANCEL for another uri has replaced it.
            if (uri != null && uri.equals(this.cancelUri)) {
                this.cancelUri = null;
            }
            return;
        }

        String path = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH");
        File target = new File(path);
        boolean autoplay = intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", false);
        // The DOWNLOADED broadcast is built first; it is sent unchanged for a kept file and for a
        // finished copy, and replaced after a cancel or an error.
        Intent result = this.broadcast("DOWNLOADED", uri);
        result.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", path);
        result.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", autoplay);
        // Without OVERWRITE a file already at TO_PATH, which is only ever a complete one, is kept.
        if (target.exists() && !intent.getBooleanExtra("com.solnotia.burung.kacer.lengkap.bara.extra.OVERWRITE", false)) {
            this.sendBroadcast(result);
            return;
        }

        Intent downloading = this.broadcast("DOWNLOADING", uri);
        downloading.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TO_PATH", path);
        this.sendBroadcast(downloading);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solnotia.burung.kacer.lengkap.bara.extra.UNACCEPTABLE_MIME_TYPES");
        String accept = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ACCEPT_HEADER");
        // Data goes to path plus ".part", e.g. song.mp3.part, so TO_PATH never holds a
        // half-written file.
        File part = new File(path + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // the form matched against UNACCEPTABLE_MIME_TYPES; a missing header gives "".
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            // Any status outside 200 to 299 is an error, e.g. 404 gives the detail "HTTP 404"; a
            // listed type is an error whose detail is the type itself.
            if (code < 200 || code > 299) {
                error = "HTTP " + code;
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = type;
            } else {
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before each read of up to 8192 bytes, and the
                    // assignment leaves cancelled true when the loop stopped for it; when the
                    // check passes and the read returns -1, cancelled stays false.
                    while (!(cancelled = uri.equals(this.cancelUri)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // A cancelled copy is never renamed; when the rename fails, the target path
                // becomes the error detail.
                if (!cancelled && !part.renameTo(target)) {
                    error = path;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path: after a cancel or an error it removes the partial data, and
            // after a successful rename nothing is left at the .part path.
            part.delete();
        }

        // When both apply, as when closing the stream fails after a cancel, CANCELLED is the one
        // sent; CANCELLED and ERROR carry FROM_URI but not TO_PATH.
        if (cancelled) {
            result = this.broadcast("CANCELLED", uri);
        } else if (error != null) {
            result = this.broadcast("ERROR", uri);
            // The message is unable_to_download_file formatted with the uri and the error detail
            // as its two arguments.
            result.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE", this.getString(R.string.unable_to_download_file, uri, error));
        }
        this.sendBroadcast(result);
    }
}
