/*
 * Runs SetRingtoneService synchronously with an item, a folder and a ringtone type, and takes the
 * last broadcast as its result. The tests then check the media row behind the default URI for that
 * type, and that the stored file holds the source bytes. An asset is copied from the folder in the
 * assets; a web file is downloaded from LocalServer, and a path it does not serve gives 404.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    final Context app = RuntimeEnvironment.getApplication();

    Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // The intent is passed both to the builder and to onHandleIntent, which runs the whole job
        // on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    String row(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{Media.DATA, Media.TITLE, Media.IS_RINGTONE,
                Media.IS_NOTIFICATION, Media.IS_ALARM, Media.IS_PENDING}, null, null, null)) {
            c.moveToFirst();
            // Joins the file path, the title and the four flags as digits: ringtone, notification,
            // alarm and pending.
            return c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + c.getInt(3) + c.getInt(4) + c.getInt(5);
        }
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        Intent result = run(new AudioItem("Tone", "", "kacer_gacor.ogg", AudioItem.Type.ASSET), "Audio203349", TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        Uri uri = getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION);
        String[] row = row(uri).split("\\|");
        // The name may carry a suffix before the extension, so the match allows it.
        assertTrue(row[0], row[0].matches(".*/Notifications/kacer_gacor.*\\.ogg"));
        // The flags 0100 mean notification only, and the row is not pending.
        assertEquals("Tone|0100", row[1] + "|" + row[2]);
        try (InputStream asset = app.getAssets().open("Audio203349/kacer_gacor.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(row[0])));
        }
        // Setting the notification sound leaves the ringtone default unset.
        assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    @Test
    public void webTrackIsDownloadedAsRingtoneOrReportsWhyNot() throws Exception {
        byte[] song = {1, 2, 3, 4, 5};
        try (LocalServer server = new LocalServer().serve("/songs/lark.mp3", "audio/mpeg", song)) {
            Intent result = run(new AudioItem("Lark", "", server.url("/songs/lark.mp3"), AudioItem.Type.WEB_FILE), null, TYPE_RINGTONE);
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
            String[] row = row(getActualDefaultRingtoneUri(app, TYPE_RINGTONE)).split("\\|");
            assertTrue(row[0], row[0].matches(".*/Ringtones/lark.*\\.mp3"));
            // The flags 1000 mean ringtone only, and the row is not pending.
            assertEquals("1000", row[2]);
            assertArrayEquals(song, Files.readAllBytes(Paths.get(row[0])));

            // gone.mp3 is never served, so the download gets a 404, and the error message carries
            // that code.
            result = run(new AudioItem("Gone", "", server.url("/songs/gone.mp3"), AudioItem.Type.WEB_FILE), null, TYPE_ALARM);
            assertEquals(SetRingtoneService.ERROR, result.getAction());
            assertTrue(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("404"));
            assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
            try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                // The single row is lark's, so the failed download left no row behind.
                assertEquals(1, c.getCount());
            }
        }
    }
}
