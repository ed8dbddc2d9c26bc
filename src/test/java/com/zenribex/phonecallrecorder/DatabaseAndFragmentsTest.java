/*
 * Tests the call-recording database upgrade and the navigation between two template fragments
 * under Robolectric. The first test writes a version-4 database file by hand at the path the app's
 * helper uses. It then opens that file through CallRecordingDatabase so the upgrade runs, and
 * checks the rewritten dates and the tables that exist afterwards. The second test hosts a
 * NavHostFragment in a bare activity and drives its buttons, idling the main looper after each
 * click so the queued navigation completes.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAndFragmentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the Date of the first row whose Name matches. A matching row must exist, since the
     * cursor's first row is read without checking.
     */
    private static String onlyDate(SQLiteDatabase db, String table, String name) {
        Cursor c = db.rawQuery("SELECT Date FROM " + table + " WHERE Name = ?", new String[] {name});
        c.moveToFirst();
        String date = c.getString(0);
        c.close();
        return date;
    }

    @Test
    public void upgradeFromVersion4RewritesDatesAndAddsFavourites() {
        // The file is created at the database path and given the old schema directly, so no helper
        // code has run on it yet.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("CallRecording.db"), null);
        for (String table : new String[] {"ContactInfoForIncomingCall", "ContactInfoForOutgoingCall"}) {
            old.execSQL("CREATE TABLE " + table + " ([ContactId] integer NOT NULL PRIMARY KEY, [FileName] nvarchar(100),"
                    + "[Name] nvarchar(30),[Number] nvarchar(15),[CallingTime] nvarchar(15),[Date] nvarchar(30),[Duration] nvarchar(20))");
            // Each table gets one date in the old month-name form and one that cannot be parsed,
            // so both outcomes of the rewrite are covered.
            ContentValues values = new ContentValues();
            values.put("Name", "Alice");
            values.put("Date", "Dec 10, 2026 10:30:00 PM");
            old.insert(table, null, values);
            values.put("Name", "Bob");
            values.put("Date", "yesterday");
            old.insert(table, null, values);
        }
        // Stamping version 4 makes the helper's open below run its upgrade from 4 instead of
        // creating a fresh database.
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
        assertEquals("2026-12-10", onlyDate(db, "ContactInfoForIncomingCall", "Alice"));
        assertEquals("2026-12-10", onlyDate(db, "ContactInfoForOutgoingCall", "Alice"));
        // A date that does not parse is kept exactly as it was.
        assertEquals("yesterday", onlyDate(db, "ContactInfoForIncomingCall", "Bob"));
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('ContactInfoForIncomingCall',"
                + " 'ContactInfoForOutgoingCall', 'FavourateCallRecordings', 'IgnoreContactName', 'AdministrativePassword')", null);
        // Five rows means the three tables absent from the version-4 file were created beside the
        // two existing ones.
        assertEquals(5, tables.getCount());
        tables.close();
        db.close();
    }

    @Test
    public void templateFragmentsNavigateBetweenEachOther() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NavHostFragment host = NavHostFragment.create(R.xml.nav_graph);
        // commitNow attaches the host synchronously, so its NavController and start destination
        // already exist on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host)
                .setPrimaryNavigationFragment(host).commitNow();
        NavController navController = host.getNavController();
        assertEquals(R.id.FirstFragment, navController.getCurrentDestination().getId());

        // The child manager's primary navigation fragment is the fragment of the current
        // destination.
        Fragment first = host.getChildFragmentManager().getPrimaryNavigationFragment();
        first.getView().findViewById(R.id.button_first).performClick();
        // The navigation that the click queues finishes on the main looper, so the looper is idled
        // before the destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.SecondFragment, navController.getCurrentDestination().getId());
        Fragment second = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(SecondFragment.class, second.getClass());

        second.getView().findViewById(R.id.button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FirstFragment, navController.getCurrentDestination().getId());
    }
}
