package com.dalsalix.map.core;

import android.location.Location;

/**
 * GPS events of GMapCanvas, on the UI thread.
 */
public interface GmapGpsListener
{
	void OnGmapGpsUpdated(Location location);
	void OnGmapGpsEnabled();
	void OnGmapGpsUnavailable();
}
