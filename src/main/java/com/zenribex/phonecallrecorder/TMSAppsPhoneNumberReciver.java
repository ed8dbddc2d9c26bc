package com.zenribex.phonecallrecorder;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Reacts to phone-state broadcasts. It starts a recording service when a call goes off-hook and
 * stops it at idle. It skips numbers on the ignore list and does nothing while auto-record is off.
 */
public class TMSAppsPhoneNumberReciver extends BroadcastReceiver {
	static String TAG = "TMS_LOGGING";
	static String UNKNOWN_NUMBER = "unknown";
	
	private String incomingNumber = null, outgoingNumber = null;
	private Context context;

	/**
	 * Returns every Number in IgnoreContactName, or an empty list when the database cannot be
	 * opened or queried.
	 */
	private ArrayList<String> loadIgnoredNumbers() {
		SQLiteDatabase db = null;
		try {
			CallRecordingDatabase dbHelper = new CallRecordingDatabase(context);
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			if(AppConfig.debug)
				Log.e(TMSAppsPhoneNumberReciver.class.getName(),
					"Error: " + e.getMessage());
		}
		Cursor c = null;

		ArrayList<String> bloackedNumbers = new ArrayList<String>();
		try
		{
			c = db.rawQuery("SELECT *FROM IgnoreContactName",null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(c != null){
			if (c.getCount() > 0) 
			{  
				c.moveToFirst();
				for (int i = 0; i< c.getCount(); i++) 
				{
					try{
						bloackedNumbers.add(c.getString(c.getColumnIndex("Number")));
					}
					catch(Exception ex){
						if(AppConfig.debug)
							Log.d("Error", ex.getMessage());
					}
					c.moveToNext();
				}
			}
			c.close();
		}

		if(db != null)
			db.close();
		return bloackedNumbers;
	}

	/**
	 * Tracks the numbers of the current call from its state and tells whether
	 * the number is on the ignore list, in which case the call is not recorded.
	 **/
	private boolean isIgnoredCall(Bundle bundle) {
		boolean blcok = false;
		ArrayList<String> bloackedNumbers = loadIgnoredNumbers();
		String strState = bundle.getString(TelephonyManager.EXTRA_STATE);
		String strNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (strState != null 
				&& strState.contains(TelephonyManager.EXTRA_STATE_RINGING)) 
		{
			CallStateTracker.getInstance().setRinging(true);
			strNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			incomingNumber = strNumber;
			if(strNumber == null)
				incomingNumber = UNKNOWN_NUMBER;
			Log.d(TAG, "isRinging " + CallStateTracker.getInstance().isRinging());
		} 
		else if (strState != null 
				&& strState.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
		{
			strNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			outgoingNumber = strNumber;
			if(outgoingNumber == null)
			{
				outgoingNumber = UNKNOWN_NUMBER;
			}
			// Off-hook right after ringing means an incoming call was answered, so the number
			// moves to incomingNumber. Off-hook with no ringing before it is an outgoing call. The
			// ringing flag lives in CallStateTracker because it must outlast this broadcast.
			if (CallStateTracker.getInstance().isRinging()) {
				Log.d(TAG, "isRinging " + CallStateTracker.getInstance().isRinging());
				incomingNumber = outgoingNumber == null ? UNKNOWN_NUMBER : outgoingNumber;
				outgoingNumber = null;
			}
			CallStateTracker.getInstance().setRinging(false);
		}
		else if (strState != null
				&& strState.contains(TelephonyManager.EXTRA_STATE_IDLE))
		{
			// a missed or rejected call ends without off-hook
			CallStateTracker.getInstance().setRinging(false);
		}
		// This is an exact string match on the raw extra, so a null number is never ignored, and a
		// number stored in another format, such as with a country prefix, does not match. The
		// check also runs at idle, so the end of an ignored call never reaches stopRecording.
		if (bloackedNumbers.contains(strNumber)) {
			blcok = true;
		} else {
			blcok = false;
		}
		return blcok;
	}

	private void startRecording(String key, String value){
		try{
			Intent i = null;
			if(useAudioService())
			{
				i = new Intent(context, TMSAppsRecordAudioService.class);
				i.putExtra(key, value);
				// From Android 8, a background start must use startForegroundService, and the
				// service must then call startForeground promptly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
			else
			{
				i = new Intent(context, TMSAppsRecordService.class);
				// send phno to record service
				i.putExtra(key, value);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private boolean isAutoRecordEnabled(Context context){
		boolean enabled = false;
		try{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			enabled = sharedPrefs.getBoolean("chk_box_autocallrecordinoff", false);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return enabled;
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// On Android 8 and later this reports only this app's own services, which is all the check
		// needs.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void startRecordingIfNeeded(){
		String rec_setting = getRecordingSetting();
		// The speakerphone is switched on whenever its setting is on, even if the recording
		// setting starts nothing.
		if (isSpeakerEnabled()) {
			SpeakerphoneHelper.enableSpeakerphone(context);
		}
		// "All" prefers the incoming number when both are set. The incoming option is matched with
		// contains, the outgoing option exactly.
		if (rec_setting.contentEquals("All")) {
			if(incomingNumber != null) {
				startRecording("Incoming", incomingNumber);
			} else if(outgoingNumber != null) {
				startRecording("Outgoing", outgoingNumber);
			}
		} else if (rec_setting.contains("Record Incoming Call")){
			if (incomingNumber != null) {
				startRecording("Incoming", incomingNumber);
			}
		} else if(rec_setting.contentEquals("Record Outgoing Call")){
			if(outgoingNumber != null) {
				startRecording("Outgoing", outgoingNumber);
			}
		}
	}

	private void stopRecording(){
		try
		{
			if(useAudioService()){
				// Only the service chosen by the current audio setting is checked. When it is not
				// running, this returns before the numbers are cleared.
				if (!isServiceRunning(TMSAppsRecordAudioService.class)) {
					return;
				}
				Intent i = new Intent(context, TMSAppsRecordAudioService.class);
				context.stopService(i);
			}
			else{
				if (!isServiceRunning(TMSAppsRecordService.class)) {
					return;
				}
				Intent i = new Intent(context, TMSAppsRecordService.class);
				context.stopService(i);
			}
			incomingNumber = null;
			outgoingNumber = null;
			Log.d("TMS_LOGGING", "Service Stopped");
		}
		catch(Exception ex)
		{
			incomingNumber = null;
			outgoingNumber = null;
			ex.printStackTrace();
		}
	}
	
	private void onCallEnded(String phoneNumber){
		if (isSpeakerEnabled()) {
			SpeakerphoneHelper.disableSpeakerphone(context);
		}
		stopRecording();
	}

	public boolean useAudioService() {
		boolean enabled = false;
		try{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			enabled = sharedPrefs.getBoolean("chk_box_sound_setting", false);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return enabled;
	}

	public String getRecordingSetting(){
		String setting = "All";
		try{
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this.context);
			setting = sharedPrefs.getString("listpref_recording_setting", "All");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return setting;
	}

	public boolean isSpeakerEnabled(){
		boolean speaker = false;
		try{
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			speaker = sharedPrefs.getBoolean("chk_box_speaker", false);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return speaker;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String phoneNumber = null;
		String callState = null;
		Bundle bundle = intent.getExtras();
		// Set first, because every helper below reads this field rather than its own parameter.
		this.context = context;
		try {
			Log.d(TAG, "onReceive::");
			if (isAutoRecordEnabled(this.context)){
				if(!isIgnoredCall(bundle)){
					callState = bundle.getString(TelephonyManager.EXTRA_STATE);
					phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
					Log.d(TAG, "STATE " + callState + " Number: " + phoneNumber);
					if (callState != null && callState.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
						onCallEnded(phoneNumber);
					} else if (callState != null && callState.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						startRecordingIfNeeded();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
