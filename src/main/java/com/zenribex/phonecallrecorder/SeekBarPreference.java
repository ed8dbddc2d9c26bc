package com.zenribex.phonecallrecorder;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference storing an int chosen with a SeekBar. The SeekBar starts at 0, so its progress
 * is the value minus minValue.
 */
public final class SeekBarPreference extends DialogPreference implements
	SeekBar.OnSeekBarChangeListener {

// Namespaces to read attributes
private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.zenribex.phonecallrecorder";
private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

// Attribute names
private static final String ATTR_MIN_VALUE = "minValue";
private static final String ATTR_MAX_VALUE = "maxValue";

private final int minValue;
private final int maxValue;
private final int defaultValue;

// Layout widgets
private SeekBar seekBar;
private TextView currentValueView;

// Value currently selected in the dialog
private int currentValue;

/**
 * minValue and maxValue come from the app namespace, with defaults 1 and 10. defaultValue comes
 * from android:defaultValue, with default 2.
 */
public SeekBarPreference(Context context, AttributeSet attrs) {
	super(context, attrs);

	// Read parameters from attributes
	this.minValue = attrs.getAttributeIntValue(PREFERENCE_NS,
			ATTR_MIN_VALUE, 1);
	this.maxValue = attrs.getAttributeIntValue(PREFERENCE_NS,
			ATTR_MAX_VALUE, 10);
	this.defaultValue = attrs.getAttributeIntValue(ANDROID_NS,
			"defaultValue", 2);
}

@Override
public CharSequence getSummary() {
	// The summary is used as a format string and must be set in XML. For example, "%d sec" with a
	// stored 5 shows "5 sec".
	final String summary = super.getSummary().toString();
	final int value = getPersistedInt(defaultValue);
	return String.format(summary, value);
}

@Override
protected View onCreateDialogView() {
	// Get current value from preferences
	currentValue = getPersistedInt(defaultValue);

	// Inflate layout
	LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.dialog_slider, null);

	// Setup minimum and maximum text labels
	((TextView) view.findViewById(R.id.min_value)).setText(Integer
			.toString(minValue));
	((TextView) view.findViewById(R.id.max_value)).setText(Integer
			.toString(maxValue));

	// Setup SeekBar
	seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
	// With min 1 and max 10 the bar runs 0 to 9, and a stored 5 becomes progress 4.
	seekBar.setMax(this.maxValue - this.minValue);
	seekBar.setProgress(currentValue - this.minValue);
	seekBar.setOnSeekBarChangeListener(this);

	// Setup text label for current value
	currentValueView = (TextView) view.findViewById(R.id.current_value);
	currentValueView.setText(Integer.toString(currentValue));

	return view;
}

@Override
protected void onDialogClosed(boolean positiveResult) {
	// On cancel, the stored value stays and the dialog's choice is dropped.
	super.onDialogClosed(positiveResult);

	// Return if change was cancelled
	if (!positiveResult) {
	return;
	}

	// Persist current value if needed
	if (shouldPersist()) {
	persistInt(currentValue);
	}

	// Notify activity about changes (to update preference summary line)
	notifyChanged();
}

@Override
public void onProgressChanged(SeekBar seekBar, int newValue,
	boolean fromTouch) {
	// Maps progress back to a value. For example, progress 4 with min 1 gives 5.
	currentValue = newValue + minValue;
	currentValueView.setText(Integer
			.toString(currentValue));
}

@Override
public void onStartTrackingTouch(SeekBar seekBar) {
}

@Override
public void onStopTrackingTouch(SeekBar seekBar) {
}
}
