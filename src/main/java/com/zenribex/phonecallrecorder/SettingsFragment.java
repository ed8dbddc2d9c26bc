package com.zenribex.phonecallrecorder;

import android.os.Bundle;

public class SettingsFragment extends androidx.preference.g {

    @Override
    public void J1(Bundle bundle, String s) {
        R1(R.xml.prefs, s);
    }
}
