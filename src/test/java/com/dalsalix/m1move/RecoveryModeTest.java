/*
 * Exercises the recovery screen, which shows a vehicle's position messages as a trail on a map
 * together with the phone's own GPS position, steps through them and sends the vehicle commands by
 * SMS. Tests seed vehicle 7 with addCar, open the screen from the vehicle list's context item, and
 * read results through state, infoBox and centre. Sent SMS, GPS fixes and incoming finds go
 * through Robolectric shadows and the receive helper, and asynchronous results are awaited with
 * waitFor. setUp holds async tasks, clears the last sent SMS and starts the tile server that
 * tearDown stops.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.stubs.TileServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.dalsalix.m1move.sms.TrackerReplyTest.receive;
import static com.dalsalix.m1move.sms.TrackerReplyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoveryModeTest
{
	static final String FIND_A = "Car: Find at Main Street 1, Springfield, 60.16952, 24.93545 ";
	static final String FIND_B = "Car: Find at Airport Rd, Vantaa, 60.31720, 24.96330 ";
	static final String FIND_C = "Car: Find at Harbour 2, Helsinki, 60.15000, 24.95000 ";
	/**
	 * A, B and C are the three finds' positions as the map prints them, with trailing zeros
	 * dropped, so 60.31720 shows as 60.3172 and 60.15000 as 60.15.
	 */
	static final String A = "{Lat=60.16952, Lng=24.93545}", B = "{Lat=60.3172, Lng=24.9633}", C = "{Lat=60.15, Lng=24.95}";

	private TileServer _server;

	/**
	 * The map's marker blink and GPS timeout tasks loop on SystemClock.sleep, which doesn't block
	 * on Robolectric's paused clock: they are held, not run. The tile stand-in serves the map.
	 */
	@Before
	public void setUp() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// Each test then starts with no sent SMS, so neither waitForSms nor the null check can
		// match an earlier test's message.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		_server = TileServer.start(0);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void sampleWalksItsFindsOnDemoOwnPositionsAndSendsNothing()
	{
		ActivityController<VehicleList> lc = Robolectric.buildActivity(VehicleList.class).setup();
		VehicleList list = lc.get();
		// Picking sample item 0 and then the context item on row 1 of the list opens recovery mode
		// for that sample.
		shadowOf(list).clickMenuItem(R.id.recovery_mode_samples);
		AlertDialog samples = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kenya (English)", shadowOf(samples).getItems()[0]);
		shadowOf(samples).clickOnItem(0);
		list.onContextItemSelected(contextItem(R.id.recoverymode, 1));
		ActivityController<RecoveryMode> rc = Robolectric.buildActivity(RecoveryMode.class, shadowOf(list).getNextStartedActivity()).setup();
		RecoveryMode rm = rc.get();
		GMapCanvas map = map(rm);

		// It opens fitted, close in: the car and the own position both in the view.
		assertTrue(map.getZoom() > 10);
		// A zoom above 10, together with both points being in view, checks the opening fit.
		assertTrue(MessageListTest.inView(map, map.getMarkers().get(0).Position, map.GetGPSLocation()));

		// The three finds make a trail; it opens on the first, own position at its first walk's end.
		assertEquals("{Lat=-1.28333, Lng=36.81667}", map.getTrailAtIndex(0).getStartPoint().toString());
		assertEquals("{Lat=-1.285, Lng=36.82}", map.getTrailAtIndex(0).getEndPoint().toString());
		assertEquals("{Lat=-1.29, Lng=36.823}", map.getLastTrail().getEndPoint().toString());
		// Each state names the car marker's position and the own position; Next steps one find,
		// Last jumps to the third and First goes back to the first.
		assertEquals("Recovery mode (1/3) {Lat=-1.28333, Lng=36.81667} {Lat=-1.294, Lng=36.812}", state(rm));
		tap(rm, R.id.button_next_state);
		assertEquals("Recovery mode (2/3) {Lat=-1.285, Lng=36.82} {Lat=-1.29, Lng=36.815}", state(rm));
		tap(rm, R.id.button_last_state);
		assertEquals("Recovery mode (3/3) {Lat=-1.29, Lng=36.823} {Lat=-1.288, Lng=36.82}", state(rm));
		tap(rm, R.id.button_first_state);
		assertEquals("Recovery mode (1/3) {Lat=-1.28333, Lng=36.81667} {Lat=-1.294, Lng=36.812}", state(rm));

		tap(rm, R.id.button_find);
		// Find on a demo vehicle only shows a toast; Listen, after its confirmation, shows
		// another, and no SMS is sent at all.
		assertEquals(rm.getString(R.string.demo_vehicle_message), ShadowToast.getTextOfLatestToast());
		tap(rm, R.id.button_listen);
		ok();
		assertEquals(rm.getString(R.string.str_cannot_sent_to_demo), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		rc.pause().stop().destroy();
		lc.pause().stop().destroy();
	}

	@Test
	public void recoveryFollowsTheVehicleAndSendsItsCommands() throws Exception
	{
		Context app = addCar(FIND_A, "Car: Battery low", FIND_B);
		// This test opens the screen through the message list's recovery item rather than through
		// the vehicle list.
		ActivityController<MessageList> mc = Robolectric.buildActivity(MessageList.class, new VehicleListData(app, null, "7").createIntent(app, MessageList.class)).setup();
		shadowOf(mc.get()).clickMenuItem(R.id.recoverymodemessagelist);
		ActivityController<RecoveryMode> rc = Robolectric.buildActivity(RecoveryMode.class, shadowOf(mc.get()).getNextStartedActivity()).setup();
		RecoveryMode rm = rc.get();
		GMapCanvas map = map(rm);
		// The marker blink task counts as running once started, so no second one is started.
		assertTrue(map.getMarkerUpdaterTask().IsRunning());
		assertEquals(A, map.getLastTrail().getStartPoint().toString());
		assertEquals(B, map.getLastTrail().getEndPoint().toString());
		// Of the three messages only the two finds have positions, so there are two states and the
		// last one opens; the own position stays zero until a fix arrives.
		assertEquals("Recovery mode (2/2) " + B + " {Lat=0.0, Lng=0.0}", state(rm));

		// Own position from the GPS; the info box gives speed, direction and the distance to the car.
		fix(app, 60.2, 24.9, 30);
		assertEquals("Recovery mode (2/2) " + B + " {Lat=60.2, Lng=24.9}", state(rm));
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// With the fix at 60.2, 24.9 and the car at B, the gaps are 0.1172° of latitude (about
		// 13.0 km) and 0.0633° of longitude (about 3.5 km at this latitude), giving 13.5 km; a
		// bearing of 30 reads as NE, and the speed is the fix's 12.5 m/s.
		assertEquals("Speed: 12.5 m/s Direction: NE Distance: 13.5 km", infoBox());

		tap(rm, R.id.button_find);
		// Each command must reach the car's number with the exact text; periodic find item 1
		// yields "Find,1", while immobilize and listen send only after OK.
		waitForSms("FIND");
		tap(rm, R.id.button_periodic_find);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForSms("Find,1");
		tap(rm, R.id.button_immobilize);
		ok();
		waitForSms("DISABLE,ON");
		tap(rm, R.id.button_listen);
		ok();
		waitForSms("LISTEN");

		// A new find extends the trail and, while monitoring, moves the marker to it.
		receive(app, "+358401234567", 1, FIND_C);
		waitFor(() -> map.getLastTrail().getEndPoint().toString().equals(C));
		assertEquals(B, map.getLastTrail().getStartPoint().toString());
		assertEquals("Recovery mode (3/3) " + C + " {Lat=60.2, Lng=24.9}", state(rm));
		rc.pause();
		// Pausing the screen must stop the marker blink task.
		assertFalse(map.getMarkerUpdaterTask().IsRunning());
		rc.stop().destroy();
		mc.pause().stop().destroy();
	}

	@Test
	public void browsingSkipsMessagesWithoutPositionStopsAtTheEndsAndPausesMonitoring() throws Exception
	{
		Context app = addCar(FIND_A, "Car: Battery low", FIND_B, "Car: Ignition off");
		ActivityController<RecoveryMode> rc = open(app);
		RecoveryMode rm = rc.get();
		assertEquals("Recovery mode (2/2) " + B + " {Lat=0.0, Lng=0.0}", state(rm));
		// Previous from B skips "Battery low" to reach A, and the second tap stays at 1/2; Next
		// likewise stops at 2/2, and "Ignition off" never becomes a state.
		tap(rm, R.id.button_previous_state, R.id.button_previous_state);
		assertEquals("Recovery mode (1/2) " + A + " {Lat=0.0, Lng=0.0}", state(rm));
		tap(rm, R.id.button_next_state, R.id.button_next_state);
		assertEquals("Recovery mode (2/2) " + B + " {Lat=0.0, Lng=0.0}", state(rm));

		// Paused by browsing: a new find extends the trail but the view stays; Monitor jumps to it.
		tap(rm, R.id.button_first_state);
		receive(app, "+358401234567", 1, FIND_C);
		waitFor(() -> map(rm).getLastTrail().getEndPoint().toString().equals(C));
		// The new find raises the total to three while the title stays on state 1.
		assertEquals("Recovery mode (1/3) " + A + " {Lat=0.0, Lng=0.0}", state(rm));
		tap(rm, R.id.button_monitor);
		assertEquals("Recovery mode (3/3) " + C + " {Lat=0.0, Lng=0.0}", state(rm));
		rc.pause().stop().destroy();
	}

	@Test
	public void theMessageHistoryKeepsTheNewestMessages()
	{
		Context app = addCar(FIND_A, FIND_B, FIND_C, "Car: Battery low");
		// With a history of "3", the oldest of the four messages, FIND_A, is gone by the time the
		// screen is open, leaving FIND_B, FIND_C and Battery low; the two finds make states 1 and
		// 2, and the newest, C, is shown.
		app.getSharedPreferences(AppSettings.PREF_NAME, 0).edit().putString(AppSettings.KEY_MESSAGE_HISTORY, "3").commit();
		ActivityController<RecoveryMode> rc = open(app);
		assertEquals(3, SmsStorageHelper.Instance().getMsgCount("7"));
		assertEquals("Recovery mode (2/2) " + C + " {Lat=0.0, Lng=0.0}", state(rc.get()));
		rc.pause().stop().destroy();
	}

	@Test
	public void mapTypeRefreshUnitAndCentreMenus() throws Exception
	{
		Context app = addCar(FIND_B);
		ActivityController<RecoveryMode> rc = open(app);
		RecoveryMode rm = rc.get();
		GMapCanvas map = map(rm);
		fix(app, 60.2, 24.9, 0);

		// The map type list checks the saved type (OpenStreetMap) and saves the one picked.
		shadowOf(rm).clickMenuItem(R.id.select_map);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, AppSettings.getMapType(app).getNumericValue());
		assertEquals(2, map.getMapType().getNumericValue());
		// The new type shows up in the tile requests, which must contain lyrs=s.
		waitFor(() -> _server.requests.toString().contains("lyrs=s"));

		// Refresh loads the tiles again from the server.
		Thread.sleep(300);
		_server.requests.clear();
		shadowOf(rm).clickMenuItem(R.id.recovery_mode_refresh);
		waitFor(() -> _server.requests.toString().contains("lyrs=s"));

		// Miles: saved, and the distance is given in them.
		shadowOf(rm).clickMenuItem(R.id.recovery_change_unit);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(GMapCanvas.UNIT_MILE);
		assertFalse(AppSettings.isMetricUnit(app));
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// The same 13.49 km divided by 1.609 km per mile gives 8.4 mi; a bearing of 0 reads as
		// North.
		assertEquals("Speed: 12.5 m/s Direction: North Distance: 8.4 mi", infoBox());

		// Centre both: the map moves to the midpoint of the car and own position; own location: to it.
		shadowOf(rm).clickMenuItem(R.id.set_center);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RecoveryMode.CENTER_BOTH);
		// The midpoint of the own position (60.2, 24.9) and B (60.3172, 24.9633) is (60.2586,
		// 24.93165), printed to five places.
		assertEquals("60.25860 24.93165", centre(map));
		shadowOf(rm).clickMenuItem(R.id.set_center);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RecoveryMode.CENTER_MY_LOCATION);
		assertEquals("60.20000 24.90000", centre(map));
		rc.pause().stop().destroy();
	}

	@Test
	public void vehicleWithoutMessagesOrLocationServices() throws Exception
	{
		Context app = addCar();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is turned off before setup, so the prompt is already up when the screen
		// has opened.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<RecoveryMode> rc = open(app);
		RecoveryMode rm = rc.get();

		// Location services off: the prompt opens their settings.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rm.getString(R.string.str_enable_location_updates), shadowOf(prompt).getMessage());
		ok();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(rm).getNextStartedActivity().getAction());

		// Nothing to show; monitor off and on again, and own location without a fix, only say so.
		PopupWindow nothing = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(rm.getString(R.string.str_nothing_to_display), ((TextView) nothing.getContentView()).getText().toString());
		assertTrue(nothing.isShowing());
		// Two taps leave monitoring where it was; here they only have to run without a car
		// position.
		tap(rm, R.id.button_monitor, R.id.button_monitor);
		shadowOf(rm).clickMenuItem(R.id.set_center);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RecoveryMode.CENTER_MY_LOCATION);
		assertEquals(rm.getString(R.string.str_own_location_not_available), ShadowToast.getTextOfLatestToast());

		// The first two finds by SMS: the second is joined to the first by a trail.
		receive(app, "+358401234567", 1, FIND_A);
		receive(app, "+358401234567", 2, FIND_B);
		// The null check is needed because there is no trail until the second find has arrived.
		waitFor(() -> map(rm).getLastTrail() != null && map(rm).getLastTrail().getEndPoint().toString().equals(B));
		assertEquals(A, map(rm).getLastTrail().getStartPoint().toString());
		rc.pause().stop().destroy();
	}

	@Test
	public void centringWithoutACarPositionLeavesTheMapAsItIs() throws Exception
	{
		Context app = addCar("Car: Battery low");
		ActivityController<RecoveryMode> rc = open(app);
		RecoveryMode rm = rc.get();
		GMapCanvas map = map(rm);
		fix(app, 60.2, 24.9, 0);
		// The centre is recorded after the fix, so a move by any of the centring options below
		// would fail the final assert.
		String centre = centre(map);

		// No message shown, then (the first state) one without a position.
		shadowOf(rm).clickMenuItem(R.id.set_center);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RecoveryMode.CENTER_BOTH);
		// The first state is the battery message without a position; own location and the
		// remaining centre options are then tried on it.
		tap(rm, R.id.button_first_state, R.id.button_my_location);
		for (int option : new int[] { RecoveryMode.CENTER_BOTH_BEST, RecoveryMode.CENTER_VEHICLE_LOCATION })
		{
			shadowOf(rm).clickMenuItem(R.id.set_center);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		}
		assertEquals(centre, centre(map));
		rc.pause().stop().destroy();
	}

	@Test
	public void demoDownloadsItsFileOnceAndNotAgainAfterAFailure() throws Exception
	{
		List<Runnable> downloads = new ArrayList<Runnable>();
		// Collecting the runnables lets the test count the downloads and run each one by hand.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		// The package is installed before setup, and one download is then expected to be queued by
		// setup alone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
		Intent intent = new Intent().putExtra("url", "http://demo.example.com/recovery.swf");
		ActivityController<RecoveryModeDemo> dc = Robolectric.buildActivity(RecoveryModeDemo.class, intent).setup();
		assertEquals(1, downloads.size());

		// The server has no such file: nothing is kept, and it is asked for again only on return.
		downloads.get(0).run();
		ShadowLooper.idleMainLooper();
		// Running the task that failed queues no retry of its own.
		assertEquals(1, downloads.size());
		assertFalse(dc.get().getFileStreamPath("recovery.swf").exists());
		// Only the resume asks again, raising the count to two.
		dc.pause().resume();
		assertEquals(2, downloads.size());
		dc.pause().stop().destroy();
	}

	/**
	 * Vehicle 7 "Car" (+358401234567) in the list, with the given messages an hour apart.
	 */
	static Context addCar(String... texts)
	{
		Context app = RuntimeEnvironment.getApplication();
		// The name, number and type "2" are stored in the vehicle's own prefs file for id "7", and
		// the list key holds just "7", so this is the only id listed.
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + "7", 0).edit().putString("name", "Car")
				.putString("number", "+358401234567").putString("type", "2").commit();
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, "7").commit();
		for (int i = 0; i < texts.length; i++)
		{
			DalsalixSmsMessage sms = new DalsalixSmsMessage();
			// Dates rise by an hour (3,600,000 ms) per message from a fixed base, so the last text
			// given is the newest.
			sms.date = new Date(1700000000000L + i * 3600000L);
			sms.content = texts[i];
			SmsStorageHelper.Instance().insert(sms, "7");
		}
		return app;
	}

	/**
	 * The vehicle list's context item recoverymode on vehicle 7.
	 */
	private static ActivityController<RecoveryMode> open(Context app)
	{
		ActivityController<VehicleList> lc = Robolectric.buildActivity(VehicleList.class).setup();
		int row = 0;
		// Rows are searched by id because vehicle 7's row isn't fixed; with no match the loop runs
		// past the end and get throws.
		while (!lc.get().vehicleData.get(row).id.equals("7"))
			row++;
		lc.get().onContextItemSelected(contextItem(R.id.recoverymode, row));
		Intent intent = shadowOf(lc.get()).getNextStartedActivity();
		// The list is torn down before the recovery screen is built, so only the recovery screen
		// stays live.
		lc.pause().stop().destroy();
		return Robolectric.buildActivity(RecoveryMode.class, intent).setup();
	}

	private static void tap(RecoveryMode rm, int... buttons)
	{
		for (int id : buttons)
			rm.findViewById(id).performClick();
	}

	/** OK in the latest dialog; its click is handed on through the main looper. */
	private static void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the posted click, so the dialog's action has happened by the time ok
		// returns.
		ShadowLooper.idleMainLooper();
	}

	private static RoboMenuItem contextItem(int id, final int position)
	{
		return new RoboMenuItem(id)
		{
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				// Only the position matters: the handler gets a null view and a zero id, as though
				// that row had been long-pressed.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	private static GMapCanvas map(RecoveryMode rm)
	{
		ViewGroup box = rm.findViewById(R.id.recovery_mode_map_container);
		// The map is child 1 of the container.
		return (GMapCanvas) box.getChildAt(1);
	}

	/** Title, car marker and own position. */
	private static String state(RecoveryMode rm)
	{
		GMapCanvas map = map(rm);
		// Marker 0 is the car; before any fix has arrived, GetGPSLocation prints as {Lat=0.0,
		// Lng=0.0}.
		return rm.getTitle() + " " + map.getMarkers().get(0).Position + " " + map.GetGPSLocation();
	}

	private static String centre(GMapCanvas map)
	{
		PointLatLng p = PointLatLng.Zero();
		map.getCoordinate(p);
		// Five decimal places let centres be compared as strings despite floating-point noise.
		return String.format("%.5f %.5f", p.getLat(), p.getLng());
	}

	private static String infoBox()
	{
		// This reads whichever popup was shown last, so the tests draw the map just before calling
		// it.
		View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		String text = "";
		for (int id : new int[] { R.id.recovery_mode_info_box_view_speed, R.id.recovery_mode_info_box_view_direction, R.id.recovery_mode_info_box_view_distance })
			text += " " + ((TextView) box.findViewById(id)).getText();
		// Each field is preceded by a space and the leading one is trimmed, giving "Speed: …
		// Direction: … Distance: …".
		return text.trim();
	}

	/** A GPS fix moving at 12.5 m/s on the bearing. */
	private static void fix(Context app, double lat, double lng, float bearing)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(12.5f);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling delivers the simulated fix to its listeners before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static void waitForSms(String text) throws InterruptedException
	{
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
				&& text.equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()));
		assertEquals("+358401234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// Clearing after each match means the next wait can't pass on this message, even when the
		// next command repeats its text.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}
}
