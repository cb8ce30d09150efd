/*
 * A one-shot AsyncTask: it is executed with one path, the delete runs on a background thread, and
 * onPostExecute passes the result to the callback on the main thread.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells the callback
 * on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteTaskCallback {
		void onResult(boolean value);
	}

	private final FileDeleteTaskCallback callback;

	public FileDeleteTask(FileDeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the result is false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// A null callback simply drops the result.
		if (this.callback != null) {
			this.callback.onResult(deleted);
		}
	}
}
