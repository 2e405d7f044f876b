/*
 * Map-type value holding the Google terrain code, with VALUE as a ready shared instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeGoogleTerrain extends MapType {
	public static final MapTypeGoogleTerrain VALUE = new MapTypeGoogleTerrain();
	
	//**
	// constructor
	//**
	public MapTypeGoogleTerrain() {
		super(MapType.GOOGLE_TERRAIN);
	}	
	
	/**
	 * New instance per call.
	 */
	@Override
	public MapType clone() {
		return new MapTypeGoogleTerrain();
	}
}
