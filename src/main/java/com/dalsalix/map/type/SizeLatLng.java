package com.dalsalix.map.type;

/**
 * Latitude/longitude extent; PointLatLng.add moves south by the height.
 */
public class SizeLatLng {
	private double _heightLat = 0;
	private double _widthLng = 0;

	//**
	// constructor
	//**
	public SizeLatLng(final double heightLat, final double widthLng) {
		_heightLat = heightLat;
		_widthLng = widthLng;
	}

	//**
	// HeightLat property
	//**
	public double getHeightLat() {
		return _heightLat;
	}

	//**
	// WidthLng property
	//**
	public double getWidthLng() {
		return _widthLng;
	}
}
