package com.zenribex.phonecallrecorder;

import java.io.Serializable;

/**
 * One row of ContactInfoForIncomingCall, ContactInfoForOutgoingCall or FavourateCallRecordings.
 */
public class CallRecord implements Serializable {
	private int recordId;
	private String filePath;
	private String contactName;
	private String phoneNumber;
	private String callType;
	private String date;
	private String duration;
	private String note;
	private boolean favorite = false;

	public CallRecord(int recordId, String filePath, String contactName, String phoneNumber,
			String callType, String date, String duration, String note) {
		this.recordId = recordId;
		this.filePath = filePath;
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.callType = callType;
		this.date = date;
		this.duration = duration;
		this.note = note;
	}

	public int getRecordId() {
		return recordId;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCallType() {
		return callType;
	}

	public String getDate() {
		return date;
	}

	// duration in milliseconds
	public String getDuration() {
		return duration;
	}

	// table the call belongs to: ContactInfoForIncomingCall or ContactInfoForOutgoingCall
	public String getNote() {
		return note;
	}

	// marked for deletion
	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
