/*
 * Map-type value for the Google labels code, with a shared VALUE instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeGoogleLabels extends MapType {
	public static final MapTypeGoogleLabels VALUE = new MapTypeGoogleLabels();

	//**
	// constructor
	//**
	public MapTypeGoogleLabels() {
		super(MapType.GOOGLE_LABELS);
	}

	/**
	 * Returns a new object on each call, not VALUE.
	 */
	@Override
	public MapType clone() {
		return new MapTypeGoogleLabels();
	}
}
