/*
 * Started service that writes an AudioCacheMap to a private app file on a pool thread. The map
 * arrives in the AUDIO_CACHE extra and the file name in the FILENAME extra. The map is written to
 * a Parcel and its marshalled bytes are saved, in the format AudioCacheLoader reads back. The
 * outcome is broadcast as SAVED, ERROR or CANCELLED with the file name.
 */
package com.mivorio.dev616728.app609321;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends Service {
	private SaveTask task;

	private final class SaveTask extends AsyncTask<Void, Void, Boolean> {
		private final int startId;
		private final String fileName;
		private final AudioCacheMap cache;

		SaveTask(int startId, String fileName, AudioCacheMap cache) {
			this.startId = startId;
			this.fileName = fileName;
			this.cache = cache;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any existing file of that name.
				final FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				return true;
			} catch (IOException | RuntimeException e) {
				return false;
			} finally {
				parcel.recycle();
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			broadcast(saved ? "SAVED" : "ERROR", fileName);
			// stopSelf with this start id stops the service only if no later save request came in.
			stopSelf(startId);
		}

		@Override
		protected void onCancelled() {
			broadcast("CANCELLED", fileName);
		}
	}

	final void broadcast(String event, String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCacheSaver.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		task = new SaveTask(startId, intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME"),
				(AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev616728.app609321.extra.AUDIO_CACHE"));
		// Runs on the thread pool, not the serial AsyncTask executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
