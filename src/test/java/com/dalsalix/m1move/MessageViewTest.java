/*
 * Drives the message screen under Robolectric through the sample car's three messages: paging,
 * delete with undo, forwarding, the map view with its type, refresh and own-location menus, state
 * across recreation, and deleting every message. Each test reaches the screen through open, which
 * taps a row of the sample message list and builds the started activity from its intent. Clicks go
 * through click so that posted work runs before the asserts. The map tests start a local tile
 * server in try/finally so it is stopped even when an assert fails.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.type.MapType;
import com.dalsalix.stubs.TileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static com.dalsalix.m1move.sms.TrackerReplyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageViewTest
{
	/**
	 * Opens the sample car's message at position from its message list, as a tap on the row does.
	 */
	static ActivityController<MessageView> open(int position) throws Exception
	{
		// The list comes from MessageListTest.openSample, so every test here sees the same sample
		// messages in the same order.
		MessageList list = MessageListTest.openSample(0);
		shadowOf(list.getListView()).performItemClick(position);
		// The tap only records the started intent; building MessageView from that intent is what
		// opens the screen, and setup takes it to resumed.
		return Robolectric.buildActivity(MessageView.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	static String shown(MessageView view)
	{
		// Title and body are joined by one space, so one assert checks both the position counter
		// and the text, for example "Sample Car (1/3) " followed by the first sample.
		return view.getTitle() + " " + ((TextView) view.findViewById(R.id.message_text)).getText();
	}

	static void click(MessageView view, int id)
	{
		view.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper, so asserts made right after it
		// see the updated screen.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Waits until the map has asked for no more tiles for a while.
	 */
	static void settle(TileServer server) throws InterruptedException
	{
		// The sleep runs after each pass and before the check, so the loop ends only when no
		// request arrived during a full 300 ms; starting n at -1 forces at least one pass even
		// with zero requests.
		for (int n = -1; n != server.requests.size(); Thread.sleep(300))
		{
			n = server.requests.size();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void nextPreviousDeleteWithUndoAndForward() throws Exception
	{
		MessageView view = open(0).get();
		String[] samples = view.getResources().getStringArray(R.array.sample_messages);
		// Position 0 is the first of three, so Previous is disabled here, while Next reaches 3/3
		// after two taps and is then disabled in turn.
		assertEquals("Sample Car (1/3) " + samples[0], shown(view));
		assertFalse(view.findViewById(R.id.button_previous).isEnabled());
		click(view, R.id.button_next);
		click(view, R.id.button_next);
		assertEquals("Sample Car (3/3) " + samples[2], shown(view));
		assertFalse(view.findViewById(R.id.button_next).isEnabled());
		click(view, R.id.button_previous);
		assertEquals("Sample Car (2/3) " + samples[1], shown(view));
		// Paging through the messages has left none unread for vehicle "0".
		assertEquals(0, SmsStorageHelper.Instance().getUnreadCount("0"));

		ViewGroup box = (ViewGroup) view.findViewById(R.id.message_text_container);
		click(view, R.id.button_delete);
		// Deleting message 2/3 shifts the third message into slot 2 of 2, and the title count
		// drops with it.
		assertEquals("Sample Car (2/2) " + samples[2], shown(view));
		assertEquals(2, SmsStorageHelper.Instance().getMsgCount("0"));
		// The undo bar is taken as the container's last child, the one the delete added.
		Button undo = (Button) box.getChildAt(box.getChildCount() - 1);
		assertEquals(view.getString(R.string.undo), undo.getText().toString());
		undo.performClick();
		assertEquals("Sample Car (2/3) " + samples[1], shown(view));
		assertEquals(3, SmsStorageHelper.Instance().getMsgCount("0"));
		// After undo the bar is gone from the container and the count is back at three.
		assertEquals(-1, box.indexOfChild(undo));

		// Without undo the bar goes after its delay and the message stays deleted.
		click(view, R.id.button_delete);
		undo = (Button) box.getChildAt(box.getChildCount() - 1);
		// Advancing the paused clock by exactly the hide delay runs the bar's removal without undo
		// being pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageView.UNDO_HIDE_DELAY));
		assertEquals(-1, box.indexOfChild(undo));
		assertEquals(2, SmsStorageHelper.Instance().getMsgCount("0"));

		assertTrue(shadowOf(view).clickMenuItem(R.id.forward));
		Intent forward = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forward.getAction());
		// The forward intent carries the shown message, which after the delete is the former third
		// sample.
		assertEquals(samples[2], forward.getStringExtra("sms_body"));
	}

	@Test
	public void messageOnItsMapWithMapTypeRefreshAndMyLocation() throws Exception
	{
		final TileServer server = TileServer.start(0);
		try
		{
			MessageView view = open(0).get();
			click(view, R.id.button_map);
			// map looks the canvas up as the container's last child, which the map button adds.
			GMapCanvas map = map(view);
			assertEquals(1, map.getMarkers().size());
			GMapCanvas.MapMarker marker = map.getMarker(0);
			assertEquals(R.drawable.map_marker_car, shadowOf(marker.Picture).getCreatedFromResId());
			assertEquals("Kenyatta Avenue, Nairobi, Kenya, 0 km/h", marker.Message);
			assertTrue(marker.IsTextShown);
			// Waiting for a first tile request shows the map is loading before the type is
			// changed.
			waitFor(() -> server.requests.size() > 0);

			click(view, R.id.button_mapmode);
			AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
			// Item 2 of the type list must select the satellite type both on the canvas and in the
			// saved settings.
			shadowOf(types).clickOnItem(2);
			assertEquals(MapType.GOOGLE_SATELLITE, map.getMapType().getNumericValue());
			assertEquals(MapType.GOOGLE_SATELLITE, AppSettings.getMapType(view).getNumericValue());

			// Refresh takes the shown tiles from the server again.
			settle(server);
			// Requests are cleared only after settle, so what remains afterwards are tiles fetched
			// by the refresh alone, and each must contain lyrs=s.
			server.requests.clear();
			assertTrue(shadowOf(view).clickMenuItem(R.id.map_mode_refresh));
			waitFor(() -> server.requests.size() > 0);
			settle(server);
			for (String tile : server.requests)
				assertTrue(tile, tile.contains("lyrs=s"));

			LocationManager locations = (LocationManager) view.getSystemService(Context.LOCATION_SERVICE);
			assertTrue(shadowOf(view).clickMenuItem(R.id.map_my_location));
			// The first click registers the canvas itself as a GPS listener; the second must
			// remove it from the listeners of every provider.
			assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(map));
			assertTrue(shadowOf(view).clickMenuItem(R.id.map_my_location));
			assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(map));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void tripMapKeepsItsStateOnRotationAndCoordinatelessMessagesHaveNoMap() throws Exception
	{
		TileServer server = TileServer.start(0);
		try
		{
			// Position 1 is a trip message, shown as start and end markers with their own pictures
			// and labels.
			ActivityController<MessageView> controller = open(1);
			click(controller.get(), R.id.button_map);
			GMapCanvas map = map(controller.get());
			assertEquals(R.drawable.map_marker_car_start, shadowOf(map.getMarker(0).Picture).getCreatedFromResId());
			assertEquals(R.drawable.map_marker_car_end, shadowOf(map.getMarker(1).Picture).getCreatedFromResId());
			assertEquals("Start 08:10 Moi Avenue", map.getMarker(0).Message);
			assertEquals("End 08:52 Kenyatta Avenue", map.getMarker(1).Message);
			int zoom = map.getZoom();

			// Recreation must restore the marker count, the zoom, the map type and the checked map
			// toggle rather than reset them.
			controller.recreate();
			ShadowLooper.idleMainLooper();
			map = map(controller.get());
			assertEquals(2, map.getMarkers().size());
			assertEquals(zoom, map.getZoom());
			assertEquals(AppSettings.getMapType(controller.get()).getNumericValue(), map.getMapType().getNumericValue());
			assertTrue(((ToggleButton) controller.get().findViewById(R.id.button_map)).isChecked());

			// Back to the text, then away and back: the text stays.
			click(controller.get(), R.id.button_map);
			// A full stop and restart cycle must not bring the map back once the text is shown.
			controller.pause().stop().restart().resume();
			assertFalse(((ToggleButton) controller.get().findViewById(R.id.button_map)).isChecked());

			// "Ignition on" has no coordinates: no map button and no map menu.
			click(controller.get(), R.id.button_next);
			assertFalse(controller.get().findViewById(R.id.button_map).isEnabled());
			Menu menu = new RoboMenu(controller.get());
			// The menu is built by hand on a RoboMenu so its prepared items can be counted: only
			// forward remains for a message without coordinates.
			controller.get().onPrepareOptionsMenu(menu);
			assertEquals(1, menu.size());
			assertEquals(R.id.forward, menu.getItem(0).getItemId());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void deletingTheLastMessageClosesTheViewAndClearsTheVehicleStatus() throws Exception
	{
		MessageView view = open(0).get();
		for (int i = 0; i < 3; i++)
			click(view, R.id.button_delete);
		// The third delete removes the last message and finishes the activity at once, before the
		// undo delay has passed.
		assertTrue(view.isFinishing());
		assertEquals(0, SmsStorageHelper.Instance().getMsgCount("0"));
		// The list's saved status and unread count are read only after the undo delay has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageView.UNDO_HIDE_DELAY));
		SharedPreferences list = view.getSharedPreferences(VehicleList.LIST_PREFS, 0);
		// Vehicle "0" must end with an empty status and zero unread rather than no entry, which
		// the defaults passed here (null and -1) would reveal.
		assertEquals("", list.getString(VehicleListData.KEY_STATUS + "0", null));
		assertEquals(0, list.getLong(VehicleListData.KEY_UNREAD + "0", -1));
	}

	private static GMapCanvas map(MessageView view)
	{
		ViewGroup box = (ViewGroup) view.findViewById(R.id.message_text_container);
		return (GMapCanvas) box.getChildAt(box.getChildCount() - 1);
	}
}
