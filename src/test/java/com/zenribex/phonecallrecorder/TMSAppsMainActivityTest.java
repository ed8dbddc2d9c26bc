/*
 * Robolectric tests of the main activity's startup flow and menu. On a first run it stores default
 * settings, shows two tabs, and then opens a terms dialog; accepting it leads to a permissions
 * dialog. The flags in the "FirstTime" and "TermAndCondition" preference files decide which
 * dialogs appear, so tests preset them before building the activity. Permission results are fed
 * straight into onRequestPermissionsResult to check when the permissions dialog comes back.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TMSAppsMainActivityTest {

    /**
     * Robolectric gives each test fresh preferences, so a launch is a first run unless the test
     * presets the flags.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown, which lets the later-run test assert that
        // none opened.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstRunStoresDefaultsShowsTabsAndAsksForTermsThenPermissions() {
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Incoming Call", tabs.getTabAt(0).getText().toString());
        assertEquals("Outgoing Call", tabs.getTabAt(1).getText().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("3GP", preferences.getString("listpref_file", null));
        // On a first run, sound is stored as off and the file type as 3GP.
        assertFalse(preferences.getBoolean("chk_box_sound_setting", true));

        assertEquals("Terms and Condition", latestDialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting the terms stores Status as false, and later launches read that to skip the
        // terms dialog.
        assertFalse(context.getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE).getBoolean("Status", true));
        assertEquals("Required Permissions", latestDialogTitle());

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The four permissions requested are the same four that the later-run test grants up
        // front.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void deniedPermissionsAreAskedForAgainOnlyWhileTheyCanBe() {
        // With the terms already accepted, the permissions dialog is the first dialog to open.
        context.getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE).edit().putBoolean("Status", false).commit();
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();
        assertEquals("Required Permissions", latestDialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // There is one result per requested permission, and all of them are denied.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int shown = ShadowDialog.getShownDialogs().size();

        // denied for good ("don't ask again", or never grantable): the dialog does not come back
        activity.onRequestPermissionsResult(200, asked, denied);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // A rationale flag on READ_CONTACTS alone is enough for the permissions dialog to be shown
        // again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        activity.onRequestPermissionsResult(200, asked, denied);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Required Permissions", latestDialogTitle());
    }

    @Test
    public void declineClosesTheApp() {
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();
        // On a fresh run the first dialog is the terms dialog, and its negative button finishes
        // the activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRunSkipsTheTermsAndMenuOpensTheScreens() {
        // With first run cleared, the terms accepted and all four permissions granted, startup
        // opens no dialog at all.
        context.getSharedPreferences("FirstTime", Context.MODE_PRIVATE).edit().putBoolean("Value", false).commit();
        context.getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE).edit().putBoolean("Status", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // Two incoming calls are inserted, so the incoming list is expected to show two rows.
        AppTestData.insertCall("ContactInfoForIncomingCall", "/sdcard/a.3GP", "Alice", "111", "1000");
        AppTestData.insertCall("ContactInfoForIncomingCall", "/sdcard/b.3GP", "Bob", "222", "2000");
        TMSAppsMainActivity activity = Robolectric.buildActivity(TMSAppsMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the recordings reach the screen beside the banner
        ListView incoming = activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.listView_icoming_list);
        // A positive height shows the list is laid out with room left beside the banner.
        assertTrue(incoming.getHeight() > 0);
        assertEquals(2, incoming.getChildCount());
        // A later run does not write the default sound setting, unlike the first run.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("chk_box_sound_setting"));

        // Each menu click starts one activity, and its intent is read before the next click.
        shadowOf(activity).clickMenuItem(R.id.favoutite);
        assertEquals(TMSAppsAddToFavourate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.setting);
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.ignoreMenuItem);
        assertEquals(TMSAppsIgnoreContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
