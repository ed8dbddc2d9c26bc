/*
 * Records a phone call to a file on external storage and logs the call in a database when the
 * service is destroyed. onStartCommand takes the number from an "Incoming" or "Outgoing" extra,
 * prepareOutputFile creates a timestamped file in the matching folder and sets filePath, and
 * beginRecording reads the preferences and starts a MediaRecorder that writes through that file's
 * descriptor. onCreate keeps the service in the foreground with a notification. onDestroy releases
 * the recorder, stamps the end time, removes the notification and calls saveCallRecord, which
 * looks up the contact name and inserts a row. Which number field is set decides the folder, the
 * file name tag and the table.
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
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements both recorder listener interfaces so beginRecording can register itself; both
 * callbacks clear isRecording, which lets a later onStartCommand start a new recording.
 */
@SuppressLint("SimpleDateFormat")
public class TMSAppsRecordService extends Service implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {


	/**
	 * Set by prepareOutputFile only when it creates a new file, and cleared in onDestroy after
	 * saving; while it is null, beginRecording builds no recorder.
	 */
	private String filePath = null;

	/**
	 * Normally only one of these two is set per call; onStartCommand sets incoming first, while
	 * prepareOutputFile and saveCallRecord test outgoing first.
	 */
	private String incomingNumber = null;
	private String outgoingNumber = null;

	private File recordFile = null;
	private File recordDir;

	private String callTime = null;
	private String contactName = null;

	/**
	 * Both are millisecond clock values; their difference is stored as the call duration.
	 */
	private long callStartTime;
	private long callEndTime;

	/**
	 * isRecording makes onStartCommand ignore new starts; fileCreated and recordingStarted are the
	 * results of prepareOutputFile and beginRecording.
	 */
	private boolean isRecording = false;
	private boolean fileCreated = false;
	private boolean recordingStarted = false;

	/**
	 * Hold the intent extras only until onStartCommand copies them into the number fields and
	 * clears them.
	 */
	private String pendingOutgoing = null, pendingIncoming = null;

	/**
	 * Stays 0 when listpref_file holds none of 3GP, MPEG_4 or AMR, and beginRecording then creates
	 * no recorder.
	 */
	private int outputFormat;
	private int audioSource;

	private MediaRecorder recorder;
	private NotificationManagerCompat notificationManager;

	/**
	 * Opened in beginRecording and closed only in onDestroy, because the recorder writes through
	 * its descriptor for the whole call.
	 */
	private FileOutputStream outputStream = null;

