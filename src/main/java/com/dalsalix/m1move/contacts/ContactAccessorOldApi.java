/*
 * Implements the contact accessor on the deprecated Contacts provider: it builds a pick intent
 * over people, limited to the phone directory type, and collects the phone numbers from a cursor.
 */
package com.dalsalix.m1move.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactAccessor implementation for the old Contacts API.
 */
@SuppressWarnings("deprecation")
public class ContactAccessorOldApi extends ContactAccessor {
	//-- Inherited methods.
	//---------------------------

	public Intent getContactPickerIntent() {
		Intent intent;
		intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		intent.setType("vnd.android.cursor.dir/phone");
		return intent;
	}
	
	public List<String> getContactNumbers(Context aContext, Cursor aCursor) {
		ArrayList<String> numbers = new ArrayList<String>();
			
		// Reading starts from the cursor's current position, so rows before it are skipped; rows
		// with a null number are left out, and an empty cursor yields an empty list.
		while (aCursor.moveToNext()) {
			String number = aCursor.getString(aCursor.getColumnIndex(Contacts.PhonesColumns.NUMBER));
			if(number != null)
				numbers.add(number);			
		}
		
		return numbers;
	}
}
