/*
 * Checks the screens that change stored recordings: the delete list, picking a contact for an
 * unnamed recording, and the favourites list. Each test starts with external storage mounted and
 * two empty recording files in the incoming folder. It inserts rows through AppTestData that point
 * at those files and opens the screen with the extras it reads. It then checks the rows, the files
 * on disk, the toasts and any activity the screen starts.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingEditScreensTest {

    private static final String INCOMING = "ContactInfoForIncomingCall";
    /**
     * These are empty files that the inserted rows point at, so a delete can be seen on disk.
     */
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        // The shadow reports storage as mounted so the external storage directory can hold the
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "tmsapps/PhoneCallRecorder/Incoming");
        dir.mkdirs();
        first = new File(dir, "first.3GP");
        second = new File(dir, "second.3GP");
        first.createNewFile();
        second.createNewFile();
    }

    private TMSAppsDeleteActivity openDelete(String listType) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMSAppsDeleteActivity.class).putExtra("LIST_TYPE", listType);
        TMSAppsDeleteActivity activity = Robolectric.buildActivity(TMSAppsDeleteActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.delete_list);
        // The delete list may get its adapter only after setup returns, so the helper polls until
        // one is set.
        AppTestData.waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void deleteRemovesTheSelectedRowsAndTheirFiles() throws InterruptedException {
        // Durations are in milliseconds, so the second row's 2000 is shown as 00:00:02. Its stored
        // date comes back in year-month-day form with a 12-hour time.
        AppTestData.insertCall(INCOMING, first.getPath(), "Alice", "111", "1000");
        AppTestData.insertCall(INCOMING, second.getPath(), "Bob", "222", "2000");
        TMSAppsDeleteActivity activity = openDelete("INCOMING");
        ListView list = activity.findViewById(R.id.delete_list);
        assertEquals(2, list.getAdapter().getCount());
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals("2026-12-10 10:30 PM", ((TextView) bob.findViewById(R.id.textViewContactTime)).getText().toString());
        assertEquals("00:00:02", ((TextView) bob.findViewById(R.id.textViewDuration)).getText().toString());

        // Delete with nothing selected only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.select_button_delete);
        assertEquals("Select item to delete", ShadowToast.getTextOfLatestToast());

        // Selecting the first row and deleting removes its table row and its file, and leaves the
        // other row and file in place.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(activity).clickMenuItem(R.id.select_button_delete);
        assertEquals("Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, AppTestData.count(INCOMING, "Name = 'Alice'"));
        assertFalse(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void selectAllThenUnselectAllDeletesNothing() throws InterruptedException {
        AppTestData.insertCall(INCOMING, first.getPath(), "Alice", "111", "1000");
        AppTestData.insertCall(INCOMING, second.getPath(), "Bob", "222", "2000");
        TMSAppsDeleteActivity activity = openDelete("INCOMING");
        // Tapping select all twice turns the selection back off, so the delete that follows
        // removes nothing.
        shadowOf(activity).clickMenuItem(R.id.select_all_button_delete);
        shadowOf(activity).clickMenuItem(R.id.select_all_button_delete);
        shadowOf(activity).clickMenuItem(R.id.select_button_delete);
        assertEquals(2, AppTestData.count(INCOMING, null));

        // A third select all followed by delete empties the table and removes the files. Deleting
        // again on the empty list only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.select_all_button_delete);
        shadowOf(activity).clickMenuItem(R.id.select_button_delete);
        assertEquals(0, AppTestData.count(INCOMING, null));
        assertFalse(second.exists());
        shadowOf(activity).clickMenuItem(R.id.select_button_delete);
        assertEquals("List is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAContactSetsItOnTheRecording() {
        AppTestData.registerContacts();
        // The id returned by the insert is passed as RECORDING_ID, so the screen knows which row
        // of TABLE_NAME to update.
        int id = AppTestData.insertCall(INCOMING, first.getPath(), "UNKNOWN", "unknown", "1000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMSAppsPhoneContactActivity.class)
                .putExtra("SET_CONTACT", true).putExtra("RECORDING_ID", id).putExtra("TABLE_NAME", INCOMING);
        TMSAppsPhoneContactActivity activity = Robolectric.buildActivity(TMSAppsPhoneContactActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.phone_contact_list);
        assertEquals(3, list.getAdapter().getCount());

        // In SET_CONTACT mode, one tap on the second contact writes its name and number into that
        // recording row and closes the screen, with no Add step.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(1, AppTestData.count(INCOMING, "ContactId = " + id + " AND Name = 'Bob Jones' AND Number = '222'"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouritesListAndPlay() {
        ContactBlocker blocker = new ContactBlocker();
        AppTestData.insertCall(INCOMING, first.getPath(), "Alice", "111", "1000");
        AppTestData.insertCall("ContactInfoForOutgoingCall", second.getPath(), "Bob", "222", "2000");
        // The first record of each table is made a favourite, so the favourites screen lists one
        // incoming and one outgoing call in that order.
        blocker.addToFavourites(blocker.getCallRecords(RuntimeEnvironment.getApplication(), INCOMING).get(0), INCOMING, RuntimeEnvironment.getApplication());
        blocker.addToFavourites(blocker.getCallRecords(RuntimeEnvironment.getApplication(), "ContactInfoForOutgoingCall").get(0),
                "ContactInfoForOutgoingCall", RuntimeEnvironment.getApplication());

        TMSAppsAddToFavourate activity = Robolectric.buildActivity(TMSAppsAddToFavourate.class).setup().get();
        ListView list = activity.findViewById(R.id.favourite_list);
        assertEquals(2, list.getAdapter().getCount());
        ImageView incomingArrow = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView2);
        ImageView outgoingArrow = list.getAdapter().getView(1, null, list).findViewById(R.id.imageView2);
        // The arrow drawable marks the direction: down for the incoming favourite and up for the
        // outgoing one.
        assertEquals(R.drawable.arrow_down, shadowOf(incomingArrow.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.arrow_up, shadowOf(outgoingArrow.getDrawable()).getCreatedFromResId());
        assertEquals("Bob", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewNameDisplay)).getText().toString());

        // Tapping the second favourite starts the player with that recording's file path.
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(TMSAudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getPath(), play.getStringExtra("FILE_PATH"));
    }
}
