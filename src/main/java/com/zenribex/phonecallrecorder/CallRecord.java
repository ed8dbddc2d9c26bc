/*
 * Holds one saved call recording as ContactBlocker reads it: the row id, audio file path, contact
 * name and number, time, date, duration and source table. It also carries a selection flag that
 * lives only in memory. Every field is a String, int or boolean, so the whole record can be
 * serialized.
 */
package com.zenribex.phonecallrecorder;

import java.io.Serializable;

/**
 * One row of ContactInfoForIncomingCall, ContactInfoForOutgoingCall or FavourateCallRecordings.
 */
public class CallRecord implements Serializable {
	/**
	 * Read from the ContactId column; setContact in ContactBlocker updates rows by that same id.
	 */
	private int recordId;
	private String filePath;
	private String contactName;
	private String phoneNumber;
	private String callingTime;
	private String date;
	private String duration;
	/**
	 * For a favourites row this holds the incoming or outgoing table chosen from its Type column,
	 * never the favourites table.
	 */
	private String tableName;
	private boolean selected = false;

	public CallRecord(int recordId, String filePath, String contactName, String phoneNumber,
			String callingTime, String date, String duration, String tableName) {
		this.recordId = recordId;
		this.filePath = filePath;
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.callingTime = callingTime;
		this.date = date;
		this.duration = duration;
		this.tableName = tableName;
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

	public String getCallingTime() {
		return callingTime;
	}

	public String getDate() {
		return date;
	}

	// duration in milliseconds
	public String getDuration() {
		return duration;
	}

	// table the call belongs to: ContactInfoForIncomingCall or ContactInfoForOutgoingCall
	public String getTableName() {
		return tableName;
	}

	// marked for deletion
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
