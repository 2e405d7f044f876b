/*
 * Draws a tiled map in an Android view and layers trails, a GPS position marker, markers with text
 * bubbles, zoom and center buttons, an optional top-left message panel and the zoom level on top
 * of it. A GMapServices instance holds the map state (position, zoom, tile matrix, projection) and
 * calls back through MapListener. Tile-load callbacks fill _tileDrawingList, which onDraw walks
 * under locks to draw tiles. Touch input is split into taps routed to the controls and markers,
 * one-finger drags forwarded to the services, and two-finger pinches that step the zoom. Location
 * callbacks keep the best fix and drive the my-location trail, while two AsyncTasks age the GPS
 * fix and animate a lone marker's picture; layout that needs the view's size waits for
 * onSizeChanged.
 */
package com.dalsalix.map.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsalix.m1move.AppSettings;
import com.dalsalix.m1move.R;
import com.dalsalix.m1move.motionevents.ExMotionEvent;
import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.GRect;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PngImage;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.map.type.RectLatLng;
import com.dalsalix.map.type.Tile;
import com.dalsalix.util.HashLib;
import com.dalsalix.util.LogLib;

import java.util.ArrayList;

/**
 * Registered as its own GMapServices event listener in initVar and as the LocationListener in
 * enableGPS, so both map and location callbacks land in this class.
 */
public class GMapCanvas extends View implements LocationListener, MapListener
{
	/**
	 * Set by the first finger down and cleared on the last finger up; ACTION_UP treats the release
	 * as a tap only while this is set.
	 */
	private boolean _isPointerDown;
	/**
	 * True from a second finger down until any finger lifts; while set, MOVE events step the zoom
	 * instead of dragging.
	 */
	private boolean _isPinchZoom;
	/**
	 * Finger spacing in pixels at the last zoom step, the reference each pinch MOVE is compared
	 * against.
	 */
	private float _prevDistance;

	private MarkerUpdaterTask _markerUpdaterTask = null;
	private GpsLocationTimeoutTask _GpsLocationTimeoutTask = null;
	/**
	 * Seconds without a location update before the GPS fix counts as old; the timeout task adds
	 * one per second.
	 */
	static final int TIMEOUT_BEFORE_OLD_POSITION = 30;
	/**
	 * Available and unavailable GPS marker drawables, in that order.
	 */
	static final int[] GPS_MARKER_IDS = { R.drawable.marker_gps_available,
			R.drawable.marker_gps_unavailable };
	/**
	 * Master switch for the top-left message panel; when false, drawToolsGDIPlus skips the panel
	 * whatever _isScreenMessageShown says.
	 */
	private boolean _isMessageScreenVisible = true;
	/**
	 * Starts true so the unavailable GPS icon is drawn until the first fix; set by the timeout
	 * task and cleared by each location update.
	 */
	private boolean _isGpsOldLocation = true;

	/**
	 * Background ticker that marks the GPS fix as old. Once per second it publishes progress, and
	 * onProgressUpdate on the UI thread increments _oldLocationTimeout, which onLocationChanged
	 * and onStatusChanged reset to 0. The background loop sets _isGpsOldLocation once the count
	 * passes TIMEOUT_BEFORE_OLD_POSITION, so with no fixes arriving the marker turns stale after
	 * about 31 seconds.
	 */
	public class GpsLocationTimeoutTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * True from creation, so a Stop before doInBackground starts still ends the loop.
		 */
		private boolean _running = true;

		public boolean IsRunning()
		{
			return _running;
		}

		/**
		 * Only clears the flag; the loop notices at its next check, up to one second later.
		 */
		private void Stop()
		{
			_running = false;
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			while (_running)
			{
				// Read before this tick's increment is published, so the stale flag can lag the
				// counter by one tick.
				if (_oldLocationTimeout > TIMEOUT_BEFORE_OLD_POSITION)
				{
					_isGpsOldLocation = true;
				}
				// publishProgress hands the increment to the UI thread, where onProgressUpdate
				// runs, so this task writes the counter only there.
				publishProgress();
				SystemClock.sleep(1000);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			// Counting stops at TIMEOUT_BEFORE_OLD_POSITION + 1, which keeps the stale test above
			// true without letting the count grow further.
			if (_oldLocationTimeout <= TIMEOUT_BEFORE_OLD_POSITION)
			{
				_oldLocationTimeout++;
			}
		}
	}

	/**
	 * An AsyncTask instance executes only once, hence a new instance per start. The previous task
	 * is replaced without being stopped, so StopGpsLocationTimeout afterwards reaches only the
	 * newest one.
	 */
	public void StartGpsLocationTimeout()
	{
		_GpsLocationTimeoutTask = new GpsLocationTimeoutTask();
		_GpsLocationTimeoutTask.execute();
	}

	/**
	 * The reference is kept, so IsGpsLocationTimeoutRunning reports false after this until the
	 * next start.
	 */
	public void StopGpsLocationTimeout()
	{
		if (_GpsLocationTimeoutTask != null)
		{
			if (_GpsLocationTimeoutTask.IsRunning())
			{
				_GpsLocationTimeoutTask.Stop();
			}
		}
	}

	public boolean IsGpsLocationTimeoutRunning()
	{
		if (_GpsLocationTimeoutTask != null)
		{
			return _GpsLocationTimeoutTask.IsRunning();
		}
		return false;
	}

	/**
	 * Animates the picture of the only marker by cycling through _markerIDs, alternating 300 ms
	 * and 800 ms sleeps. After a Reset, the first pass publishes nothing and restarts at index 0.
	 * Trace with two IDs: the reset pass sleeps 300; then ID 0 is shown, blink becomes true, sleep
	 * 800; then ID 1 is shown, the index wraps to 0, blink becomes false, sleep 300; and so on.
	 */
	public class MarkerUpdaterTask extends AsyncTask<Void, Integer, Void>
	{
		boolean _reset = true;
		int _markerIndex = 0;
		boolean _blink = false;
		// True from creation, so a Stop before doInBackground starts still ends the loop.
		boolean _running = true;
		int[] _markerIDs;
		Context _context;

		public MarkerUpdaterTask(Context context, int[] markerIDs)
		{
			_markerIDs = markerIDs;
			_context = context;
		}

		/**
		 * The loop exits after its current sleep, and doInBackground leaves _running false.
		 */
		public void Stop()
		{
			_running = false;
		}

		/**
		 * Takes effect at the next loop pass, which restarts at the first drawable without showing
		 * anything for that pass.
		 */
		public void Reset()
		{
			_reset = true;
		}

		public boolean IsRunning()
		{
			return _running;
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			while (_running)
			{
				if (!_reset)
				{
					// The index is published before it advances, so the drawable shown matches the
					// value before the increment.
					publishProgress(_markerIndex);
					_markerIndex++;
					// Wraps to 0 after the last drawable; an empty array makes onProgressUpdate
					// throw on index 0.
					if (_markerIndex >= _markerIDs.length)
					{
						_markerIndex = 0;
					}
					_blink = !_blink;
				} else
				{
					_reset = false;
					_blink = false;
					_markerIndex = 0;
				}
				try
				{
					// Skips the sleep once stopped so the task ends without another wait.
					if (_running)
						if (_blink)
						{
							SystemClock.sleep(800);
						} else
						{
							SystemClock.sleep(300);
						}
				} catch (Exception ex)
				{
				}
			}
			_running = false;
			return null;
		}

		/**
		 * Runs on the UI thread and acts only when exactly one marker exists; with zero or several
		 * markers the published index is ignored. The drawable is reloaded from resources on each
		 * tick, and invalidate redraws the marker.
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			if (_markerList != null)
			{
				if (_markerList.size() == 1)
				{
					MapMarker mp = _markerList.get(0);
					mp.Picture = _context.getResources().getDrawable(
							_markerIDs[values[0]]);
					_markerList.set(0, mp);
					invalidate();
				}
			}
		}
	}

	/**
	 * Creates but does not start the task; MarkerUpdaterTaskExecute must follow, and an earlier
	 * task is replaced without being stopped.
	 */
	public void newMarkerUpdaterTask(Context context, int[] markerIDs)
	{
		_markerUpdaterTask = new MarkerUpdaterTask(context, markerIDs);
	}

	public MarkerUpdaterTask getMarkerUpdaterTask()
	{
		return _markerUpdaterTask;
	}

	/**
	 * Throws NullPointerException if newMarkerUpdaterTask has not been called, and AsyncTask
	 * rejects a second execute on the same instance.
	 */
	public void MarkerUpdaterTaskExecute()
	{
		_markerUpdaterTask.execute();
	}

	public void setMessageScreenVisible(boolean v)
	{
		_isMessageScreenVisible = v;
	}

	/**
	 * Window used by isBetterLocation: fixes more than 12 000 ms apart are judged on age alone.
	 */
	private static final int TWELVE_SECONDS = 1000 * 12;
	/**
	 * A straight segment between two lat/lng points, with pixel endpoints cached by
	 * updateTrailLocalPosition for drawing. The pixel fields start at 0 and keep their last values
	 * whenever either endpoint is null.
	 */
	public static class Trail
	{
		private int _startX;
		private int _startY;
		private int _endX;
		private int _endY;
		private PointLatLng _startPoint;
		private PointLatLng _endPoint;
		private String _id;
		/**
		 * Free-form messages attached to the trail; getMessages exposes the live list.
		 */
		private ArrayList<String> _messages = new ArrayList<String>();

		public Trail()
		{
			_startPoint = null;
			_endPoint = null;
		}

		public Trail(PointLatLng startPoint, PointLatLng endPoint)
		{
			_startPoint = startPoint;
			_endPoint = endPoint;
		}

		public String getID()
		{
			return _id;
		}

		public int getStartX()
		{
			return _startX;
		}

		public int getStartY()
		{
			return _startY;
		}

		public int getEndX()
		{
			return _endX;
		}

		public int getEndY()
		{
			return _endY;
		}

		public PointLatLng getStartPoint()
		{
			return _startPoint;
		}

		public PointLatLng getEndPoint()
		{
			return _endPoint;
		}

		public ArrayList<String> getMessages()
		{
			return _messages;
		}

		/**
		 * Returns null for indices at or past the end; a negative index throws from ArrayList.get.
		 */
		public String getMessageAtIndex(int i)
		{
			if (i < _messages.size())
			{
				return _messages.get(i);
			}
			return null;
		}

		public void setStartPoint(PointLatLng p)
		{
			_startPoint = p;
		}

		public void setEndPoint(PointLatLng p)
		{
			_endPoint = p;
		}

		public void addMessage(String m)
		{
			_messages.add(m);
		}

