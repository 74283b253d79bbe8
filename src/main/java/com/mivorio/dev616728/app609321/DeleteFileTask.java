/*
 * Deletes one file off the main thread, then reports through DeleteCallback on the main thread
 * whether File.delete succeeded.
 */
package com.mivorio.dev616728.app609321;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, and delete returns false when the file is missing or can't
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
