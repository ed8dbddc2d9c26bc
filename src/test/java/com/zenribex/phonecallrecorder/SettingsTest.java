/*
 * Robolectric tests that drive the preferences screen the way a user would. They find preferences
 * by key, click them, pick items in their dialogs, and then check summaries, enabled state, the
 * values stored in default SharedPreferences, started activities and dialogs. Every helper idles
 * the main looper after it acts, so posted work has finished before a test asserts. The sound
 * checkbox and the file-type list keep each other in step, and the quality seek bar follows the
 * sound checkbox. The last test writes raw sample files to external storage and checks that the
 * encode screen turns them into MP3 files.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This is the store the preference screen writes to, so the assertions read what was actually
     * persisted rather than what the widgets show.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private PrefsActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so every test starts with a
        // built preference screen.
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    @SuppressWarnings("deprecation")
    private <T extends Preference> T pref(String key) {
        // The cast is unchecked and takes the type of the variable it is assigned to; a wrong type
        // fails with ClassCastException at that assignment.
        return (T) activity.findPreference(key);
    }

    @SuppressWarnings("deprecation")
    private void click(String key) {
        // performClick(PreferenceScreen) is not public, so reflection calls it; passing the screen
        // makes it act like a real tap, which runs the click listeners that open dialogs or start
        // activities.
        ReflectionHelpers.callInstanceMethod(pref(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, activity.getPreferenceScreen()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseFileType(int index) {
        click("listpref_file");
        // The item is picked by its position in the list dialog; in the tests, index 3 yields MP3
        // and index 2 yields MPEG_4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedActivity() {
        // Each call removes one intent from the shadow's queue, so the assertions must follow the
        // order of the clicks.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void summariesAndTheProOnlySettingInTheFreeBuild() {
        assertEquals("VOICE_CALL", pref("listpref_media").getSummary());
        assertEquals("3GP", pref("listpref_file").getSummary());
        assertEquals("All", pref("listpref_recording_setting").getSummary());
        assertEquals("12-Hour Format", pref("listpref_file_format").getSummary());
        assertEquals("YYYY_DD_MM_HH_MM_SS", pref("listpref_fileformat").getSummary());
        assertEquals(Environment.getExternalStorageDirectory() + "/acmestudio/PhoneCallRecorder",
                pref("listpref_recording_path").getSummary().toString());
        // In the free build the recording setting starts disabled, and the screen shows a toast
        // about the Pro version.
        assertFalse(pref("listpref_recording_setting").isEnabled());
        assertEquals("All disable feautres are available in Pro version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundSettingAndFileTypeFollowEachOther() {
        CheckBoxPreference sound = pref("chk_box_sound_setting");
        ListPreference fileType = pref("listpref_file");
        // Checking sound forces the file type to MP3 and enables the quality seek bar; unchecking
        // it sets the type back to 3GP and disables the seek bar.
        click("chk_box_sound_setting");
        assertTrue(sound.isChecked());
        assertTrue(pref("seekBarPreference").isEnabled());
        assertEquals("MP3", fileType.getValue());
        click("chk_box_sound_setting");
        assertFalse(pref("seekBarPreference").isEnabled());
        assertEquals("3GP", settings.getString("listpref_file", null));

        // The link also works the other way: choosing MP3 checks sound, and choosing another type
        // such as MPEG_4 unchecks it.
        chooseFileType(3);
        assertEquals("MP3", fileType.getSummary());
        assertTrue(sound.isChecked());
        assertTrue(pref("seekBarPreference").isEnabled());
        chooseFileType(2);
        assertEquals("MPEG_4", settings.getString("listpref_file", null));
        assertFalse(sound.isChecked());
        assertFalse(pref("seekBarPreference").isEnabled());
    }

    @Test
    public void aboutItemsOpenTheirScreens() {
        click("listpref_terms_condition");
        assertEquals("Terms and Condition", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click("listpref_write_us");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@acmestudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click("listpref_faq");
        assertEquals(TMSFAQActivity.class.getName(), nextStartedActivity());
        click("listpref_privacy_policy");
        assertEquals(TMSPrivacyPolicyActivity.class.getName(), nextStartedActivity());
        click("listpref_call");
        assertEquals(TMSAppsIgnoreContactActivity.class.getName(), nextStartedActivity());
        click("listpref_manual_encode");
        assertEquals(TMSAppsEncodeMP3Activity.class.getName(), nextStartedActivity());

        TMSFAQActivity faq = Robolectric.buildActivity(TMSFAQActivity.class).setup().get();
        assertEquals(faq.getString(R.string.faq_text), ((TextView) faq.findViewById(R.id.textView_content)).getText().toString());
        TMSPrivacyPolicyActivity privacy = Robolectric.buildActivity(TMSPrivacyPolicyActivity.class).setup().get();
        assertEquals(privacy.getString(R.string.privacy_policy_text),
                ((TextView) privacy.findViewById(R.id.textView_content)).getText().toString());
    }

    private AlertDialog openQualityDialog() {
        // The seek-bar preference opens its dialog only while it is enabled, and it is enabled
        // only while sound is checked.
        click("seekBarPreference");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void qualitySeekBarStoresTheValueOnOkOnly() {
        // Without checking sound first, the quality preference stays disabled and no dialog would
        // open.
        click("chk_box_sound_setting");
        AlertDialog dialog = openQualityDialog();
        assertEquals("0", text(dialog, R.id.min_value));
        assertEquals("9", text(dialog, R.id.max_value));
        // Before anything is stored, the dialog shows a range of 0 to 9 with 5 as the current
        // value.
        assertEquals("5", text(dialog, R.id.current_value));
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(7);
        assertEquals("7", text(dialog, R.id.current_value));
        // Only the positive button persists the progress; the negative button at the second open
        // discards a change from 7 to 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, settings.getInt("seekBarPreference", -1));
        assertEquals("Quality: 7", pref("seekBarPreference").getSummary().toString());

        dialog = openQualityDialog();
        assertEquals("7", text(dialog, R.id.current_value));
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, settings.getInt("seekBarPreference", -1));
    }

    /**
     * Writes 16000 big-endian 16-bit samples of a sine wave with amplitude 8000, which is 32000
     * bytes. The angle advances 0.1 rad per sample, so one period spans about 63 samples.
     */
    private static void writeRaw(File file) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < 16000; i++) {
                out.writeShort((short) (8000 * Math.sin(i / 10.0)));
            }
        }
    }

    @Test
    public void encodeScreenTurnsRawRecordingsIntoMp3s() throws Exception {
        // Marks external storage as mounted so the encode screen can read and write under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File recorder = new File(Environment.getExternalStorageDirectory(), "recorderfiles/PhoneCallRecorder");
        TextView none = Robolectric.buildActivity(TMSAppsEncodeMP3Activity.class).setup().get().findViewById(R.id.textView_encode_status);
        // The status text is not read at once but awaited until it is non-empty; with no raw files
        // present it reports that nothing is waiting.
        AppTestData.waitFor(() -> none.getText().length() > 0);
        assertEquals("No recording is waiting to be encoded", none.getText().toString());

        File raw = new File(recorder, "raw");
        raw.mkdirs();
        // The IN or OUT marker in each name decides whether the MP3 goes to the Incoming or the
        // Outgoing folder, as the last two assertions check.
        writeRaw(new File(raw, "Call_2026_10_12_22_30_00_IN_111.raw"));
        writeRaw(new File(raw, "Call_2026_10_12_22_40_00_OUT_222.raw"));
        TextView encode = Robolectric.buildActivity(TMSAppsEncodeMP3Activity.class).setup().get().findViewById(R.id.textView_encode_status);
        AppTestData.waitFor(() -> encode.getText().length() > 0);
        assertEquals("2 recording(s) encoded to MP3", encode.getText().toString());
        // Each raw file is deleted once it has been encoded.
        assertEquals(0, raw.listFiles().length);
        CallRecordingTest.assertMp3(new File(recorder, "Incoming/Call_2026_10_12_22_30_00_IN_111.MP3"));
        CallRecordingTest.assertMp3(new File(recorder, "Outgoing/Call_2026_10_12_22_40_00_OUT_222.MP3"));
    }
}
