/*
 * Static helpers that switch the speakerphone on or off through the system AudioManager.
 * onAudioReset also returns the audio mode to MODE_NORMAL, so it undoes an in-call mode as well as
 * the speaker route.
 */
package com.zenribex.phonecallrecorder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class SpeakerphoneHelper {

	public static void enableSpeakerphone(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
	}

	public static void disableSpeakerphone(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
	}

	// puts the audio back to normal when a screen opens after a call
	public static void onAudioReset(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		// Turning the speaker off alone would leave any call mode set; resetting the mode puts
		// audio back to ordinary use.
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
}
