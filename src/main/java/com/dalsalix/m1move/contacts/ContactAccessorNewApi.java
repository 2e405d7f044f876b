package com.dalsalix.m1move.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactAccessor implementation for the ContactsContract API. The picker lists phone numbers, so
 * the picked URI is one phone row and needs no READ_CONTACTS grant.
 */
public class ContactAccessorNewApi extends ContactAccessor {
	//-- Inherited methods.
	//---------------------------

	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
	}
	
	/**
	 * Reads every remaining row from the cursor's current position and skips rows whose number is
	 * null. The cursor is left open and positioned past its last row.
	 */
	public List<String> getContactNumbers(Context aContext, Cursor aCursor) {
		ArrayList<String> numbers = new ArrayList<String>();
			
		while (aCursor.moveToNext()) {
			String number = aCursor.getString(aCursor.getColumnIndex(Phone.NUMBER));
			if(number != null)
				numbers.add(number);			
		}
		
		return numbers;
	}
}
