/*
 * A callback interface for map events: changes of position, zoom and map type, dragging, the start
 * of tile loading, each finished tile, and requests to redraw.
 */
package com.dalsalix.map.core;

import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PointLatLng;

public interface MapListener
{
	void OnCurrentPositionChanged(PointLatLng mapPosition);
	void OnMapZoomChanged();
	void OnMapTypeChanged(MapType type);
	void OnMapDrag();
	void OnTileLoadStart(int numOfDownload,GPointList tileList);
	/**
	 * Called for each finished tile, with the running count and the total number of downloads.
	 */
	void OnTileLoadComplete(int currDownloaded,int numOfDownload,GPoint point,int zoom);
	void OnNeedInvalidation();
}
