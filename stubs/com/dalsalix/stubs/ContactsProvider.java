package com.dalsalix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: it keeps the phone numbers that insert adds and answers a query on a phone row's URI,
 * as the contact picker hands it back, with that row's number.
 */
public class ContactsProvider extends ContentProvider {
	private final ArrayList<String> _numbers = new ArrayList<String>();

	public boolean onCreate() {
		return true;
	}

	public Uri insert(Uri uri, ContentValues values) {
		_numbers.add(values.getAsString(Phone.NUMBER));
		return ContentUris.withAppendedId(uri, _numbers.size());
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER });
		long id = ContentUris.parseId(uri);
		cursor.addRow(new Object[] { id, _numbers.get((int) id - 1) });
		return cursor;
	}

	public String getType(Uri uri) {
		return Phone.CONTENT_ITEM_TYPE;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
