package com.dalsalix.map.core;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dalsalix.collection.ThreadList;
import com.dalsalix.map.accessmode.AccessModeCacheOnly;
import com.dalsalix.map.accessmode.AccessModeServerAndCache;
import com.dalsalix.map.collection.GPointList;
import com.dalsalix.map.collection.LoadTaskList;
import com.dalsalix.map.collection.TileTable;
import com.dalsalix.map.collection.TileTableList;
import com.dalsalix.map.maptype.MapTypeGoogleLabels;
import com.dalsalix.map.maptype.MapTypeGoogleSatellite;
import com.dalsalix.map.maptype.MapTypeNone;
import com.dalsalix.map.projection.MercatorProjection;
import com.dalsalix.map.type.AccessMode;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.GRect;
import com.dalsalix.map.type.GSize;
import com.dalsalix.map.type.LoadTileInfo;
import com.dalsalix.map.type.MapType;
import com.dalsalix.map.type.PngImage;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.map.type.Projection;
import com.dalsalix.map.type.RectLatLng;
import com.dalsalix.map.type.Tile;
import com.dalsalix.util.LogLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The map state behind GMapCanvas: map type, zoom, current position (the lat/lng at the centre of
 * the map) and map size. Local pixels are global pixels of the projection plus the render offset.
 * Visible tiles are loaded by background threads, from the MapCacheHelper cache or from the tile
 * server, and reported through MapListener.
 */
public class GMapServices
{
	private static final int MIN_ZOOM = 0;
	private static final int MAX_ZOOM = 17;
	private static final int LOADER_COUNT = 2;
	private static final int HTTP_TIMEOUT = 15000;
	/**
	 * One tile address a layer, indexed by the layer's numeric map type; %1$d is x, %2$d y and
	 * %3$d the zoom. Hybrid has none: it is drawn from its satellite and labels layers.
	 */
	private static final String[] TILE_URLS = {
		null,
		"http://mt0.google.com/vt/lyrs=m&x=%1$d&y=%2$d&z=%3$d",
		"http://mt0.google.com/vt/lyrs=s&x=%1$d&y=%2$d&z=%3$d",
		"http://mt0.google.com/vt/lyrs=h&x=%1$d&y=%2$d&z=%3$d",
		"http://mt0.google.com/vt/lyrs=p&x=%1$d&y=%2$d&z=%3$d",
		null,
		"http://tile.openstreetmap.org/%3$d/%1$d/%2$d.png"
	};

	private final Context _context;
	private final Projection _projection;
	private final GSize _tileSize = GSize.Empty();
	private MapListener _eventListener = null;
	private volatile MapType _mapType = MapTypeNone.VALUE;
	private final AccessMode _accessMode = AccessModeServerAndCache.VALUE;
	private volatile int _zoom = MIN_ZOOM;
	private final PointLatLng _currentPosition = PointLatLng.Zero();
	private final GSize _mapSize = GSize.Empty();
	private final GPoint _renderOffset = GPoint.Empty();
	private boolean _virtualSizeEnabled = false;
	private boolean _isDragging = false;
	private final GPoint _dragStart = GPoint.Empty();
	private final GPoint _dragOffset = GPoint.Empty();
	/**
	 * Replaced, never changed, once published, so the loader threads may read it without a lock.
	 */
	private volatile GPointList _visibleTiles = new GPointList();
	private int _visibleZoom = -1;
	/**
	 * One TileTable a zoom level, from MIN_ZOOM to MAX_ZOOM.
	 */
	private final TileTableList _tileMatrix = new TileTableList();
	private final LoadTaskList _loadTaskList = new LoadTaskList();
	private final ThreadList _threadList = new ThreadList();
	private int _downloaded = 0;

