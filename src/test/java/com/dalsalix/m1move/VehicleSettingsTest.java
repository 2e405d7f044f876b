/*
 * Checks the vehicle settings screen: adding a vehicle from the list's add row, dropping or
 * refusing an add, and turning edits into SMS commands. Each test opens the screen from the intent
 * the list recorded and changes preferences directly. It then leaves through Save or Back and
 * checks the SMS with VehicleMenuTest's helpers. Where rows are read afterwards, the result is
 * handed to the list by hand with receiveResult or the list is paused and resumed first.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.dalsalix.m1move.VehicleMenuTest.NUMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleSettingsTest
{
	@Test
	public void addedVehicleIsListedAndRegistered() throws Exception
	{
		ActivityController<VehicleList> lc = Robolectric.buildActivity(VehicleList.class).setup();
		VehicleList list = lc.get();
		// With no stored vehicles, row 0 is the sample and row 1 the add row.
		list.getListView().performItemClick(null, 1, 0);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(VehicleSettings.ACTION_ADD, add.getAction());
		VehicleSettings settings = Robolectric.buildActivity(VehicleSettings.class, add).setup().get();
		edit(settings, "name", "Van");

		// Without a number Save shows the error note and the screen stays open.
		shadowOf(settings).clickMenuItem(R.id.save);
		// Save without a number shows the phone-number error and does not finish the screen.
		assertEquals(settings.getString(R.string.qtn_dalsalix_errornote_phonenumber), message());
		assertFalse(settings.isFinishing());

		edit(settings, "number", NUMBER);
		shadowOf(settings).clickMenuItem(R.id.save);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Registration sends the owner and coordinate settings, then the name, in one SMS.
		assertEquals("OWNER,0000>COORD,ON>COORD,DEC>NAME,Van", VehicleMenuTest.sent());
		// The result is delivered to the list by hand, then the list is paused and resumed before
		// its rows are read.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
		lc.pause().resume();
		assertEquals("Van", AppM1MoveTest.text(list.getListAdapter().getView(1, null, list.getListView()), R.id.text1));
	}

	@Test
	public void addIsDroppedWithoutChangesAndRefusesATakenNumber()
	{
		ActivityController<VehicleList> lc = VehicleMenuTest.listWithVehicle("1", "Car1");
		VehicleList list = lc.get();
		// Row 2 is the add row here, after vehicle 1 and the sample.
		list.getListView().performItemClick(null, 2, 0);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		VehicleSettings settings = Robolectric.buildActivity(VehicleSettings.class, add).setup().get();
		VehicleMenuTest.back(settings);
		// Back on an unchanged add cancels it and adds no vehicle, so the three rows stay.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, shadowOf(settings).getResultIntent());
		lc.pause().resume();
		assertEquals(3, list.getListAdapter().getCount());

		list.getListView().performItemClick(null, 2, 0);
		settings = Robolectric.buildActivity(VehicleSettings.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		// NUMBER already belongs to vehicle 1, so Back shows a refusal and keeps the screen open.
		edit(settings, "number", NUMBER);
		VehicleMenuTest.back(settings);
		assertEquals("Phone number already added.", message());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void editedSettingsGoOutAsCommands() throws Exception
	{
		ActivityController<VehicleList> lc = VehicleMenuTest.listWithVehicle("1", "Car1");
		VehicleList list = lc.get();
		VehicleMenuTest.context(list, R.id.vehicleset, 0);
		VehicleSettings settings = Robolectric.buildActivity(VehicleSettings.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		// Each change below adds one command; after Back they are compared together in sorted
		// order.
		edit(settings, "name", "Car2");
		((ListPreference) settings.findPreference("vehicle_type")).setValue("4");
		((CheckBoxPreference) settings.findPreference("sleep")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("alt_language")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("trip")).setChecked(true);
		// Both passwords make a single PASSWORD command, old one first.
		edit(settings, "old_password", "0000");
		edit(settings, "new_password", "1234");
		// (Users: the next test.)
		VehicleMenuTest.back(settings);

		assertEquals(Arrays.asList("LANGUAGE,ON", "NAME,Car2", "PASSWORD,0000,1234", "SET,Sleep,0", "TRIP,ON"), VehicleMenuTest.commands());
		lc.pause().resume();
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("Car2", AppM1MoveTest.text(row, R.id.text1));
		// The row's icon must be the very bitmap the adapter keeps for type 4.
		assertSame(((VehicleListAdapter) list.getListAdapter()).mIcons[4], ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());
	}

	@Test
	public void userChangesSendSpeedDialDeleteAndAddUser() throws Exception
	{
		VehicleList list = VehicleMenuTest.listWithVehicle("1", "Car1").get();
		// Four users are preset, with user 0 holding speed dial slot 1.
		list.getSharedPreferences(VehicleList.VEHICLE_PREFS + "1", 0).edit().putString("user_0phone", "+111").putString("user_0speeddial", "1")
				.putString("user_1phone", "+222").putString("user_2phone", "+333").putString("user_3phone", "+444").commit();
		VehicleMenuTest.context(list, R.id.vehicleset, 0);
		VehicleSettings settings = Robolectric.buildActivity(VehicleSettings.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();

		// A speed dial slot belongs to one user: giving it to user 2 takes it from user 1.
		((ListPreference) settings.findPreference("user_1speeddial")).setValue("1");
		assertEquals("0", ((ListPreference) settings.findPreference("user_0speeddial")).getValue());
		((ListPreference) settings.findPreference("user_0authority")).setValue("USER");
		// Deleting user 2 asks for confirmation; once confirmed, its entry is titled 3 with the
		// empty label.
		settings.findPreference("user_2delete").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("user_2delete"));
		VehicleMenuTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("3" + settings.getString(R.string.user_list_separator) + settings.getString(R.string.user_list_empty),
				settings.findPreference("user_2").getTitle());
		// Changing user 3's phone makes +444 deleted and +555 added as GUEST.
		edit(settings, "user_3phone", "+555");
		VehicleMenuTest.back(settings);

		// Compared unsorted: the speed dial goes first, then the user deletions and additions in
		// the order shown.
		assertEquals("SPEEDDIAL,1,+222>ADDUSER,+111,USER>DELUSER,+333>DELUSER,+444>ADDUSER,+555,GUEST", VehicleMenuTest.sent());
	}

	/**
	 * Sets the text directly, with no change listener asked.
	 */
	static void edit(SummaryPreferences screen, String key, String text)
	{
		((EditTextPreference) screen.findPreference(key)).setText(text);
	}

	private static CharSequence message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must still be showing, so an older note that was dismissed cannot
		// pass.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage();
	}
}