		/**
		 * Two trails are equal when both their start and end points are equal, which removeTrail
		 * relies on; this trail's endpoints must be non-null.
		 */
		@Override
		public boolean equals(Object o)
		{
			Trail other = (Trail) o;
			return (_startPoint.equals(other.getStartPoint()) && (_endPoint
					.equals(other.getEndPoint())));
		}

		/**
		 * Projects both endpoints to view pixels using the services' current zoom and offset, so
		 * it must run before each draw after any pan or zoom. One GPoint is reused for both
		 * conversions, and each result is read before the next conversion overwrites it.
		 */
		public void updateTrailLocalPosition(GMapServices gMapServices)
		{
			GPoint retValue = GPoint.Empty();
			if (_startPoint != null && _endPoint != null)
			{
				gMapServices.fromLatLangToLocal(retValue, _startPoint);
				_startX = retValue.getX();
				_startY = retValue.getY();
				gMapServices.fromLatLangToLocal(retValue, _endPoint);
				_endX = retValue.getX();
				_endY = retValue.getY();
			}
		}

		/**
		 * Haversine great-circle distance. Degrees become radians by /180*PI, then a =
		 * sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlng/2) and c = 2·atan2(√a, √(1−a)). The result
		 * is in kilometres and is converted only for UNIT_MILE; any other unit value returns
		 * kilometres, and a missing endpoint returns 0.
		 */
		public double calculateHaversineDistance(int unit)
		{
			double retVal = 0;
			if (_startPoint != null && _endPoint != null)
			{
				double radStartLat = (_startPoint.getLat() / 180) * Math.PI;
				double radStartLong = (_startPoint.getLng() / 180) * Math.PI;
				double radEndLat = (_endPoint.getLat() / 180) * Math.PI;
				double radEndLong = (_endPoint.getLng() / 180) * Math.PI;

				double chLat = radStartLat - radEndLat;
				double chLong = radStartLong - radEndLong;
				double a = Math.pow(Math.sin(chLat / 2), 2);
				a += Math.cos(radStartLat) * Math.cos(radEndLat)
						* Math.pow(Math.sin(chLong / 2), 2);
				double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
				// Earth radius in kilometers (3961.3 miles).
				retVal = (3961.3 / 0.621371192) * c;
				if (unit != UNIT_KILOMETER)
				{
					if (unit == UNIT_MILE)
					{
						retVal = retVal * 0.621371192;
					}
				}
			}
			return retVal;
		}

		@Override
		public int hashCode() 
		{
			int hashCode = HashLib.hash(23, _id);
			hashCode = HashLib.hash(hashCode, _startPoint.getLat());
			hashCode = HashLib.hash(hashCode, _startPoint.getLng());
			return hashCode;
		}
	}

	/**
	 * Thread that draws one trail's cached pixel line onto a given canvas with the given paint.
	 */
	private class DrawTrailTask extends Thread
	{
		private Trail _trail = null;
		private Context _context = null;
		private Canvas _graphics = null;
		private GMapCanvas _gmapCanvas = null;
		private GMapServices _gmapServices = null;
		private Paint _paint;

		public DrawTrailTask(Trail t, Context c, Canvas g,
				GMapCanvas gmapCanvas, GMapServices gmapServices, Paint painter)
		{
			_trail = t;
			_context = c;
			_gmapCanvas = gmapCanvas;
			_graphics = g;
			_gmapServices = gmapServices;
			_paint = painter;
		}

		@Override
		public void run()
		{
			_graphics.drawLine(_trail.getStartX(), _trail.getStartY(),
					_trail.getEndX(), _trail.getEndY(), _paint);
			// The thread was built without a Runnable, so super.run() does nothing further.
			super.run();
		}
	}

	/**
	 * All added trails in insertion order; drawTrailGDIPlus draws only the newest _maxTrail of
	 * them.
	 */
	private ArrayList<Trail> _trails = new ArrayList<Trail>();
	private int _maxTrail = 5;
	private boolean _trailToMyLocationEnabled = false;
	/**
	 * Line from the GPS fix (start) to a chosen point (end); drawn only when both are set and GPS
	 * is available or overridden.
	 */
	private Trail _myLocationTrail = new Trail();
	
	/**
	 * Also moves the my-location trail's end to the new trail's end when that feature is enabled,
	 * then redraws.
	 */
	public void addTrail(Trail trail)
	{
		_trails.add(trail);
		UpdateTrailToMyLocation(trail.getEndPoint());
		invalidate();
	}

	/**
	 * Does not invalidate, so removed trails stay visible until the next redraw.
	 */
	public void clearTrails()
	{
		_trails.clear();
	}

	/**
	 * A value of 0 or less draws no trails, since the count of remaining trails compared against
	 * it is always at least 1.
	 */
	public void setMaxTrail(int maxTrail)
	{
		_maxTrail = maxTrail;
	}

	public Trail getFirstTrail()
	{
		if (_trails.size() > 0)
		{
			return _trails.get(0);
		}
		return null;
	}

	public Trail getLastTrail()
	{
		if (_trails.size() > 0)
		{
			return _trails.get(_trails.size() - 1);
		}
		return null;
	}

	public Trail getTrailAtIndex(int i)
	{
		if (i < _trails.size())
		{
			return _trails.get(i);
		}
		return null;
	}

	/**
	 * Indices past the end are ignored; a negative index throws.
	 */
	public void removeTrailAtIndex(int i)
	{
		if (i < _trails.size())
		{
			_trails.remove(i);
		}
	}

	/**
	 * Removes only the first trail whose endpoints equal t's.
	 */
	public void removeTrail(Trail t)
	{
		for (int i = 0; i < _trails.size(); i++)
		{
			if (_trails.get(i).equals(t))
			{
				_trails.remove(i);
				break;
			}
		}
	}

	public Trail GetMyLocationTrail()
	{
		return _myLocationTrail;
	}

	/**
	 * When true, the GPS layer is drawn even without an available provider, and the marker always
	 * uses the available icon.
	 */
	private boolean _isOverrideGPS = false;

	public void OverrideGPS(boolean value)
	{
		_isOverrideGPS = value;
	}

	public boolean IsOverrideGPS()
	{
		return _isOverrideGPS;
	}

	public void EnableTrailToMyLocation()
	{
		_trailToMyLocationEnabled = true;
	}

	/**
	 * The end point changes only while the feature is enabled, but the view redraws either way;
	 * the point object is stored as given.
	 */
	public void UpdateTrailToMyLocation(PointLatLng pointLatLng)
	{
		if (_trailToMyLocationEnabled)
		{
			_myLocationTrail.setEndPoint(pointLatLng);
		}

		invalidate();
	}

	public void DisableTrailMyLocation()
	{
		_trailToMyLocationEnabled = false;
	}

	public static String MyLocationTrailID = "0";


	/**
	 * Indices into AVAILABLE_UNITS and AVAILABLE_UNITS_NAMES.
	 */
	public static final int UNIT_KILOMETER = 0;
	public static final int UNIT_MILE = 1;
	public static final String[] AVAILABLE_UNITS = { "km", "mi" };
	public static final String[] AVAILABLE_UNITS_NAMES = { "Kilometer", "Mile" };
	private int _currentUnit;
	
	/**
	 * Persists the choice as a metric flag: only UNIT_KILOMETER stores true, so on the next
	 * initVar any other value reads back as UNIT_MILE.
	 */
	public void ChangeUnit(int unit)
	{
		AppSettings.setMetricUnit(_context, (unit == UNIT_KILOMETER));
		_currentUnit = unit;
		invalidate();
	}
	
	public int getCurrentUnit()
	{
		return _currentUnit;
	}
	
	
	/**
	 * Shared by all three constructors. Reads the persisted unit, loads the button drawables and
	 * creates the GMapServices with this view as its listener, so the services exist before any
	 * other method runs.
	 */
	private void initVar(Context context)
	{
		_isPointerDown = false;
		_isPinchZoom = false;
		_prevDistance = 0;
		if (AppSettings.isMetricUnit(context))
		{
			_currentUnit = UNIT_KILOMETER;
		}
		else
		{
			_currentUnit = UNIT_MILE;
		}
		// These drawables get bounds only in onSizeChanged; before that they carry empty bounds.
		_zoomInBitmap = context.getResources().getDrawable(R.drawable.plus);
		_zoomOutBitmap = context.getResources().getDrawable(R.drawable.minus);
		_centerMapBitmap = context.getResources().getDrawable(R.drawable.center_map);
		_showBubbleBitmap = context.getResources().getDrawable(R.drawable.button_maximize);
		_hideBubbleBitmap = context.getResources().getDrawable(R.drawable.button_minimize);
		_isGpsOldLocation = true;
		_oldLocationTimeout = 0;
		_context = context;
		_gMapServices = new GMapServices(context);
		_gMapServices.setEventListener(this);
	}
	
	public GMapCanvas(Context context)
	{
		super(context);
		initVar(context);
	}

	public GMapCanvas(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initVar(context);
	}

	public GMapCanvas(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initVar(context);
	}

	private GMapServices _gMapServices;
	private MapListener _eventListener = null;
	/**
	 * While true, ensureMarkerVisible also fits the bubbles of markers whose text is shown.
	 */
	public boolean IncludeBubbleWhenEnsureVisible = true;

	/**
	 * Outer listener that receives map events after this view has handled them.
	 */
	public void setOnMapEvent(MapListener listener)
	{
		_eventListener = listener;
	}

	private boolean _isGPSAvailable = false;
	/**
	 * Updated in place by location callbacks and shared by reference as the my-location trail's
	 * start point, so the trail follows it without being reset.
	 */
	private PointLatLng _gpsLocation = PointLatLng.Zero(); // Latitude and longitude.
	private String _gpsProvider = "Unknown";
	/**
	 * Seconds since the last fix, as counted by GpsLocationTimeoutTask.
	 */
	private int _oldLocationTimeout = 0;
	private Context _context = null;

	/**
	 * Only tracks whether startServices was called; both service calls are forwarded regardless.
	 */
	boolean _isStart = false;

	public void startServices(Context context)
	{
		if (!_isStart)
		{
			_isStart = true;
		}
		_gMapServices.startServices(context);
	}

	public void stopServices()
	{
		if (_isStart)
		{
			_isStart = false;
		}
		_gMapServices.stopServices();
	}

	private LocationManager _locationManager;

	/**
	 * Registers this view for both GPS and network updates, at most every 1000 ms and 10 m, once
	 * per manager; disableGPS must run before it can register again. Both providers feed
	 * onLocationChanged, where isBetterLocation decides between them.
	 */
	public void enableGPS(Context context)
	{
		if (_locationManager == null)
		{
			_locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			
			_locationManager.requestLocationUpdates (
	                LocationManager.GPS_PROVIDER,
	                1000,
	                10, this);
	    _locationManager.requestLocationUpdates (
	                LocationManager.NETWORK_PROVIDER,
	                1000,
	                10, this);
		}
	}

