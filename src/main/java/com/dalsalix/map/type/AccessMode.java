/*
 * Abstract numeric value type for tile access modes: server only, server and cache, or cache only.
 */
package com.dalsalix.map.type;

import com.dalsalix.type.EnumType;

public abstract class AccessMode extends EnumType{
	public static final int ACCESS_MODE_SERVER_ONLY    = 0;
	public static final int ACCESS_MODE_SERVER_AND_CACHE = 1;
	public static final int ACCESS_MODE_CACHE_ONLY     = 2;
	
	
//**
// constructor
//**
	public AccessMode(int numValue) {
		super(numValue);
	}
}
