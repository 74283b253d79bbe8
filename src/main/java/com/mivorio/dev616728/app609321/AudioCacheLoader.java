/*
 * Started service that reads a saved AudioCacheMap from a private app file on a pool thread and
 * broadcasts the outcome. onStartCommand takes the file name from the FILENAME extra and starts a
 * LoadTask. The task reads the whole file, unmarshalls the bytes into a Parcel and rebuilds the
 * map through AudioCacheMap.CREATOR. The result is broadcast as LOADED with the map, as ERROR, or
 * as CANCELLED, each carrying the file name.
 */
package com.mivorio.dev616728.app609321;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioCacheLoader extends Service {
	/**
	 * Holds the latest task only; onDestroy cancels just that one.
	 */
	private LoadTask task;

	private final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
		private final int startId;
		private final String fileName;

		LoadTask(int startId, String fileName) {
			this.startId = startId;
			this.fileName = fileName;
		}

		@Override
		protected AudioCacheMap doInBackground(Void... params) {
			// getFileStreamPath resolves the name inside the app's private files directory, where
			// AudioCacheSaver writes with openFileOutput.
			final File file = getFileStreamPath(fileName);
			// A missing file yields an empty map, which is broadcast as LOADED, not as an error.
			if (!file.exists()) {
				return new AudioCacheMap();
			}
			final Parcel parcel = Parcel.obtain();
			try {
				final byte[] data = new byte[(int) file.length()];
				final DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				parcel.unmarshall(data, 0, data.length);
				// Rewinds after unmarshall so createFromParcel reads from the first byte.
				parcel.setDataPosition(0);
				return AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (IOException | RuntimeException e) {
				return null;
			} finally {
				// The Parcel is recycled on every path, including the early return value being
				// built from it.
				parcel.recycle();
			}
		}

		@Override
		protected void onPostExecute(AudioCacheMap cache) {
			broadcast(cache != null ? "LOADED" : "ERROR", fileName, cache);
			// stopSelf with this start id stops the service only if no later start request has
			// arrived.
			stopSelf(startId);
		}

		@Override
		protected void onCancelled() {
			broadcast("CANCELLED", fileName, null);
		}
	}

	/**
	 * The action is the class's broadcast prefix plus the event, e.g.
	 * ...AudioCacheLoader.broadcast.LOADED. A null cache is still put as the AUDIO_CACHE extra.
	 */
	final void broadcast(String event, String fileName, AudioCacheMap cache) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev616728.app609321.AudioCacheLoader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev616728.app609321.extra.AUDIO_CACHE", cache);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		task = new LoadTask(startId, intent.getStringExtra("com.mivorio.dev616728.app609321.extra.FILENAME"));
		// Uses the thread pool, so the load runs alongside other AsyncTasks instead of queueing on
		// the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The service is not restarted after being killed unless starts are pending, so intent is
		// not null here.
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
