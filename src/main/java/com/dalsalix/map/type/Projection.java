package com.dalsalix.map.type;

import android.content.Context;

/**
 * Converts between lat/lng and global pixels of a tile matrix. A subclass gives the tile size and
 * the tile range of each zoom level.
 */
public abstract class Projection {
	/**
	 * Pixels per dp of the Context the projection was made with.
	 */
	protected final float DP_PX_MULTIPLIER;

	//**
	// constructor
	//**
	public Projection(Context cx) {
		DP_PX_MULTIPLIER = cx.getResources().getDisplayMetrics().density;
	}

	public abstract double getAxis();

	public abstract double getFlattening();

	public abstract void getTileSize(GSize retValue);

	public abstract void fromLatLngToPixel(GPoint retValue, double lat, double lng, final int zoom);

	public abstract void fromPixelToLatLng(PointLatLng retValue, int x, int y, final int zoom);

	public abstract void getTileMatrixMinXY(GSize retValue, final int zoom);

	public abstract void getTileMatrixMaxXY(GSize retValue, final int zoom);

	//**
	// Clip
	//**
	protected static double clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	//**
	// GetTileMatrixSizePixel
	//**
	public void getTileMatrixSizePixel(GSize retValue, final int zoom) {
		// Tiles per side times the tile size: 2 x 2 tiles of 256 px give 512 x 512.
		GSize min = GSize.Empty();
		GSize max = GSize.Empty();
		GSize tileSize = GSize.Empty();
		getTileMatrixMinXY(min, zoom);
		getTileMatrixMaxXY(max, zoom);
		getTileSize(tileSize);
		retValue.setWidth((max.getWidth() - min.getWidth() + 1) * tileSize.getWidth());
		retValue.setHeight((max.getHeight() - min.getHeight() + 1) * tileSize.getHeight());
	}
}
