/*
 * Drives call recording under Robolectric. Phone state broadcasts go to the receiver, which is
 * expected to start or stop one of two recording services depending on call direction and
 * preferences. The services are then built directly to check their recorder setup, file names and
 * saved rows. Before each test, storage is mounted, the ringing flag is cleared, the fake contacts
 * are installed and auto recording is switched on; after each test, AppConfig's MP3 queue is
 * emptied. Custom audio sources and a recorder shadow stand in for device hardware.
 */
package com.zenribex.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        // Mounted storage is the default here; the no-storage test overrides it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CallStateTracker is one instance for the process, so a ringing flag left by an earlier
        // test could change how this test's first call is classified.
        CallStateTracker.getInstance().setRinging(false);
        AppTestData.registerContacts();
        // Auto recording on; with it off no call is recorded, as the end of the settings test
        // shows.
        settings.edit().putBoolean("chk_box_autocallrecordinoff", true).commit();
    }

    @After
    public void tearDown() {
        // The fake audio source and AppConfig's static queue and encoding flag outlive a test, so
        // each is reset here.
        ShadowAudioRecord.clearSource();
        AppConfig.pendingFiles.clear();
        AppConfig.pendingNames.clear();
        AppConfig.encoding = false;
    }

    private Intent phoneStateIntent(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private void phoneState(String state, String number) {
        context.sendBroadcast(phoneStateIntent(state, number));
        // Idling the main looper delivers the broadcast to the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStartedService() {
        // Takes the next service start seen by the shadow application, or null when none is left.
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void ringingThenOffhookRecordsIncomingAndIdleStopsIt() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        // Ringing alone starts nothing; recording waits until the call is answered.
        assertNull(nextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        // Offhook after ringing is an incoming call, so the number arrives in the Incoming extra.
        Intent started = nextStartedService();
        assertEquals(TMSAppsRecordService.class.getName(), started.getComponent().getClassName());
        assertEquals("555", started.getStringExtra("Incoming"));

        // The shadow activity manager reports the record service as running, so the idle broadcast
        // can find it and stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, TMSAppsRecordService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(TMSAppsRecordService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aMissedCallIsNotTakenForTheNextOutgoingCall() {
        // Android hands each broadcast to a new receiver: only CallStateTracker outlives it
        new TMSAppsPhoneNumberReciver().onReceive(context, phoneStateIntent(TelephonyManager.EXTRA_STATE_RINGING, "555"));
        // Idle after ringing must clear the tracker's ringing flag, or the next offhook would be
        // read as the missed call being answered.
        new TMSAppsPhoneNumberReciver().onReceive(context, phoneStateIntent(TelephonyManager.EXTRA_STATE_IDLE, null));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        assertEquals("444", nextStartedService().getStringExtra("Outgoing"));
    }

    @Test
    public void aCallIsRecordedWhenTheIgnoreListCannotBeRead() {
        // Dropping the ignore list table makes its lookup fail, and the call is still expected to
        // be recorded as outgoing.
        new CallRecordingDatabase(context).getWritableDatabase().execSQL("DROP TABLE IgnoreContactName");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        assertEquals("444", nextStartedService().getStringExtra("Outgoing"));
    }

    @Test
    public void offhookAloneRecordsOutgoingWithTheMp3ServiceAndSpeaker() {
        // The sound setting selects the MP3 audio service, and the speaker setting turns the
        // speakerphone on for the call.
        settings.edit().putBoolean("chk_box_sound_setting", true).putBoolean("chk_box_speaker", true).commit();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        Intent started = nextStartedService();
        assertEquals(TMSAppsRecordAudioService.class.getName(), started.getComponent().getClassName());
        assertEquals("444", started.getStringExtra("Outgoing"));
        assertTrue(audioManager.isSpeakerphoneOn());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Idle turns the speaker off again even though no service is marked as running.
        assertFalse(audioManager.isSpeakerphoneOn());
        // nothing running, nothing to stop
        assertNull(shadowOf(context).getNextStoppedService());
    }

    @Test
    public void settingsAndIgnoreListDecideWhatIsRecorded() {
        // Incoming calls only: a plain offhook is outgoing, so nothing starts.
        settings.edit().putString("listpref_recording_setting", "Record Incoming Call").commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        assertNull(nextStartedService());

        settings.edit().putString("listpref_recording_setting", "Record Outgoing Call").commit();
        // Outgoing calls only: a call that rang and was answered starts nothing, while a plain
        // offhook does.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        assertNull(nextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        assertEquals("444", nextStartedService().getStringExtra("Outgoing"));

        settings.edit().putString("listpref_recording_setting", "All").commit();
        // 222 is now on the ignore list, so its call starts nothing even with All selected.
        new ContactBlocker().ignoreNumber("Bob", "222", context);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "222");
        assertNull(nextStartedService());

        // With auto recording off, no call is recorded.
        settings.edit().putBoolean("chk_box_autocallrecordinoff", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        assertNull(nextStartedService());
    }

    private Cursor savedRow(String table) {
        SQLiteDatabase db = new CallRecordingDatabase(context).getReadableDatabase();
        // Column indexes are 0 file, 1 name, 2 number, 3 time, 4 date and 5 duration; the
        // assertion requires exactly one row.
        Cursor c = db.rawQuery("SELECT FileName, Name, Number, CallingTime, Date, Duration FROM " + table, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    @Test
    public void recordServiceRecordsAnIncomingCallAndSavesItsRow() {
        // create followed by startCommand runs the service as a start with the Incoming extra
        // would.
        ServiceController<TMSAppsRecordService> controller = Robolectric.buildService(TMSAppsRecordService.class,
                new Intent().putExtra("Incoming", "111")).create().startCommand(0, 1);
        // recorder is read by reflection from the service's private field.
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
        // Destroying the service is expected to stop recording and write the row checked below.
        controller.destroy();

        Cursor row = savedRow("ContactInfoForIncomingCall");
        File file = new File(row.getString(0));
        assertTrue(file.exists());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tmsapps/PhoneCallRecorder/Incoming"), file.getParentFile());
        // With default settings the name is year_day_month_hh_mm_ss_IN_number.3GP, under
        // tmsapps/PhoneCallRecorder/Incoming.
        assertTrue(file.getName(), file.getName().matches(new SimpleDateFormat("yyyy_dd_MM").format(new Date()) + "_\\d\\d_\\d\\d_\\d\\d_IN_111\\.3GP"));
        // 111 is the first fake contact, so its display name is stored.
        assertEquals("Alice Smith", row.getString(1));
        assertEquals("111", row.getString(2));
        // The default time is 12-hour with AM or PM.
        assertTrue(row.getString(3), row.getString(3).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), row.getString(4));
        // Duration only has to parse as a non-negative number.
        assertTrue(Long.parseLong(row.getString(5)) >= 0);
    }

    @Test
    public void recordServiceUsesTheChosenFormatForAnOutgoingCall() {
        TimeZone zone = TimeZone.getDefault();
        // a zone in which the call falls one minute after midnight
        TimeZone.setDefault(new SimpleTimeZone((int) (60000 - System.currentTimeMillis() % 86400000), "AfterMidnight"));
        try {
            recordOutgoingCallIn24HourFormat();
        } finally {
            // The default zone is JVM-wide, so it is restored even when the test fails.
            TimeZone.setDefault(zone);
        }
    }

    private void recordOutgoingCallIn24HourFormat() {
        // Chooses MPEG_4 output, the microphone source, 24-hour time and a year_month_day file
        // name.
        settings.edit().putString("listpref_file", "MPEG_4").putString("listpref_media", "MIC")
                .putString("listpref_file_format", "24-Hour Format").putString("listpref_fileformat", "YYYY_MM_DD_HH_MM_SS").commit();
        ServiceController<TMSAppsRecordService> controller = Robolectric.buildService(TMSAppsRecordService.class,
                new Intent().putExtra("Outgoing", "999")).create().startCommand(0, 1);
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder).getOutputFormat());
        controller.destroy();

        Cursor row = savedRow("ContactInfoForOutgoingCall");
        String name = new File(row.getString(0)).getName();
        // The expected name is year_month_day_HH_mm_ss_OUT_999 with the format's name as the
        // extension.
        assertTrue(name, name.matches(new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_\\d\\d_\\d\\d_\\d\\d_OUT_999\\.MPEG_4"));
        // 999 is not among the fake contacts, so the name is UNKNOWN.
        assertEquals("UNKNOWN", row.getString(1));
        assertTrue(row.getString(3), row.getString(3).matches("00:\\d\\d"));
    }

    /** A device whose recorder refuses the call's audio source, and that prepares and starts only in order. */
    @Implements(MediaRecorder.class)
    public static class ShadowCallSourceRefusingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioSource(int audioSource) {
            // Refusing VOICE_CALL models a device that blocks the call source; any other source
            // goes through.
            if (audioSource == MediaRecorder.AudioSource.VOICE_CALL) {
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(audioSource);
        }

        @Implementation
        protected void prepare() {
            // These state checks make a fallback that does not fully configure the recorder again
            // fail here instead of passing.
            if (getState() != STATE_DATA_SOURCE_CONFIGURED) {
                throw new IllegalStateException();
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException();
            }
            super.start();
        }
    }

    @Test
    @Config(shadows = ShadowCallSourceRefusingRecorder.class)
    public void recordServiceFallsBackToTheMicrophoneWhenTheCallSourceIsRefused() {
        ServiceController<TMSAppsRecordService> controller = Robolectric.buildService(TMSAppsRecordService.class,
                new Intent().putExtra("Incoming", "111")).create().startCommand(0, 1);
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The service is expected to switch to MIC, keep recording and save MIC in the
        // listpref_media preference.
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals("MIC", settings.getString("listpref_media", null));
        controller.destroy();
        assertEquals(1, AppTestData.count("ContactInfoForIncomingCall", "Number = '111'"));
    }

    @Test
    public void recordServiceWithoutStorageRecordsNothing() {
        // With storage removed, no recorder is created, a toast is shown and no row is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ServiceController<TMSAppsRecordService> controller = Robolectric.buildService(TMSAppsRecordService.class,
                new Intent().putExtra("Incoming", "111")).create().startCommand(0, 1);
        assertNull(ReflectionHelpers.getField(controller.get(), "recorder"));
        assertEquals("Sd card not found!", ShadowToast.getTextOfLatestToast());
        controller.destroy();
        assertEquals(0, AppTestData.count("ContactInfoForIncomingCall", null));
    }

    @Test
    public void audioServiceRecordsSamplesAndEncodesThemToMp3() throws Exception {
        // Quality 7 must reach the service's quality field.
        settings.edit().putInt("seekBarPreference", 7).commit();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // A sine wave of amplitude 8000 gives non-silent samples to encode.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(sample++ / 10.0));
                }
                try {
                    // A 5 ms sleep per read keeps the recording thread from filling the file as
                    // fast as the CPU allows.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                return sizeInShorts;
            }
        });
        ServiceController<TMSAppsRecordAudioService> controller = Robolectric.buildService(TMSAppsRecordAudioService.class,
                new Intent().putExtra("Incoming", "111")).create().startCommand(0, 1);
        assertEquals(7, controller.get().quality);
        File rawDir = new File(Environment.getExternalStorageDirectory(), "recorderfiles/PhoneCallRecorder/raw");
        // Waits for one raw file above 32000 bytes, which is 16000 samples at 2 bytes each.
        AppTestData.waitFor(() -> rawDir.listFiles().length == 1 && rawDir.listFiles()[0].length() > 32000);
        controller.destroy();

        // The row already holds the MP3 path, even before encoding finishes.
        Cursor row = savedRow("ContactInfoForIncomingCall");
        File mp3 = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "recorderfiles/PhoneCallRecorder/Incoming"), mp3.getParentFile());
        assertEquals("Alice Smith", row.getString(1));
        // Encoding runs in the background, so this waits until the raw file is gone, the queue is
        // empty and the encoding flag is clear.
        AppTestData.waitFor(() -> rawDir.listFiles().length == 0 && AppConfig.pendingFiles.isEmpty() && !AppConfig.encoding);
        assertEquals(0, rawDir.listFiles().length);
        assertTrue(AppConfig.pendingNames.isEmpty());
        assertFalse(AppConfig.encoding);
        assertMp3(mp3);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void audioServiceQueuesTheRawFileOnlyWhenAllSamplesAreInIt() throws Exception {
        // Counts every sample handed to the service so the file size can be compared afterwards.
        AtomicLong samples = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                samples.addAndGet(sizeInShorts);
                return sizeInShorts;
            }
        });
        // the encoder is still busy with an earlier call, so this one waits in the queue
        AppConfig.encoding = true;
        ServiceController<TMSAppsRecordAudioService> controller = Robolectric.buildService(TMSAppsRecordAudioService.class,
                new Intent().putExtra("Outgoing", "444")).create().startCommand(0, 1);
        AppTestData.waitFor(() -> samples.get() > 20000);
        controller.destroy();
        // Every delivered sample must be in the queued file at 2 bytes each, so 20,480 samples
        // give 40,960 bytes; a smaller file means it was queued before the last samples were
        // written.
        assertEquals(2 * samples.get(), new File(AppConfig.pendingFiles.get(0)).length());
    }

    static void assertMp3(File file) throws Exception {
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(file)) {
            // read may return fewer bytes than asked, so exactly 3 is asserted.
            assertEquals(3, in.read(head));
        }
        // Over 1000 bytes rules out a file holding little more than a header.
        assertTrue(file.length() > 1000);
        // Accepts an MPEG audio frame sync at the start, meaning all bits of the first byte and
        // the top three of the second are set, or an ID3 tag; && binds before ||.
        assertTrue((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0 || new String(head).equals("ID3"));
    }
}
