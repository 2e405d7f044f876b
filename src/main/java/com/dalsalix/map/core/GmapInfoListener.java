package com.dalsalix.map.core;

/**
 * Distance from the own location to the vehicle, in GMapCanvas.UNIT_KILOMETER or UNIT_MILE, on
 * every draw of the location line.
 */
public interface GmapInfoListener
{
	void OnGmapDistanceToVehicleUpdated(double distance, int unit);
}
