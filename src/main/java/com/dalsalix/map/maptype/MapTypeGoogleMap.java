/*
 * Map-type value carrying the Google map code; VALUE is one shared instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeGoogleMap extends MapType {

	public static final MapTypeGoogleMap VALUE = new MapTypeGoogleMap();
	
	//**
	// constructor
	//**
	public MapTypeGoogleMap() {
		super(MapType.GOOGLE_MAP);
	}
	
	/**
	 * Each call yields a separate instance.
	 */
	@Override
	public MapType clone() {
		return new MapTypeGoogleMap();
	}		


}
