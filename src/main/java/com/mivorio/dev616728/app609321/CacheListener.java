/*
 * Callback through which a cache reports a URI's new state.
 */
package com.mivorio.dev616728.app609321;

import com.mivorio.dev616728.app609321.CacheItem.CacheState;

public interface CacheListener {
	void setStatus(String fromUri, CacheState status);
}
