package com.dalsalix.map.type;

/**
 * Lat/lng rectangle. Top is the largest latitude and bottom the smallest; left is the smallest
 * longitude and right the largest.
 */
public class RectLatLng {
	private double _lat = 0;
	private double _lng = 0;
	private double _widthLng = 0;
	private double _heightLat = 0;

	//**
	// constructor
	//**
	private RectLatLng() {}
	private RectLatLng(final double lat, final double lng, final double widthLng, final double heightLat) {
		_lat = lat;
		_lng = lng;
		_widthLng = widthLng;
		_heightLat = heightLat;
	}

	//**
	// Empty property
	//**
	public static RectLatLng Empty() {
		return new RectLatLng();
	}

	public static RectLatLng fromLTRB(final double left, final double top, final double right, final double bottom) {
		// (10,50,20,40) gives a 10 x 10 degree rectangle whose top-left corner is lat 50, lng 10.
		return new RectLatLng(top, left, right - left, top - bottom);
	}

	//**
	// Left, Top, Right, Bottom
	//**
	public double getLeft() {
		return _lng;
	}

	public double getTop() {
		return _lat;
	}

	public double getRight() {
		return _lng + _widthLng;
	}

	public double getBottom() {
		return _lat - _heightLat;
	}
}
