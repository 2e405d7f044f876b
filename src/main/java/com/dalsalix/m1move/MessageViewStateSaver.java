/*
 * Plain holder for map and view state; each field starts at -1.
 */
package com.dalsalix.m1move;

public class MessageViewStateSaver {
	
	public int mapType = -1;
	public int zoomValue = -1;
	public double currentLng = -1;
	public double currentLat = -1;
	public int currentView = -1;
	public double centerLat = -1;
	public double centerLng = -1;
	public int centerZoom = -1;
	
	public MessageViewStateSaver(){
		
	}
	
}