	/**
	 * Removes the registrations for both providers and drops the manager so enableGPS can register
	 * again.
	 */
	public void disableGPS()
	{
		if (_locationManager != null)
		{
			_locationManager.removeUpdates(this);
			_locationManager = null;
		}
	}

	/**
	 * Best fix so far as judged by isBetterLocation; its coordinates, not necessarily the latest
	 * callback's, are shown.
	 */
	private Location _currentLocation = null;
	/**
	 * Accepts a fix that is more accurate, or newer and no less accurate, or newer, from the same
	 * provider and at most 200 m less accurate. A fix more than TWELVE_SECONDS newer is always taken,
	 * and one more than TWELVE_SECONDS older is always rejected.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWELVE_SECONDS;
		boolean isSignificantlyOlder = timeDelta < -TWELVE_SECONDS;
		boolean isNewer = timeDelta > 0;

		// A significantly newer fix is always used
		if (isSignificantlyNewer)
		{
			return true;
			// A significantly older fix is always rejected
		}
		else if (isSignificantlyOlder)
		{
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate)
		{
			// Example: a fix 5 s newer, from the same provider, with 50 m accuracy against 30 m
			// has accuracyDelta 20. It is less accurate, so the second test fails, but not by more
			// than 200, so the third test accepts it.
			return true;
		}else if (isNewer && !isLessAccurate)
		{
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
		{
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2)
	{
		// Null-safe comparison: two null providers count as the same.
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private GmapGpsListener _gmapGpsListener = null;
	private GmapInfoListener _gmapInfoListener = null;

	public void setGmapGpsListener(GmapGpsListener listener)
	{
		_gmapGpsListener = listener;
	}

	public GmapGpsListener getGmapGpsListener()
	{
		return _gmapGpsListener;
	}

	public void setGmapInfoListener(GmapInfoListener listener)
	{
		_gmapInfoListener = listener;
	}

	public GmapInfoListener getGmapInfoListener()
	{
		return _gmapInfoListener;
	}

	public void setMapType(MapType mapType)
	{
		_gMapServices.setMapType(mapType);
	}

	public MapType getMapType()
	{
		return _gMapServices.getMapType();
	}

	public void setVirtualSizeEnabled(boolean value)
	{
		_gMapServices.setVirtualSizeEnabled(value);
	}

	public boolean getVirtualSizeEnabled()
	{
		return _gMapServices.getVirtualSizeEnabled();
	}

	/**
	 * Records the map's current position and zoom as the target that centerMap returns to.
	 */
	public void setCenterFromCurrent()
	{
		PointLatLng cp = PointLatLng.Zero();
		getCoordinate(cp);
		int cz = getZoom();
		setCenter(cp, cz);
	}

	/**
	 * -1 means no center has been recorded; centerMap does nothing until setCenter supplies a
	 * zoom.
	 */
	private int _centerZoom = -1;
	private PointLatLng _centerMarker = PointLatLng.Zero();

	/**
	 * Copies the coordinate into the existing object, so later changes to coordValue do not affect
	 * it.
	 */
	public void setCenter(PointLatLng coordValue, int zoom)
	{
		_centerMarker.assignFrom(coordValue);
		_centerZoom = zoom;
	}

	/**
	 * Writes into the caller's object rather than returning a new one, like the other getters here
	 * that take a PointLatLng.
	 */
	public void getCenterCoord(PointLatLng retValue)
	{
		retValue.assignFrom(_centerMarker);
	}

	public int getCenterZoom()
	{
		return _centerZoom;
	}

	public void setCoordinate(PointLatLng coordValue)
	{
		_gMapServices.setCurrentPosition(coordValue);
	}

	public void getCoordinate(PointLatLng retValue)
	{
		_gMapServices.getCurrentPosition(retValue);
	}

	public void setZoom(int value)
	{
		_gMapServices.setZoom(value);
	}

	public int getZoom()
	{
		return _gMapServices.getZoom();
	}

	/**
	 * Lets callers size the map explicitly, for example when virtual size is enabled and
	 * onSizeChanged skips resizing.
	 */
	public void updateSize(int width, int height)
	{
		_gMapServices.updateMapSize(width, height);
	}

	public void reloadMap()
	{
		_gMapServices.reloadMap();
	}

	/**
	 * Text for the top-left message panel; an empty string hides the panel.
	 */
	private String _screenMessage = "";
	private boolean _isScreenMessageShown = true;
	/**
	 * Tap target for the panel, rewritten on every draw to match what was drawn last.
	 */
	private GRect _screenMessageRect = GRect.Empty();

	public void setScreenMessage(String value)
	{
		_screenMessage = value;
	}

	public void setScreenMessageVisibility(boolean value)
	{
		_isScreenMessageShown = value;
	}

	public boolean getScreenMessageVisibility()
	{
		return _isScreenMessageShown;
	}

	/**
	 * Marker data plus per-frame layout: updateMarkerPosition fills PictureRect, MessageRect and
	 * ShowButton, and markerHitTest sets the Hit flags. Message is the displayed text, chosen from
	 * Messages by CurrentMessageIndex when the bubble is tapped.
	 */
	public static class MapMarker
	{
		public String ID = "";
		public PointLatLng Position = PointLatLng.Zero();
		public String Message = "";
		public Drawable Picture;
		public boolean HitPicture = false;
		public GRect PictureRect = GRect.Empty();
		public boolean HitMessage = false;
		public GRect MessageRect = GRect.Empty();
		public GRect ShowButton = GRect.Empty();
		public boolean IsTextShown = true;
		public boolean HitCloseButton = false;
		public int MessageIndex = 0;
		public ArrayList<String> Messages = new ArrayList<String>();
		public ArrayList<PointLatLng> MessageRects = new ArrayList<PointLatLng>();
		public int CurrentMessageIndex = 0;

		/**
		 * Equality uses Position, Message and ID, and hashCode uses ID and Position, a subset, so
		 * equal markers hash alike. Because Message takes part, a marker stops equalling an
		 * earlier copy once a tap cycles its text.
		 */
		@Override
		public boolean equals(Object o)
		{
			boolean z = false;
			if (o != null)
			{
				if (getClass() == o.getClass())
				{
					MapMarker other = (MapMarker) o;
					if (Position.equals(other.Position))
					{
						if (Message.equals(other.Message))
						{
							if (ID.equals(other.ID))
							{
								z = true;
							}
						}
					}
				}
			}
			return z;
		}

		@Override
		public int hashCode() 
		{
			int hashCode = HashLib.hash(23, ID);
			hashCode = HashLib.hash(hashCode, Position.getLat());
			hashCode = HashLib.hash(hashCode, Position.getLng());
			return hashCode;
		}
	}

	/**
	 * Drawing follows list order, so later markers cover earlier ones, while markerHitTest returns
	 * the first hit in the same order.
	 */
	private ArrayList<MapMarker> _markerList = new ArrayList<MapMarker>();
	/**
	 * Set when ensureMarkerVisible is called before the view has a size; onSizeChanged runs it
	 * then.
	 */
	private boolean _bPendingEnsureMarkerVisible = false;

	/**
	 * Shows the bubble and keeps message as the only entry in Messages, so tapping the bubble
	 * leaves the text unchanged.
	 */
	public void addMarker(PointLatLng pos, String message, Drawable picture,
			String id)
	{
		MapMarker mp = new MapMarker();
		mp.Position.assignFrom(pos);
		mp.Message = message;
		mp.Picture = picture;
		mp.ID = id;
		mp.IsTextShown = true;
		mp.CurrentMessageIndex = 0;
		mp.Messages.add(message);
		_markerList.add(mp);
		invalidate();
	}

	/**
	 * The first message is shown initially, and an empty list throws from get(0); tapping the
	 * bubble then cycles through all of them.
	 */
	public void addMarker(PointLatLng pos, ArrayList<String> messages,
			Drawable picture, String id, boolean textVisible)
	{
		MapMarker mp = new MapMarker();
		mp.Position.assignFrom(pos);
		mp.Message = messages.get(0);
		mp.Picture = picture;
		mp.ID = id;
		mp.IsTextShown = textVisible;
		mp.CurrentMessageIndex = 0;
		mp.Messages.addAll(messages);
		_markerList.add(mp);
		invalidate();
	}

	public void addMarker(PointLatLng pos, String message, Drawable picture,
			String id, boolean textVisible)
	{
		MapMarker mp = new MapMarker();
		mp.Position.assignFrom(pos);
		mp.Message = message;
		mp.Picture = picture;
		mp.ID = id;
		mp.IsTextShown = textVisible;
		mp.CurrentMessageIndex = 0;
		mp.Messages.add(message);
		_markerList.add(mp);
		invalidate();
	}

	/**
	 * Does not redraw; out-of-range indices throw.
	 */
	public void removeMarker(int index)
	{
		_markerList.remove(index);
	}

	/**
	 * Removes only the first marker with a matching ID and does not redraw.
	 */
	public void removeMarker(String id)
	{
		for (int counter = 0; counter < _markerList.size(); counter++)
		{
			MapMarker mm = _markerList.get(counter);
			if (mm != null)
			{
				if (mm.ID.equals(id))
				{
					_markerList.remove(counter);
					break;
				}
			}
		}
	}

	public MapMarker getMarker(int index)
	{
		return _markerList.get(index);
	}

	/**
	 * Returns the live list, so edits by the caller change what is drawn.
	 */
	public ArrayList<MapMarker> getMarkers()
	{
		return _markerList;
	}

	/**
	 * Returns the first marker whose ID equals id, or null; retVal is cleared on each mismatch so
	 * a search that finds nothing ends with null.
	 */
	public MapMarker getMarker(String id)
	{
		MapMarker retVal = null;

		for (int counter = 0; counter < _markerList.size(); counter++)
		{
			retVal = _markerList.get(counter);
			if (retVal != null)
			{
				if (retVal.ID.equals(id))
				{
					break;
				} else
				{
					retVal = null;
				}
			}
		}
		return retVal;
	}

	public void clearMarker()
	{
		_markerList.clear();
		invalidate();
	}

