/*
 * Runs File.delete on a background thread for the first path given and hands the result to an
 * optional listener on the main thread.
 */
package quran.tilawatequran.YusufKalo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False for no path, a null path, or a delete that fails, including when nothing exists at
        // the path.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
