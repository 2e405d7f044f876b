/*
 * Abstract numeric map-type value; the constants 0 to 6 are the codes subclasses pass to the
 * constructor.
 */
package com.dalsalix.map.type;

import com.dalsalix.type.EnumType;

public abstract class MapType extends EnumType {
	public static final int NONE = 0;
	public static final int GOOGLE_MAP = 1;
	public static final int GOOGLE_SATELLITE = 2;
	public static final int GOOGLE_LABELS = 3;
	public static final int GOOGLE_TERRAIN = 4;
	public static final int GOOGLE_HYBRID = 5;
	public static final int OPENSTREET_MAP = 6;
	
	//**
	// constructor
	//**
	public MapType(int numValue) {
		super(numValue);
	}
	
	/**
	 * Subclasses return a new instance of their own type.
	 */
	@Override
	public abstract MapType clone();
}
