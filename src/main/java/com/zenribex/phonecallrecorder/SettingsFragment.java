package com.zenribex.phonecallrecorder;

import android.os.Bundle;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.prefs, s);
    }
}
