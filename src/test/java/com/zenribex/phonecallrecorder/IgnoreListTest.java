/*
 * Exercises the contact picker that fills the ignore list, and the ignore-list screen itself.
 * Helpers open the picker over the test contacts from AppTestData and tick rows by clicking
 * freshly built row views. They also type into the picker's private SearchView through reflection
 * and press Add, idling the main looper so posted work such as toasts and finishing runs.
 * Assertions read back the IgnoreContactName table, the latest toast, and the activity's finishing
 * state or result.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

    /**
     * Holds the picker and its list from the latest openContacts call; tests that open the picker
     * twice work on the second one.
     */
    private TMSAppsPhoneContactActivity contacts;
    private ListView list;

    private void openContacts() {
        openContacts(new Intent(RuntimeEnvironment.getApplication(), TMSAppsPhoneContactActivity.class));
    }

    private void openContacts(Intent intent) {
        // Contacts are registered before the activity is built, so they are present when setup
        // loads the list.
        AppTestData.registerContacts();
        contacts = Robolectric.buildActivity(TMSAppsPhoneContactActivity.class, intent).setup().get();
        list = contacts.findViewById(R.id.phone_contact_list);
    }

    private void search(String query) {
        // setQuery with submit false only changes the text, which is enough for the list to
        // refilter.
        SearchView searchView = ReflectionHelpers.getField(contacts, "searchView");
        searchView.setQuery(query, false);
    }

    private void check(int position) {
        // Positions are those of the adapter as it is now, so after a search they index the
        // filtered rows. The row id passed is 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void add() {
        contacts.findViewById(R.id.button_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkedContactsAreAddedToTheIgnoreList() {
        openContacts();
        // Three test contacts are listed. Pressing Add with nothing ticked only shows a toast and
        // leaves the picker open.
        assertEquals(3, list.getAdapter().getCount());
        add();
        assertEquals("Select an item", ShadowToast.getTextOfLatestToast());
        assertFalse(contacts.isFinishing());

        // Ticking the first and third rows adds exactly those two name and number pairs, and then
        // the picker finishes.
        check(0);
        check(2);
        add();
        assertEquals(1, AppTestData.count("IgnoreContactName", "Name = 'Alice Smith' AND Number = '111'"));
        assertEquals(1, AppTestData.count("IgnoreContactName", "Name = 'Carol White' AND Number = '333'"));
        assertEquals(2, AppTestData.count("IgnoreContactName", null));
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void anAlreadyIgnoredNumberIsNotAddedAgain() {
        // The number is ignored beforehand, so adding it again only shows a toast and leaves a
        // single row.
        new ContactBlocker().ignoreNumber("Alice Smith", "111", RuntimeEnvironment.getApplication());
        openContacts();
        check(0);
        add();
        assertEquals("Alice Smith is already blocked contact", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppTestData.count("IgnoreContactName", null));
    }

    @Test
    public void searchKeepsNamesStartingWithTheQuery() {
        openContacts();
        SearchView searchView = ReflectionHelpers.getField(contacts, "searchView");
        // Matching ignores case: the upper-case query still keeps the one name that starts with
        // those letters.
        searchView.setQuery("BO", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob Jones", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString());
        // Row 0 is now the filtered row, so the number added is that contact's and not the first
        // contact's.
        check(0);
        add();
        assertEquals(1, AppTestData.count("IgnoreContactName", "Number = '222'"));
        assertEquals(1, AppTestData.count("IgnoreContactName", null));
    }

    @Test
    public void checkedContactsStayCheckedThroughASearchThatMatchesNothing() {
        openContacts();
        check(0);
        // A query with no matches hides every row, yet the earlier tick still counts when Add is
        // pressed.
        search("zzz");
        assertEquals(0, list.getAdapter().getCount());
        add();
        assertEquals(1, AppTestData.count("IgnoreContactName", "Number = '111'"));

        // With the contact extra set to addContact, the picker hands back the ticked contacts in
        // its result intent under contactInfo, with result code 1.
        openContacts(new Intent(RuntimeEnvironment.getApplication(), TMSAppsPhoneContactActivity.class).putExtra("contact", "addContact"));
        check(2);
        search("zzz");
        add();
        assertEquals(1, shadowOf(contacts).getResultCode());
        ArrayList<?> chosen = (ArrayList<?>) shadowOf(contacts).getResultIntent().getSerializableExtra("contactInfo");
        assertEquals("Carol White", ((Contact) chosen.get(0)).getName());
    }

    @Test
    public void unreadableContactsLeaveNothingToAdd() {
        // Built without registering contacts, the picker has no rows, so Add finds nothing ticked.
        contacts = Robolectric.buildActivity(TMSAppsPhoneContactActivity.class).setup().get();
        add();
        assertEquals("Select an item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecycledContactRowShowsNoEarlierPhoto() {
        openContacts();
        // The first contact has a photo. Binding the second contact into the same view must clear
        // it rather than keep the earlier image.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());
        list.getAdapter().getView(1, row, list);
        assertNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());
    }

    private void touchSideBar(SideBar sideBar, int letter) {
        // Touches at x 5 and at a y of 29 pixels per letter index plus 10, taking each letter band
        // as 29 pixels tall. For C, index 2 gives y 68.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 5, letter * 29 + 10, 0);
        sideBar.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sideBarJumpsToTheFirstContactOfALetter() {
        openContacts();
        SideBar sideBar = contacts.findViewById(R.id.sideBar);
        touchSideBar(sideBar, 'C' - 'A');
        // C jumps to the third row. Z has no contact, so the selection stays where it was, and B
        // then moves it to the second row.
        assertEquals(2, list.getSelectedItemPosition());
        touchSideBar(sideBar, 'Z' - 'A');
        assertEquals(2, list.getSelectedItemPosition());
        touchSideBar(sideBar, 'B' - 'A');
        assertEquals(1, list.getSelectedItemPosition());
    }

    @Test
    public void ignoreListScreenShowsAddsAndRemoves() {
        // One number is ignored first so the screen opens with a row, shown as the name and number
        // on two lines.
        new ContactBlocker().ignoreNumber("Bob Jones", "222", RuntimeEnvironment.getApplication());
        ActivityController<TMSAppsIgnoreContactActivity> controller = Robolectric.buildActivity(TMSAppsIgnoreContactActivity.class).setup();
        TMSAppsIgnoreContactActivity screen = controller.get();
        ListView ignored = screen.findViewById(R.id.ignore_list);
        assertEquals(1, ignored.getAdapter().getCount());
        assertEquals("Bob Jones\n222", ignored.getAdapter().getItem(0));

        screen.findViewById(R.id.button_add_ignore).performClick();
        // Add on this screen starts the picker. The test then pauses the screen, adds a contact
        // through a separate picker and resumes it, after which the list has reloaded to two rows.
        assertEquals(TMSAppsPhoneContactActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        openContacts();
        check(0);
        add();
        controller.resume();
        assertEquals(2, ignored.getAdapter().getCount());

        // Clicking a row removes it from both the list and the table; row 0 here is the number
        // ignored first.
        ignored.performItemClick(null, 0, 0);
        assertEquals(1, ignored.getAdapter().getCount());
        assertEquals(0, AppTestData.count("IgnoreContactName", "Number = '222'"));
    }
}
