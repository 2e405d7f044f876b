/*
 * Chooses a contact-access implementation by platform API level on the first call and keeps it in
 * a static field, so every later getInstance call returns that same object.
 */
package com.dalsalix.m1move.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.util.List;

public abstract class ContactAccessor {

    public static ContactAccessor getInstance() {
        // Check the SDK version and use the API accordingly.
        if (sInstance == null) {
            // SDK holds the API level as a string; levels below 5 use the old Contacts provider.
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                sInstance = new ContactAccessorOldApi();
            } else {
                sInstance = new ContactAccessorNewApi();
            }
        }

        return sInstance;
    }

    public abstract Intent getContactPickerIntent();

    public abstract List<String> getContactNumbers(Context aContext, Cursor aCursor);

    private static ContactAccessor sInstance;
}
