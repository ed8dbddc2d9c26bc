/*
 * Shared helpers for the Robolectric tests: insert and count rows in the app's recording database,
 * poll for a condition while running the main looper, and serve a fake contacts provider. The
 * provider answers from the three fixed CONTACTS entries. That gives known results for lookups by
 * number, for the full phone list and for the first contact's photo.
 */
package com.zenribex.phonecallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** Rows, contacts and waits that the tests share. */
public class AppTestData {

    /**
     * Each pair is a display name and a number; a contact's id is its index plus one, so number
     * 222 belongs to id 2.
     */
    static final String[][] CONTACTS = {{"Alice Smith", "111"}, {"Bob Jones", "222"}, {"Carol White", "333"}};

    /** Writes a recording row through the app's database helper and returns its id. */
    static int insertCall(String table, String file, String name, String number, String duration) {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FileName", file);
        values.put("Name", name);
        values.put("Number", number);
        // A fixed time and date keep inserted rows independent of the clock.
        values.put("CallingTime", "10:30 pm");
        values.put("Date", "2026-12-10");
        values.put("Duration", duration);
        // insert returns the new row id as a long, or -1 if the row was rejected; the cast assumes
        // the id fits in an int.
        int id = (int) db.insert(table, null, values);
        db.close();
        return id;
    }

    static int count(String table, String where) {
        SQLiteDatabase db = new CallRecordingDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // where is raw SQL appended after WHERE, for example Number = '111'; null counts every
        // row.
        Cursor c = db.rawQuery("SELECT * FROM " + table + (where == null ? "" : " WHERE " + where), null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. It returns without
        // failing if the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs messages posted to the main looper, such as runOnUiThread work, which
            // the condition may wait on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void registerContacts() {
        // Installs ContactsProvider under the contacts authority so contact queries through the
        // content resolver reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts: CommonDataKinds.Phone rows, PhoneLookup by number, and Alice's photo (contact 1, photo 1). */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Example: RecordingStore.findContactId encodes +111 as %2B111. getLastPathSegment
            // decodes it back to +111, and dropping the plus matches the first contact, id 1. A
            // number not in CONTACTS gives an empty cursor.
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER});
                String number = uri.getLastPathSegment().replace("+", "");
                for (int i = 0; i < CONTACTS.length; i++) {
                    if (CONTACTS[i][1].equals(number)) {
                        cursor.addRow(new Object[] {i + 1, CONTACTS[i][0], CONTACTS[i][1]});
                    }
                }
                return cursor;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID});
                for (String[] contact : CONTACTS) {
                    // Only the first contact gets photo id 1; the others get 0.
                    cursor.addRow(new Object[] {contact[0], contact[1], contact == CONTACTS[0] ? 1 : 0});
                }
                return cursor;
            }
            // Any other URI is treated as a photo query. The first contact's photo comes back when
            // the URI lies under contact 1 or the first selection argument is 1; otherwise the
            // cursor is empty.
            MatrixCursor photos = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO});
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI + "/1/") || args != null && args[0].equals("1")) {
                ByteArrayOutputStream photo = new ByteArrayOutputStream();
                // A 2x2 bitmap compressed to PNG gives real image bytes that can be decoded.
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
                photos.addRow(new Object[] {photo.toByteArray()});
            }
            return photos;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert returns null, and delete and update report zero
            // rows and change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
