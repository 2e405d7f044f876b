/*
 * Base image holder with public raw bytes; dispose releases them.
 */
package com.dalsalix.map.type;

public abstract class ImageByte {
	public byte[] Data;
    
	public void dispose() { 
    	Data = null;
    }    
}
