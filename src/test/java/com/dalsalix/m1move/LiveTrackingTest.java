/*
 * Tests the live tracking map against a local tile server started for each test. It covers picking
 * a vehicle from the track list, the on/off switch, and SMS replies that move the vehicle's
 * marker. It also checks that the pick and the switch are kept when the screen reopens, that a
 * dropped vehicle gets no marker, and that a map type chosen after a rotation is kept. Vehicle
 * setup and reply delivery come from RecoveryModeTest and TrackerReplyTest, whose positions A, B
 * and C are compared with marker positions as strings. Replies are handled off the test thread, so
 * checks wait with waitFor until the marker moves or a broadcast count is reached.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.dalsalix.m1move.sms.SmsReceiver;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.type.MapType;
import com.dalsalix.stubs.TileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.dalsalix.m1move.RecoveryModeTest.A;
import static com.dalsalix.m1move.RecoveryModeTest.B;
import static com.dalsalix.m1move.RecoveryModeTest.C;
import static com.dalsalix.m1move.RecoveryModeTest.FIND_A;
import static com.dalsalix.m1move.RecoveryModeTest.FIND_C;
import static com.dalsalix.m1move.RecoveryModeTest.addCar;
import static com.dalsalix.m1move.sms.TrackerReplyTest.receive;
import static com.dalsalix.m1move.sms.TrackerReplyTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest
{
	/**
	 * Started before each test and stopped after it; its request list shows whether the map
	 * fetched tiles.
	 */
	private TileServer _server;

	@Before
	public void setUp() throws Exception
	{
		_server = TileServer.start(0);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void picksAVehicleSwitchesOnAndFollowsItsReplies() throws Exception
	{
		// addCar stores the find reply and this trip report and returns the app context; the
		// marker first appears at B, the trip's end.
		Context app = addCar(FIND_A, "Car: Trip start 08:15 at Main St, Helsinki, 60.16952, 24.93545, end 09:02 at Airport Rd, 60.31720, 24.96330, Time 0:47, Dist 18.4 km, Max 92 km/h, Avg 45.5 km/h, Idle 0:05, OK");
		ActivityController<VehicleList> lc = Robolectric.buildActivity(VehicleList.class).setup();
		shadowOf(lc.get()).clickMenuItem(R.id.live_tracking);
		// Built from the intent that the menu item started.
		ActivityController<LiveTracking> tc = Robolectric.buildActivity(LiveTracking.class, shadowOf(lc.get()).getNextStartedActivity()).setup();
		LiveTracking lt = tc.get();
		GMapCanvas map = map(lt);
		assertEquals(0, map.getMarkers().size());

		// The car, picked from the track list, shows at its trip's end; the map loads its tiles.
		AlertDialog picks = pick(lt, 0);
		// The track list offers the added car and the sample car.
		assertArrayEquals(new CharSequence[] { "Car", lt.getString(R.string.sample_car_name) }, shadowOf(picks).getItems());
		assertEquals(B, map.getMarkers().get(0).Position.toString());
		// The pick is stored in the preferences of vehicle "7", the car that addCar added.
		assertTrue(app.getSharedPreferences(VehicleList.VEHICLE_PREFS + "7", 0).getBoolean("livetracking", false));
		// Waits until the map has fetched at least one tile.
		waitFor(() -> !_server.requests.isEmpty());

		// Switched off, a reply doesn't move it; switched on, a reply moves it and gives it its text.
		handedOut(app, 1, FIND_A);
		assertEquals(B, map.getMarkers().get(0).Position.toString());
		lt.findViewById(R.id.lt_toolbar_live_on_off).performClick();
		// The switch sets the flag that AppSettings reads.
		assertTrue(AppSettings.getLiveTrackingFlag(app));
		receive(app, "+358401234567", 2, FIND_C);
		waitFor(() -> map.getMarkers().get(0).Position.toString().equals(C));
		// Index 1 of the marker's messages holds the reply text.
		assertTrue(map.getMarkers().get(0).Messages.get(1).contains("Harbour 2"));
		tc.pause().stop().destroy();
		lc.pause().stop().destroy();

		// Opened again: the pick and the switch are kept, and replies move the marker.
		tc = Robolectric.buildActivity(LiveTracking.class).setup();
		GMapCanvas again = map(tc.get());
		assertEquals(C, again.getMarkers().get(0).Position.toString());
		receive(app, "+358401234567", 3, FIND_A);
		waitFor(() -> again.getMarkers().get(0).Position.toString().equals(A));
		// The reply moves the existing marker and adds no second one.
		assertEquals(1, again.getMarkers().size());

		// Dropped from the track list: no marker, not kept, and replies add none.
		pick(tc.get(), 0);
		assertEquals(0, again.getMarkers().size());
		assertFalse(app.getSharedPreferences(VehicleList.VEHICLE_PREFS + "7", 0).getBoolean("livetracking", true));
		handedOut(app, 4, FIND_C);
		assertEquals(0, again.getMarkers().size());
		tc.pause().stop().destroy();
	}

	@Test
	public void mapTypePickedAfterARotationIsKeptOnReturn()
	{
		ActivityController<LiveTracking> tc = Robolectric.buildActivity(LiveTracking.class).setup();
		// Recreated before the map mode button is used, so the choice is made in the new instance.
		tc.recreate();
		tc.get().findViewById(R.id.button_mapmode).performClick();
		ShadowLooper.idleMainLooper();
		// Item 2 of the map mode list is the satellite type, as the assertion shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		tc.pause().stop().restart().resume();
		assertEquals(MapType.GOOGLE_SATELLITE, map(tc.get()).getMapType().getNumericValue());
		tc.pause().stop().destroy();
	}

	/** Receives the reply and waits until the app's broadcast of it has been handed out. */
	private static void handedOut(Context app, int minute, String text) throws Exception
	{
		// A one-element array serves as a counter that the anonymous receiver can change.
		final int[] count = { 0 };
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				count[0]++;
			}
		}, new IntentFilter(SmsReceiver.SMS_RECEIVE_ACTION));
		receive(app, "+358401234567", minute, text);
		// Each call registers its own receiver, so a count of 1 is this reply's broadcast.
		waitFor(() -> count[0] == 1);
	}

	private static AlertDialog pick(LiveTracking lt, int row)
	{
		lt.findViewById(R.id.lt_toolbar_vehicle_id).performClick();
		AlertDialog picks = ShadowAlertDialog.getLatestAlertDialog();
		// Idles so work posted when the list opened has run before a row is chosen.
		ShadowLooper.idleMainLooper();
		shadowOf(picks).clickOnItem(row);
		return picks;
	}

	private static GMapCanvas map(LiveTracking lt)
	{
		// The map canvas is the container's first child.
		return (GMapCanvas) ((ViewGroup) lt.findViewById(R.id.lt_map_container)).getChildAt(0);
	}
}