	//**
	// constructor
	//**
	public GMapServices(Context context)
	{
		_context = context;
		_projection = new MercatorProjection(context);
		_projection.getTileSize(_tileSize);
		for (int counter = MIN_ZOOM; counter <= MAX_ZOOM; counter++)
		{
			_tileMatrix.add(new TileTable(16));
		}
		// The display's size until the map view reports its own.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		_mapSize.setWidth(metrics.widthPixels);
		_mapSize.setHeight(metrics.heightPixels);
		updateRenderOffset();
	}

	public void setEventListener(MapListener listener)
	{
		_eventListener = listener;
	}

	/**
	 * Starts the loader threads once and queues the visible tiles again.
	 */
	public void startServices(Context context)
	{
		synchronized (_threadList.SYNC_OBJECT)
		{
			while (_threadList.size() < LOADER_COUNT)
			{
				Thread loader = new Thread(new Runnable()
				{
					public void run()
					{
						loadTiles();
					}
				});
				_threadList.add(loader);
				loader.start();
			}
		}
		updateVisibleTiles(true, false);
	}

	/**
	 * The loader threads end after the tile they are on; queued tiles wait for the next start.
	 */
	public void stopServices()
	{
		synchronized (_threadList.SYNC_OBJECT)
		{
			_threadList.clear();
		}
		synchronized (_loadTaskList.SYNC_OBJECT)
		{
			_loadTaskList.SYNC_OBJECT.notifyAll();
		}
	}

	/**
	 * Loads the visible tiles again from the tile server.
	 */
	public void reloadMap()
	{
		clearTileMatrix();
		updateVisibleTiles(true, true);
	}

	//**
	// MapType property
	//**
	public void setMapType(MapType value)
	{
		if (!_mapType.equals(value))
		{
			_mapType = value;
			clearTileMatrix();
			updateVisibleTiles(true, false);
			if (_eventListener != null)
			{
				_eventListener.OnMapTypeChanged(value);
			}
		}
	}

	public MapType getMapType()
	{
		return _mapType;
	}

	//**
	// VirtualSizeEnabled property: while set, GMapCanvas keeps the map size when the view resizes
	//**
	public void setVirtualSizeEnabled(boolean value)
	{
		_virtualSizeEnabled = value;
	}

	public boolean getVirtualSizeEnabled()
	{
		return _virtualSizeEnabled;
	}

	//**
	// CurrentPosition property
	//**
	public void setCurrentPosition(PointLatLng value)
	{
		_currentPosition.assignFrom(value);
		updateRenderOffset();
		updateVisibleTiles(false, false);
		if (_eventListener != null)
		{
			_eventListener.OnCurrentPositionChanged(new PointLatLng(_currentPosition.getLat(), _currentPosition.getLng()));
		}
	}

	public void getCurrentPosition(PointLatLng retValue)
	{
		retValue.assignFrom(_currentPosition);
	}

	//**
	// Zoom property, kept in MIN_ZOOM..MAX_ZOOM
	//**
	public void setZoom(int value)
	{
		value = Math.min(Math.max(value, MIN_ZOOM), MAX_ZOOM);
		if (value != _zoom)
		{
			_zoom = value;
			updateRenderOffset();
			updateVisibleTiles(false, false);
			if (_eventListener != null)
			{
				_eventListener.OnMapZoomChanged();
			}
		}
	}

	public int getZoom()
	{
		return _zoom;
	}

	public void updateMapSize(int width, int height)
	{
		_mapSize.setWidth(width);
		_mapSize.setHeight(height);
		updateRenderOffset();
		updateVisibleTiles(false, false);
	}

	//**
	// Conversion between local pixels and lat/lng
	//**
	public void fromLatLangToLocal(GPoint retValue, PointLatLng p)
	{
		_projection.fromLatLngToPixel(retValue, p.getLat(), p.getLng(), _zoom);
		retValue.offset(_renderOffset);
	}

	public void fromLocalToLatLng(PointLatLng retValue, int x, int y)
	{
		_projection.fromPixelToLatLng(retValue, x - _renderOffset.getX(), y - _renderOffset.getY(), _zoom);
	}

