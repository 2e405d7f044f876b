/*
 * Tests the message list of the first-run sample car. It covers row text, the type and date
 * filters and how they combine, the context menu's open, forward and delete, the filter panel
 * toggle, and the all-messages map with its marker icons and the zoom that fits finds. Static
 * helpers open the list from the vehicle list with an optional extra older message, read the row
 * texts, fire a context item for a position and set both filter spinners; most are package-private
 * so other tests can use them. The map test serves tiles from a local TileServer, which is stopped
 * in finally.
 */
package com.dalsalix.m1move;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;
import com.dalsalix.map.core.GMapCanvas;
import com.dalsalix.map.type.GPoint;
import com.dalsalix.map.type.PointLatLng;
import com.dalsalix.stubs.TileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest
{
	/**
	 * A parked report with coordinates, used as the older message.
	 */
	static final String PARKED = "Parked at Main Road, Kibwezi, -4.04350 37.66820";

	/**
	 * Opens the first-run sample car's messages from the vehicle list, as a tap on its row does;
	 * older is one more stored message, that many days old.
	 */
	static MessageList openSample(int older) throws Exception
	{
		VehicleList list = Robolectric.buildActivity(VehicleList.class).setup().get();
		if (older > 0)
		{
			DalsalixSmsMessage sms = new DalsalixSmsMessage();
			// older days back in milliseconds at 86400000 per day; the long constant keeps the
			// product from overflowing int, so 10 means ten days ago.
			sms.date = new Date(System.currentTimeMillis() - older * 86400000L);
			sms.content = "Sample Car: " + PARKED;
			// Stored under vehicle ID "0", the sample car's.
			SmsStorageHelper.Instance().insert(sms, "0");
		}
		// Taps row 0, the sample car.
		shadowOf(list.getListView()).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		MessageList messages = Robolectric.buildActivity(MessageList.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return messages;
	}

	static String[] rows(MessageList activity)
	{
		ListView list = activity.getListView();
		// One entry for each adapter row, each read from text1 of a freshly built view.
		String[] texts = new String[list.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = AppM1MoveTest.text(list.getAdapter().getView(i, null, list), R.id.text1);
		return texts;
	}

	static boolean context(MessageList activity, int id, final int position)
	{
		// The RoboMenuItem subclass supplies the position info a long-pressed row would give; the
		// return value is whether the activity handled the item.
		return activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				// No target view; the position is passed as both position and ID.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	static void select(MessageList activity, int type, int date)
	{
		((Spinner) activity.findViewById(R.id.spinner_message_type)).setSelection(type);
		((Spinner) activity.findViewById(R.id.spinner_message_date)).setSelection(date);
		// Spinner selection is handled through posted work, so the main looper is idled.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listFiltersOpensDeletesAndForwards() throws Exception
	{
		MessageList activity = openSample(10);
		String[] samples = activity.getResources().getStringArray(R.array.sample_messages);
		// Rows show each reply without the vehicle's name, newest first.
		String trip = samples[1].substring("Sample Car: ".length());
		// Four rows, newest first: the two samples, "Ignition on" and, last, the ten-day-old
		// parked message.
		assertArrayEquals(new String[] { samples[0].substring("Sample Car: ".length()), trip, "Ignition on", PARKED }, rows(activity));

		// A filtered row opens its own message (index 1 of the unfiltered list).
		select(activity, MessageList.MESSAGE_TYPE_TRIP, MessageList.MESSAGE_DATE_ALL);
		assertArrayEquals(new String[] { trip }, rows(activity));
		// Opens row 0 of the filtered list.
		assertTrue(context(activity, R.id.open, 0));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageView.class.getName(), open.getComponent().getClassName());
		// The intent carries index 1 of the unfiltered list, the trip.
		assertEquals(1, open.getIntExtra(MessageView.NAME_MESSAGE_INDEX, -1));

		select(activity, MessageList.MESSAGE_TYPE_ALL_REPORTS, MessageList.MESSAGE_DATE_WEEK);
		// The week filter drops the ten-day-old message, leaving 3.
		assertEquals(3, rows(activity).length);
		assertTrue(context(activity, R.id.forward, 1));
		Intent forward = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forward.getAction());
		// Forward opens a view intent whose sms_body holds the full stored text, vehicle name
		// included.
		assertEquals(samples[1], forward.getStringExtra("sms_body"));

		assertTrue(context(activity, R.id.delete, 0));
		// Delete at row 0 under the week filter removes the newest sample, and the rows are read
		// under the same filter.
		assertArrayEquals(new String[] { trip, "Ignition on" }, rows(activity));
		// Four stored messages minus the deleted one leaves 3.
		assertEquals(3, SmsStorageHelper.Instance().getMsgCount("0"));
	}

	@Test
	public void typeAndDateFiltersCombineAndTheirPanelToggles() throws Exception
	{
		MessageList activity = openSample(10);
		select(activity, MessageList.MESSAGE_TYPE_INFO, MessageList.MESSAGE_DATE_ALL);
		assertArrayEquals(new String[] { "Ignition on" }, rows(activity));
		select(activity, MessageList.MESSAGE_TYPE_WITH_COORDINATE, MessageList.MESSAGE_DATE_WEEK);
		// The only coordinate message is ten days old, outside the week but inside MONTH1.
		assertEquals(0, rows(activity).length);
		select(activity, MessageList.MESSAGE_TYPE_WITH_COORDINATE, MessageList.MESSAGE_DATE_MONTH1);
		assertArrayEquals(new String[] { PARKED }, rows(activity));
		select(activity, MessageList.MESSAGE_TYPE_FIND, MessageList.MESSAGE_DATE_YESTERDAY);
		assertEquals(1, rows(activity).length);
		select(activity, MessageList.MESSAGE_TYPE_ALARM, MessageList.MESSAGE_DATE_MONTH3);
		assertEquals(0, rows(activity).length);
		select(activity, MessageList.MESSAGE_TYPE_ALL_REPORTS, MessageList.MESSAGE_DATE_MONTH2);
		// MONTH2 takes in all four messages.
		assertEquals(4, rows(activity).length);

		// The toggle hides the panel once it has slid up, and shows it again.
		View panel = activity.findViewById(R.id.linearLayoutTop);
		activity.findViewById(R.id.buttonToggleFilter).performClick();
		// 400 ms lets the slide-up finish before the panel is gone; the second tap shows it at
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, panel.getVisibility());
		activity.findViewById(R.id.buttonToggleFilter).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void allMessagesOnTheMapWithTripMarkersAndFindsFitted() throws Exception
	{
		TileServer server = TileServer.start(0);
		try
		{
			MessageList activity = openSample(10);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.mapsall));
			ShadowLooper.idleMainLooper();
			GMapCanvas map = map(activity);
			// Expected icons by marker index: car, trip start, trip end, car.
			int[] icons = { R.drawable.map_marker_car, R.drawable.map_marker_car_start, R.drawable.map_marker_car_end, R.drawable.map_marker_car };
			for (int i = 0; i < icons.length; i++)
				assertEquals(icons[i], shadowOf(map.getMarker(i).Picture).getCreatedFromResId());
			assertEquals("Start 08:10 Moi Avenue", map.getMarker(1).Message);

			// Finds only: the first map has every marker in the view, at the deepest zoom that holds them all.
			Context app = RecoveryModeTest.addCar("Car: Find at West Rd, 60.16952, 24.80000 ", "Car: Find at East Rd, 60.16952, 25.10000 ");
			// VehicleListData builds the list intent for vehicle "7" directly.
			activity = Robolectric.buildActivity(MessageList.class, new VehicleListData(app, null, "7").createIntent(app, MessageList.class)).setup().get();
			assertTrue(shadowOf(activity).clickMenuItem(R.id.mapsall));
			ShadowLooper.idleMainLooper();
			map = map(activity);
			assertTrue(inView(map, map.getMarker(0).Position, map.getMarker(1).Position));
			// One zoom level deeper pushes a marker out of view, so the fitted zoom is the deepest
			// one that holds both.
			map.setZoom(map.getZoom() + 1);
			assertFalse(inView(map, map.getMarker(0).Position, map.getMarker(1).Position));
		}
		finally
		{
			server.stop();
		}
	}

	private static GMapCanvas map(MessageList activity)
	{
		ViewGroup box = (ViewGroup) activity.findViewById(R.id.message_list_container);
		// The map is the container's last child.
		return (GMapCanvas) box.getChildAt(box.getChildCount() - 1);
	}

	static boolean inView(GMapCanvas map, PointLatLng... points)
	{
		// One point is reused and filled by each conversion.
		GPoint p = GPoint.Empty();
		boolean in = true;
		for (PointLatLng point : points)
		{
			map.getGmapServices().fromLatLangToLocal(p, point);
			in &= p.getX() > 0 && p.getX() <= map.getWidth() && p.getY() > 0 && p.getY() <= map.getHeight();
		}
		// A point counts as inside only for x in (0, width] and y in (0, height], so one on the
		// left or top edge is outside; the &= keeps false once any point falls outside.
		return in;
	}
}
