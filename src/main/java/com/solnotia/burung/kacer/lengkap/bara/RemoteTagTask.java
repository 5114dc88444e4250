/*
 * Runs the retriever on the background thread, then passes four tag strings to the listener on the
 * main thread.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL (http, https or a file path); the retriever fetches
 * what it needs itself.
 */
public class RemoteTagTask extends InfoTask<String, String[]> {
    private final InfoTask.Listener listener;

    public RemoteTagTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On failure noTags still supplies the array, so onPostExecute can read indexes 0 to 3
            // in either case.
            return noTags(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackTags(tags[0], tags[1], tags[2], tags[3]);
    }
}