	/**
	 * Tests markers in list order and stops at the first whose picture, bubble or close button
	 * contains the point. A bubble or button hit on a marker whose text is hidden returns null at
	 * once, without testing later markers. Each tested marker's Hit flags are cleared first, so
	 * only the returned marker carries a set flag. The rectangles come from the last
	 * updateMarkerPosition call.
	 */
	private MapMarker markerHitTest(int x, int y)
	{
		MapMarker mm = null;

		for (int counter = 0; counter < _markerList.size(); counter++)
		{
			mm = _markerList.get(counter);
			if (mm != null)
			{
				mm.HitCloseButton = false;
				mm.HitMessage = false;
				mm.HitPicture = false;
				if (mm.PictureRect.contains(x, y))
				{
					mm.HitPicture = true;
					break;
				} else
				{
					if (mm.MessageRect.contains(x, y))
					{
						if (mm.IsTextShown)
						{
							mm.HitMessage = true;
							break;
						} else
						{
							mm = null;
							break;
						}
					} else
					{
						if (mm.ShowButton.contains(x, y))
						{
							if (mm.IsTextShown)
							{
								mm.HitCloseButton = true;
								break;
							} else
							{
								mm = null;
								break;
							}
						}
					}
				}
			}
			// Reached only when this marker did not match, so a loop ending without a hit returns
			// null.
			mm = null;
		}

		return mm;
	}

	/**
	 * Zooms and pans so every marker fits, using a lat/lng box whose top is the greatest latitude
	 * and bottom the least. With bubbles included, each shown bubble's pixel corners are widened
	 * by 20 dp on each side, and on the right also by the close button and its padding, then
	 * converted back to lat/lng. Bubble rectangles are laid out at the zoom in effect before
	 * fitting. Before the view has a size, the call is deferred.
	 */
	public void ensureMarkerVisible()
	{
		double left = Double.MAX_VALUE;
		double top = Double.MAX_VALUE;
		double right = Double.MAX_VALUE;
		double bottom = Double.MAX_VALUE;
		PointLatLng msgPointLatLng = PointLatLng.Zero();
		MapMarker mp = null;
		RectLatLng rect = RectLatLng.Empty();
		int counter;
		int markerCount = 0;

		// Each (int)(dp * density + 0.5f) rounds to whole pixels: at density 1.5, 4 dp becomes
		// (int)6.5 = 6 and 32 dp becomes (int)48.5 = 48.
		int showButtonPadLeft = (int) (4 * this.getResources()
				.getDisplayMetrics().density + 0.5f);
		int showButtonPadRight = (int) (4 * this.getResources()
				.getDisplayMetrics().density + 0.5f);
		int showButtonPadTop = (int) (4 * this.getResources()
				.getDisplayMetrics().density + 0.5f);
		int showButtonPadBottom = (int) (4 * this.getResources()
				.getDisplayMetrics().density + 0.5f);
		int showButtonWidth = (int) (32 * this.getResources()
				.getDisplayMetrics().density + 0.5f);
		int showButtonHeight = (int) (32 * this.getResources()
				.getDisplayMetrics().density + 0.5f);

		if (getWidth() != 0 && getHeight() != 0)
		{
			// Refreshes marker and bubble rectangles for the current view before they are read.
			updateMarkerPosition();

			markerCount = _markerList.size();
			if (markerCount > 0)
			{
				// Seeding from the first marker replaces the MAX_VALUE sentinels; with no markers
				// they survive and the else branch below only logs.
				mp = _markerList.get(0);
				left = mp.Position.getLng();
				top = mp.Position.getLat();
				right = mp.Position.getLng();
				bottom = mp.Position.getLat();
			}

			for (counter = 0; counter < markerCount; counter++)
			{
				mp = _markerList.get(counter);
				if (mp.Position.getLng() < left)
				{
					left = mp.Position.getLng();
				}
				if (mp.Position.getLat() > top)
				{
					top = mp.Position.getLat();
				}
				if (mp.Position.getLng() > right)
				{
					right = mp.Position.getLng();
				}
				if (mp.Position.getLat() < bottom)
				{
					bottom = mp.Position.getLat();
				}

				if (IncludeBubbleWhenEnsureVisible && mp.IsTextShown)
				{
					// Example at density 2: the top-left corner is taken 40 px left of and above
					// MessageRect, and the bottom-right 8 + 64 + 8 + 40 = 120 px right of its
					// right edge and 40 px below its bottom.
					_gMapServices.fromLocalToLatLng(
							msgPointLatLng,
							mp.MessageRect.getLeft()
									- (int) (20 * this.getResources()
											.getDisplayMetrics().density + 0.5f),
							mp.MessageRect.getTop()
									- (int) (20 * this.getResources()
											.getDisplayMetrics().density + 0.5f));
					if (msgPointLatLng.getLng() < left)
					{
						left = msgPointLatLng.getLng();
					}
					if (msgPointLatLng.getLat() > top)
					{
						top = msgPointLatLng.getLat();
					}
					// Cleared between the two conversions; fromLocalToLatLng writes its result
					// into this object.
					msgPointLatLng.setLat(0);
					msgPointLatLng.setLng(0);
					_gMapServices.fromLocalToLatLng(msgPointLatLng, mp.MessageRect
							.getRight()
							+ showButtonPadLeft
							+ showButtonWidth
							+ showButtonPadRight
							+ (int) (20 * this.getResources()
									.getDisplayMetrics().density + 0.5f), mp.MessageRect
							.getBottom()
							+ (int) (20 * this.getResources()
									.getDisplayMetrics().density + 0.5f));
					if (msgPointLatLng.getLng() > right)
					{
						right = msgPointLatLng.getLng();
					}
					if (msgPointLatLng.getLat() < bottom)
					{
						bottom = msgPointLatLng.getLat();
					}
				}

			}
			if (left != Double.MAX_VALUE && right != Double.MAX_VALUE
					&& top != Double.MAX_VALUE && bottom != Double.MAX_VALUE)
			{
				rect = RectLatLng.fromLTRB(left, top, right, bottom);
				// The services choose the zoom and position that fit the box.
				_gMapServices.setZoomToFitRect(rect);
			}else
			{
				LogLib.Instance().insertLog("WARNING can't calculate ensureMarkerVisible", this.getClass().getName());				
			}
		} else
		{
			_bPendingEnsureMarkerVisible = true;
			LogLib.Instance().insertLog("PENDING ensureMarkerVisible", this.getClass().getName());				
		}
	}

	/**
	 * Scratch point reused by the three touch_ helpers to pass pixel coordinates to the drag
	 * calls.
	 */
	private final GPoint _dragPoint = GPoint.Empty();

	/**
	 * Finger position at the first MOVE of a gesture and the latest one; (0,0) marks a start point
	 * not yet recorded.
	 */
	private PointF _startMove = new PointF();
	private PointF _endMove = new PointF();

	/**
	 * Coordinates are truncated to whole pixels before the drag begins.
	 */
	private void touch_start(float x, float y)
	{
		_dragPoint.setX((int) x);
		_dragPoint.setY((int) y);
		_gMapServices.beginDrag(_dragPoint);
		invalidate();
	}

	private void touch_move(float x, float y)
	{
		_dragPoint.setX((int) x);
		_dragPoint.setY((int) y);
		_gMapServices.drag(_dragPoint);
		invalidate();
	}

	/**
	 * Ends the drag in the services; the point is zeroed but not passed on.
	 */
	private void touch_up()
	{
		_dragPoint.setX(0);
		_dragPoint.setY(0);
		_gMapServices.endDrag();
		invalidate();
	}

	/**
	 * Returns to the recorded center and zoom; nothing happens if no zoom was recorded or the
	 * recorded point reports zero.
	 */
	public void centerMap()
	{
		if (!_centerMarker.isZero() && _centerZoom != -1)
		{
			_gMapServices.setCurrentPosition(_centerMarker);
			_gMapServices.setZoom(_centerZoom);
		}
	}

	/**
	 * Tap rectangles for the three buttons, laid out in onSizeChanged; the button drawables take
	 * the same bounds.
	 */
	private GRect _zoomInPos = GRect.Empty();
	private GRect _zoomOutPos = GRect.Empty();
	private GRect _centerMapPos = GRect.Empty();

	/**
	 * Zooms in one level while keeping the map point under the pinch midpoint on the same screen
	 * pixel, treating the current position as the view's center. Example: a 480×800 view has
	 * center (240,400); a midpoint at (300,500) gives dx = -60, dy = -100. After the zoom the
	 * midpoint's coordinate projects to (x, y); centering on pixel (x - 60, y - 100) leaves that
	 * coordinate 60 px right of and 100 px below the center, back at (300,500).
	 */
	private void increaseZoom(ExMotionEvent mEvent)
	{
		GRect tileRect = GRect.Empty();
		int pinchX = (int) ((mEvent.getX(0) + mEvent.getX(1)) / 2);
		int pinchY = (int) ((mEvent.getY(0) + mEvent.getY(1)) / 2);
		GPoint centerPoint = new GPoint(getWidth()/2, getHeight()/2);
		GMapServices  gmapServices = this.getGmapServices();
		int dx = centerPoint.getX()-pinchX;
		int dy = centerPoint.getY()-pinchY;
		GPoint dragPoint = GPoint.Empty();
		PointLatLng dragCoord = PointLatLng.Zero();
		// The coordinate must be taken before setZoom, since the projection changes with the zoom.
		gmapServices.fromLocalToLatLng(dragCoord, pinchX, pinchY);
		gmapServices.setZoom(gmapServices.getZoom()+1);
		gmapServices.fromLatLangToLocal(dragPoint, dragCoord);
		int newpx = dragPoint.getX() + dx;
		int newpy = dragPoint.getY() + dy;
		GPoint newPoint = new GPoint(newpx, newpy);
		PointLatLng newCoord = PointLatLng.Zero();
		gmapServices.fromLocalToLatLng(newCoord, newpx, newpy);
		gmapServices.setCurrentPosition(newCoord);
	}
	
	/**
	 * Zooms in one level without moving the center. invalidate only schedules a redraw, which
	 * happens after this returns and so sees the new zoom.
	 */
	private void increaseZoom()
	{
		GRect tileRect = GRect.Empty();
		_gMapServices.getTileRect(tileRect);
		{
			invalidate();
			_gMapServices.setZoom(_gMapServices.getZoom() + 1);
		}
	}

	/**
	 * Counterpart of the pinch zoom-in: one level out, with the same shift that keeps the midpoint
	 * anchored.
	 */
	private void decreaseZoom(ExMotionEvent mEvent)
	{
		GRect tileRect = GRect.Empty();
		int pinchX = (int) ((mEvent.getX(0) + mEvent.getX(1)) / 2);
		int pinchY = (int) ((mEvent.getY(0) + mEvent.getY(1)) / 2);
		GPoint centerPoint = new GPoint(getWidth()/2, getHeight()/2);
		GMapServices  gmapServices = this.getGmapServices();
		int dx = centerPoint.getX()-pinchX;
		int dy = centerPoint.getY()-pinchY;
		GPoint dragPoint = GPoint.Empty();
		PointLatLng dragCoord = PointLatLng.Zero();
		gmapServices.fromLocalToLatLng(dragCoord, pinchX, pinchY);
		gmapServices.setZoom(gmapServices.getZoom()-1);
		gmapServices.fromLatLangToLocal(dragPoint, dragCoord);
		int newpx = dragPoint.getX() + dx;
		int newpy = dragPoint.getY() + dy;
		GPoint newPoint = new GPoint(newpx, newpy);
		PointLatLng newCoord = PointLatLng.Zero();
		gmapServices.fromLocalToLatLng(newCoord, newpx, newpy);
		gmapServices.setCurrentPosition(newCoord);
	}
	
