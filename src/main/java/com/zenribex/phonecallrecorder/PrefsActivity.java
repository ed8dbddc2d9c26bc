/*
 * Settings screen built from the prefs XML resource on the android.preference framework. onCreate
 * runs a fixed sequence: bindPreferences looks up each entry by key into the fields, initSummaries
 * fills defaults or summaries, setListeners wires click and change callbacks, and loadSettings
 * applies the stored sound flag. Several list entries act as buttons that hide their own dialog
 * and open another screen, a mail chooser or a terms dialog. The sound checkbox, the file-type
 * list and the seek bar are kept in step by their listeners, and onWindowFocusChanged re-reads the
 * stored flags on every focus change.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements the dialog-click and shared-preference-change callbacks with empty bodies; it is
 * registered for the latter in onCreate.
 */
public class PrefsActivity extends PreferenceActivity implements
        DialogInterface.OnClickListener, OnSharedPreferenceChangeListener {
    /**
     * Each field holds the preference whose XML key is used in bindPreferences; all stay null
     * until that lookup runs.
     */
    private ListPreference faqPref;
    private ListPreference privacyPref;
    private ListPreference mediaPref;
    private ListPreference filePref;
    private ListPreference callPref;
    private ListPreference fileFormatPref;
    private ListPreference recordingSettingPref;
    private ListPreference recordingPathPref;
    private ListPreference writeUsPref;
    private ListPreference legacyFormatPref;
    private ListPreference termsPref;
    private CheckBoxPreference speakerCheckPref;
    private CheckBoxPreference autoCallCheckPref;
    private CheckBoxPreference soundCheckPref;
    private SeekBarPreference seekBarPref;
    private ListPreference manualEncodePref;
    /**
     * Copies of the stored auto-record and sound flags, each false when its key is absent,
     * refreshed by loadSettings and by onWindowFocusChanged.
     */
    boolean autoCallRecording;
    boolean soundEnabled;

    /**
     * Looks up each preference by key and casts it to the field's type, so the keys and widget
     * types must match the prefs resource. An exception at any step is printed and skips the
     * remaining lookups, which leaves those fields null.
     */
    private void bindPreferences() {
        try {
            mediaPref = (ListPreference) findPreference("listpref_media");
            filePref = (ListPreference) findPreference("listpref_file");
            callPref = (ListPreference) findPreference("listpref_call");
            fileFormatPref = (ListPreference) findPreference("listpref_file_format");
            recordingSettingPref = (ListPreference) findPreference("listpref_recording_setting");
            recordingPathPref = (ListPreference) findPreference(
                    "listpref_recording_path");
            writeUsPref = (ListPreference) findPreference("listpref_write_us");
            legacyFormatPref = (ListPreference) findPreference("listpref_fileformat");
            termsPref = (ListPreference) findPreference("listpref_terms_condition");
            faqPref = (ListPreference) findPreference("listpref_faq");
            privacyPref = (ListPreference) findPreference("listpref_privacy_policy");
            speakerCheckPref = (CheckBoxPreference) findPreference("chk_box_speaker");
            autoCallCheckPref = (CheckBoxPreference) findPreference(
                    "chk_box_autocallrecordinoff");
            soundCheckPref = (CheckBoxPreference) findPreference("chk_box_sound_setting");
            seekBarPref = (SeekBarPreference) findPreference("seekBarPreference");
            manualEncodePref = (ListPreference) findPreference("listpref_manual_encode");

            // The summary is display text made of the external storage root plus a fixed folder;
            // the list's stored value is not changed.
            String absolutePath = Environment.getExternalStorageDirectory()
                    + "/acmestudio/PhoneCallRecorder";
            recordingPathPref.setSummary(absolutePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the stored sound flag is true, enables the seek bar and sets the file list to index 3
     * with summary MP3, the same pairing the sound checkbox listener applies. The seek bar value,
     * default 20, is only read and printed.
     */
    private void loadSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        autoCallRecording = sharedPref.getBoolean("chk_box_autocallrecordinoff", false);
        soundEnabled = sharedPref.getBoolean("chk_box_sound_setting", false);
        if (soundEnabled) {
            seekBarPref.setEnabled(true);
            filePref.setValueIndex(3);
            filePref.setSummary("MP3");
        }
        int defSeekbarValue = 20;
        int seekbarValue = sharedPref.getInt("seekBarPreference", defSeekbarValue);
        System.out.println(String.valueOf(seekbarValue));
    }

    /**
     * Nothing to do on dialog button clicks; the method exists to satisfy
     * DialogInterface.OnClickListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * A null list value means nothing is stored yet, so a default index is chosen (1 for the file
     * list, 0 for the others) and the summary stays as declared in XML; otherwise the stored value
     * becomes the summary.
     */
    private void initSummaries() {
        if (mediaPref.getValue() == null) {
            mediaPref.setValueIndex(0);
        } else {
            mediaPref.setSummary(mediaPref.getValue().toString());
        }

        if (recordingSettingPref.getValue() == null) {
            recordingSettingPref.setValueIndex(0);
        } else {
            recordingSettingPref.setSummary(recordingSettingPref.getValue().toString());
        }

        if (filePref.getValue() == null) {
            filePref.setValueIndex(1);
        } else {
            filePref.setSummary(filePref.getValue().toString());
        }

        if (fileFormatPref.getValue() == null) {
            fileFormatPref.setValueIndex(0);
        } else {
            fileFormatPref.setSummary(fileFormatPref.getValue().toString());
        }

        if (legacyFormatPref.getValue() == null) {
            legacyFormatPref.setValueIndex(0);
        } else {
            legacyFormatPref.setSummary(legacyFormatPref.getValue().toString());
        }
    }

    /**
     * Must run after bindPreferences, because every callback is set on a field that the lookup
     * fills.
     */
    private void setListeners() {
        manualEncodePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hides the list's own dialog so this entry acts as a button that only starts
                // another activity.
                manualEncodePref.getDialog().hide();

                Intent i = new Intent(PrefsActivity.this, TMSAppsEncodeMP3Activity.class);
                startActivity(i);

                return true;
            }
        });

        soundCheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The checkbox toggles before its click listener runs, so isChecked is the
                    // state after this click. Checking selects MP3 at index 3 and enables the seek
                    // bar; unchecking selects 3GP at index 1, the file list's default in
                    // initSummaries, and disables it.
                    if (soundCheckPref.isChecked()) {
                        seekBarPref.setEnabled(true);
                        filePref.setValueIndex(3);
                        filePref.setSummary("MP3");

                    } else if (soundCheckPref.isChecked()) {
                        return true;
                    } else {
                        seekBarPref.setEnabled(false);
                        filePref.setValueIndex(1);
                        filePref.setSummary("3GP");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        recordingPathPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                recordingPathPref.getDialog().hide();
                return true;
            }
        });

        writeUsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                writeUsPref.getDialog().hide();
                // A send intent with one fixed recipient; the message/rfc822 type limits the
                // chooser to apps that handle mail.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acmestudio.example"});
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose an Email client:"));
                return true;
            }
        });

        mediaPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try {
                    // The change listener is attached only when the entry is clicked, replacing
                    // any earlier one; it copies the chosen value into the summary, and returning
                    // true accepts the value.
                    mediaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            preference.setSummary(newValue.toString());
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        recordingSettingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try {
                    // Same pattern as the media list: each click installs a fresh listener that
                    // mirrors the new value in the summary.
                    recordingSettingPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            preference.setSummary(newValue.toString());
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Sets the summary first and then reads it back, so the text compared is exactly newValue.
        // MP3 enables the seek bar and checks the sound box; AMR, 3GP or MPEG_4 disable and
        // uncheck both; any other value leaves them unchanged. For example, choosing AMR clears
        // the sound box. setChecked does not fire the checkbox's click listener, so these two
        // listeners never trigger each other.
        filePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                String fileExtension = String.valueOf(preference.getSummary());
                if (fileExtension.equals("MP3")) {
                    seekBarPref.setEnabled(true);
                    soundCheckPref.setChecked(true);


                } else if (fileExtension.equals("AMR") || fileExtension.equals("3GP") || fileExtension.equals("MPEG_4")) {
                    seekBarPref.setEnabled(false);
                    soundCheckPref.setChecked(false);
                }
                return true;
            }
        });

        callPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hides the list dialog and opens another screen; a failure is printed and the
                // click still counts as handled.
                try {
                    callPref.getDialog().hide();
                    Intent intent = new Intent(PrefsActivity.this, TMSAppsIgnoreContactActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Both format lists only mirror the chosen value in their summary.
        fileFormatPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        legacyFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        termsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            // Builds a dialog from the alert_help layout and appends the fixed terms text to its
            // TextView; the OK handler can stay empty because an AlertDialog button dismisses the
            // dialog by itself.
            private void showTerms() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrefsActivity.this);

                builder.setTitle("Terms and Condition");
                LayoutInflater inflater = LayoutInflater.from(PrefsActivity.this);
                View viewTerms = inflater.inflate(R.layout.alert_help, null);

                TextView textTerms = (TextView) viewTerms
                        .findViewById(R.id.textView_alert_help);

                textTerms.append("Please read terms of use carefully before using this application.\n\n"
                        + "Phone Call Recorder application is not using any of your personal information. "
                        + "Call recording is legal or illegal, may vary from country to country.\n\n"
                        + "Please look at your local laws before installing Phone Call Recorder application. "
                        + "If you break your country/state laws, developer will not be responsible.\n");

                builder.setView(viewTerms);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hides the list dialog first so only the terms dialog remains on screen.
                termsPref.getDialog().hide();
                showTerms();
                return true;
            }
        });

        speakerCheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try {
                    // The change callback is installed on click and flips the box by hand before
                    // returning true to accept newValue.
                    speakerCheckPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (speakerCheckPref.isChecked()) {
                                speakerCheckPref.setChecked(false);
                            } else {
                                speakerCheckPref.setChecked(true);
                            }

                            return true;

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        autoCallCheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {

                    // Same pattern as the speaker box: the change callback is set on click and
                    // flips the checked state before accepting the new value.
                    autoCallCheckPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (autoCallCheckPref.isChecked()) {
                                autoCallCheckPref.setChecked(false);
                            } else {
                                autoCallCheckPref.setChecked(true);
                            }

                            return true;

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        faqPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Like the other button-style lists, hides its dialog and starts another activity.
                faqPref.getDialog().hide();


                Intent intent = new Intent(PrefsActivity.this,
                        TMSFAQActivity.class);

                startActivity(intent);

                return true;
            }
        });

        privacyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                privacyPref.getDialog().hide();


                Intent intent = new Intent(PrefsActivity.this,
                        TMSPrivacyPolicyActivity.class);

                startActivity(intent);

                return true;
            }
        });
    }

    /**
     * The call order matters: summaries and listeners need bound fields, and loadSettings uses
     * seekBarPref and filePref. All setup runs in one try block, so an exception at any step is
     * printed and the rest of setup is skipped.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);


            addPreferencesFromResource(R.xml.prefs);
            bindPreferences();
            initSummaries();
            setListeners();
            loadSettings();

            PreferenceScreen prefSet = getPreferenceScreen();
            SharedPreferences sp = prefSet.getSharedPreferences();
            // Registers this activity with the screen's shared preferences; its change callback
            // has an empty body.
            sp.registerOnSharedPreferenceChangeListener(this);

            // Runs after loadSettings, so the seek bar starts disabled even when sound is stored
            // as on; onWindowFocusChanged enables it again in that case.
            seekBarPref.setEnabled(false);

            // A pro-version value of 0 disables the recording-setting list and shows a toast.
            if (AppConfig.proVersion == 0) {
                recordingSettingPref.setEnabled(false);
                Toast.makeText(PrefsActivity.this, "All disable feautres are available in Pro version", Toast.LENGTH_LONG).show();
            }

            // getActionBar exists from API 11 on, hence the version check, and it returns null
            // when the theme has no action bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // We show the back button on the action bar
                ActionBar bar = getActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                    bar.show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preference_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and it finishes the activity; returning true marks
        // every item as consumed.
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // The action bar's back button closes this screen
                finish();

                break;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Runs on each focus gain and loss and re-reads both flags; it only ever enables the seek bar,
     * never disables it, and the auto-record flag is just printed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        autoCallRecording = sharedPref.getBoolean("chk_box_autocallrecordinoff", false);
        soundEnabled = sharedPref.getBoolean("chk_box_sound_setting", false);
        if (soundEnabled) {
            seekBarPref.setEnabled(true);
        }
        System.out.println(autoCallRecording);
    }
}
