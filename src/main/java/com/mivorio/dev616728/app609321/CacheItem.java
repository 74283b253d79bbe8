/*
 * Mutable cache record for one URI, holding file path, downloaded flag, state, download progress
 * and playback position; empty() returns NONE with an empty path.
 */
package com.mivorio.dev616728.app609321;

public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String filePath = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
