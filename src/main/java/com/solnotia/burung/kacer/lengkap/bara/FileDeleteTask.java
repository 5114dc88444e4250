/*
 * Runs File.delete for every path in doInBackground and passes one combined flag to the callback
 * given at construction, which onPostExecute calls without a null check.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback, on the main thread,
 * whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps deleting the remaining files after a failure, and one false makes the
            // whole result false; with no paths at all the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
