/*
 * Creates and upgrades the app's SQLite store of call recordings. onCreate runs five CREATE TABLE
 * IF NOT EXISTS statements for outgoing calls, incoming calls, ignored contacts, an administrative
 * password and favourite recordings. onUpgrade runs the same steps whatever oldVersion is: it
 * rewrites stored call dates as yyyy-MM-dd, drops two old tables, and calls onCreate so missing
 * tables appear while existing ones keep their rows. Each step prints and swallows its own
 * exceptions, so later steps still run.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class CallRecordingDatabase extends SQLiteOpenHelper {

	private static String databaseName = "CallRecording.db";

	/**
	 * The incoming and outgoing tables share one column layout. CallLogAdapter2 tells them apart
	 * by the table name ContactInfoForIncomingCall.
	 */
	private static String createOutgoingCallSql = "CREATE TABLE IF NOT EXISTS ContactInfoForOutgoingCall ("
			+ "[ContactId] integer NOT NULL PRIMARY KEY,"
			+ "[FileName] nvarchar(100),[Name] nvarchar(30),[Number] nvarchar(15),[CallingTime] nvarchar(15),[Date] nvarchar(30),[Duration] nvarchar(20));";

	private static String createIncomingCallSql = "CREATE TABLE IF NOT EXISTS ContactInfoForIncomingCall ("
			+ "[ContactId] integer NOT NULL PRIMARY KEY,"
			+ "[FileName] nvarchar(100),[Name] nvarchar(30),[Number] nvarchar(15),[CallingTime] nvarchar(15),[Date] nvarchar(30),[Duration] nvarchar(20));";

	private static String createIgnoreContactSql = "CREATE TABLE IF NOT EXISTS IgnoreContactName ("
			+ "[ContactId] integer NOT NULL PRIMARY KEY,"
			+ "[Name] nvarchar(30),[Number] nvarchar(15));";

	private static String createPasswordSql = "CREATE TABLE IF NOT EXISTS AdministrativePassword"
			+ " ([Password] nvarchar(30),[Email] nvarchar(30));";

	/**
	 * Favourites add an integer Type column to the call layout.
	 */
	private static String createFavouriteSql = "CREATE TABLE IF NOT EXISTS FavourateCallRecordings ("
			+ "[ContactId] integer NOT NULL PRIMARY KEY,"
			+ "[FileName] nvarchar(100),[Name] nvarchar(30),[Number] nvarchar(15),[CallingTime] nvarchar(15),"
			+ "[Date] nvarchar(30),[Type] integer(2),[Duration] nvarchar(20))";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on installs that hold a lower version.
	 */
	private static int databaseVersion = 5;

	public CallRecordingDatabase(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {

			// These run in order. A failing statement skips the remaining ones, and the exception
			// is only printed.
			database.execSQL(createOutgoingCallSql);
			database.execSQL(createIncomingCallSql);
			database.execSQL(createIgnoreContactSql);
			database.execSQL(createPasswordSql);
			database.execSQL(createFavouriteSql);
		} catch (SQLException sqException) {
			sqException.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Convert stored call dates to the yyyy-MM-dd format
		try {
			// Each stored date is parsed as "MMM dd, yyyy hh:mm:ss aa" and rewritten as
			// yyyy-MM-dd, which drops the time. Dates already in the new form fail to parse and
			// are skipped, so repeating the upgrade leaves them alone. MMM and aa are read in the
			// default locale.
			Cursor cursor = database.rawQuery("Select *from ContactInfoForIncomingCall", null);
			int countCursor = cursor.getCount();
			if (cursor != null && countCursor > 0) {

				cursor.moveToFirst();
				for (int index = 0; index < cursor.getCount(); index++) {
					try {

						String olddateString = cursor.getString(cursor.getColumnIndex("Date"));
						SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
						Date mDate;
						mDate = sdf1.parse(olddateString);
						if (mDate != null) {
							String newdate = sdf2.format(mDate);

							// The UPDATE matches on the old date text, so all rows sharing that
							// exact value change together.
							database.execSQL("UPDATE ContactInfoForIncomingCall SET Date = ? where Date = ?",
									new Object[] { newdate, olddateString });
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();

				}
			}
			cursor.close();

			// Applies the same date conversion to the outgoing-call table.
			Cursor cursor2 = database.rawQuery("Select *from ContactInfoForOutgoingCall", null);
			int countCursor2 = cursor2.getCount();
			if (cursor2 != null && countCursor2 > 0) {

				cursor2.moveToFirst();
				for (int index = 0; index < cursor2.getCount(); index++) {
					try {

						String olddateString = cursor2.getString(cursor2.getColumnIndex("Date"));
						SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
						Date mDate;
						mDate = sdf1.parse(olddateString);
						if (mDate != null) {
							String newdate = sdf2.format(mDate);

							database.execSQL("UPDATE ContactInfoForOutgoingCall SET Date = ? where Date = ?",
									new Object[] { newdate, olddateString });
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					cursor2.moveToNext();

				}
			}
			cursor2.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {

			// Both drops sit in one try, so if the first table is missing, its exception also
			// skips the second drop.
			database.execSQL("Drop Table ScheduledSMS");
			database.execSQL("Drop Table ScheduledSMSNumber");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			database.execSQL(createFavouriteSql);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Creates any table still missing, while IF NOT EXISTS keeps existing tables and their
			// rows.
			onCreate(database);
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

}
