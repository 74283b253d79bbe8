/*
 * Maps a source URI to its CacheItem record: file path, downloaded flag, state, progress and
 * playback position. It serves as a CacheStore and can be written to and read from a Parcel.
 * Setters create a record on first use through item(). Getters return CacheItem.empty() for
 * unknown URIs without adding one. Only status changes are passed on to the listener. The Parcel
 * layout in writeToParcel must match the private constructor field for field.
 */
package com.mivorio.dev616728.app609321;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev616728.app609321.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * One shared instance; any setter called on it adds entries that every holder of EMPTY sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Notified only by setStatus; progress, path, position and downloaded changes are not
	 * reported.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	private AudioCacheMap(Parcel in) {
		// The parcel starts with an entry count, followed for each entry by URI, path, downloaded
		// as int, state name, progress and position. A count of 0 gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = new CacheItem();
			final String fromUri = in.readString();
			item.filePath = in.readString();
			item.downloaded = in.readInt() != 0;
			// valueOf throws on an unknown or null name, so a bad state fails the whole read.
			item.state = CacheState.valueOf(in.readString());
			item.progress = in.readInt();
			item.position = in.readInt();
			// A repeated URI in the parcel overwrites the earlier entry.
			items.put(fromUri, item);
		}
	}

	/**
	 * Get-or-create: the first setter call for a URI adds a record with CacheItem's defaults.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean hasFile(String fromUri) {
		// False for unknown URIs; true only once setDownloaded(uri, true) has run.
		return contains(fromUri) && items.get(fromUri).downloaded;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		// Unknown URIs get CacheItem.empty() and are not added, so contains stays false after a
		// read.
		return contains(fromUri) ? items.get(fromUri) : CacheItem.empty();
	}

	@Override
	public void setProgress(String fromUri, int downloadProgress) {
		item(fromUri).progress = downloadProgress;
	}

	@Override
	public void setPlaybackPosition(String fromUri, int position) {
		item(fromUri).position = position;
	}

	@Override
	public void setItemStatus(String fromUri, int downloadProgress, CacheState status) {
		// Progress is set before status, so a listener called from setStatus sees the new
		// progress.
		setProgress(fromUri, downloadProgress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		item(fromUri).state = status;
		if (listener != null) {
			listener.setStatus(fromUri, status);
		}
	}

	@Override
	public void setPath(String fromUri, String filePath) {
		item(fromUri).filePath = filePath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getCacheFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(String fromUri) {
		return new File(getCacheFilePath(fromUri)).getName();
	}

	@Override
	public String generatePath(String fromUri) {
		final String name = Uri.parse(fromUri).getLastPathSegment();
		// Example: a URI ending in /song.mp3 whose hashCode is 255 maps to <cache
		// path>/ff_song.mp3. With no last path segment, only the hex hash is used.
		return getCachePath() + "/" + Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : "");
	}

	@Override
	public String getCachePath() {
		// Lies under the external storage root, not in the app's private files directory.
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev616728.app609321/cache/audio";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.downloaded ? 1 : 0);
			// state must be non-null here or name() throws; records created by item() rely on
			// CacheItem giving a default.
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeInt(item.position);
		}
	}

	/**
	 * Used by AudioCacheLoader to rebuild a map from file bytes, and by Parcelable intent extras.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