	/**
	 * Takes the deepest zoom at which the rectangle fits the map size and centres it. False while
	 * the map has no size.
	 */
	public boolean setZoomToFitRect(RectLatLng rect)
	{
		boolean retVal = false;
		if (_mapSize.getWidth() > 0 && _mapSize.getHeight() > 0)
		{
			GPoint topLeft = GPoint.Empty();
			GPoint bottomRight = GPoint.Empty();
			int zoom = MIN_ZOOM;
			for (int counter = MIN_ZOOM; counter <= MAX_ZOOM; counter++)
			{
				_projection.fromLatLngToPixel(topLeft, rect.getTop(), rect.getLeft(), counter);
				_projection.fromLatLngToPixel(bottomRight, rect.getBottom(), rect.getRight(), counter);
				if (bottomRight.getX() - topLeft.getX() > _mapSize.getWidth()
						|| bottomRight.getY() - topLeft.getY() > _mapSize.getHeight())
				{
					break;
				}
				zoom = counter;
			}
			_projection.fromLatLngToPixel(topLeft, rect.getTop(), rect.getLeft(), zoom);
			_projection.fromLatLngToPixel(bottomRight, rect.getBottom(), rect.getRight(), zoom);
			PointLatLng center = PointLatLng.Zero();
			_projection.fromPixelToLatLng(center, (topLeft.getX() + bottomRight.getX()) / 2,
					(topLeft.getY() + bottomRight.getY()) / 2, zoom);
			setZoom(zoom);
			setCurrentPosition(center);
			retVal = true;
		}
		return retVal;
	}

	//**
	// Drag: the map moves with the point; the current position follows the map centre
	//**
	public void beginDrag(GPoint p)
	{
		_dragStart.assignFrom(p);
		_dragOffset.assignFrom(_renderOffset);
		_isDragging = true;
	}

	public void drag(GPoint p)
	{
		_renderOffset.setX(_dragOffset.getX() + p.getX() - _dragStart.getX());
		_renderOffset.setY(_dragOffset.getY() + p.getY() - _dragStart.getY());
		fromLocalToLatLng(_currentPosition, _mapSize.getWidth() / 2, _mapSize.getHeight() / 2);
		updateVisibleTiles(false, false);
		if (_eventListener != null)
		{
			_eventListener.OnMapDrag();
		}
	}

	public void endDrag()
	{
		_isDragging = false;
	}

	public boolean isDragging()
	{
		return _isDragging;
	}

	//**
	// Drawing geometry, in local pixels
	//**
	public void getTileRect(GRect retValue)
	{
		retValue.assignFrom(new GRect(0, 0, _tileSize.getWidth(), _tileSize.getHeight()));
	}

	public void getTileRectBearing(GRect retValue)
	{
		getTileRect(retValue);
	}

	public void getRenderOffset(GPoint retValue)
	{
		retValue.assignFrom(_renderOffset);
	}

	public void getCurrentRegion(GRect retValue)
	{
		retValue.assignFrom(new GRect(0, 0, _mapSize.getWidth(), _mapSize.getHeight()));
	}

	/**
	 * The tiles; drawing and loading lock its SYNC_OBJECT.
	 */
	public TileTableList getTileMatrix()
	{
		return _tileMatrix;
	}

	//***********************************************
	//	Inplementation detail
	//***********************************************

	/**
	 * Puts the current position at the centre of the map.
	 */
	private void updateRenderOffset()
	{
		GPoint center = GPoint.Empty();
		_projection.fromLatLngToPixel(center, _currentPosition.getLat(), _currentPosition.getLng(), _zoom);
		_renderOffset.setX(_mapSize.getWidth() / 2 - center.getX());
		_renderOffset.setY(_mapSize.getHeight() / 2 - center.getY());
	}

