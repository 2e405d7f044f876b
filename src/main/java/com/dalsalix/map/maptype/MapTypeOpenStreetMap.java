/*
 * Map-type value for the OpenStreetMap code, with one shared VALUE instance.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeOpenStreetMap extends MapType {
	public static final MapTypeOpenStreetMap VALUE = new MapTypeOpenStreetMap();

	//**
	// constructor
	//**
	public MapTypeOpenStreetMap() {
		super(MapType.OPENSTREET_MAP);
	}	
	
	/**
	 * Hands back a new instance, never VALUE.
	 */
	@Override
	public MapType clone() {
		return new MapTypeOpenStreetMap();
	}	
}
