/*
 * Settings screen that fills its preferences from the prefs XML resource, starting at the given
 * root key.
 */
package com.zenribex.phonecallrecorder;

import android.os.Bundle;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs, rootKey);
    }
}