	private void decreaseZoom()
	{
		GRect tileRect = GRect.Empty();
		_gMapServices.getTileRect(tileRect);
		{
			invalidate();
			_gMapServices.setZoom(_gMapServices.getZoom() - 1);
		}
	}

	/**
	 * Applies a tap to the marker markerHitTest finds: the close button hides the bubble, the
	 * picture shows it, and a bubble tap advances to the next message, wrapping. Example with
	 * three messages at index 2: 2 + 1 is not below 3, so the index returns to 0. Returns true
	 * when a marker was hit; an exception is logged and leaves the result false. The view redraws
	 * in every case.
	 */
	private boolean markerHandle(int x, int y)
	{
		boolean retVal = false;

		MapMarker mm = markerHitTest(x, y);

		if (mm != null)
		{
			try
			{
				if (mm.HitCloseButton)
				{
					mm.IsTextShown = false;
				} else
				{
					if (mm.HitPicture)
					{
						mm.IsTextShown = true;
					} else
					{
						if (mm.Messages.size() > 0)
						{
							if ((mm.CurrentMessageIndex + 1) < mm.Messages
									.size())
							{
								mm.CurrentMessageIndex++;
							} else
							{
								mm.CurrentMessageIndex = 0;
							}
							mm.Message = mm.Messages
									.get(mm.CurrentMessageIndex);
						} else
						{
							// Only reached when Messages is empty, which the addMarker overloads
							// never produce.
							mm.IsTextShown = (mm.IsTextShown ? false : true);
						}
					}
				}
				retVal = true;
			} catch (Exception ex)
			{
				LogLib.Instance().insertLog(ex, this.getClass().getName());				
			}
		}
		invalidate();
		return retVal;
	}

	// Returns the distance between 2 points.
	private float pointDistance(PointF start, PointF end)
	{
		float x, y;
		x = end.x - start.x;
		y = end.y - start.y;
		// Euclidean length; from (0,0) to (3,4) the result is 5.
		return (float) Math.sqrt((x * x) + (y * y));
	}

	/**
	 * Spacing between the first two pointers; only meaningful while at least two are down.
	 */
	private float pointDistance(ExMotionEvent event)
	{
		float x, y;
		x = event.getX(0) - event.getX(1);
		y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt((x * x) + (y * y));
	}

	public GMapServices getGmapServices()
	{
		return _gMapServices;
	}

