/*
 * Map-type value for the Google hybrid code; VALUE is one shared instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeGoogleHybrid extends MapType {
	public static final MapTypeGoogleHybrid VALUE = new MapTypeGoogleHybrid();

	//**
	// constructor
	//**
	public MapTypeGoogleHybrid() {
		super(MapType.GOOGLE_HYBRID);
	}
	
	/**
	 * Builds a new object rather than returning the shared VALUE.
	 */
	@Override
	public MapType clone() {
		return new MapTypeGoogleHybrid();
	}	
}
