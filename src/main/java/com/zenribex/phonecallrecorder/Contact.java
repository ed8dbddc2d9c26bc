package com.zenribex.phonecallrecorder;

import java.io.Serializable;

public class Contact implements Serializable {
	private Boolean favourite;
	private String name;
	private String number;
	private int duration;
	
	public Contact()
	{
		this.name=null;
		this.number= null;
	}
	
	public Boolean getFavourite() {
		return favourite;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getDuration() {
		return duration;
	}

	public void setFavourite(Boolean favourite) {
		this.favourite = favourite;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
