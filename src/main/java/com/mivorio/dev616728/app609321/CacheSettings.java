/*
 * Both cache options are fixed on: each getter always returns true.
 */
package com.mivorio.dev616728.app609321;

public final class CacheSettings {
	public static boolean isKeepDownloadsEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
