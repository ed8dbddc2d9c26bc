/*
 * Serializable bean for one contact (selection flag, name, number and photo id), read and written
 * through plain accessors.
 */
package com.zenribex.phonecallrecorder;

import java.io.Serializable;

public class Contact implements Serializable {
	private Boolean selected;
	private String name;
	private String number;
	private int photoId;
	
	public Contact()
	{
		this.name=null;
		this.number= null;
	}
	
	/**
	 * Returns the boxed flag, which stays null until setSelected is called.
	 */
	public Boolean isSelected() {
		return selected;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getPhotoId() {
		return photoId;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

}
