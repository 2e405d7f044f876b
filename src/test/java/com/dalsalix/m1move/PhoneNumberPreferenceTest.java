/*
 * Checks that picking a contact fills a vehicle's phone number field with the number stripped of
 * its spaces and dashes. A contacts stub is registered under the contacts authority, and the add
 * screen is opened for vehicle "5". The number preference's dialog is opened so its contacts
 * button exists, and the pick result is then fed back with a row inserted into the stub.
 */
package com.dalsalix.m1move;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dalsalix.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberPreferenceTest
{
	@Test
	public void pickedContactFillsTheNumberField()
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		VehicleSettings settings = Robolectric.buildActivity(VehicleSettings.class,
				new Intent(VehicleSettings.ACTION_ADD).putExtra("id", "5")).setup().get();
		PhoneNumberPreference number = (PhoneNumberPreference) settings.findPreference("number");
		// Opens the number's dialog, then taps its contacts button.
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Preference clicks go through the root adapter, so the loop finds the number preference's
		// row and clicks it by index.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == number)
				screen.onItemClick(null, null, i, 0);
		number.contactsButton.performClick();

		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ContentValues row = new ContentValues();
		row.put(Phone.NUMBER, "+358 40-123 4567");
		// The row is inserted at the pick intent's own URI, so the URI returned as the result is
		// one the stub holds.
		Uri picked = settings.getContentResolver().insert(pick.getData(), row);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("+358401234567", number.getEditText().getText().toString());
	}
}