	/**
	 * The layers a map type is drawn from, bottom first.
	 */
	private static MapType[] getLayers(MapType mapType)
	{
		MapType[] retVal;
		switch (mapType.getNumericValue())
		{
		case MapType.NONE:
			retVal = new MapType[0];
			break;
		case MapType.GOOGLE_HYBRID:
			retVal = new MapType[] { MapTypeGoogleSatellite.VALUE, MapTypeGoogleLabels.VALUE };
			break;
		default:
			retVal = new MapType[] { mapType };
			break;
		}
		return retVal;
	}

	private void clearTileMatrix()
	{
		synchronized (_tileMatrix.SYNC_OBJECT)
		{
			for (int counter = 0; counter < _tileMatrix.size(); counter++)
			{
				_tileMatrix.get(counter).clear();
			}
		}
	}

	/**
	 * Works out the tiles the map shows. When they changed, or when forced, drops the tiles
	 * outside them, queues the missing ones and reports them with OnTileLoadStart. A reload takes
	 * every tile from the server.
	 */
	private void updateVisibleTiles(boolean force, boolean reload)
	{
		int zoom = _zoom;
		GSize min = GSize.Empty();
		GSize max = GSize.Empty();
		_projection.getTileMatrixMinXY(min, zoom);
		_projection.getTileMatrixMaxXY(max, zoom);
		int left = Math.max(min.getWidth(), (int) Math.floor(-_renderOffset.getX() / (double) _tileSize.getWidth()));
		int top = Math.max(min.getHeight(), (int) Math.floor(-_renderOffset.getY() / (double) _tileSize.getHeight()));
		int right = Math.min(max.getWidth(), (int) Math.floor((_mapSize.getWidth() - 1 - _renderOffset.getX()) / (double) _tileSize.getWidth()));
		int bottom = Math.min(max.getHeight(), (int) Math.floor((_mapSize.getHeight() - 1 - _renderOffset.getY()) / (double) _tileSize.getHeight()));
		GPointList visibleTiles = new GPointList();
		for (int y = top; y <= bottom && !_mapSize.isEmpty(); y++)
		{
			for (int x = left; x <= right; x++)
			{
				visibleTiles.add(new GPoint(x, y));
			}
		}

		boolean changed = zoom != _visibleZoom || visibleTiles.size() != _visibleTiles.size();
		for (int counter = 0; !changed && counter < visibleTiles.size(); counter++)
		{
			changed = !_visibleTiles.contains(visibleTiles.get(counter));
		}
		if (!changed && !force)
		{
			return;
		}
		_visibleTiles = visibleTiles;
		_visibleZoom = zoom;

		TileTable table = _tileMatrix.get(zoom);
		synchronized (_tileMatrix.SYNC_OBJECT)
		{
			for (int counter = 0; counter < _tileMatrix.size(); counter++)
			{
				if (counter != zoom)
				{
					_tileMatrix.get(counter).clear();
				}
			}
			GPointList hidden = new GPointList();
			Enumeration keys = table.keys();
			while (keys.hasMoreElements())
			{
				GPoint key = (GPoint) keys.nextElement();
				if (!visibleTiles.contains(key))
				{
					hidden.add(key);
				}
			}
			for (int counter = 0; counter < hidden.size(); counter++)
			{
				table.remove(hidden.get(counter));
			}
		}

		MapType[] layers = getLayers(_mapType);
		LoadTaskList tasks = new LoadTaskList();
		for (int counter = 0; counter < visibleTiles.size() && layers.length > 0; counter++)
		{
			GPoint pos = visibleTiles.get(counter);
			if (!table.containsKey(pos))
			{
				boolean download = reload;
				for (int layer = 0; !download && layer < layers.length; layer++)
				{
					download = !MapCacheHelper.Instance().checkCache(layers[layer], pos, zoom);
				}
				tasks.enqueue(new LoadTileInfo(pos, zoom, false, download && !_accessMode.equals(AccessModeCacheOnly.VALUE)));
			}
		}
		int numOfDownload;
		synchronized (_loadTaskList.SYNC_OBJECT)
		{
			_loadTaskList.clear();
			for (int counter = 0; counter < tasks.size(); counter++)
			{
				_loadTaskList.enqueue(tasks.get(counter));
			}
			_downloaded = 0;
			numOfDownload = _loadTaskList.getNumberToDownload();
			_loadTaskList.SYNC_OBJECT.notifyAll();
		}
		if (_eventListener != null)
		{
			_eventListener.OnTileLoadStart(numOfDownload, visibleTiles);
		}
	}

