/*
 * Projects latitude/longitude to pixel positions at a zoom and back, using the spherical Web
 * Mercator formulas over a map whose pixel size comes from getTileMatrixSizePixel. Both directions
 * read the same map size, so a pixel from fromLatLngToPixel converts back close to its source
 * point. Tile indexes run from 0 to 2^zoom-1 on each axis, and the tile side is fixed once at
 * construction.
 */
package com.dalsalix.map.projection;

import android.content.Context;

import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.GSize;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.map.type.Projection;

public class MercatorProjection extends Projection {
	// WGS84 equatorial radius in meters
	private static final double _axis                               = 6.378137E06;

	private static final double _flattening                         = 0.0033528106647474805;

	private static final double _minLatitude = -85.05112878;
	/**
	 * At ±85.05112878 degrees the y formula reaches the map's top and bottom edges, so latitudes
	 * are limited to this range.
	 */
	private static final double _maxLatitude = 85.05112878;
	private static final double _minLongitude = -180.0;
	private static final double _maxLongitude = 180.0;
	private static final int _baseTileSize = 256;
	private static GSize _tileSize = null;

	public MercatorProjection(Context cx) {
		super(cx);

		// the tile size is scaled from dp to px once and shared by all instances
		if(_tileSize == null) {
			_tileSize = new GSize(
					(int) Math.floor(DP_PX_MULTIPLIER * _baseTileSize),
					(int) Math.floor(DP_PX_MULTIPLIER * _baseTileSize)
			);
		}
	}
	
	@Override
	public double getAxis() {
		return _axis;
	}
	
	@Override
	public double getFlattening() {
		return _flattening;		
	}

	@Override
	public void getTileSize(GSize retValue) {
		retValue.assignFrom(_tileSize);
	}
	
	//**
	// FromLatLngToPixel
	//**
	@Override
	public void fromLatLngToPixel(GPoint retValue, double lat, double lng, final int zoom) {
		// Both inputs go through clip first; at a pole the division inside the log below would
		// become infinite.
		lat = clip(lat, _minLatitude, _maxLatitude);
		lng = clip(lng, _minLongitude, _maxLongitude);

		double x = (lng + 180.0) / 360.0;
		double sinLatitude = Math.sin(lat * Math.PI / 180.0);
		double y = 0.5 - Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * Math.PI);

		GSize sz = GSize.Empty();
		getTileMatrixSizePixel(sz, zoom);
		double mapSizeX = sz.getWidth();
		double mapSizeY = sz.getHeight();

		// Adding 0.5 before the int cast rounds to the nearest pixel; lat 0, lng 0 on a 512-pixel
		// map gives x = y = 0.5, so 256.5 truncates to 256.
		retValue.setX((int) clip(x * mapSizeX + 0.5, 0, mapSizeX - 1));
		retValue.setY((int) clip(y * mapSizeY + 0.5, 0, mapSizeY - 1));
	}
	
	//**
	// FromPixelToLatLng
	//**
	@Override
	public void fromPixelToLatLng(PointLatLng retValue, int x, int y, final int zoom) {
		GSize sz = GSize.Empty();
		getTileMatrixSizePixel(sz, zoom);
		double mapSizeX = sz.getWidth();
		double mapSizeY = sz.getHeight();
		
		double xx = clip(x, 0, mapSizeX - 1) / mapSizeX - 0.5;
		double yy = 0.5 - (clip(y, 0, mapSizeY - 1) / mapSizeY);
		// Inverse of the y formula: row mapSizeY/2 gives yy = 0, atan(1) = π/4, and 90 - 90 = 0
		// degrees latitude.
		retValue.setLat(90 - 360 * Math.atan(Math.exp(-yy * 2 * Math.PI)) / Math.PI);
		retValue.setLng(360 * xx);
	}
	
	//**
	// GetTileMatrixMinXY
	//**
	@Override
	public void getTileMatrixMinXY(GSize retValue, final int zoom) {
		retValue.setHeight(0);
		retValue.setWidth(0);
	}
	
	//**
	// GetTileMatrixMaxXY
	//**
	@Override
	public void getTileMatrixMaxXY(GSize retValue, final int zoom) {		
		// 2^zoom tiles per side
		int xy = (1 << zoom);
		retValue.setWidth(xy - 1);
		retValue.setHeight(xy - 1);
	}
}
