/*
 * Mutable latitude/longitude pair in degrees, with latitude inverted in add, subtract and offset:
 * moving by a positive height lowers the latitude. Equality compares both doubles exactly and
 * requires the exact class.
 */
package com.dalsalix.map.type;

import com.dalsalix.util.HashLib;

public class PointLatLng {
	private double _lat = 0;
	private double _lng = 0;
	
	//**
	// constructor
	//**
	private PointLatLng() {}

	public PointLatLng(final double lat, final double lng) {
		_lat = lat;
		_lng = lng;
	}
	
	//**
	// Zero property
	//**
	public static PointLatLng Zero() {
		return new PointLatLng();
	}

	//**
	// isZero property
	//**
	public boolean isZero() {
		// Same test as isEmpty: true only when both values are zero, -0.0 included.
		return _lng == 0 && _lat == 0;
	}

	//**
	// Lat property
	//**
	public double getLat() { 
		return _lat;
	}
	public void setLat(final double value) {
		_lat = value; 
	}

	//**
	// Lng property
	//**
	public double getLng() {
		return _lng;
	}
	
	public void setLng(final double value) {
		_lng = value; 
	}

	//**
	// isEmpty readonly property
	//**
	public boolean isEmpty() {
		return _lng == 0 && _lat == 0; 
	}

	//**
	// operator + add
	//**
	public void add(final SizeLatLng sz) {
		// Latitude moves opposite to the height: (10, 20) plus a size with height 1 and width 2
		// becomes (9, 22).
		_lat -= sz.getHeightLat();
		_lng += sz.getWidthLng();
	}

	//**
	// operator -  
	//**
	public void subtract(final SizeLatLng sz) {
		// Mirror of add, so add then subtract restores the point up to floating-point rounding.
		_lat += sz.getHeightLat();
		_lng -= sz.getWidthLng();
	}

	//***********************************************
	//														 *
	//	implicit conversion													 *
	//															 *
	//***********************************************

	//**
	// Size
	//**
	public SizeLatLng toSizeLatLng() {
		// Passes latitude and longitude in that order to the SizeLatLng constructor.
		return new SizeLatLng(_lat, _lng);
	}

	//***********************************************
	//														 *
	//	Locaction Methods													 *
	//															 *
	//***********************************************

	//**
	// Offset
	//**
	public void offset(final PointLatLng pos) {
		// Uses the other point's latitude as a downward step too.
		offset(pos.getLat(), pos.getLng());
	}

	//**
	// Offset
	//**
	public void offset(final double lat, final double lng) {
		_lng = _lng + lng;
		// Latitude is subtracted while longitude is added; offset(1, 2) on (10, 20) gives (9, 22).
		_lat = _lat - lat;
	}

	//***********************************************
	//														 *
	//	Value compare														 *
	//															 *
	//***********************************************
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null && this.getClass() == obj.getClass()) {
			PointLatLng other = (PointLatLng) obj;
			// Exact double comparison: 0.0 equals -0.0, and a NaN coordinate never equals
			// anything, itself included.
			if(this.getLng() == other.getLng() && this.getLat() == other.getLat()) {
				result = true;	
			}
		}
			
		return result;
	}

	@Override
	public int hashCode() {
		int hash = 23;
		hash = HashLib.hash(hash, _lng);
		hash = HashLib.hash(hash, _lat);
		return hash;
	}

	//***********************************************
	//														 *
	//	Conversion															 *
	//															 *
	//***********************************************
	
	@Override
	public String toString() {
		return "{Lat=" + String.valueOf(_lat) + ", Lng=" + String.valueOf(_lng) + "}";
	}
	
	public void assignFrom(final PointLatLng other) {
		_lat = other.getLat();
		_lng = other.getLng();
	}
}
