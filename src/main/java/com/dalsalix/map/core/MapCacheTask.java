/*
 * A Thread subclass whose constructor takes a GPoint list and whose run only calls Thread.run.
 */
package com.dalsalix.map.core;

import com.dalsalix.map.type.GPoint;

import java.util.ArrayList;

public class MapCacheTask extends Thread
{
	GMapCanvas _gmap=null;
	ArrayList<GPoint> _points;
	public MapCacheTask(ArrayList<GPoint> points)
	{

	}
	@Override
	public void run()
	{
		super.run();
	}

}
