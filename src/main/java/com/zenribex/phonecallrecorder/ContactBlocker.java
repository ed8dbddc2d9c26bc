/*
 * Reads and writes the app's call recording tables through CallRecordingDatabase, opening a
 * writable database for each call and closing it before returning. getCallRecords turns rows of
 * any of the three tables into CallRecord objects. addToFavourites copies a record into the
 * favourites table with a Type of 1 or 2, and getCallRecords later maps that Type back to the
 * source table. ignoreNumber adds to the ignore list, and setContact changes a row's name and
 * number.
 */
package com.zenribex.phonecallrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ContactBlocker {

	static String FAVOURITE_TABLE = "FavourateCallRecordings";
	static String INCOMING_TABLE = "ContactInfoForIncomingCall";
	static String OUTGOING_TABLE = "ContactInfoForOutgoingCall";

	public ArrayList<CallRecord> getCallRecords(Context context, String table) {
		ArrayList<CallRecord> records = new ArrayList<CallRecord>();
		SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + table, null);
		while (c.moveToNext()) {
			String tableName = table;
			// Favourites rows store no table name, so Type picks it; any value other than 1 maps
			// to the outgoing table.
			if (table.equals(FAVOURITE_TABLE)) {
				// Type 1: incoming call, 2: outgoing call
				tableName = c.getInt(c.getColumnIndex("Type")) == 1 ? INCOMING_TABLE : OUTGOING_TABLE;
			}
			records.add(new CallRecord(c.getInt(c.getColumnIndex("ContactId")),
					c.getString(c.getColumnIndex("FileName")),
					c.getString(c.getColumnIndex("Name")),
					c.getString(c.getColumnIndex("Number")),
					c.getString(c.getColumnIndex("CallingTime")),
					c.getString(c.getColumnIndex("Date")),
					c.getString(c.getColumnIndex("Duration")), tableName));
		}
		c.close();
		db.close();
		return records;
	}

	public void addToFavourites(CallRecord record, String table, Context context) {
		SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("FileName", record.getFilePath());
		values.put("Name", record.getContactName());
		values.put("Number", record.getPhoneNumber());
		values.put("CallingTime", record.getCallingTime());
		values.put("Date", record.getDate());
		// Any table other than the incoming one, including the favourites table itself, is stored
		// as Type 2.
		values.put("Type", table.equals(INCOMING_TABLE) ? 1 : 2);
		values.put("Duration", record.getDuration());
		db.insert(FAVOURITE_TABLE, null, values);
		db.close();
	}

	public void ignoreNumber(String name, String number, Context context) {
		SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT Number FROM IgnoreContactName WHERE Number = ?", new String[] { number });
		// Inserts only when no ignore row has this number, so ignoring a number twice leaves one
		// row, and the stored name is not updated.
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("Name", name);
			values.put("Number", number);
			db.insert("IgnoreContactName", null, values);
		}
		c.close();
		db.close();
	}

	public boolean setContact(Context context, String table, int recordId, String name, String number) {
		SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Number", number);
		// True when at least one row with that ContactId changed; an id with no row updates
		// nothing and gives false.
		int rows = db.update(table, values, "ContactId = ?", new String[] { String.valueOf(recordId) });
		db.close();
		return rows > 0;
	}
}
