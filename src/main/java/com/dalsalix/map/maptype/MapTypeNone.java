/*
 * Map-type value carrying the NONE code (0); VALUE is a shared instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeNone extends MapType {
	public static final MapTypeNone VALUE = new MapTypeNone();
	
	//**
	// constructor
	//**
	public MapTypeNone() {
		super(MapType.NONE);
	}

	/**
	 * Returns a distinct object.
	 */
	@Override
	public MapType clone() {
		return new MapTypeNone();
	}
}
