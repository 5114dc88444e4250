/*
 * Runs as an InfoTask. doInBackground points a MediaMetadataRetriever at the asset's byte range
 * and returns the tag array from readTags, or from noTags on failure. onPostExecute then hands
 * four of those values to the listener.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes when done.
 */
public class AssetTagTask extends InfoTask<AssetFileDescriptor, String[]> {
    private final InfoTask.Listener listener;

    public AssetTagTask(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset's descriptor can cover a
            // region of a larger file. A source the retriever rejects throws a RuntimeException,
            // which is caught below.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return noTags(retriever);
        } finally {
            try {
                // Closed in finally, so the descriptor is released whether the read succeeded or
                // failed.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackTags(tags[0], tags[1], tags[2], tags[3]);
    }
}
