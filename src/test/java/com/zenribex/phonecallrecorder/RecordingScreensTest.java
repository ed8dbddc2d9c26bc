/*
 * Drives the main screen's two recording tabs, the per-recording menu, the list refresh on return,
 * and the audio player under Robolectric. setUp mounts storage, creates one empty recording file,
 * grants the needed permissions, and registers a share target so share intents resolve. Tests
 * insert call rows through AppTestData and open a tab by moving the ViewPager2 and finding its
 * fragment by tag. Tapping a row then raises an AlertDialog whose list holds the menu. choose
 * picks a menu entry by its label and returns whatever activity that entry started, or null when
 * the entry acted in place.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecordingScreensTest {

    private static final String INCOMING = "ContactInfoForIncomingCall";
    private static final String OUTGOING = "ContactInfoForOutgoingCall";
    /**
     * The test application, used for preferences, permissions, the package manager and the
     * database.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The one empty recording file that every inserted row points at.
     */
    private File recording;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots of the first test's storage folder
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        File dir = new File(Environment.getExternalStorageDirectory(), "tmsapps/PhoneCallRecorder/Incoming");
        dir.mkdirs();
        recording = new File(dir, "2026_10_12_22_30_00_IN_555.3GP");
        recording.createNewFile();
        // The TermAndCondition Status preference is written as false before any screen starts, so
        // every test begins from the same stored value.
        context.getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE).edit().putBoolean("Status", false).commit();
        // The four permissions are granted on the shadow application up front, so permission
        // checks in the screens pass.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // an app that takes the shared recording
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.share";
        sharer.activityInfo.name = "ShareActivity";
        // The resolve info is tied to an intent with the same action, provider URI and type that
        // the Share entry is checked for, so that intent has a target.
        Intent share = new Intent(Intent.ACTION_SEND).setDataAndType(
                FileProvider.getUriForFile(context, "com.zenribex.phonecallrecorder.provider", recording), "audio/*");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(share, sharer);
    }

    private ListView openTab(TMSAppsMainActivity activity, int position) {
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        // Switching without smooth scrolling and then idling the looper lets the pager create the
        // page fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager2's fragment adapter tags each page fragment as f followed by its item id,
        // which here is the position.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return fragment.getView().findViewById(R.id.listView_icoming_list);
    }

    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a recording and returns the list of its menu. */
    private ListView openMenu(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu dialog is the most recent AlertDialog, and its entries are in the listView1
        // list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.findViewById(R.id.listView1);
    }

    private Intent choose(TMSAppsMainActivity activity, ListView list, int position, String item) {
        ListView menu = openMenu(list, position);
        int index = 0;
        // Scans the labels in order. The label must be in the menu, since the loop has no other
        // stop.
        while (!menu.getAdapter().getItem(index).equals(item)) {
            index++;
        }
        menu.performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the entry started no activity, which tests rely on for entries that
        // act in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsListTheRecordingsOfTheirTable() {
        // Durations are in milliseconds, so 61000 is shown as 00:01:01.
        AppTestData.insertCall(INCOMING, recording.getPath(), "Christopher Robin", "555", "61000");
        AppTestData.insertCall(INCOMING, recording.getPath(), "UNKNOWN", "unknown", "1000");
        AppTestData.insertCall(OUTGOING, recording.getPath(), "Alice", "111", "2000");
        AppTestData.insertCall(OUTGOING, recording.getPath(), "Dan", "444", "3000");
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();

        ListView incoming = openTab(activity, 0);
        assertEquals(2, incoming.getAdapter().getCount());
        View first = row(incoming, 0);
        // Names longer than ten characters are cut to their first ten and followed by three dots.
        assertEquals("Christophe...", text(first, R.id.textViewNameDisplay));
        assertEquals("555", text(first, R.id.textViewNumber));
        assertEquals("2026-12-10 10:30 PM", text(first, R.id.textView_date));
        assertEquals("00:01:01", text(first, R.id.textViewDuration));
        assertEquals(R.drawable.arrow_down, shadowOf(((ImageView) first.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
        // A row saved with the unknown name and number shows Set Contact where the number would
        // be.
        assertEquals("Set Contact", text(row(incoming, 1), R.id.textViewNumber));

        ListView outgoing = openTab(activity, 1);
        assertEquals(2, outgoing.getAdapter().getCount());
        View alice = row(outgoing, 0);
        assertEquals("Alice", text(alice, R.id.textViewNameDisplay));
        assertEquals(R.drawable.arrow_up, shadowOf(((ImageView) alice.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
        // Outgoing rows keep insertion order and carry the up arrow.
        assertEquals("Dan", text(row(outgoing, 1), R.id.textViewNameDisplay));
    }

    /**
     * Runs the full menu for a recording with a known name and number, in the given tab, with its
     * table and its LIST_TYPE value.
     */
    private void checkKnownRecordingMenu(int tab, String table, String listType) {
        AppTestData.insertCall(table, recording.getPath(), "Christopher Robin", "555", "61000");
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();
        ListView list = openTab(activity, tab);
        // A known caller's menu has seven entries.
        assertEquals(7, openMenu(list, 0).getAdapter().getCount());

        Intent play = choose(activity, list, 0, "Play");
        assertEquals(TMSAudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recording.getPath(), play.getStringExtra("FILE_PATH"));
        assertEquals("Christopher Robin", play.getStringExtra("CONTACT_NAME"));
        assertEquals("555", play.getStringExtra("PHONE_NUMBER"));

        // Delete does not remove anything in place; it opens the delete screen for the matching
        // list type.
        Intent delete = choose(activity, list, 0, "Delete");
        assertEquals(TMSAppsDeleteActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(listType, delete.getStringExtra("LIST_TYPE"));

        // Add to Favourites starts nothing; it adds one favourite row for the number and shows a
        // toast.
        assertNull(choose(activity, list, 0, "Add to Favourites"));
        assertEquals(1, AppTestData.count("FavourateCallRecordings", "Number = '555'"));
        assertEquals("Added in favourites list", ShadowToast.getTextOfLatestToast());

        // Ignoring twice still leaves a single ignore row for the name and number pair.
        choose(activity, list, 0, "Ignore Recording");
        choose(activity, list, 0, "Ignore Recording");
        assertEquals(1, AppTestData.count("IgnoreContactName", "Number = '555' AND Name = 'Christopher Robin'"));

        assertEquals(Intent.ACTION_INSERT, choose(activity, list, 0, "Add to Contacts").getAction());
        Intent call = choose(activity, list, 0, "Call");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555", call.getDataString());

        Intent share = choose(activity, list, 0, "Share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.zenribex.phonecallrecorder.provider", share.getData().getAuthority());
        assertEquals("audio/*", share.getType());
        assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void incomingKnownRecordingMenu() {
        checkKnownRecordingMenu(0, INCOMING, "INCOMING");
    }

    @Test
    public void outgoingKnownRecordingMenu() {
        checkKnownRecordingMenu(1, OUTGOING, "OUTGOING");
    }

    /**
     * Runs the menu for a recording saved with the unknown name and number.
     */
    private void checkUnknownRecordingMenu(int tab, String table) {
        int id = AppTestData.insertCall(table, recording.getPath(), "UNKNOWN", "unknown", "1000");
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();
        ListView list = openTab(activity, tab);
        ListView menu = openMenu(list, 0);
        // An unknown caller's menu has five entries, and the third is Set Contact.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("Set Contact", menu.getAdapter().getItem(2));

        // Set Contact opens the picker in SET_CONTACT mode with the row id from the insert and the
        // table name, which together point the picker at that row.
        Intent setContact = choose(activity, list, 0, "Set Contact");
        assertEquals(TMSAppsPhoneContactActivity.class.getName(), setContact.getComponent().getClassName());
        assertTrue(setContact.getBooleanExtra("SET_CONTACT", false));
        assertEquals(id, setContact.getIntExtra("RECORDING_ID", -1));
        assertEquals(table, setContact.getStringExtra("TABLE_NAME"));

        assertNull(choose(activity, list, 0, "Add to Favourites"));
        assertEquals(1, AppTestData.count("FavourateCallRecordings", "Number = 'unknown'"));

        Intent share = choose(activity, list, 0, "Share");
        assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // no file, nothing to play or share
        recording.delete();
        assertNull(choose(activity, list, 0, "Play"));
        assertNull(choose(activity, list, 0, "Share"));
    }

    @Test
    public void incomingUnknownRecordingMenu() {
        checkUnknownRecordingMenu(0, INCOMING);
    }

    @Test
    public void outgoingUnknownRecordingMenu() {
        checkUnknownRecordingMenu(1, OUTGOING);
    }

    @Test
    public void listsDropTheDeletedRecordingsOnReturn() {
        ActivityController<TMSAppsMainActivity> controller = Robolectric.buildActivity(TMSAppsMainActivity.class).setup();
        String[] tables = {INCOMING, OUTGOING};
        // Each tab is checked in turn on the same running activity, each against its own table.
        for (int tab = 0; tab < 2; tab++) {
            // the tab first opens with no recordings
            ListView list = openTab(controller.get(), tab);
            AppTestData.insertCall(tables[tab], recording.getPath(), "Alice", "111", "1000");
            // A pause and resume is enough for the open tab to reload from its table.
            controller.pause().resume();
            assertEquals(1, list.getAdapter().getCount());

            // Rows are removed straight from the database rather than through the app's screens,
            // so only the reload on resume can clear them from the list.
            SQLiteDatabase db = new CallRecordingDatabase(context).getWritableDatabase();
            db.delete(tables[tab], null, null);
            db.close();
            controller.pause().resume();
            assertEquals(0, list.getAdapter().getCount());
        }
    }

    private static int photoOf(View row) {
        Drawable photo = ((ImageView) row.findViewById(R.id.imageView_contact)).getDrawable();
        // Yields 0 when no drawable is set, and otherwise the resource id the drawable was made
        // from.
        return photo == null ? 0 : shadowOf(photo).getCreatedFromResId();
    }

    @Test
    public void aRecycledRowGetsNoPhotoOfItsEarlierContact() throws InterruptedException {
        AppTestData.registerContacts();
        AppTestData.insertCall(INCOMING, recording.getPath(), "Alice Smith", "111", "1000");
        AppTestData.insertCall(INCOMING, recording.getPath(), "UNKNOWN", "unknown", "1000");
        ListView list = openTab(Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get(), 0);
        // Binding row 0 starts loading the first caller's photo into this view.
        View recycled = row(list, 0);
        // the view is reused for the unknown caller while Alice's photo still loads
        list.getAdapter().getView(1, recycled, list);
        // A fresh view for the same caller is used to tell when the photo load has finished.
        View alice = row(list, 0);
        // Waits until the fresh view holds a photo other than the default contact drawable.
        AppTestData.waitFor(() -> photoOf(alice) != 0 && photoOf(alice) != R.drawable.contact);
        // The short sleep and the idle let any late result from the first binding reach the main
        // thread before the recycled view is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The recycled view must keep the default contact drawable of the unknown caller it now
        // shows.
        assertEquals(R.drawable.contact, photoOf(recycled));
    }

    @Test
    public void playerOffersNothingToPlayForAnUnreadableFile() {
        // The shadow player throws IOException when given this path as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getPath()), new IOException("unreadable"));
        TMSAudioPlayerActivity activity = Robolectric.buildActivity(TMSAudioPlayerActivity.class,
                new Intent(context, TMSAudioPlayerActivity.class).putExtra("FILE_PATH", recording.getPath())).setup().get();
        // With no playable source, the play and pause button stays disabled.
        assertFalse(activity.findViewById(R.id.button_play_pause).isEnabled());
    }

    @Test
    public void playerPlaysPausesResumesAndReleases() {
        // Registers a duration of 5000 ms and no preparation delay for the path, so the player is
        // prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(context, TMSAudioPlayerActivity.class)
                .putExtra("FILE_PATH", recording.getPath())
                .putExtra("CONTACT_NAME", "Alice")
                .putExtra("PHONE_NUMBER", "111");
        ActivityController<TMSAudioPlayerActivity> controller = Robolectric.buildActivity(TMSAudioPlayerActivity.class, intent).setup();
        TMSAudioPlayerActivity activity = controller.get();
        // The private player field is read so its state can be checked directly.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.textView_player_name)).getText().toString());
        assertEquals("111", ((TextView) activity.findViewById(R.id.textView_player_number)).getText().toString());
        // Playback starts as soon as the screen is set up.
        assertTrue(player.isPlaying());

        Button button = activity.findViewById(R.id.button_play_pause);
        // The one button toggles: the first click pauses and the second resumes.
        button.performClick();
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying());

        // Taking the screen through destroy must release the player, which leaves it in the END
        // state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
