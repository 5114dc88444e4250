/*
 * Holds the tag helpers shared by the track info tasks. readTags reads four metadata keys and
 * turns each null into "", noTags gives four empty strings, and both release the retriever before
 * returning, so a caller must not touch it afterwards. Listener receives the four values in the
 * same order as the array.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups that the screens keep and cancel. Results reach the listener in
 * onPostExecute, which AsyncTask skips once the task is cancelled, so a cancelled task calls no
 * listener.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track; a tag the file lacks, or every tag of a file that can't be
     * read, comes as "".
     */
    public interface Listener {
        void onTrackTags(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year, in that order, of the source set on the retriever, which is
     * released afterwards.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            // extractMetadata returns null for a key the source lacks, so tags[i] is never null.
            tags[i] = (value != null) ? value : "";
        }
        release(retriever);
        return tags;
    }

    static String[] noTags(MediaMetadataRetriever retriever) {
        release(retriever);
        return new String[]{"", "", "", ""};
    }

    /**
     * The catch of a checked IOException means release is declared to throw it here; the failure
     * is only printed, so the tags already read are still returned.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
