/*
 * Handles one request at a time on the IntentService worker thread. It opens the track, adds the
 * media store row, copies the track into it, and only then sets the default. uri links these
 * steps: it is set once the row exists, so a failure after that point deletes the row, while a
 * failure before it leaves nothing to undo. IOException and RuntimeException both end in the ERROR
 * broadcast, so an unknown type or a refused insert still gets an answer.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: registers a file in the public
 * folder of that sound type with the media store, copies the track (an asset of the playlist's
 * folder, or a web file) into it and hands its media store URI to RingtoneManager. Broadcasts
 * RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without a RINGTONE_TYPE extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        try {
            // The track is opened before any media store row is made, so a track that cannot be
            // reached leaves no row to clean up.
            InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER));
            try {
                uri = addToMediaStore(item, type);
                copy(in, uri);
            } finally {
                // The track stream is closed whether or not the copy worked, and the catch below
                // still receives the copy's exception.
                in.close();
            }
            // The default is set only after copy has filled the file and, from Android 10 on,
            // cleared its pending flag.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                // Removes the half-made row so a failed copy is not left in the media store.
                getContentResolver().delete(uri, null, null);
            }
            // e.toString() gives the exception class and its message, for example
            // "java.io.IOException: HTTP 404 for" followed by the track url.
            sendBroadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString()));
        }
    }

    private static String folderOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Only the three RingtoneManager types have a folder; any other value throws, and
                // onHandleIntent reports that as ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * An asset's url is taken relative to the playlist folder, as the screens open it; any other
     * track is downloaded from its url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder Audio203349 and url kacer_gacor.ogg open the asset
            // Audio203349/kacer_gacor.ogg. A null or empty folder opens the url from the asset
            // root.
            return getAssets().open(((folder != null) && (!"".equals(folder))) ? (folder + "/" + item.url) : (item.url));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Any response other than 200 is refused before the body is read, so an error page is
        // never saved as a sound.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Adds a media store row, flagged for this sound type only, for a file named as the track's
     * url ends in the public folder of the type. From Android 10 the media store makes the file
     * (pending until copy has filled it); before that the row names the file by path, replacing
     * an earlier row of that path.
     */
    private Uri addToMediaStore(AudioItem item, int type) throws IOException {
        // The file name is the url's last path segment; a url ending in /sounds/bird.mp3 gives
        // bird.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension and is null when the extension is not
        // known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // RELATIVE_PATH puts the file in the type's public folder, for example Ringtones/ for
            // a ringtone. IS_PENDING 1 marks the file unfinished until copy clears it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderOf(type) + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(folderOf(type));
            // mkdirs creates the public folder when it is missing, before a path inside it is
            // given to the media store.
            folder.mkdirs();
            String path = new File(folder, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Any older row for the same path is deleted first, so setting the same track twice
            // does not leave two rows for one file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        Uri uri = getContentResolver().insert(table, values);
        // A null from insert means no row was made; uri then stays null in onHandleIntent, so
        // nothing is deleted.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }

    private void copy(InputStream in, Uri uri) throws IOException {
        OutputStream out = getContentResolver().openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed before the pending flag is cleared, so the file is complete
            // before it is marked finished.
            out.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
        }
    }
}
