/*
 * Each task deletes one path: execute passes the path, doInBackground deletes it, and
 * onPostExecute hands the result to the callback given at construction.
 */
package com.rennelor;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback, on the main thread, whether it went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and delete returns false both for a missing file and for a
        // non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
