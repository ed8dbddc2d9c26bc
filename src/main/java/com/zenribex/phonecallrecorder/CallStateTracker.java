package com.zenribex.phonecallrecorder;

/**
 * Remembers across PHONE_STATE broadcasts whether the phone rang before the call was taken;
 * each broadcast gets a new receiver, so the state lives in one instance for the process.
 */
public class CallStateTracker {

	private static CallStateTracker instance = new CallStateTracker();
	private boolean ringing = false;

	public static CallStateTracker getInstance() {
		return instance;
	}

	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}

	public boolean isRinging() {
		return ringing;
	}
}