	private boolean isLoader()
	{
		synchronized (_threadList.SYNC_OBJECT)
		{
			return _threadList.contains(Thread.currentThread());
		}
	}

	/**
	 * Loader thread: takes queued tiles until stopServices drops the thread.
	 */
	private void loadTiles()
	{
		while (true)
		{
			LoadTileInfo info = null;
			synchronized (_loadTaskList.SYNC_OBJECT)
			{
				while (info == null)
				{
					if (!isLoader())
					{
						return;
					}
					info = _loadTaskList.dequeue();
					if (info == null)
					{
						try
						{
							_loadTaskList.SYNC_OBJECT.wait();
						}
						catch (InterruptedException ex)
						{
							return;
						}
					}
				}
			}
			loadTile(info);
		}
	}

	/**
	 * Builds the tile from its layers, each from the cache or, when the task says so, from the
	 * server, and puts it in the matrix unless the map moved on meanwhile.
	 */
	private void loadTile(LoadTileInfo info)
	{
		MapType mapType = _mapType;
		MapType[] layers = getLayers(mapType);
		GPoint pos = info.getPos();
		int zoom = info.getZoom();
		Tile tile = new Tile();
		try
		{
			for (int counter = 0; counter < layers.length; counter++)
			{
				byte[] data;
				if (info.getDownloadFromServer())
				{
					data = download(layers[counter], pos, zoom);
				}
				else
				{
					data = MapCacheHelper.Instance().getCache(layers[counter], pos, zoom);
				}
				// An undecodable answer throws here, before it can reach the cache.
				tile.getOverlay().add(new PngImage(data));
				if (info.getDownloadFromServer() && _accessMode.equals(AccessModeServerAndCache.VALUE))
				{
					MapCacheHelper.Instance().putCache(layers[counter], pos, zoom, data);
				}
			}
		}
		catch (Exception ex)
		{
			LogLib.Instance().insertLog(ex, this.getClass().getName());
		}

		boolean loaded = false;
		synchronized (_tileMatrix.SYNC_OBJECT)
		{
			if (tile.getOverlay().size() == layers.length && mapType == _mapType && zoom == _zoom
					&& _visibleTiles.contains(pos))
			{
				TileTable table = _tileMatrix.get(zoom);
				table.remove(pos);
				table.put(pos, tile);
				loaded = true;
			}
		}
		if (!loaded)
		{
			tile.clear();
		}

		int downloaded;
		int numOfDownload;
		synchronized (_loadTaskList.SYNC_OBJECT)
		{
			downloaded = ++_downloaded;
			numOfDownload = _loadTaskList.getNumberToDownload();
		}
		if (_eventListener != null)
		{
			_eventListener.OnTileLoadComplete(downloaded, numOfDownload, pos, zoom);
			if (loaded)
			{
				_eventListener.OnNeedInvalidation();
			}
		}
	}

	private byte[] download(MapType layer, GPoint pos, int zoom) throws IOException
	{
		URL url = new URL(String.format(Locale.US, TILE_URLS[layer.getNumericValue()], pos.getX(), pos.getY(), zoom));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(HTTP_TIMEOUT);
		// The OpenStreetMap tile policy asks each app to name itself.
		connection.setRequestProperty("User-Agent", _context.getPackageName());
		try
		{
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count = in.read(buffer);
			while (count >= 0)
			{
				data.write(buffer, 0, count);
				count = in.read(buffer);
			}
			in.close();
			return data.toByteArray();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
