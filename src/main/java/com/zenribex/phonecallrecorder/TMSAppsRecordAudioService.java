/*
 * Records the microphone during a phone call into a raw 16-bit PCM file, then queues that file for
 * MP3 encoding through a native encoder and logs the call in a database. onCreate reads the
 * quality preference, builds one AudioRecord and puts the service in the foreground.
 * onStartCommand picks the call direction from an "Incoming" or "Outgoing" extra, creates the
 * target .MP3 file, notes the start time, starts capture and starts a writer thread that streams
 * samples into a .raw file named after the MP3. onDestroy notes the end time and calls
 * stopRecordingAndEncode, which stops the writer, appends the raw and MP3 paths to the shared
 * AppConfig queues, saves the call row, and starts a background encoder thread unless one is
 * already draining the queues. The number and path fields carry state between these steps and are
 * cleared once the call is saved.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A started-only service: onStartCommand begins one capture and onDestroy ends it, with the fields
 * below holding that capture's state in between.
 */
public class TMSAppsRecordAudioService extends Service {
    /**
     * Loop condition of the writer thread; set true in onStartCommand and set false in
     * stopRecordingAndEncode before the recorder is stopped, which lets the thread leave its loop.
     */
    private boolean isRecording;
    /**
     * Raw PCM file under the raw directory; it must be non-null for stopRecordingAndEncode to
     * queue an encode rather than only release the recorder.
     */
    private File rawFile;
    private File outputFile = null;
    private AudioRecord audioRecord;
    private Thread writerThread;
    /**
     * Reused by every read in the writer thread; its length comes from initAudioRecorder.
     */
    private short[] audioBuffer;
    /**
     * Wall-clock millis from recordCallStartTime; saveCallRecord stores endTime minus startTime,
     * so a call started at 1,000 and ended at 61,000 is saved with a duration of 60,000.
     */
    private long startTime;
    private long endTime;
    private File recordingDir;
    /**
     * Start time of day shown in the database row, such as "02:05 PM" or "14:05", set by
     * recordCallStartTime.
     */
    private String callingTime = null;
    private NotificationManagerCompat notificationManager;
    /**
     * Passed as the last argument to initEncoder; onCreate overwrites the initial 1 with the
     * "seekBarPreference" value, whose default there is 5.
     */
    public int quality = 1;
    static {
        // Loads the native library behind the three native methods; being in a static block it
        // runs once when the class loads, before any of them can be called.
        System.loadLibrary("mp3lame");
    }


    /**
     * Guards onStartCommand against starting a second capture; it becomes true only after the
     * writer thread has been started and false again once the files are queued.
     */
    private boolean recordingActive=false;
    /**
     * Holds the outcome of createRecordingFile, which onStartCommand reads instead of the return
     * value. When the MP3 name already exists it is not reassigned and keeps its earlier value.
     */
    private boolean fileCreated = false;
    private String incomingExtra = null;
    private String outgoingExtra = null;
    private String incomingNumber = null;
    private String outgoingNumber = null;
    /**
     * Absolute path of the target MP3; getRawFile derives the raw file name from it and
     * saveCallRecord stores it, after which stopRecordingAndEncode clears it.
     */
    private String filePath = null;