	/*Begin Recording*/
	private boolean beginRecording() {
		// The time is stamped and the preferences are read before configuration, since
		// setAudioSource and setOutputFormat use the fields that loadRecordingSettings fills.
		try {
			Log.d("TMS_LOGGING", "beginRecording");
			recordCallTime();
			loadRecordingSettings();
			if (recorder == null) {
				if (filePath != null && outputFormat != 0) {
					recorder = new MediaRecorder();
					recorder.setOnErrorListener(this);
					recorder.setOnInfoListener(this);
					// MediaRecorder needs this order: audio source, then output format, then
					// encoder and output file, all before prepare.
					recorder.setAudioSource(audioSource);
					if (AppConfig.debug)
						Log.d("Audio Source", String.valueOf(audioSource));
					recorder.setOutputFormat(outputFormat);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

					outputStream = new FileOutputStream(filePath);
					if (outputStream != null)
						recorder.setOutputFile(outputStream.getFD());
				}
			}
		} catch (Exception e) {
			recordingStarted = false;
			if (AppConfig.debug) {
				Log.e("Media recording failed", e.getMessage());
			}
		}

		// A prepare failure is only logged; start then fails as well and the fallback below takes
		// over.
		try {
			recorder.prepare();
		} catch (IOException | IllegalStateException e) {
			if (AppConfig.debug)
				Log.e("CallRecorder", "RecordService::onStart() IOException attempting recorder.prepare()\n");
		}

		try {
			recorder.start();
			if (AppConfig.debug)
				Log.d("Audio Source", String.valueOf(audioSource));
			isRecording = true;
			recordingStarted = true;
		} catch (Exception e) {
			// The fallback is saved to the preferences, so loadRecordingSettings selects the
			// microphone and 3GP for every later call too.
			Log.d("TMS_LOGGING", "beginRecording::" + e.getMessage());
			// Fall back to microphone and 3GP for this and future recordings
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TMSAppsRecordService.this);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putBoolean("chk_box_sound_setting", false);
			prefsEditor.putString("listpref_file", "3GP");
			prefsEditor.putString("listpref_media", "MIC");
			prefsEditor.commit();

			// reset returns the recorder to its initial state and drops its settings, so the
			// source, format, encoder and output file are all set again.
			recorder.reset();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {

				if (outputStream != null)
					recorder.setOutputFile(outputStream.getFD());
				recorder.prepare();
				recorder.start();        // Recording is now started
				isRecording = true;
				recordingStarted = true;
			} catch (IllegalStateException ee) {
				Toast.makeText(getApplicationContext(), "CallRecorder was unable to start recording: " + e, Toast.LENGTH_LONG).show();
				// The recorder is released and set to null, so onDestroy skips saving a database
				// row for this call.
				recorder.release();
				recorder = null;
				recordingStarted = false;
				isRecording = false;
				ee.printStackTrace();
			} catch (IOException ee) {
				Toast.makeText(getApplicationContext(), "CallRecorder was unable to start recording: " + e, Toast.LENGTH_LONG).show();
				recorder.release();
				recorder = null;
				recordingStarted = false;
				isRecording = false;
				ee.printStackTrace();
			}
		}
		return recordingStarted;
	}
	/*Begin Recording ENS*/

	private void createNotificationChannel() {
		// Channels exist only from API 26; the id must match the one the Builder uses in
		// startForegroundNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					"RecordingServiceChannel",
					"Recording Service Channel",
					NotificationManager.IMPORTANCE_DEFAULT
			);

			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		}
	}

	private String getFileNameFormat() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TMSAppsRecordService.this);
		// The default value makes prepareOutputFile put the day before the month in file names.
		return sharedPreferences.getString("listpref_fileformat", "YYYY_DD_MM_HH_MM_SS");
	}

	/*Loading Recording Settings*/
	private void loadRecordingSettings() {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TMSAppsRecordService.this);
			// Any value other than MIC or VOICE_CALL leaves audioSource as it was.
			String record_media = sharedPreferences.getString("listpref_media", "VOICE_CALL");


			if (record_media.equals("MIC")) {
				audioSource = MediaRecorder.AudioSource.MIC;
			}

			if (record_media.equals("VOICE_CALL")) {
				audioSource = MediaRecorder.AudioSource.VOICE_CALL;
			}


			// The same preference string becomes the file extension in prepareOutputFile, so
			// MPEG_4 gives files ending in ".MPEG_4".
			String file_type = sharedPreferences.getString("listpref_file", "3GP");
			if (file_type.equals("3GP"))
				outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
			if (file_type.equals("MPEG_4"))
				outputFormat = MediaRecorder.OutputFormat.MPEG_4;
			if (file_type.equals("AMR"))
				outputFormat = MediaRecorder.OutputFormat.AMR_NB;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used from API 26; tapping the notification opens TMSAppsMainActivity.
	 */
	private void startForegroundNotification() {

		try {
			CharSequence text = getText(R.string.local_service_started);
			Intent notificationIntent = new Intent(this, TMSAppsMainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(this, "RecordingServiceChannel")
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.jk)  // the status icon
					.setTicker(text)  // the status text
					.setWhen(System.currentTimeMillis())  // the time stamp
					.setOngoing(true)
					.setContentTitle(getText(R.string.local_service_label)) // the label of the entry
					.setContentText(text)  // the contents of the entry
					.setChannelId("RecordingServiceChannel")
					.build();
			// Id 1 ties the notification to the foreground state; stopForeground(true) in
			// onDestroy removes it.
			startForeground(1, notification);
			Log.d("TMS_LOGGING", "Notification Added");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Used below API 26; this notification is posted separately under id 1001, which onDestroy
	 * cancels by that id.
	 */
	private void startForegroundNotificationLegacy() {

		try {
			CharSequence text = getText(R.string.local_service_started);
			Intent notificationIntent = new Intent(this, TMSAppsMainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(TMSAppsRecordService.this, "RecordingServiceChannel")
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.jk)  // the status icon
					.setTicker(text)  // the status text
					.setWhen(System.currentTimeMillis())  // the time stamp
					.setOngoing(true)
					.setContentTitle(getText(R.string.local_service_label)) // the label of the entry
					.setContentText(text)  // the contents of the entry
					.build();
			notificationManager.notify(1001, notification);
			Log.d("TMS_LOGGING", "Notification Added");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*Recording the Call Time*/
	private void recordCallTime() {
		try {
			SimpleDateFormat hourFormat = null;
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TMSAppsRecordService.this);
			String Time_format = sharedPreferences.getString("listpref_file_format", "12-Hour Format");

			// In 12-hour mode the AM or PM suffix comes from HOUR_OF_DAY: at 14:05 callTime is
			// "02:05 PM", at 00:30 it is "12:30 AM"; any other setting gives "14:05".
			if (Time_format.contentEquals("12-Hour Format")) {
				hourFormat = new SimpleDateFormat("hh:mm");
				callTime = hourFormat.format(new Date());

				Calendar now = Calendar.getInstance();

				int HOUR_OF_DAY = now.get(Calendar.HOUR_OF_DAY);
				if (HOUR_OF_DAY >= 12) {
					callTime = callTime + " PM";
				} else {
					callTime = callTime + " AM";
				}

			} else {
				hourFormat = new SimpleDateFormat("HH:mm");
				callTime = hourFormat.format(new Date());
			}
			// The start is stamped when recording begins, not when the file is created.
			callStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*Saving Call Details to Database*/
	@SuppressLint("NewApi")
	public void saveCallRecord(String phoneNumber) {

		SQLiteDatabase sqLiteDatabase = null;
		try {
			CallRecordingDatabase contactDatabaseHelper = new CallRecordingDatabase(getBaseContext());
			// If opening fails, sqLiteDatabase stays null, the insert below throws inside its own
			// try, and no row is written.
			sqLiteDatabase = contactDatabaseHelper.getWritableDatabase();
		} catch (Exception e) {
			if (AppConfig.debug)
				Log.e(TMSAppsRecordService.class.getName(), "Error: " + e.getMessage());
		}

		String contctName = null;
		try {
			Cursor cursor = null;
			Uri lookUpUri = null;

			ContentResolver contentResolver = getContentResolver();
			// PhoneLookup matches the number against contacts; the loop keeps the name from the
			// last matching row, and "UNKNOWN" is used when nothing matches or the query fails.
			lookUpUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
			cursor = contentResolver.query(lookUpUri, projection, null, null, null);

			int con = cursor.getCount();
			if (AppConfig.debug)
				Log.d("Count", String.valueOf(con));

			if (cursor != null) {
				while (cursor.moveToNext()) {
					contctName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (contctName != null)
			contactName = contctName;
		else
			contactName = "UNKNOWN";

		// The table is chosen by which number field is set, not by the phoneNumber argument.
		// Duration is in milliseconds: a start of 1000 and an end of 61000 store 60000. The
		// database is closed only after a successful insert.
		if (outgoingNumber != null) {
			try {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String data = simpleDateFormat.format(calendar.getTime());

				ContentValues contentValues = new ContentValues();
				contentValues.put("FileName", filePath);
				contentValues.put("Name", contactName);
				contentValues.put("Number", phoneNumber);
				contentValues.put("CallingTime", callTime);
				contentValues.put("Duration", callEndTime - callStartTime);
				contentValues.put("Date", data);
				sqLiteDatabase.insert("ContactInfoForOutgoingCall", null, contentValues);
				sqLiteDatabase.close();
				if (AppConfig.debug)
					Log.d("TMS_LOGGING", "insertedSuccesfull");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (incomingNumber != null) {
			try {
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String data = simpleDateFormat.format(calendar.getTime());

				ContentValues contentValues = new ContentValues();
				contentValues.put("FileName", filePath);
				contentValues.put("Name", contactName);
				contentValues.put("Number", phoneNumber);
				contentValues.put("CallingTime", callTime);
				contentValues.put("Duration", callEndTime - callStartTime);
				contentValues.put("Date", data);
				sqLiteDatabase.insert("ContactInfoForIncomingCall", null, contentValues);
				sqLiteDatabase.close();
				if (AppConfig.debug)
					Log.d("TMS_LOGGING", "insertedSuccesfull");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/*Saving Call Details to Database ENS*/

	/*Preparing Output File*/
	@SuppressLint("SimpleDateFormat")
	public boolean prepareOutputFile(String number) {
		// Recording files go only to mounted external storage; otherwise a toast is shown and
		// false is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TMSAppsRecordService.this);
			String extension = settings.getString("listpref_file", "3GP");
			if (outgoingNumber != null) {
				try {
					recordDir = new File(Environment.getExternalStorageDirectory() + "/tmsapps/PhoneCallRecorder/Outgoing");
					if (!recordDir.exists()) {
						recordDir.mkdirs();
					}

					String date;
					// With the default setting the name is built as yyyy_dd_MM_HH_mm_ss_ then OUT_
					// then the trimmed number, then "." and the extension.
					if (getFileNameFormat().equals("YYYY_DD_MM_HH_MM_SS"))
						date = new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss_").format(new Date());
					else
						date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_").format(new Date());
					date = date + "OUT_";
					String file_name = date + number;

					recordFile = new File(Environment.getExternalStorageDirectory() + "/tmsapps/PhoneCallRecorder/" + "Outgoing/", "" + file_name.trim() + "." + extension);
					// If a file of that name already exists (same number in the same second),
					// filePath and fileCreated keep their earlier values.
					if (!recordFile.exists()) {
						fileCreated = recordFile.createNewFile();
						filePath = recordFile.getAbsolutePath();
						Log.d("TMS_LOGGING", "File Path: " + filePath);
					}
				} catch (Exception e) {
					fileCreated = false;
				}
			} else if (incomingNumber != null) {
				try {
					recordDir = new File(Environment.getExternalStorageDirectory() + "/tmsapps/PhoneCallRecorder/Incoming");
					if (!recordDir.exists()) {
						recordDir.mkdirs();
					}

					String date;
					// Same naming as the outgoing branch, but tagged IN_ and placed in the
					// Incoming folder.
					if (getFileNameFormat().equals("YYYY_DD_MM_HH_MM_SS"))
						date = new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss_").format(new Date());
					else
						date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_").format(new Date());
					date = date + "IN_";
					String file_name = date + number;

					recordFile = new File(Environment.getExternalStorageDirectory() + "/tmsapps/PhoneCallRecorder/" + "Incoming/", "" + file_name.trim() + "." + extension);
					if (!recordFile.exists()) {
						fileCreated = recordFile.createNewFile();
						filePath = recordFile.getAbsolutePath();
						Log.d("TMS_LOGGING", "File Path: " + filePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
					fileCreated = false;
				}
			}
		} else {
			fileCreated = false;
			Toast.makeText(getApplicationContext(), "Sd card not found!", Toast.LENGTH_LONG).show();
		}
		return fileCreated;
	}

	/*Preparing Output File ENS*/

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Below API 26 an empty notification first puts the service in the foreground, then
			// the visible one is posted through notificationManager. Exceptions here are
			// swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel();
				startForegroundNotification();
			} else {
				notificationManager = NotificationManagerCompat.from(TMSAppsRecordService.this);
				startForeground(1, new Notification());
				startForegroundNotificationLegacy();
			}
		} catch (Exception e) {

		}
	}

	/*All Cleanings Job*/
	@Override
	public void onDestroy() {
		if (AppConfig.debug)
			Log.d("TMS_LOGGING", "TMSAppsRecordService::onDestroy");
		// The end time, notification removal and database save all happen only while a recorder
		// exists; the recorder is released without a stop call.
		if (recorder != null) {
			try {
				recorder.release();
				recorder = null;
				// Stamped before saving so that saveCallRecord computes the duration from it.
				callEndTime = System.currentTimeMillis();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					stopForeground(true);
					Log.d("TMS_LOGGING", "Notification Removed");
				} else {
					if (notificationManager != null) {
						stopForeground(true);
						notificationManager.cancel(1001);
						Log.d("TMS_LOGGING", "Notification Removed < 26");
					}
				}

				// The number and filePath are cleared only after saveCallRecord returns, because
				// it reads them to choose the table and fill the row.
				if (incomingNumber != null) {
					try {
						saveCallRecord(incomingNumber);
						incomingNumber = null;
						filePath = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (outgoingNumber != null) {
					try {
						saveCallRecord(outgoingNumber);
						outgoingNumber = null;
						filePath = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// The stream is closed whether or not a recorder existed, releasing the file descriptor.
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		isRecording = false;
	}

	@Override
	public void onError(MediaRecorder arg0, int arg1, int arg2) {
		// Only clears the flag; the recorder stays in place for onDestroy to release.
		isRecording = false;
		Log.d("TMS_LOGGING", "onError");
	}

	@Override
	public void onInfo(MediaRecorder arg0, int arg1, int arg2) {
		try {
			Log.d("TMS_LOGGING", "onInfo");
			// Releases the recorder it is passed, but the recorder field still refers to it.
			isRecording = false;
			arg0.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (AppConfig.debug)
				Log.d("TMS_LOGGING", "onStartCommand");

			// While recording, further starts are ignored. START_STICKY asks the system to restart
			// the service if it is killed, and a restart may arrive with a null intent.
			if (isRecording)
				return START_STICKY;

			if (intent != null) {
				try {
					pendingOutgoing = intent.getStringExtra("Outgoing");
					pendingIncoming = intent.getStringExtra("Incoming");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// If both extras arrive together, the incoming number wins and the outgoing one stays
			// pending.
			if (pendingIncoming != null) {
				try {
					incomingNumber = pendingIncoming;
					pendingIncoming = null;
					// Recording starts only when a new output file was created.
					if (prepareOutputFile(incomingNumber))
						beginRecording();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (pendingOutgoing != null) {
				try {
					outgoingNumber = pendingOutgoing;
					pendingOutgoing = null;
					if (prepareOutputFile(outgoingNumber))
						beginRecording();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// A start with neither extra clears both numbers, so a later onDestroy saves
					// no row.
					outgoingNumber = null;
					incomingNumber = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (AppConfig.debug)
				Log.d("TMS_LOGGING", e.getMessage());
		}
		return START_STICKY;
	}
}
