/*
 * Runs downloads in a started service, with one AsyncTask per source URI kept in a map keyed by
 * that URI, so a second request for a URI already in flight is ignored. Each task writes the HTTP
 * body to the target path. It announces its stages through broadcasts whose action ends in
 * DOWNLOADING, DOWNLOADED, ERROR or CANCELLED, carrying the source, path, autoplay flag and any
 * error text. A CANCEL action asks the matching task to stop. A finished, failed or cancelled task
 * removes itself from the map, and the service stops once the map is empty.
 */
package com.mivorio.dev616728.app609321;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class FileDownloader extends Service {
	/**
	 * Read and changed only in onStartCommand and in the AsyncTask callbacks, all of which run on
	 * the main thread.
	 */
	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	private final class DownloadTask extends AsyncTask<Void, Void, String> {
		private final Intent request;
		private final String fromUri;
		private final File file;

		DownloadTask(Intent request) {
			this.request = request;
			fromUri = request.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
			file = new File(request.getStringExtra("com.mivorio.dev616728.app609321.extra.TO_PATH"));
		}

		@Override
		protected String doInBackground(Void... params) {
			// An existing file without the OVERWRITE extra ends with a null result, so DOWNLOADED
			// is broadcast even though nothing was fetched.
			if (file.exists() && !request.getBooleanExtra("com.mivorio.dev616728.app609321.extra.OVERWRITE", false)) {
				return null;
			}
			// Triggers onProgressUpdate on the main thread, which sends DOWNLOADING before any
			// network work starts.
			publishProgress();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", request.getStringExtra("com.mivorio.dev616728.app609321.extra.ACCEPT_HEADER"));
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return connection.getResponseCode() + " " + connection.getResponseMessage();
				}
				// Drops parameters from the content type, so "audio/mpeg; charset=x" becomes
				// "audio/mpeg".
				final String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
				final List<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev616728.app609321.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType)) {
					return getString(R.string.unacceptable_mime_type, mimeType);
				}
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// Checking isCancelled on each pass lets cancel(false) stop the copy between
					// reads. The partial file is then deleted, and onCancelled, not onPostExecute,
					// sends the broadcast.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
				if (isCancelled()) {
					file.delete();
				}
				return null;
			} catch (IOException e) {
				// Removes any partial file so the exists check above doesn't treat a failed
				// download as present on the next request.
				file.delete();
				return e.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			broadcast("DOWNLOADING", null);
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			broadcast(errorMessage == null ? "DOWNLOADED" : "ERROR", errorMessage);
		}

		@Override
		protected void onCancelled() {
			broadcast("CANCELLED", null);
		}

		private void broadcast(String event, String errorMessage) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev616728.app609321.FileDownloader.broadcast." + event);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev616728.app609321.extra.TO_PATH", file.getPath());
			intent.putExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY",
					request.getBooleanExtra("com.mivorio.dev616728.app609321.extra.AUTOPLAY", false));
			intent.putExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE", errorMessage);
			sendBroadcast(intent);
			// DOWNLOADING is the only event that keeps the task in the map; every other event ends
			// it.
			if (!"DOWNLOADING".equals(event)) {
				tasks.remove(fromUri);
				if (tasks.isEmpty()) {
					stopSelf();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FROM_URI");
		if ("com.mivorio.dev616728.app609321.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (tasks.containsKey(fromUri)) {
				tasks.get(fromUri).cancel(false);
			}
		} else if (fromUri != null && !tasks.containsKey(fromUri)) {
			final DownloadTask task = new DownloadTask(intent);
			tasks.put(fromUri, task);
			task.execute();
		}
		// Not sticky, so the system won't restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
