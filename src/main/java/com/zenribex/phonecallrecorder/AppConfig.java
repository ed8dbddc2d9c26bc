package com.zenribex.phonecallrecorder;

import java.util.ArrayList;

public class AppConfig {

	public static boolean debug = false;

	// 0 is the free build: the Pro-only settings stay disabled
	public static final int proVersion = 0;

	// raw recordings waiting for the MP3 encoder, and the MP3 file of each
	public static ArrayList<String> pendingFiles = new ArrayList<String>();
	public static ArrayList<String> pendingNames = new ArrayList<String>();
	public static boolean encoding = false;
}
