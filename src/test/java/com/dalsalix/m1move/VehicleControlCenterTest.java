/*
 * Drives the vehicle control center for vehicle 1 and checks the SMS commands each setting
 * produces. Immobiliser and install go out on their own once confirmed; the rest are sent together
 * when Back is pressed. These are compared sorted through VehicleMenuTest.commands. Preferences
 * are changed through tick, choose and enter; the last two ask the screen's change listener first,
 * as the setting's dialog would, so a veto leaves the value unchanged.
 */
package com.dalsalix.m1move;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleControlCenterTest
{
	@Test
	public void eachSettingSendsItsCommand() throws Exception
	{
		VehicleList list = VehicleMenuTest.listWithVehicle("1", "Car1").get();
		// A stored place is needed so that the DELETE choice later has an entry to remove.
		list.getSharedPreferences(VehicleControlCenter.PREF_NAME + "1", 0).edit().putString(VehicleControlCenter.KEY_PLACE_LIST, "Office").commit();
		VehicleMenuTest.context(list, R.id.controlcenter, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The intent recorded from the context menu is reused to open the screen again for each
		// visit.
		VehicleControlCenter cc = Robolectric.buildActivity(VehicleControlCenter.class, intent).setup().get();

		// Immobiliser on and install go out at once, once confirmed.
		choose(cc, "immobilizer", "ON");
		VehicleMenuTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("DISABLE,ON", VehicleMenuTest.sent());
		Preference install = cc.findPreference("install");
		install.getOnPreferenceClickListener().onPreferenceClick(install);
		VehicleMenuTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("INSTALL", VehicleMenuTest.sent());

		// The others go out on Back, five to an SMS: three visits here.
		tick(cc, true, "powerrep", "ignitionrep", "trip", "tripstart");
		choose(cc, "alarm", "ON");
		VehicleMenuTest.back(cc);
		assertEquals(Arrays.asList("ALARM,ON", "IGNITION,ON", "POWER,ON", "SET,TripStart,1", "TRIP,ON"), VehicleMenuTest.commands());

		cc = Robolectric.buildActivity(VehicleControlCenter.class, intent).setup().get();
		tick(cc, true, "speedrep", "idlealarm");
		choose(cc, "findtime", "10");
		enter(cc, "finddistance", "500");
		enter(cc, "idledistance", "200");
		VehicleMenuTest.back(cc);
		// SPEED,100 and IDLEALARM's 10 come out even though no speed or idle time was entered in
		// this visit.
		assertEquals(Arrays.asList("F,10,500", "IDLEALARM,10,200", "SPEED,100"), VehicleMenuTest.commands());

		cc = Robolectric.buildActivity(VehicleControlCenter.class, intent).setup().get();
		tick(cc, true, "zone");
		choose(cc, "place", "DELETE");
		// DELETE opens a list of stored places; item 0 is Office, as the DELPLACE below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		choose(cc, "place", "ADD");
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView()).setText("Home");
		VehicleMenuTest.ok(add);
		VehicleMenuTest.back(cc);
		// Compared unsorted: the place deletion, the addition and the zone go out in this order in
		// one SMS.
		assertEquals("DELPLACE,Office>ADDPLACE,Home>ZONE,500,Home", VehicleMenuTest.sent());
	}

	@Test
	public void switchedOffSettingsSendTheirOffForms() throws Exception
	{
		VehicleList list = VehicleMenuTest.listWithVehicle("1", "Car1").get();
		// Starts from a state where each of these is on, so the visit below turns them off.
		list.getSharedPreferences(VehicleControlCenter.PREF_NAME + "1", 0).edit().putString("immobilizer", "ON").putString("findtime", "10")
				.putString("finddistance", "500").putBoolean("idlealarm", true).putBoolean("speedrep", true).putBoolean("zone", true).commit();
		VehicleMenuTest.context(list, R.id.controlcenter, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		VehicleControlCenter cc = Robolectric.buildActivity(VehicleControlCenter.class, intent).setup().get();
		choose(cc, "immobilizer", "OFF");
		choose(cc, "findtime", "OFF");
		choose(cc, "idletime", "OFF");
		// An empty idle distance is refused; with none the tracker is sent 50.
		assertFalse(enter(cc, "idledistance", ""));
		tick(cc, false, "speedrep");
		enter(cc, "distance", "300");
		VehicleMenuTest.back(cc);
		// An off find time leaves its field empty (F,,500), the refused idle distance becomes 50,
		// and a zone with no place ends in an empty field.
		assertEquals(Arrays.asList("DISABLE,OFF", "F,,500", "IDLEALARM,,50", "SPEED,OFF", "ZONE,300,"), VehicleMenuTest.commands());

		cc = Robolectric.buildActivity(VehicleControlCenter.class, intent).setup().get();
		// With find time already off, clearing the distance turns F off entirely.
		enter(cc, "finddistance", "");
		tick(cc, false, "idlealarm", "zone");
		VehicleMenuTest.back(cc);
		assertEquals(Arrays.asList("F,OFF", "IDLEALARM,OFF", "ZONE,OFF"), VehicleMenuTest.commands());
	}

	private static void tick(VehicleControlCenter cc, boolean on, String... keys)
	{
		// Sets the boxes directly; unlike choose and enter, no change listener is asked.
		for (String key : keys)
			((CheckBoxPreference) cc.findPreference(key)).setChecked(on);
	}

	/** Picks a list entry as its dialog does: the change listener may veto it. */
	private static void choose(VehicleControlCenter cc, String key, String value)
	{
		ListPreference pref = (ListPreference) cc.findPreference(key);
		if (allowed(pref, value))
			pref.setValue(value);
	}

	/**
	 * Returns whether the listener accepted the text, so a test can assert a refusal.
	 */
	private static boolean enter(VehicleControlCenter cc, String key, String text)
	{
		EditTextPreference pref = (EditTextPreference) cc.findPreference(key);
		boolean ok = allowed(pref, text);
		if (ok)
			pref.setText(text);
		return ok;
	}

	private static boolean allowed(Preference pref, Object value)
	{
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		// A preference with no listener accepts any value.
		return listener == null || listener.onPreferenceChange(pref, value);
	}
}
