/*
 * Tests the map view against a TileServer started before and stopped after each test. A message
 * position opened on the map must draw the served tiles with its marker at the centre, and draw
 * again on a second open without refetching the centre tile. Pixel and latitude/longitude
 * conversions must round-trip after a drag and a zoom. The hybrid map type must request two layers
 * per tile, while the empty type requests none. Expected tiles are computed independently through
 * worldPixel and floor division of pixel offsets by the 256 px tile size.
 */
package com.dalsalix.map.core;

import static com.dalsalix.m1move.sms.TrackerReplyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalsalix.m1move.MessageView;
import com.dalsalix.m1move.R;
import com.dalsalix.m1move.VehicleListData;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.maptype.MapTypeGoogleHybrid;
import com.dalsalix.map.maptype.MapTypeNone;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.GRect;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.stubs.TileServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMapServicesTest
{
	/**
	 * Same position as the stored message below, so worldPixel gives the marker's world pixel.
	 */
	private static final double LAT = 59.33258, LNG = 18.06493;
	private TileServer _server;

	@Before
	public void startServer() throws Exception
	{
		_server = TileServer.start(0);
	}

	@After
	public void stopServer()
	{
		_server.stop();
	}

	/** Mercator world pixel of LAT/LNG at zoom 14, worked out here on its own. */
	private static int[] worldPixel()
	{
		// The world is 256 << 14 = 4194304 px wide. LNG 18.06493 lies at about 0.55018 of it, near
		// pixel 2307624, in tile 9014. The +0.5 rounds to the nearest pixel.
		double sin = Math.sin(Math.toRadians(LAT)), size = 256 << 14;
		return new int[] { (int) ((LNG + 180) / 360 * size + 0.5),
				(int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size + 0.5) };
	}

	/** Opens the message on the map as the app does and waits until its tiles are drawn. */
	private static GMapCanvas openOnMap(ActivityController<MessageView> controller) throws Exception
	{
		MessageView activity = controller.setup().get();
		activity.findViewById(R.id.button_map).performClick();
		ViewGroup box = activity.findViewById(R.id.message_text_container);
		GMapCanvas map = (GMapCanvas) box.getChildAt(box.getChildCount() - 1);
		// Idling runs the layout, so width and height are known.
		shadowOf(Looper.getMainLooper()).idle();
		int w = map.getWidth(), h = map.getHeight();
		int[] g = worldPixel();
		// points off the marker, its bubble and the controls, each checked against the tile the
		// stand-in serves for it
		int[][] points = { { w / 2 - 120, h / 2 + 40 }, { w / 2 + 120, h / 2 + 40 }, { w / 2 + 120, h / 2 - 100 } };
		// Redraws until every sample pixel has the colour the server gives its tile. A point's
		// world pixel is the centre's world pixel plus the point's offset from the view centre,
		// and floorDiv by 256 gives its tile.
		waitFor(() -> {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			map.draw(new Canvas(bitmap));
			boolean drawn = true;
			for (int[] p : points)
				drawn &= bitmap.getPixel(p[0], p[1]) == TileServer.colour('o',
						Math.floorDiv(g[0] + p[0] - w / 2, 256), Math.floorDiv(g[1] + p[1] - h / 2, 256));
			return drawn;
		});
		// The bottom centre of the marker picture must sit on the view centre, where the message
		// position is drawn.
		GRect picture = map.getMarkers().get(0).PictureRect;
		assertEquals(w / 2, picture.getX() + picture.getWidth() / 2);
		assertEquals(h / 2, picture.getY() + picture.getHeight());
		return map;
	}

	@Test
	public void messageOnMapHasItsMarkerOnServedTilesThenOnCachedOnes() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("vehicle_settings_7", Context.MODE_PRIVATE).edit()
				.putString("name", "Car").putString("number", "+1234567890").putString("type", "2").commit();
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		sms.content = "Car: Main Street 5, Springfield, 59.33258 18.06493";
		SmsStorageHelper.Instance().insert(sms, "7");
		Intent intent = new VehicleListData(app, null, "7").createIntent(app, MessageView.class);

		ActivityController<MessageView> first = Robolectric.buildActivity(MessageView.class, intent);
		openOnMap(first);
		// The first open must have requested zoom 14 tiles from tile.openstreetmap.org; the
		// request log is the failure message.
		assertTrue(_server.requests.toString(), _server.requests.toString().contains("http://tile.openstreetmap.org/14/"));
		// Takes the first activity through its full shutdown before the second one opens.
		first.pause().stop().destroy();

		_server.requests.clear();
		ActivityController<MessageView> second = Robolectric.buildActivity(MessageView.class, intent);
		openOnMap(second);
		int[] g = worldPixel();
		// The tile under the message position, at x 9014 in the worldPixel example, was not
		// requested again, yet openOnMap still found it drawn.
		assertFalse(_server.requests.toString().contains("/14/" + g[0] / 256 + "/" + g[1] / 256 + ".png"));
		second.pause().stop().destroy();
	}

	private static void touch(View view, int action, int x, int y)
	{
		// Sends the event straight to onTouchEvent rather than through dispatch, with down time 0
		// and no meta state.
		view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Each x, y pair must come back exactly after going from pixel to latitude/longitude and back.
	 */
	private static void assertRoundTrips(GMapServices services, int... xy)
	{
		PointLatLng p = PointLatLng.Zero();
		GPoint local = GPoint.Empty();
		for (int i = 0; i < xy.length; i += 2)
		{
			services.fromLocalToLatLng(p, xy[i], xy[i + 1]);
			services.fromLatLangToLocal(local, p);
			assertEquals(new GPoint(xy[i], xy[i + 1]), local);
		}
	}

	@Test
	public void localPixelAndLatLngRoundTripAfterZoomAndDrag()
	{
		GMapCanvas map = new GMapCanvas(RuntimeEnvironment.getApplication());
		// Measured and laid out by hand at 480 by 320 with no activity, so the view centre is 240,
		// 160.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 320);
		GMapServices services = map.getGmapServices();
		map.setCoordinate(new PointLatLng(LAT, LNG));
		map.setZoom(12);
		PointLatLng grabbed = PointLatLng.Zero(), center = PointLatLng.Zero();
		// Remembers the position under 130, 120 before the drag.
		services.fromLocalToLatLng(grabbed, 130, 120);

		// The drag goes down at 100, 100 and moves through 130, 120 to 187, 151. The assertion
		// below puts the grabbed position under 187, 151, a shift of 57, 31, so the map follows
		// the pointer only from the 130, 120 move on.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 130, 120);
		touch(map, MotionEvent.ACTION_MOVE, 187, 151);
		touch(map, MotionEvent.ACTION_UP, 187, 151);
		GPoint local = GPoint.Empty();
		services.fromLatLangToLocal(local, grabbed);
		assertEquals(new GPoint(187, 151), local);
		// Corners and centre convert both ways after the drag.
		assertRoundTrips(services, 0, 0, 479, 319, 123, 45, 240, 160);

		map.getCoordinate(center);
		ArrayList<String> events = new ArrayList<String>();
		// A dynamic proxy implements each MapListener method by recording its name and returning
		// null.
		map.setOnMapEvent((MapListener) Proxy.newProxyInstance(MapListener.class.getClassLoader(),
				new Class<?>[] { MapListener.class }, (proxy, method, args) -> {
					events.add(method.getName());
					return null;
				}));
		// Zooming from 12 to 15 must report a zoom change and keep the saved centre position at
		// the view centre.
		map.setZoom(15);
		assertTrue(events.toString(), events.contains("OnMapZoomChanged"));
		services.fromLatLangToLocal(local, center);
		assertEquals(new GPoint(240, 160), local);
		assertRoundTrips(services, 0, 0, 479, 319, 123, 45);
	}

	@Test
	public void hybridAsksForSatelliteAndLabelsOfEachTileAndNoneForNothing() throws Exception
	{
		GMapCanvas map = new GMapCanvas(RuntimeEnvironment.getApplication());
		map.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 300, 300);
		// Hybrid map type at zoom 5 over a 300 px square; startServices begins loading tiles.
		map.setMapType(MapTypeGoogleHybrid.VALUE);
		map.setZoom(5);
		map.setCoordinate(new PointLatLng(LAT, LNG));
		map.startServices(RuntimeEnvironment.getApplication());
		GMapServices services = map.getGmapServices();
		HashSet<String> expected = new HashSet<String>();
		// Corners may share a tile, which the set of expected URLs absorbs.
		for (int[] corner : new int[][] { { 0, 0 }, { 299, 0 }, { 0, 299 }, { 299, 299 } })
		{
			GPoint offset = GPoint.Empty();
			services.getRenderOffset(offset);
			// Subtracting the render offset turns a corner into a pixel position against the tile
			// grid, and floorDiv by 256 gives its tile, rounding down even for negative values.
			GPoint tile = new GPoint(Math.floorDiv(corner[0] - offset.getX(), 256), Math.floorDiv(corner[1] - offset.getY(), 256));
			// Waits, holding the matrix's lock object, until that tile is present at zoom 5.
			waitFor(() -> {
				synchronized (services.getTileMatrix().SYNC_OBJECT)
				{
					return services.getTileMatrix().getTileWithNoLock(5, tile) != null;
				}
			});
			// Two requests per tile, one for layer s and one for layer h.
			for (String layer : new String[] { "s", "h" })
				expected.add("http://mt0.google.com/vt/lyrs=" + layer + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=5");
		}
		// Set equality: every expected URL and nothing else was requested, with duplicates
		// ignored.
		assertEquals(expected, new HashSet<String>(_server.requests));

		map.setMapType(MapTypeNone.VALUE);
		_server.requests.clear();
		map.reloadMap();
		// Gives any loader thread time to send requests before the log is checked.
		Thread.sleep(300);
		assertEquals("[]", _server.requests.toString());
		// At zoom 5 the world is 32 tiles across, and the position falls at about 17.6, 9.4 tiles,
		// so tile 17, 9 must now be absent.
		assertNull(services.getTileMatrix().getTileWithNoLock(5, new GPoint(17, 9))); // the centre tile
		// Stops what startServices began.
		map.stopServices();
	}
}
