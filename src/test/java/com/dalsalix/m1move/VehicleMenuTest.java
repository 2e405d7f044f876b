/*
 * Checks the vehicle list's menus: one-touch commands, a typed command and re-registration sent as
 * SMS, deleting a vehicle with its stored data, and adding sample vehicles. listWithVehicle stores
 * vehicle 1 with NUMBER and opens the list. context selects a menu item as if the row at a
 * position had been long-pressed. sent waits for the SMS a worker thread sends and checks it went
 * to NUMBER. The other screen tests share these helpers, and commands sorts a multi-command SMS
 * for comparison.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.telephony.SmsManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;
import com.dalsalix.m1move.sms.SmsStorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleMenuTest
{
	/**
	 * The number every vehicle made by listWithVehicle gets; sent checks that each SMS goes to it.
	 */
	static final String NUMBER = "+358401111111";

	@Test
	public void oneTouchTypedAndReregisterCommandsAreSent() throws Exception
	{
		VehicleList list = listWithVehicle("1", "Car1").get();
		// Position 0 is vehicle 1. Each call sends one SMS, which sent reads and clears before the
		// next.
		context(list, R.id.find, 0);
		assertEquals("FIND", sent());
		context(list, R.id.findnearest, 0);
		assertEquals("FIND,NEAR,5", sent());

		context(list, R.id.sendcommand, 0);
		AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(typed).getView()).setText("SPEED,90");
		ok(typed);
		assertEquals("SPEED,90", sent());

		context(list, R.id.reregister, 0);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Re-registration sends five commands in one SMS, joined by '>' in this order.
		assertEquals("OWNER,0000>COORD,ON>COORD,DEC>SET,SLEEP,1>LANGUAGE,OFF", sent());

		// The vehicle's message list offers the status query.
		list.getListView().performItemClick(null, 0, 0);
		// A row click opens the message list for that row's vehicle.
		Intent messages = shadowOf(list).getNextStartedActivity();
		MessageList messageList = Robolectric.buildActivity(MessageList.class, messages).setup().get();
		shadowOf(messageList).clickMenuItem(R.id.status);
		assertEquals("STATUS", sent());

		// The sample's dummy number gets nothing, only a note.
		context(list, R.id.find, 1);
		assertEquals(list.getString(R.string.str_cannot_sent_to_demo), ShadowToast.getTextOfLatestToast());
		// Gives a worker thread time to send, so the null below means nothing went out, not that
		// it had yet to go.
		Thread.sleep(300);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void deletedVehicleLeavesTheListWithItsMessages()
	{
		VehicleList list = listWithVehicle("1", "Car1").get();
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.date = new Date();
		sms.content = "Car1: Battery low";
		SmsStorageHelper.Instance().insert(sms, "1");
		// Counted before the delete, to show that deleting leaves another vehicle's messages
		// alone.
		long sampleMessages = SmsStorageHelper.Instance().getMsgCount(SampleVehicle.VEHICLE_ID_SAMPLE);
		// Its messages were read (updateSinceLastVisit1 is false), a speed report ticked and a refuel added.
		list.getListView().performItemClick(null, 0, 0);
		Robolectric.buildActivity(MessageList.class, shadowOf(list).getNextStartedActivity()).setup().get()
				.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		context(list, R.id.controlcenter, 0);
		// Ticking speedrep and pressing Back changes this vehicle's stored settings, which the
		// next vehicle with the same id must not inherit.
		VehicleControlCenter settings = Robolectric.buildActivity(VehicleControlCenter.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference("speedrep")).setChecked(true);
		back(settings);
		FuelHistoryDatabaseHelper fuel = new FuelHistoryDatabaseHelper(list);
		fuel.insertHistory("1", new Date(), 15);

		context(list, R.id.delvehicle, 0);
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.qtn_dalsalix_settingitem_vehicle) + ": Car1", shadowOf(query).getMessage());
		ok(query);
		// Two rows remain: the sample and the add row.
		assertEquals(2, list.getListAdapter().getCount());
		// The sample row shows its name with its message count in parentheses.
		assertEquals(list.getString(R.string.sample_car_name) + " (" + sampleMessages + ")", AppM1MoveTest.text(list.getListAdapter().getView(0, null, list.getListView()), R.id.text1));
		assertEquals(0, SmsStorageHelper.Instance().getMsgCount("1"));
		assertEquals(sampleMessages, SmsStorageHelper.Instance().getMsgCount(SampleVehicle.VEHICLE_ID_SAMPLE));

		// A new vehicle gets the same id and none of its settings or refuels.
		list.getListView().performItemClick(null, 1, 0);
		// Row 1 now adds a vehicle, and the freed id 1 is handed out again.
		Intent added = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("1", added.getStringExtra(VehicleListData.NAME_ID));
		// The add intent carries id 1, so pointing it at the control center reads that id's
		// settings.
		VehicleControlCenter cc = Robolectric.buildActivity(VehicleControlCenter.class, added.setClass(list, VehicleControlCenter.class)).setup().get();
		assertFalse(((CheckBoxPreference) cc.findPreference("speedrep")).isChecked());
		assertEquals(0, fuel.selectAll("1").size());
		fuel.close();
	}

	@Test
	public void samplesFromTheMenuAreListedWithTheirMessages()
	{
		// No stored vehicles, so row 0 is the first-run sample.
		VehicleList list = Robolectric.buildActivity(VehicleList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.add_sample_vehicle);
		// Item 0 of the sample dialog adds vehicle 1 together with its messages.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ArrayList<DalsalixSmsMessage> stored = new ArrayList<DalsalixSmsMessage>();
		SmsStorageHelper.Instance().selectAll(stored, "1", null);
		Set<Integer> types = new TreeSet<Integer>();
		for (DalsalixSmsMessage m : stored)
			types.add(m.getType());
		// The sample's messages cover six message types.
		assertEquals(new TreeSet<Integer>(Arrays.asList(DalsalixSmsMessage.TYPE_INFO, DalsalixSmsMessage.TYPE_FIND, DalsalixSmsMessage.TYPE_FIND_NEAR,
				DalsalixSmsMessage.TYPE_ALARM, DalsalixSmsMessage.TYPE_TRIP, DalsalixSmsMessage.TYPE_WITH_COORDINATE)), types);
		// Row 1 is the added sample. Its second line is the first stored message's text after the
		// first colon, so the name prefix is dropped.
		assertEquals(stored.get(0).content.substring(stored.get(0).content.indexOf(':') + 1), AppM1MoveTest.text(list.getListAdapter().getView(1, null, list.getListView()), R.id.text2));

		shadowOf(list).clickMenuItem(R.id.recovery_mode_samples);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Four rows: the first-run sample, the two added samples and the add row.
		assertEquals(4, list.getListAdapter().getCount());
		// Its commands are off in its menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// The menu is built for row 2, the recovery-mode sample, as a long press would build it.
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, 2, 0));
		assertFalse(menu.findItem(R.id.find).isEnabled());
		assertTrue(menu.findItem(R.id.recoverymode).isEnabled());
		assertTrue(SmsStorageHelper.Instance().getMsgCount("2") > 0);
	}

	/** Stores a vehicle with a real number, as VehicleSettings leaves it, and opens the list: it is row 0, the first-run sample row 1. */
	static ActivityController<VehicleList> listWithVehicle(String id, String name)
	{
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(VehicleList.VEHICLE_PREFS + id, 0).edit().putString("name", name).putString("number", NUMBER).commit();
		app.getSharedPreferences(VehicleList.LIST_PREFS, 0).edit().putString(VehicleList.LIST_KEY, id).commit();
		// SmsManager.getDefault() outlives a test, with the last SMS of the one before.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Returns the controller so callers can pause and resume the list.
		return Robolectric.buildActivity(VehicleList.class).setup();
	}

	static boolean context(VehicleList list, int itemId, final int position)
	{
		// The item's menu info carries only the row position, with no view and an id of 0.
		return list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	static void ok(AlertDialog dialog)
	{
		// Idling runs what the click posted before the caller reads any state.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The commands of the next SMS, sorted (a screen's changes come in no set order). */
	static List<String> commands() throws InterruptedException
	{
		// The next SMS split on '>' and sorted, so a sorted list literal can be compared against
		// it.
		List<String> all = new ArrayList<String>(Arrays.asList(sent().split(">")));
		Collections.sort(all);
		return all;
	}

	static void back(SummaryPreferences screen)
	{
		// Only the key-down is sent; the screens act on it in onKeyDown.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The text of the next SMS to NUMBER (it goes out from a worker thread; Robolectric keeps the last). */
	static String sent() throws InterruptedException
	{
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Waits up to 500 × 10 ms, about five seconds. If nothing arrives, last is null and the
		// test fails on it.
		for (int i = 0; i < 500 && sms.getLastSentTextMessageParams() == null; i++)
			Thread.sleep(10);
		ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
		// Cleared so the next call waits for a new SMS instead of returning this one.
		sms.clearLastSentTextMessageParams();
		assertEquals(NUMBER, last.getDestinationAddress());
		// Runs main-thread work posted after the send before the caller continues.
		ShadowLooper.idleMainLooper();
		return last.getText();
	}
}
