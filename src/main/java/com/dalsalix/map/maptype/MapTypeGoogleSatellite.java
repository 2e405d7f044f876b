/*
 * Map-type value for the Google satellite code, exposing one shared instance as VALUE.
 */
package com.dalsalix.map.maptype;

import com.dalsalix.map.type.MapType;

public class MapTypeGoogleSatellite extends MapType {
	public static final MapTypeGoogleSatellite VALUE = new MapTypeGoogleSatellite();
	//**
	// constructor
	//**
	public MapTypeGoogleSatellite() {
		super(MapType.GOOGLE_SATELLITE);
	}	
	
	/**
	 * Creates a fresh object instead of handing out VALUE.
	 */
	@Override
	public MapType clone() {
		return new MapTypeGoogleSatellite();	
	}	
}