	/**
	 * Handles single-finger taps and drags and two-finger pinch zoom. Always returns true so the
	 * view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ExMotionEvent mEvent = ExMotionEvent.newInstance(event);
		
		float x = mEvent.getX();
		float y = mEvent.getY();

		switch (mEvent.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN: // Response when the first finger touches
										// down.
			if (!_isPointerDown)
			{
				_isPointerDown = true;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN: // Response when two or more
												// fingers are touching the
												// screen.
			if (!_isPinchZoom)
			{
				_isPinchZoom = true;
				// A drag in progress is ended before pinching so the two modes do not overlap.
				if (_gMapServices.isDragging())
				{
					touch_up();
				}
				// Baseline spacing for the first zoom step of this pinch.
				_prevDistance = pointDistance(mEvent);
			}
			break;

		// A release with no drag under way is a tap, tried in order on the message panel, the
		// zoom-in, zoom-out and center buttons, then the markers.
		case MotionEvent.ACTION_UP:
			if (_isPointerDown)
			{
				if (!_gMapServices.isDragging())
				{
					if (_screenMessageRect.contains((int) x, (int) y))
					{
						_isScreenMessageShown = !_isScreenMessageShown;
						invalidate();
					} else if (_zoomInPos.contains((int) x, (int) y))
					{
						increaseZoom();
					} else if (_zoomOutPos.contains((int) x, (int) y))
					{
						decreaseZoom();
					} else if (_centerMapPos.contains((int) x, (int) y))
					{
						centerMap();
					} else
					{
						markerHandle((int) x, (int) y);
					}
				}
			}
			// Resetting both move points to (0,0) makes the next gesture record a fresh start
			// point.
			if (_gMapServices.isDragging())
			{
				_startMove.set(0, 0);
				_endMove.set(0, 0);
				touch_up();
				invalidate();
			}

			if (_isPointerDown)
			{
				_isPointerDown = false;
			}
			break;

		// Any lifted finger ends pinch mode, so later MOVE events take the drag path again.
		case MotionEvent.ACTION_POINTER_UP:
			if (_isPinchZoom)
			{
				_isPinchZoom = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (!_isPinchZoom)
			{
				if (_isPointerDown)
				{
					if (!_gMapServices.isDragging())
					{
						// The first MOVE only records where the finger is; a drag can start on a
						// later MOVE.
						if (_startMove.equals(0, 0))
						{
							_startMove.set(x, y);
							_endMove.set(x, y);
						} else
						{
							// The threshold is 10 × (density + 0.5) pixels, for example 25 px at
							// density 2, so small jitters during a tap do not start a drag.
							float minMove = 10 * (this.getResources()
									.getDisplayMetrics().density + 0.5f);
							_endMove.set(x, y);
							if (pointDistance(_startMove, _endMove) > minMove)
							{
								// A drag is not started while the finger is over the panel, a
								// button or a marker, leaving those to the tap handling in
								// ACTION_UP.
								if (!_screenMessageRect.contains((int) x,
										(int) y))
								{
									if (!_zoomInPos.contains((int) x, (int) y))
									{
										if (!_zoomOutPos
												.contains((int) x, (int) y))
										{
											if (!_centerMapPos.contains(
													(int) x, (int) y))
											{
												if (markerHitTest((int) x,
														(int) y) == null)
												{
													touch_start(x, y);
												}
											}
										}
									}
								}
							}
						}

					}
				}
				// Checked after the possible touch_start, so the same MOVE that begins a drag also
				// moves the map.
				if (_gMapServices.isDragging())
				{
					touch_move(x, y);
				}
			} else
			{
				// Each step needs the spacing to change by more than 30 × density + 0.5 px from
				// the last step's spacing: 60.5 px at density 2. Fingers spreading by 70 px zoom
				// in once and reset the baseline, so a long spread gives several single-level
				// steps.
				float minDistance = 30 * this.getResources().getDisplayMetrics().density + 0.5f;
				float distance = pointDistance(mEvent);
				if (_prevDistance - distance > minDistance)
				{
					 _prevDistance = distance;					 
					 decreaseZoom(mEvent);
				}else
				if (_prevDistance - distance < -minDistance)
				{
					 _prevDistance = distance;
					 increaseZoom(mEvent);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Resizes the map to the view unless virtual size is on, then lays out the three 32 dp buttons
	 * along the bottom edge, 5 dp up. The center button is centred horizontally, with zoom-out 5
	 * dp to its left and zoom-in 5 dp to its right. Example at density 1 in a 480×800 view:
	 * buttons are 32 px, center at x 224, zoom-out at (int)(224 - 32 - 5.5) = 186, zoom-in at
	 * (int)(32 + 224 + 5.5) = 261, all at y (int)(800 - 32 - 5.5) = 762.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (!_gMapServices.getVirtualSizeEnabled())
		{
			_gMapServices.updateMapSize(w, h);
		}

		int centerScreenX = w / 2;
		int centerScreenY = h / 2;
		_zoomInPos.setWidth((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));
		_zoomInPos.setHeight((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));
		_zoomOutPos.setWidth((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));
		_zoomOutPos.setHeight((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));
		_centerMapPos.setWidth((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));
		_centerMapPos.setHeight((int) (32 * this.getResources().getDisplayMetrics().density+0.5f));

		int cePosX = centerScreenX - (_centerMapPos.getWidth() / 2);
		int cePosY = (int) (h - _centerMapPos.getHeight() - (5 * this
				.getResources().getDisplayMetrics().density + 0.5f));

		int ziPosX = (int) (cePosX - _zoomInPos.getWidth() - (5 * this
				.getResources().getDisplayMetrics().density + 0.5f));
		int ziPosY = (int) (h - _zoomInPos.getHeight() - (5 * this
				.getResources().getDisplayMetrics().density + 0.5f));

		int zoPosX = (int) (_centerMapPos.getWidth() + cePosX + (5 * this
				.getResources().getDisplayMetrics().density + 0.5f));
		int zoPosY = (int) (h - _zoomOutPos.getHeight() - (5 * this
				.getResources().getDisplayMetrics().density + 0.5f));

		_zoomInPos.setX(zoPosX);
		_zoomInPos.setY(zoPosY);
		_zoomOutPos.setX(ziPosX);
		_zoomOutPos.setY(ziPosY);
		_centerMapPos.setX(cePosX);
		_centerMapPos.setY(cePosY);

		_zoomInBitmap.setBounds(_zoomInPos.getLeft(), _zoomInPos.getTop(),
				_zoomInPos.getRight(), _zoomInPos.getBottom());
		_zoomOutBitmap.setBounds(_zoomOutPos.getLeft(), _zoomOutPos.getTop(),
				_zoomOutPos.getRight(), _zoomOutPos.getBottom());
		_centerMapBitmap.setBounds(_centerMapPos.getLeft(),
				_centerMapPos.getTop(), _centerMapPos.getRight(),
				_centerMapPos.getBottom());
		
		// Completes an ensureMarkerVisible that arrived before layout, then records the fitted
		// view as the center that centerMap returns to.
		if (_bPendingEnsureMarkerVisible)
		{
			_bPendingEnsureMarkerVisible = false;
			LogLib.Instance().insertLog("DO PENDING ensureMarkerVisible", this.getClass().getName());				
			ensureMarkerVisible();
			setCenterFromCurrent();
		}
		
	}

	/**
	 * Paints bottom to top: black background, tiles, trails, the GPS trail and marker (only with
	 * GPS available or overridden), markers and bubbles, buttons and message panel, then the zoom
	 * text.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);

		drawMapGDIplus(canvas);
		drawTrailGDIPlus(canvas);

		if (_isGPSAvailable || _isOverrideGPS)
		{
			drawTrailMyLocation(canvas);
			drawGPSLocation(canvas);
		}

		drawMarkersGDIPlus(canvas);
		drawToolsGDIPlus(canvas);
		drawInfoGDIPlus(canvas);
		super.onDraw(canvas);
	}

	private Drawable _showBubbleBitmap;
	private Drawable _hideBubbleBitmap;
	private Drawable _centerMapBitmap;
	private Drawable _zoomInBitmap;
	private Drawable _zoomOutBitmap;
	

	/**
	 * Forces a redraw when the window becomes visible again; postInvalidate may be called from any
	 * thread.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE)
		{
			postInvalidate();
		}
	}

	private boolean isMarkerIntersectWithOther(int index)
	{
		return false;
	}

	/**
	 * Lays out each marker's picture and bubble in view pixels. The first pass places every
	 * picture with its bottom centre on the projected position; the second sizes and places the
	 * bubbles, and needs all pictures already placed to test against the next marker. Text width
	 * is 220 dp minus the close button and its padding, shrunk to the text's desired width, with
	 * height at least the button's. Example at density 1: layout width 220 - (32 + 4 + 4) = 180; a
	 * 100 px message gives a 100 px bubble whose left edge is 70 px left of the marker, roughly
	 * centring bubble and button on it.
	 */
	private void updateMarkerPosition()
	{
		MapMarker mp = null;
		int mX, mY, mW, mH;
		int bubbleMaxWidth = (int) (220 * this.getResources().getDisplayMetrics().density+0.5f);
		int desireSize;
		GPoint pMarker = GPoint.Empty();
		int markerCount = 0;

		int width = getWidth();
		int height = getHeight();
		
		int showButtonPadLeft = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadRight = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadTop = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadBottom = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonWidth = (int) (32 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonHeight = (int) (32 * this.getResources().getDisplayMetrics().density + 0.5f);
		
		markerCount = _markerList.size();
		for (int counter = 0; counter < markerCount; counter++)
		{
			mp = _markerList.get(counter);
			_gMapServices.fromLatLangToLocal(pMarker, mp.Position);
			// The drawable's minimum size is used as its drawn size; a marker without a Picture
			// throws here.
			mH = mp.Picture.getMinimumHeight();
			mW = mp.Picture.getMinimumWidth();
			mX = pMarker.getX() - (mW / 2);
			mY = pMarker.getY() - mH;
			mp.PictureRect.setX(mX);
			mp.PictureRect.setY(mY);
			mp.PictureRect.setWidth(mW);
			mp.PictureRect.setHeight(mH);
		}

		for (int counter = 0; counter < markerCount; counter++)
		{
			mp = _markerList.get(counter);
			_gMapServices.fromLatLangToLocal(pMarker, mp.Position);
			mH = mp.Picture.getMinimumHeight();
			mW = mp.Picture.getMinimumWidth();
			mX = pMarker.getX() - (mW / 2);
			mY = pMarker.getY() - mH;

			// Measured with _bubbleTextPaint, whose text size is set in drawMarkersGDIPlus and
			// drawToolsGDIPlus, so a call before the first draw measures with the paint's initial
			// settings.
			StaticLayout sl = new StaticLayout(mp.Message, _bubbleTextPaint, bubbleMaxWidth - (showButtonWidth + showButtonPadRight + showButtonPadLeft),
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			int bubbleHeight = sl.getHeight();
			int bubbleWidth = sl.getWidth();

			desireSize = (int) StaticLayout.getDesiredWidth(mp.Message,
					_bubbleTextPaint);
			if (bubbleWidth > desireSize)
			{
				bubbleWidth = desireSize;
			}
			if (bubbleHeight < showButtonHeight)
			{
				bubbleHeight = showButtonHeight;
			}
			mp.MessageRect.setX(pMarker.getX()- ((showButtonWidth + showButtonPadRight + showButtonPadLeft + bubbleWidth) / 2));
			// Placed 10 dp above the picture's top edge.
			mp.MessageRect.setY((int) (mY - bubbleHeight - (10 * this
					.getResources().getDisplayMetrics().density + 0.5f)));
			mp.MessageRect.setWidth(bubbleWidth);
			mp.MessageRect.setHeight(bubbleHeight);
			
			// Move the bubble below the marker when it overlaps a neighbour.
			if (counter > 0)
			{
				// Only the previous marker is checked, against both its bubble and its picture; on
				// overlap the bubble drops to 10 dp below the marker point, which is the picture's
				// bottom.
				MapMarker otherMp = _markerList.get(counter-1);
				if (mp.MessageRect.intersectsWith(otherMp.MessageRect) || mp.MessageRect.intersectsWith(otherMp.PictureRect))
				{
					mp.MessageRect.setY((int) (pMarker.getY() + (10 * this
							.getResources().getDisplayMetrics().density + 0.5f)));					
				}
			}else
			{
				// The first marker has no predecessor, so it is checked against the next marker's
				// picture only.
				if (counter+1 < _markerList.size())
				{
					MapMarker otherMp = _markerList.get(counter+1);
					if (mp.MessageRect.intersectsWith(otherMp.PictureRect))
					{
						mp.MessageRect.setY((int) (pMarker.getY() + (10 * this
								.getResources().getDisplayMetrics().density + 0.5f)));					
					}					
				}
			}

			// The close button sits right of the bubble after the left padding, top-aligned with
			// it.
			mp.ShowButton.setX(mp.MessageRect.getRight() + showButtonPadLeft);
			mp.ShowButton.setY(mp.MessageRect.getTop());
			mp.ShowButton.setHeight(showButtonHeight);
			mp.ShowButton.setWidth(showButtonWidth);
		}
	}

	/**
	 * Shared by marker bubbles and the message panel, which reconfigure them before each use.
	 */
	private final Paint _bubbleFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint _bubbleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Draws every marker's picture and, for markers with text shown, a filled dark grey rounded
	 * frame, a white outline inset from it, the text and the hide button. Layout is recomputed
	 * first so positions follow the latest pan and zoom.
	 */
	private void drawMarkersGDIPlus(Canvas g)
	{
		int showButtonPadLeft = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadRight = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadTop = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonPadBottom = (int) (4 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonWidth = (int) (32 * this.getResources().getDisplayMetrics().density + 0.5f);
		int showButtonHeight = (int) (32 * this.getResources().getDisplayMetrics().density + 0.5f);
		
		_bubbleTextPaint.setTypeface(Typeface.SANS_SERIF);
		_bubbleTextPaint.setTextSize(14 * this.getResources().getDisplayMetrics().density + 0.5f);
		_bubbleTextPaint.setColor(Color.WHITE);
		_bubbleTextPaint.setTextAlign(Paint.Align.LEFT);

		_bubbleFramePaint.setColor(Color.DKGRAY);
		_bubbleFramePaint.setStrokeWidth(2.0f);
		_bubbleFramePaint.setStyle(Paint.Style.FILL);

		MapMarker mp = null;
		int markerCount = 0;

		updateMarkerPosition();

		markerCount = _markerList.size();
		for (int counter = 0; counter < markerCount; counter++)
		{
			mp = _markerList.get(counter);
			
			mp.Picture.setBounds(mp.PictureRect.getLeft(), mp.PictureRect.getTop(), mp.PictureRect.getRight(), mp.PictureRect.getBottom());
			mp.Picture.draw(g);

			if (mp.IsTextShown)
			{
				_bubbleFramePaint.setColor(Color.DKGRAY);
				_bubbleFramePaint.setStrokeWidth(2.0f);
				_bubbleFramePaint.setStyle(Paint.Style.FILL);
				// The filled frame reaches 5 dp left of and above the text and 6 dp right of and
				// below it, with the right edge carried past the close button and its padding so
				// one frame covers both.
				g.drawRoundRect(new RectF(mp.MessageRect.getX() - (5 * this.getResources().getDisplayMetrics().density + 0.5f), mp.MessageRect.getY() - (5 * this
								.getResources().getDisplayMetrics().density + 0.5f),
								mp.MessageRect.getRight()+showButtonPadLeft+mp.ShowButton.getWidth()+showButtonPadRight+ (6 * this.getResources().getDisplayMetrics().density + 0.5f),
								mp.MessageRect.getBottom()
										+ (6 * this.getResources()
												.getDisplayMetrics().density + 0.5f)),
								5 * this.getResources().getDisplayMetrics().density + 0.5f,
								5 * this.getResources().getDisplayMetrics().density + 0.5f,
				_bubbleFramePaint);

				_bubbleFramePaint.setColor(Color.WHITE);
				_bubbleFramePaint.setStrokeWidth(1.0f);
				_bubbleFramePaint.setStyle(Paint.Style.STROKE);

				// The outline uses 3 dp and 4 dp margins, so it sits inside the filled frame.
				g.drawRoundRect(new RectF(mp.MessageRect.getX()
								- (3 * this.getResources().getDisplayMetrics().density + 0.5f),
								mp.MessageRect.getY()
										- (3 * this.getResources()
												.getDisplayMetrics().density + 0.5f),
								mp.MessageRect.getRight()+showButtonPadLeft+mp.ShowButton.getWidth()+showButtonPadRight + (4 * this
										.getResources().getDisplayMetrics().density + 0.5f),
								mp.MessageRect.getBottom()
										+ (4 * this.getResources()
												.getDisplayMetrics().density + 0.5f)),
				3 * this.getResources().getDisplayMetrics().density + 0.5f,
				3 * this.getResources().getDisplayMetrics().density + 0.5f,
				_bubbleFramePaint);

				// Laid out again at MessageRect's width, which updateMarkerPosition already
				// limited to the text's desired width.
				StaticLayout sl = new StaticLayout(mp.Message, _bubbleTextPaint, mp.MessageRect.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

				// save and restore bracket the clip and translate so later drawing is neither
				// clipped nor shifted; the layout draws at the origin, hence the translate.
				g.save();
				g.clipRect(mp.MessageRect.getLeft(),
						mp.MessageRect.getTop(),
						mp.MessageRect.getRight(),
						mp.MessageRect.getBottom());
				g.translate(mp.MessageRect.getX(),
						mp.MessageRect.getY());

				
				sl.draw(g);
				g.restore();

				if (mp.IsTextShown)
				{
					_hideBubbleBitmap.setBounds(mp.ShowButton.getLeft(),
							mp.ShowButton.getTop(),
							mp.ShowButton.getRight(),
							mp.ShowButton.getBottom());
					_hideBubbleBitmap.draw(g);
				} else
				{
					_showBubbleBitmap.setBounds(mp.ShowButton.getLeft(),
							mp.ShowButton.getTop(),
							mp.ShowButton.getRight(),
							mp.ShowButton.getBottom());
					_showBubbleBitmap.draw(g);
				}
			}
		}
	}

	/**
	 * Created on first use and kept for later draws.
	 */
	private Paint _strokeMessageTrail = null;

	/**
	 * Reprojects each trail before drawing so lines follow the current pan and zoom; null entries
	 * are skipped.
	 */
	private void drawTrailGDIPlus(Canvas g)
	{
		if (_strokeMessageTrail == null)
		{
			_strokeMessageTrail = new Paint();
			_strokeMessageTrail.setFlags(Paint.ANTI_ALIAS_FLAG);
			_strokeMessageTrail.setStyle(Paint.Style.FILL);
			_strokeMessageTrail.setStrokeWidth(2.0f);
			_strokeMessageTrail.setColor(Color.rgb(84, 136, 223));
		}

		// Only the last _maxTrail trails are drawn.
		int trailCounter = 0;
		for (Trail trail : _trails)
		{
			// Example with 8 trails and a limit of 5: counters 0 to 2 give 8, 7 and 6, above 5,
			// and are skipped; counters 3 to 7 give 5 down to 1 and are drawn.
			if (_maxTrail >= (_trails.size() - trailCounter))
			{
				if (trail != null)
				{
					trail.updateTrailLocalPosition(_gMapServices);
					g.drawLine(trail.getStartX(), trail.getStartY(), trail
							.getEndX(), trail.getEndY(), _strokeMessageTrail);
				}
			}
			trailCounter++;
		}
	}

	private Paint _locationStrokePaint = null;
	private Paint _locationStrokTrail = null;
	private Paint _locationStrokeBorder = null;

	/**
	 * Draws the red my-location line only when both endpoints exist, then reports its length in
	 * the current unit to the info listener on every such draw.
	 */
	private void drawTrailMyLocation(Canvas g)
	{
		if (_myLocationTrail.getStartPoint() != null
				&& _myLocationTrail.getEndPoint() != null)
		{
			if (_locationStrokTrail == null)
			{
				_locationStrokTrail = new Paint();
				_locationStrokTrail.setStrokeWidth(3.0f);
				_locationStrokTrail.setColor(Color.RED);
				_locationStrokTrail.setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			if (_locationStrokePaint == null)
			{
				_locationStrokePaint = new Paint();
				_locationStrokePaint.setStrokeWidth(8.0f);
				_locationStrokePaint.setTextSize(10 * this.getResources().getDisplayMetrics().density + 0.5f);
				_locationStrokePaint.setColor(Color.rgb(0, 0, 128));
				_locationStrokePaint.setTypeface(Typeface.SANS_SERIF);
				_locationStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			if (_locationStrokeBorder == null)
			{
				_locationStrokeBorder = new Paint();
				_locationStrokeBorder.setStrokeWidth(3.0f);
				_locationStrokeBorder.setTextSize(10 * this.getResources().getDisplayMetrics().density + 0.5f);
				_locationStrokeBorder.setColor(Color.WHITE);
				_locationStrokeBorder.setStyle(Paint.Style.STROKE);
				_locationStrokeBorder.setTypeface(Typeface.SANS_SERIF);
				_locationStrokeBorder.setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			// Reprojected on each draw because the start point object changes in place with each
			// fix.
			_myLocationTrail.updateTrailLocalPosition(_gMapServices);

			g.drawLine(_myLocationTrail.getStartX(),
					_myLocationTrail.getStartY(), _myLocationTrail.getEndX(),
					_myLocationTrail.getEndY(), _locationStrokTrail);

			if (_gmapInfoListener != null)
			{
				_gmapInfoListener.OnGmapDistanceToVehicleUpdated(_myLocationTrail.calculateHaversineDistance(_currentUnit), _currentUnit);
			}
		}
	}

	private TextPaint _infoTextPaint = null;
	private Paint _strokePaint = null;

	/**
	 * Draws the zoom level near the bottom-left, 10 dp in, with the baseline one text size above
	 * the bottom edge.
	 */
	private void drawInfoGDIPlus(Canvas g)
	{
		int height = getHeight();
		String zoomValue = "";

		if (_infoTextPaint == null)
		{
			_infoTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			_infoTextPaint.setTypeface(Typeface.SANS_SERIF);
			_infoTextPaint.setTextSize(14 * this.getResources().getDisplayMetrics().density + 0.5f);
			_infoTextPaint.setColor(Color.rgb(0, 0, 128));
			_infoTextPaint.setTextAlign(Paint.Align.LEFT);
		}

		if (_strokePaint == null)
		{
			_strokePaint = new Paint();
			_strokePaint.setARGB(255, 255, 255, 255);
			_strokePaint.setTextAlign(Paint.Align.LEFT);
			_strokePaint.setTextSize(14 * this.getResources().getDisplayMetrics().density + 0.5f);
			_strokePaint.setTypeface(Typeface.SANS_SERIF);
			_strokePaint.setStyle(Paint.Style.STROKE);
			_strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			_strokePaint.setStrokeWidth(4);
		}

		// Outlined text: white stroke first, then the fill on top.
		zoomValue = "Zoom: " + String.valueOf(_gMapServices.getZoom());
		g.drawText(zoomValue, 10 * this.getResources().getDisplayMetrics().density + 0.5f,
				height - _strokePaint.getTextSize(), _strokePaint);

		g.drawText(zoomValue, 10 * this.getResources().getDisplayMetrics().density + 0.5f,
				height - _infoTextPaint.getTextSize(), _infoTextPaint);
	}

	/**
	 * The button drawables use bounds set in onSizeChanged. The message panel, when a message
	 * exists and is enabled, is drawn expanded or as the collapsed show icon; either way
	 * _screenMessageRect becomes the drawn area, which a tap in onTouchEvent toggles.
	 */
	private void drawToolsGDIPlus(Canvas g)
	{
		g.save();
		{
			_zoomOutBitmap.draw(g);
		}
		g.restore();

		g.save();
		{
			_zoomInBitmap.draw(g);
		}
		g.restore();

		g.save();
		{
			_centerMapBitmap.draw(g);
		}
		g.restore();

		if (_screenMessage.length() > 0 && _isMessageScreenVisible)
		{
			if (_isScreenMessageShown)
			{
				_bubbleTextPaint.setTypeface(Typeface.SANS_SERIF);
				_bubbleTextPaint.setTextSize(14 * this.getResources().getDisplayMetrics().density + 0.5f);
				_bubbleTextPaint.setColor(Color.WHITE);
				_bubbleTextPaint.setTextAlign(Paint.Align.LEFT);

				_bubbleFramePaint.setColor(Color.DKGRAY);
				_bubbleFramePaint.setStrokeWidth(2.0f);
				_bubbleFramePaint.setStyle(Paint.Style.FILL);

				_bubbleFramePaint.setColor(Color.DKGRAY);
				_bubbleFramePaint.setStrokeWidth(2.0f);
				_bubbleFramePaint.setStyle(Paint.Style.FILL);

				int desireTextWidth = 0;
				int screenMessageX = (int) (8 * this.getResources().getDisplayMetrics().density + 0.5f);
				int screenMessageY = (int) (8 * this.getResources().getDisplayMetrics().density + 0.5f);
				int screenMessageWidth = 0;
				int screenMessageHeight = 0;
				// Text may use the view width minus 16 dp; the panel then shrinks to the text's
				// desired width when that is smaller.
				int screenMessageMaxWidth = (int) (getWidth() - (16 * this.getResources().getDisplayMetrics().density + 0.5f));
				StaticLayout sl = new StaticLayout(_screenMessage, _bubbleTextPaint, screenMessageMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
				desireTextWidth = (int) StaticLayout.getDesiredWidth(_screenMessage, _bubbleTextPaint);

				screenMessageWidth = sl.getWidth();
				screenMessageHeight = sl.getHeight();
				if (desireTextWidth < screenMessageWidth)
				{
					screenMessageWidth = desireTextWidth;
				}

				// The filled panel runs from 3 dp to 5 dp beyond the text area; the outline below
				// runs from 5 dp to 3 dp beyond it, nested inside.
				g.drawRoundRect(new RectF(3 * this.getResources().getDisplayMetrics().density + 0.5f, 3 * this
						.getResources().getDisplayMetrics().density + 0.5f,
						screenMessageX
								+ screenMessageWidth
								+ (5 * this.getResources().getDisplayMetrics().density + 0.5f),
						screenMessageY
								+ screenMessageHeight
								+ (5 * this.getResources().getDisplayMetrics().density + 0.5f)),
						3 * this.getResources().getDisplayMetrics().density + 0.5f,
						3 * this.getResources().getDisplayMetrics().density + 0.5f,
						_bubbleFramePaint);

				_bubbleFramePaint.setColor(Color.WHITE);
				_bubbleFramePaint.setStrokeWidth(1.0f);
				_bubbleFramePaint.setStyle(Paint.Style.STROKE);

				g.drawRoundRect(new RectF(5 * this.getResources().getDisplayMetrics().density + 0.5f, 5 * this
						.getResources().getDisplayMetrics().density + 0.5f,
				screenMessageX + screenMessageWidth
						+ (3 * this.getResources().getDisplayMetrics().density + 0.5f),
				screenMessageY + screenMessageHeight
						+ (3 * this.getResources().getDisplayMetrics().density + 0.5f)),
				3 * this.getResources().getDisplayMetrics().density + 0.5f,
				3 * this.getResources().getDisplayMetrics().density + 0.5f,
				_bubbleFramePaint);


				_screenMessageRect.setX(screenMessageX);
				_screenMessageRect.setY(screenMessageY);
				_screenMessageRect.setWidth(screenMessageWidth);
				_screenMessageRect.setHeight(screenMessageHeight);

				// Clip and translate, undone by restore, draw the layout at the panel's text
				// origin and cut off anything past its width and height.
				g.save();
				g.clipRect(screenMessageX, screenMessageY
						, (screenMessageX + screenMessageWidth)
						, (screenMessageY + screenMessageHeight)
				);
				
				g.translate(screenMessageX, screenMessageY);

				sl.draw(g);
				g.restore();
			} else
			{
				// Collapsed: the show icon at 3 dp from the corner, at its intrinsic size, doubles
				// as the tap target that expands the panel.
				_screenMessageRect.setX((int) (3 * this.getResources().getDisplayMetrics().density + 0.5f));
				_screenMessageRect.setY((int) (3 * this.getResources().getDisplayMetrics().density + 0.5f));
				_screenMessageRect.setWidth(_showBubbleBitmap.getIntrinsicWidth());
				_screenMessageRect.setHeight(_showBubbleBitmap.getIntrinsicHeight());
				_showBubbleBitmap.setBounds(_screenMessageRect.getLeft(),
						_screenMessageRect.getTop(),
						_screenMessageRect.getRight(),
						_screenMessageRect.getBottom());
				_showBubbleBitmap.draw(g);
			}
		}
	}

	/**
	 * Draws the GPS marker centred on the projected fix, choosing the unavailable icon when the
	 * fix is old and GPS is not overridden. The drawable is fetched from resources on each draw,
	 * and half its minimum size on each side gives the bounds.
	 */
	private void drawGPSLocation(Canvas g)
	{
		GPoint location = GPoint.Empty();
		float f = 20 * this.getResources().getDisplayMetrics().density * 0.5f;
		_gMapServices.fromLatLangToLocal(location, _gpsLocation);

		Drawable myLocResource;
		if (_isGpsOldLocation && !_isOverrideGPS)
		{
			myLocResource = getResources().getDrawable(R.drawable.marker_gps_unavailable);
		}else
		{
			myLocResource = getResources().getDrawable(R.drawable.marker_gps_available);
		}
		Rect bounds = new Rect();
		bounds.set(location.getX() - myLocResource.getMinimumWidth() / 2,
				    location.getY() - myLocResource.getMinimumHeight() / 2,
				    location.getX() + myLocResource.getMinimumWidth() / 2,
				    location.getY() + myLocResource.getMinimumHeight() / 2);

		myLocResource.setBounds(bounds);
		myLocResource.draw(g);
	}

	/**
	 * Draws the tiles listed by the last OnTileLoadStart. The tile matrix lock is taken before the
	 * drawing-list lock, and each tile's own lock while its overlays are read. A tile's pixel
	 * rectangle is its index times the tile size plus the render offset: tile (3, 2) at 256 px
	 * with offset (-100, -50) lands at (668, 462). Tiles outside the current region are skipped;
	 * each overlay image with data is scaled to the tile size and drawn in overlay order, so later
	 * overlays cover earlier ones.
	 */
	private void drawMapGDIplus(Canvas g)
	{
		// For MapType.NONE nothing is drawn over the black background.
		if (_gMapServices.getMapType().getNumericValue() != MapType.NONE)
		{
			synchronized (_gMapServices.getTileMatrix().SYNC_OBJECT)
			{
				synchronized (_tileDrawingList.SYNC_OBJECT)
				{
					int dSize = _tileDrawingList.size();
					GPoint tilePoint = GPoint.Empty();
					GRect tileRect = GRect.Empty();
					GRect tileRectBearing = GRect.Empty();
					GPoint renderOffset = GPoint.Empty();
					GRect currentRegion = GRect.Empty();
					
					for (int i = 0; i < dSize; i++)
					{
						tilePoint.assignFrom(_tileDrawingList.get(i));
						_gMapServices.getTileRect(tileRect);
						_gMapServices.getRenderOffset(renderOffset);
						tileRect.setX(tilePoint.getX() * tileRect.getWidth());
						tileRect.setY(tilePoint.getY() * tileRect.getHeight());
						tileRect.offset(renderOffset);
						_gMapServices.getCurrentRegion(currentRegion);

						if (currentRegion.intersectsWith(tileRect))
						{
							boolean found = false;

							// Looked up at the current zoom, while this method already holds the
							// matrix lock.
							Tile tile = _gMapServices
									.getTileMatrix()
									.getTileWithNoLock(_gMapServices.getZoom(),
											tilePoint);
							if (tile != null)
							{
								synchronized (tile.SYNC_OBJECT)
								{
									for (int oCounter = 0; oCounter < tile
											.getOverlay().size(); oCounter++)
									{
										PngImage img = (PngImage) tile
												.getOverlay().get(oCounter);
										if (img != null)
										{
											if (img.getImageData() != null)
											{
												if (!found)
												{
													found = true;
												}
												_gMapServices
														.getTileRectBearing(tileRectBearing);
												
												Bitmap scaledImage = Bitmap.createScaledBitmap(img.getImageData(), tileRect.getWidth(), tileRect.getHeight(), false);
												g.drawBitmap(scaledImage, tileRect.getX(), tileRect.getY(), null);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	public boolean IsGPSActivated()
	{
        return _isGPSAvailable;
	}
	
	/**
	 * Returns the live object, which later fixes overwrite in place.
	 */
	public PointLatLng GetGPSLocation()
	{
		return _gpsLocation;
	}
	
	private int _gpsStatus;

	/**
	 * Takes the fix into _currentLocation only if isBetterLocation prefers it, but any callback
	 * marks GPS available, clears the stale flag and restarts the stale count. The displayed point
	 * is the best fix, while the GPS listener receives the raw callback location. If no end point
	 * was chosen for the my-location trail, the last trail's end is used.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (isBetterLocation(location, _currentLocation))
		{
			_currentLocation = location;
		}
		if (!_isGPSAvailable)
		{
			_isGPSAvailable = true;
		}
		_isGpsOldLocation = false;
		_oldLocationTimeout = 0;
		_gpsLocation.setLat(_currentLocation.getLatitude());
		_gpsLocation.setLng(_currentLocation.getLongitude());
		// Stores the same object each time, so the trail's start also follows later in-place
		// updates.
		_myLocationTrail.setStartPoint(_gpsLocation);
		// If _myLocationTrail.getEndPoint() is null set it to the last point
		// from the path.
		if (_myLocationTrail.getEndPoint() == null)
		{
			Trail trail = getLastTrail();
			if (trail != null)
			{
				_myLocationTrail.setEndPoint(trail.getEndPoint());
			}
		}
		if (_gmapGpsListener != null)
		{
			_gmapGpsListener.OnGmapGpsUpdated(location);
		}
		invalidate();
	}

	/**
	 * Only clears the availability flag; the stale count and the listener are left alone.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
		System.out.println("GPS: onProviderDisabled");
		_isGPSAvailable = false;
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		System.out.println("GPS: onProviderEnabled");
		_isGPSAvailable = true;
	}

	/**
	 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE hide the GPS layer by clearing availability; only
	 * OUT_OF_SERVICE also resets the stale count and notifies the listener. AVAILABLE shows the
	 * last known GPS fix at once, first registering for GPS-only updates if no manager exists. The
	 * status is stored in every case.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		switch (status)
		{
		case LocationProvider.OUT_OF_SERVICE:
			System.out.println("GPS: LocationProvider.OUT_OF_SERVICE");
			_isGPSAvailable = false;
			_oldLocationTimeout = 0;
			if (_gmapGpsListener != null)
			{
				_gmapGpsListener.OnGmapGpsUnavailable();
			}
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			System.out.println("GPS: LocationProvider.TEMPORARILY_UNAVAILABLE");
			_isGPSAvailable = false;
			break;
		case LocationProvider.AVAILABLE:
			System.out.println("GPS: LocationProvider.AVAILABLE");
			try
			{
				if (_locationManager == null)
				{
					_locationManager = (LocationManager) _context
							.getSystemService(Context.LOCATION_SERVICE);
					_locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 10, this);
				}
				// getLastKnownLocation can return null when no fix is cached; the resulting
				// NullPointerException is caught and logged, leaving the flags unchanged.
				Location location = _locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				_gpsLocation.setLat(location.getLatitude());
				_gpsLocation.setLng(location.getLongitude());
				_myLocationTrail.setStartPoint(_gpsLocation);
				// If _myLocationTrail.getEndPoint() is null set it to the last
				// point from the path.
				if (_myLocationTrail.getEndPoint() == null)
				{
					Trail trail = getLastTrail();
					if (trail != null)
					{
						_myLocationTrail.setEndPoint(trail.getEndPoint());
					}
				}
				if (_gmapGpsListener != null)
				{
					_gmapGpsListener.OnGmapGpsEnabled();
				}
				
				_isGPSAvailable = true;
				_isGpsOldLocation = false;
				_oldLocationTimeout = 0;
				invalidate();
			} catch (NullPointerException ex)
			{
				LogLib.Instance().insertLog(ex);
			}
			break;
		}
		_gpsStatus = status;
	}

	@Override
	public void OnCurrentPositionChanged(PointLatLng point)
	{
	}

	/**
	 * postInvalidate works from any thread, unlike invalidate.
	 */
	@Override
	public void OnNeedInvalidation()
	{
		postInvalidate();
	}

	/**
	 * Download progress counters from the latest tile callbacks.
	 */
	private int _currDownloaded = 0;
	private int _numOfDownload = 0;

	/**
	 * Tile indices to draw, replaced as a whole by OnTileLoadStart and read by drawMapGDIplus,
	 * both under its SYNC_OBJECT.
	 */
	private GPointList _tileDrawingList = new GPointList();

	/**
	 * Copies each point into the view's own list under its lock, so drawing is unaffected by later
	 * changes to tileList; then redraws and forwards the event to the outer listener.
	 */
	@Override
	public void OnTileLoadStart(int numOfDownload, GPointList tileList)
	{
		synchronized (_tileDrawingList.SYNC_OBJECT)
		{
			_tileDrawingList.clear();
			for (int counter = 0; counter < tileList.size(); counter++)
			{
				GPoint p = tileList.get(counter);
				_tileDrawingList.add(new GPoint(p.getX(), p.getY()));
			}
			_numOfDownload = numOfDownload;
		}
		postInvalidate();
		if (_eventListener != null)
		{
			_eventListener.OnTileLoadStart(numOfDownload, tileList);
		}
	}

	/**
	 * Stores the progress counters, redraws the whole view and forwards the event to the outer
	 * listener.
	 */
	@Override
	public void OnTileLoadComplete(int currDownloaded, int numOfDownload,
			GPoint point, int zoom)
	{
		_currDownloaded = currDownloaded;
		_numOfDownload = numOfDownload;

		GPoint tilePoint = GPoint.Empty();
		GRect tileRect = GRect.Empty();
		GPoint renderOffset = GPoint.Empty();
		GRect currentRegion = GRect.Empty();
		
		tilePoint.assignFrom(point);
		_gMapServices.getTileRect(tileRect);
		_gMapServices.getRenderOffset(renderOffset);
		tileRect.setX(tilePoint.getX() * tileRect.getWidth());
		tileRect.setY(tilePoint.getY() * tileRect.getHeight());
		tileRect.offset(renderOffset);
		_gMapServices.getCurrentRegion(currentRegion);
		
		postInvalidate();
		if (_eventListener != null)
		{
			_eventListener.OnTileLoadComplete(currDownloaded, numOfDownload,
					point, zoom);
		}
	}

	@Override
	public void OnMapDrag()
	{
		if (_eventListener != null)
		{
			_eventListener.OnMapDrag();
		}
	}

	@Override
	public void OnMapZoomChanged()
	{
		if (_eventListener != null)
		{
			_eventListener.OnMapZoomChanged();
		}
	}

	/**
	 * Forwards the type read back from the services rather than the argument.
	 */
	@Override
	public void OnMapTypeChanged(MapType type)
	{
		if (_eventListener != null)
		{
			_eventListener.OnMapTypeChanged(getMapType());
		}
	}
}