    /**
     * Configures the native encoder; the encoder thread calls it before each encodeFile and
     * follows each file with releaseEncoder.
     */
    static native void initEncoder(int inChannels,int inSampleRate,int inBitrate,int outSampleRate, int outChannels, int quality);
    /**
     * Its int result is not checked by the encoder thread; the raw input is deleted either way.
     */
    static native int encodeFile(String inputPath,String outputPath);
    private static native void destroyEncoder();
    /**
     * Package-visible wrapper so the private native destroyEncoder can be called outside this
     * class.
     */
    static void releaseEncoder(){
        destroyEncoder();
    }
    /**
     * On API 26 and above a notification is only shown on an existing channel, so onCreate runs
     * this before startForegroundNotification; creating a channel with an id that already exists
     * does not make a second one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Recording Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Names the MP3 "Call_" + formatted time with a trailing underscore + "OUT_" or "IN_" + the
     * number, in an Outgoing or Incoming folder. It returns the fileCreated field, so with neither
     * number set it returns whatever that field already held.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean createRecordingFile(String number) {
        String state = Environment.getExternalStorageState();
        String fileName;
        String timeStamp;
        String direction;

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            PreferenceManager.getDefaultSharedPreferences(this);
            // Outgoing is tested first, so if both number fields were set the file would go to the
            // Outgoing folder.
            if (outgoingNumber != null) {
                try {
                    recordingDir = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/Outgoing");
                    if (!recordingDir.exists()) {
                        recordingDir.mkdirs();
                    }

                    SimpleDateFormat dateFormat;
                    timeStamp = "Call_";
                    String fileNameFormate = getFileNameFormat();
                    // Only the exact value "YYYY_DD_MM_HH_MM_SS", which is also the default, puts
                    // the day before the month; any other stored value gives year, month, day.
                    if (fileNameFormate.equals("YYYY_DD_MM_HH_MM_SS")) {
                        dateFormat = new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss_");
                    } else {
                        dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_");
                    }
                    String output = dateFormat.format(new Date());
                    timeStamp += output;
                    direction = "OUT_";
                    timeStamp += direction;

                    fileName = timeStamp;
                    // The number is appended as given; trim only removes whitespace around the
                    // whole name, not characters inside it.
                    fileName += number;

                    outputFile = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/Outgoing/", fileName.trim() + ".MP3");
                    // Two calls with the same number in the same second produce the same name; the
                    // second then skips creation and leaves fileCreated and filePath as they were.
                    if (!outputFile.exists()) {
                        fileCreated = outputFile.createNewFile();
                        filePath = outputFile.getAbsolutePath();
                        Log.d("RECORDER_LOGGING", "File Path: " + filePath);

                    }
                } catch (Exception e) {
                    // Any failure while making the folder or the file, including an IOException
                    // from createNewFile, is reported as not created.
                    fileCreated = false;
                }
            } else if (incomingNumber != null) {
                try {
                    SimpleDateFormat dateFormat;
                    recordingDir = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/Incoming");
                    if (!recordingDir.exists()) {
                        recordingDir.mkdirs();
                    }

                    timeStamp = "Call_";
                    String fileNameFormate = getFileNameFormat();
                    if (fileNameFormate.equals("YYYY_DD_MM_HH_MM_SS")) {
                        dateFormat = new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss_");
                    } else {
                        dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_");
                    }
                    String output = dateFormat.format(new Date());
                    timeStamp += output;
                    direction = "IN_";
                    timeStamp += direction;

                    fileName = timeStamp;
                    fileName += number;

                    outputFile = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/Incoming/", fileName.trim() + ".MP3");
                    if (!outputFile.exists()) {
                        fileCreated = outputFile.createNewFile();
                        filePath = outputFile.getAbsolutePath();
                        Log.d("RECORDER_LOGGING", "File Path: " + filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fileCreated = false;
                }
            }
        } else {
            // With external storage not mounted nothing is created and the user is told by toast.
            fileCreated = false;
            Toast.makeText(getApplicationContext(), "Sd card not found!", Toast.LENGTH_LONG).show();
        }
        return fileCreated;
    }

    /**
     * Ends the current capture, queues its files for encoding and saves the call row. Without both
     * a raw file and an MP3 path it only releases the recorder.
     */
    private void stopRecordingAndEncode() {
        try{
            if (rawFile!=null&&filePath!=null) {
                String inputPath = rawFile.getAbsolutePath();
                String outputPath = filePath;


            /* set isRecording flag false*/
                isRecording = false;

            /* stop recording, let the writer close the raw file and release the resources */
                audioRecord.stop();
                // Waits for the writer thread to finish its last read and flush and close the raw
                // file, so the file is complete before it is queued and the recorder is not
                // released while the thread still reads from it.
                writerThread.join();
                audioRecord.release();

            /* add input output files to queue, so it will encode sequentially */
                synchronized (AppConfig.pendingFiles) {
                    AppConfig.pendingFiles.add(rawFile.getAbsolutePath());
                    AppConfig.pendingNames.add(outputPath);
                }
                recordingActive = false;
                //check incomingNumber and outgoingNumber then save in particular db
                if(incomingNumber!=null){
                    saveCallRecord(incomingNumber);
                    incomingNumber = null;
                    filePath = null;
                    incomingExtra = null;
                }
                else if(outgoingNumber!=null){
                    saveCallRecord(outgoingNumber);
                    outgoingNumber= null;
                    filePath = null;
                    outgoingExtra = null;
                }
            /* if it is already encoding files then return do not continue  */
                synchronized (AppConfig.pendingFiles) {
                    // A running encoder thread reloops until the queue is empty, so it will also
                    // take the pair just added; starting a second thread is not needed.
                    if (AppConfig.encoding)
                        return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    /* set encoding flag true, so other request of encoding should be refused  */
                        AppConfig.encoding = true;

                        try {
                            while (true) {
                                // Always takes the head of the queues, so files are encoded in the
                                // order calls ended.
                                String inPath = AppConfig.pendingFiles.get(0);
                                String outPath = AppConfig.pendingNames.get(0);

                                // The first two arguments match the capture format set in
                                // initAudioRecorder, one channel at 16000 Hz; the encoder is set
                                // up and torn down for every file.
                                initEncoder(1, 16000, 128, 1, 2,quality);
                                encodeFile(inPath,outPath);
                                releaseEncoder();
                                // The raw file is removed once encodeFile returns, leaving only
                                // the MP3 at the queued path.
                                new File(inPath).delete();

                            /* remove inPath file from queue, so we made first index, because
                             *  this file is done */
                                synchronized (AppConfig.pendingFiles) {
                                    // Removing the finished pair under the lock keeps a
                                    // stopRecordingAndEncode call on another thread from appending
                                    // between the two removals.
                                    AppConfig.pendingFiles.remove(0);
                                    AppConfig.pendingNames.remove(0);

                                /* continue loop until all files has been encoded */
                                    if (!(AppConfig.pendingFiles.size() > 0)) {
                                    /* reset encoding flag and pending queues */
                                        AppConfig.encoding = false;
                                        AppConfig.pendingFiles.clear();
                                        AppConfig.pendingNames.clear();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception is printed and ends this encoder thread.
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                // No capture was set up for this call, so only the recorder is released.
                audioRecord.release();
            }
        }
        catch (IllegalStateException | InterruptedException e){
            e.printStackTrace();;
        }
    }

    /**
     * Creates the base and raw folders and maps the MP3 name to a raw one, so
     * Call_..._IN_12345.MP3 becomes Call_..._IN_12345.raw in the raw folder. filePath must be set
     * first; null is returned if the MP3 does not exist or storage is not mounted.
     */
    private File getRawFile(String ext) {
        final String fileName;
        try {
            Time now = new Time();
            now.setToNow();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        File bFile;

        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            bFile = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder");
            if (!bFile.exists()) {
                bFile.mkdirs();
            }

            bFile = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/raw");
            if (!bFile.exists()) {
                bFile.mkdirs();
            }

            File recFile = new File(filePath);
            if (recFile.exists()) {
                // Only the ".MP3" text is swapped, which matches what createRecordingFile appends.
                fileName = recFile.getName().replace(".MP3", ".raw");
                bFile = new File(Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder/raw/", fileName);
            } else {
                // With no MP3 on disk there is nothing to pair the raw file with, and
                // onStartCommand then abandons the capture.
                return null;
            }
        } else {
            bFile = null;
            Toast.makeText(getApplicationContext(), "Sd card not found!", Toast.LENGTH_LONG).show();
        }
        return bFile;
    }

    private String getFileNameFormat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the day-before-month value when the preference was never saved.
        return prefs.getString("listpref_fileformat", "YYYY_DD_MM_HH_MM_SS");
    }

    /**
     * Builds the single recorder used for the life of the service: mono, 16-bit PCM at 16000 Hz
     * from the microphone. getMinBufferSize returns bytes, and the same number is used as the
     * length of the short array, so each read asks for up to that many samples.
     */
    private void initAudioRecorder() {
        try {
            int mBufferSize = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioBuffer = new short[mBufferSize];
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        } catch (IllegalArgumentException e) {
            // If the constructor rejects its arguments, audioRecord stays null and onDestroy then
            // skips the whole stop path.
            e.printStackTrace();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is given out.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * Opens the database, looks up a contact name for the number, and inserts one row into the
     * outgoing or incoming table with the MP3 path, name, number, start time, duration in millis
     * and date.
     */
    private void saveCallRecord(String callerNumber){

        // Database Handler Class Reference ....................................
        SQLiteDatabase dbconn;
        try {
            CallRecordingDatabase contactDatabaseHelper = new CallRecordingDatabase(getBaseContext());
            dbconn = contactDatabaseHelper.getWritableDatabase();
        }
        catch(Exception e){
            try {
                if (AppConfig.debug)
                    Log.e(getClass().getName(), "Error: " + e.getMessage());
                // With the database unopened dbconn stays null, so the insert below throws, the
                // outer catch prints it and no row is written.
                dbconn = null;
            }
            catch(Exception e1){
                e1.printStackTrace();
                return;
            }
        }

        try {
            String name = null;
            try {

                ContentResolver contact = getContentResolver();
                // Uri.encode escapes characters such as + or # so the number stays a single path
                // segment of the lookup URI.
                Cursor cursor = contact.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callerNumber)),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, BaseColumns._ID},
                        null,
                        null,
                        null);

                int count = cursor.getCount();
                if (AppConfig.debug)
                    Log.d("Count", String.valueOf(count));

                if (cursor != null) {
                    // Each matching contact overwrites name, so when several match the last row's
                    // name is kept.
                    while (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        String number1 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.NUMBER));
                        String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

                        if (AppConfig.debug) {
                            Log.d("Name", "contactMatch name: " + name);
                            Log.d("ed", "contactMatch id: " + number1);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (name == null) {
                // A number with no contact, or a failed lookup, is saved under this name.
                name = "UNKNOWN";
            }
            // The table follows the same outgoing-first order as createRecordingFile.
            if (outgoingNumber != null) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = simpleDateFormat.format(calendar.getTime());


                ContentValues value = new ContentValues();
                value.put("FileName", filePath);
                value.put("Name", name);
                value.put("Number", callerNumber);
                value.put("CallingTime", callingTime);
                // endTime is set in onDestroy just before stopRecordingAndEncode, so it is already
                // current here.
                value.put("Duration", endTime - startTime);
                value.put("Date", date);

                // The connection is opened per call and closed straight after the single insert.
                dbconn.insert("ContactInfoForOutgoingCall", null, value);
                dbconn.close();
                if (AppConfig.debug)
                    Log.d("RECORDER_LOGGING", "insertedSuccesfull");

            } else if (incomingNumber != null) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = simpleDateFormat.format(calendar.getTime());


                ContentValues value = new ContentValues();
                value.put("FileName", filePath);
                value.put("Name", name);
                value.put("Number", callerNumber);
                value.put("CallingTime", callingTime);
                value.put("Duration", endTime - startTime);
                value.put("Date", date);

                // Same row layout as the outgoing branch, written to the incoming table.
                dbconn.insert("ContactInfoForIncomingCall", null, value);
                dbconn.close();
                if (AppConfig.debug)
                    Log.d("RECORDER_LOGGING", "insertedSuccesfull");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared by the channel and by both notification builders, so their notifications land on the
     * channel created above.
     */
    private final String CHANNEL_ID = "RecordingServiceChannel";

    /**
     * On API 26 and above, makes the service foreground with an ongoing notification of id 1 whose
     * tap opens TMSAppsMainActivity.
     */
    private void startForegroundNotification() {
        try {
            CharSequence text = getText(R.string.local_service_started);
            Intent notificationIntent = new Intent(this, TMSAppsMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.jk);
            builder.setTicker(text);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setContentTitle(getText(R.string.local_service_label));
            builder.setContentText(text);
            builder.setChannelId(CHANNEL_ID);
            // Foreground status with this id is what onDestroy later ends through stopForeground.
            startForeground(1, builder.build());
            Log.d("RECORDER_LOGGING", "Notification Added");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Below API 26, posts a separate ongoing notification with id 1001; notificationManager must
     * be set first, which onCreate does before calling this, and onDestroy cancels the same id.
     */
    private void startForegroundNotificationLegacy() {
        try {


            CharSequence text = getText(R.string.local_service_started);

            Intent notificationIntent = new Intent(this, TMSAppsMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.jk);
            builder.setTicker(text);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setContentTitle(getText(R.string.local_service_label));
            builder.setContentText(text);
            Notification notification = builder.build();
            notificationManager.notify(1001, notification);
            Log.d("RECORDER_LOGGING", "Notification Added");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the thread that drains the recorder into the raw file until isRecording turns false.
     * writeShort writes each sample high byte first, so the file is big-endian 16-bit mono at
     * 16000 Hz, about 32,000 bytes per second of call.
     */
    private void writeAudioToFile(final File mFile) {
        // Write the output audio in byte
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {

                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mFile)));
                    int shortsRead;
                    while (isRecording == true) {

                        // read returns the number of samples filled, or a negative error code, for
                        // which the loop below writes nothing.
                        shortsRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);

                        for (int i = 0; i < shortsRead; i++) { // loop over the
                            output.writeShort(audioBuffer[i]); // [] index
                        }
                    }

                } catch (IOException e) {

                } finally {
                    // Flush and close run even after an IOException, close being in its own
                    // finally so it runs when flush fails; stopRecordingAndEncode waits on this
                    // through join.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {

                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                }
            }
        });
        writerThread.start();
    }


    /**
     * Stores the start time of day as text in the format chosen by "listpref_file_format", a
     * different key from the file-name preference, then takes startTime in millis.
     */
    @SuppressLint("SimpleDateFormat")
    private void recordCallStartTime() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String callsoundTimeFormate = sharedPreferences.getString("listpref_file_format", "12-Hour Format");
            // In 12-hour mode the suffix comes from HOUR_OF_DAY, so at 14:05 "hh:mm" gives "02:05"
            // and the result is "02:05 PM"; in 24-hour mode the same moment is "14:05".
            if (callsoundTimeFormate.contentEquals("12-Hour Format")) {
                DateFormat dateFormat = new SimpleDateFormat("hh:mm");
                String curDateTime = dateFormat.format(new Date()).toString();
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) {
                    callingTime = curDateTime + " PM";
                } else {
                    callingTime = curDateTime + " AM";
                }

            } else {
                DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                String curDateTime = dateFormat.format(new Date()).toString();
                callingTime = curDateTime;
            }
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ignores starts while a capture is active. START_STICKY lets the system restart the service
     * with a null intent, in which case nothing is recorded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RECORDER_LOGGING","onStartCommand");
        try {
            if (recordingActive) {
                return START_STICKY;
            }
            isRecording = true;
                try {
                    if(intent != null) {
                        try {
                            outgoingExtra = intent.getStringExtra("Outgoing");
                            incomingExtra = intent.getStringExtra("Incoming");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        // Incoming is checked before Outgoing when an intent carries both extras.
                        if (incomingExtra != null) {
                            incomingNumber = incomingExtra;
                            if (AppConfig.debug)
                                Log.d("Incoming", incomingNumber);
                            // The return value is not used; the fileCreated field set inside is
                            // read instead.
                            createRecordingFile(incomingNumber);
                            if (fileCreated) {
                                recordCallStartTime();
                                // Capture is started before the writer thread exists, so the
                                // thread's first read already has a running source.
                                audioRecord.startRecording();
                                // The raw name comes from filePath, so this must follow
                                // createRecordingFile.
                                rawFile = getRawFile("raw");
                                if (rawFile != null) {
                                    writeAudioToFile(rawFile);
                                    recordingActive = true;
                                } else {
                                    recordingActive = false;
                                    isRecording = false;
                                    Toast.makeText(this, "File creation failed. Try another file type option from setting", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (outgoingExtra != null) {
                            outgoingNumber = outgoingExtra;
                            outgoingExtra = null;
                            createRecordingFile(outgoingNumber);
                            if (fileCreated) {
                                recordCallStartTime();
                                audioRecord.startRecording();
                                rawFile = getRawFile("raw");
                                if (rawFile != null) {
                                    writeAudioToFile(rawFile);
                                    recordingActive = true;
                                } else {
                                    recordingActive = false;
                                    isRecording = false;
                                    Toast.makeText(this, "File creation failed. Try another file type option from setting", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // An intent with neither extra clears both numbers so no old call
                            // direction carries into saveCallRecord.
                            outgoingNumber = null;
                            incomingNumber = null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (AppConfig.debug) {
                Log.d("Errorinnum", ex.getMessage());
            }
        }
        return START_STICKY;
    }

    /**
     * Reads the encoder quality, builds the recorder and enters the foreground before any start
     * command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        quality = preferences.getInt("seekBarPreference",5);
        initAudioRecorder();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
                startForegroundNotification();
            } else {
                notificationManager = NotificationManagerCompat.from(this);
                // Below API 26 foreground status uses a bare notification with id 1, and the
                // visible one is posted separately with id 1001.
                startForeground(1, new Notification());
                startForegroundNotificationLegacy();
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Removes the notification, then records endTime before stopRecordingAndEncode so
     * saveCallRecord, called from inside it, computes the duration; a null recorder skips all of
     * this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        String message = null;
        try {
            if (audioRecord != null){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    message= "Notification Removed";
                    stopForeground(true);
                } else {
                    message = "Notification Removed < 26";
                    stopForeground(true);
                    notificationManager.cancel(1001);
                }
                Log.d("RECORDER_LOGGING", message);
                endTime = System.currentTimeMillis();
                stopRecordingAndEncode();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
