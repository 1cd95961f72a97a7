package com.cyriRo.wongbumen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports, on the main thread, whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is missing or could not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        listener.onResult(success);
    }
}
