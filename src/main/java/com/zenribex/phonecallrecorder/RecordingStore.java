package com.zenribex.phonecallrecorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class RecordingStore {

	/**
	 * The contact id (ContactsContract _ID) of the number, or null when no contact has it.
	 */
	public String findContactId(String number, Context context) {
		String contactId = null;
		// Uri.encode keeps characters such as # in a number inside the path segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			// When several contacts share the number, only the first match is used.
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(0);
			}
			cursor.close();
		}
		return contactId;
	}
}
