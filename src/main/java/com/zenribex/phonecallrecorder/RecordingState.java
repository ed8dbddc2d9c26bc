/*
 * Holds recording settings and number lists in static fields, shared app-wide and reset whenever
 * the process restarts.
 */
package com.zenribex.phonecallrecorder;

import java.util.ArrayList;

public class RecordingState {

	public static boolean enabled;
	public static int mode = 1;
	public static Boolean active = true;
	public static ArrayList<String> selectedNumbers = new ArrayList<>();
	public static ArrayList<String> ignoredNumbers = new ArrayList<>();
}
