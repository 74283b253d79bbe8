/*
 * Contract for a cache keyed by source URI. It covers lookups, updates to progress, playback
 * position, state, file path and downloaded flag, and path and file-name helpers. It also
 * registers a CacheListener for state changes.
 */
package com.mivorio.dev616728.app609321;

import com.mivorio.dev616728.app609321.CacheItem.CacheState;

public interface CacheStore {
	boolean contains(String fromUri);

	boolean hasFile(String fromUri);

	CacheItem getItem(String fromUri);

	void setProgress(String fromUri, int downloadProgress);

	void setPlaybackPosition(String fromUri, int position);

	void setItemStatus(String fromUri, int downloadProgress, CacheState status);

	void setStatus(String fromUri, CacheState status);

	void setPath(String fromUri, String filePath);

	void setDownloaded(String fromUri, boolean downloaded);

	CacheState getStatus(String fromUri);

	String getCacheFilePath(String fromUri);

	String getFileName(String fromUri);

	String generatePath(String fromUri);

	String getCachePath();

	void setListener(CacheListener listener);
}
