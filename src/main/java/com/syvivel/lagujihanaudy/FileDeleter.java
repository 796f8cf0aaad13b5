/*
 * Deletes files on an AsyncTask worker thread and hands one combined result to the callback on the
 * main thread.
 */
package com.syvivel.lagujihanaudy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * are gone. A file that does not exist counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and do not count against success.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A false delete counts as a failure only while the file still exists, so a file
                // that was already missing is a success.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
