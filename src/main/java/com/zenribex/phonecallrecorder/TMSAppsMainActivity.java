/*
 * Runs the app's main screen. On creation it starts the Google Mobile Ads SDK, applies default
 * settings, makes the recording folders and database, and builds a two-tab pager for incoming and
 * outgoing calls. Two private preference flags drive startup: "FirstTime" writes initial setting
 * values once, and "TermAndCondition" decides whether the terms dialog opens. Accepting the terms
 * leads to the permission dialog, which requests four permissions under code 200. The interstitial
 * ad fields are shared by the load, show and reload methods, so the menu reloads an ad and
 * returning with code 1001 shows it.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;

/**
 * Entry screen that owns the pager, the banner and interstitial ads, and the terms and permission
 * dialogs.
 */
public class TMSAppsMainActivity extends AppCompatActivity {


    /**
     * Constant for logger
     */
    static String logTag = "TMS_LOGGING";
    /**
     * AdMob Interstitial Ad
     */
    private InterstitialAd interstitialAd;

    /**
     * AdMob Banner Ad
     */
    private AdView adView;

    /**
     * Checks is interstitial ads are shown
     */
    private boolean adShown = false;

    // for slide view and action bar
    private PagerAdapter pagerAdapter;
    /**
     * Gets its pages from pagerAdapter; in onCreate, TabLayoutMediator links it with tabLayout, so
     * tab 0 reads Incoming Call and every other position reads Outgoing Call.
     */
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Checks for permissions
     * Audio
     * Read Phone State
     * External Storage
     * Contacts
     *
     * @return permission status
     */
    private boolean hasAllPermissions() {
        // Each check returns PERMISSION_GRANTED or PERMISSION_DENIED. The result is true only when
        // all four are granted, and these are the same four that requestPermissions asks for.
        int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO);
        int phoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        int mContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS);
        return (storagePermission == PackageManager.PERMISSION_GRANTED &&
                audioPermission == PackageManager.PERMISSION_GRANTED &&
                phoneStatePermission == PackageManager.PERMISSION_GRANTED &&
                mContactsPermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Initialisation of database, make connection and then close it.
     * This method make sure that database initialisation is executed properly.
     */
    private void initDatabase() {
        try {
            // Only the side effects of opening a writable connection are wanted, so it is closed
            // at once. Any exception is printed and swallowed so onCreate goes on.
            CallRecordingDatabase databaseHandler = new CallRecordingDatabase(getApplicationContext());
            SQLiteDatabase db = databaseHandler.getWritableDatabase();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates application directories for storing recordings.
     * This method make sure that directory initialisation is executed properly.
     */
    private void createAppDirectories() {
        try {
            // The parent folder is made first because mkdir creates only the last path element. A
            // false return from mkdir is not checked, and exceptions are printed and swallowed.
            File myDir = new File(Environment.getExternalStorageDirectory() + "/tmsapps");
            if (!myDir.exists()) {
                myDir.mkdir();
            }
            File myDir2 = new File(Environment.getExternalStorageDirectory() + "/tmsapps/PhoneCallRecorder");
            if (!myDir2.exists()) {
                myDir2.mkdir();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether first time application is run on the device.
     * This method make sure that authentic data is returned.
     */
    private boolean isFirstTime() {
        // A missing key reads as true, so a fresh install counts as a first run until
        // markFirstTimeDone stores false.
        SharedPreferences mPreferences = getSharedPreferences("FirstTime", Context.MODE_PRIVATE);
        return mPreferences.getBoolean("Value", true);
    }

    /**
     * Initialisation of admob ads.
     * This method make sure that admob is intialised properly.
     */
    private void initAds() {
        // The completion listener is empty. The banner and interstitial loads later in onCreate do
        // not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * Checks whether user agreed to terms of use.
     * This method make sure that authentic data is returned.
     */
    private boolean shouldShowTerms() {
        SharedPreferences preferences = getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE);
        // The stored meaning is inverted: true, the default, means the terms are still pending,
        // and acceptTerms stores false once they are accepted.
        return preferences.getBoolean("Status", true);
    }


    /**
     * Load interstitial ads.
     * This method make confirm interstitial ad loaded successfully.
     */
    private void loadInterstitialAd() {
        // The callback updates shared state. A failure clears interstitialAd, so
        // showInterstitialAd does nothing. A success stores the ad and resets adShown, so this new
        // ad can be shown once.
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd loadedInterstitialAd) {
                interstitialAd = loadedInterstitialAd;
                adShown = false;
            }
        });
    }

    /**
     * Show permission dialog for recording
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Required Permissions");
        // Shares the alert_help layout with the terms dialog, and the text is appended to whatever
        // the layout's TextView already holds.
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.alert_help, null);
        TextView textView = viewInflated.findViewById(R.id.textView_alert_help);
        textView.append("Recording calls requires few mandatory permissions that allow the application to detect phone calls, record audio, store the recorded files on the device, and show recorded calls.");
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
        builder.setView(viewInflated);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // With cancel turned off, back presses and outside taps do not dismiss the dialog. Ok is
        // the only way out, and it always leads to the system permission request.
        alert.setCancelable(false);
    }

    /**
     * Asks for required permissions on device
     */
    private void requestPermissions() {
        // The order matters: onRequestPermissionsResult reads grantResults[0] to [3] as storage,
        // audio, phone state and contacts, and it matches on request code 200.
        String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE,android.Manifest.permission.READ_CONTACTS};
        ActivityCompat.requestPermissions(this, permissions, 200);
    }

    /**
     * Marks that first time is completed.
     * This method make sure that data is stored properly.
     */
    private void markFirstTimeDone() {
        SharedPreferences.Editor preferences = getSharedPreferences("FirstTime", Context.MODE_PRIVATE).edit();
        preferences.putBoolean("Value", false);
        // commit writes synchronously, so the flag is stored before onCreate moves on to the terms
        // check.
        preferences.commit();
    }

    /**
     * mark that user has annexed app terms of use.
     * This method make sure that data is stored properly.
     */
    private void acceptTerms() {
        SharedPreferences.Editor preferences = getSharedPreferences("TermAndCondition", Context.MODE_PRIVATE).edit();
        preferences.putBoolean("Status", false);
        preferences.commit();
    }

    /**
     * Shows dialog for terms of use.
     * This method make sure that user annexed to terms of use.
     */
    private void showTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Terms and Condition");
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.alert_help, null);
        TextView textView = viewInflated.findViewById(R.id.textView_alert_help);
        textView.append("Please read terms of use carefully before using this application.\n\nPhone Call Recorder application is not using any of your personal information. Call recording is legal or illegal, may vary from country to country.\n\nPlease look at your local laws before installing Phone Call Recorder application. If you break your country/state laws, developer will not be responsible.\n");
        builder.setView(viewInflated);
        builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the activity without storing anything, so the terms dialog
                // returns on the next launch.
                finish();
            }
        });
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acceptance is stored before chaining to the permission dialog. A later launch
                // therefore skips the terms and goes straight to the permission check in onCreate.
                acceptTerms();
                showPermissionDialog();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.setCancelable(false);
    }

    /**
     * Reloads interstitial ad if the previous one was already shown.
     */
    public void reloadInterstitialAd() {
        // A new ad is requested only after the current one has been shown. While adShown is false,
        // a loaded ad that has not been shown is kept. For example, on the first menu tap after a
        // successful load, adShown is false and nothing is reloaded.
        if (adShown == true) {
            loadInterstitialAd();
        }
    }

    /**
     * Shows Interstitial ads if already not shown and add loaded successfully.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            if (adShown == false) {
                // Setting the flag before show limits each loaded ad to one showing. The flag
                // stays true until onAdLoaded resets it for a fresh ad.
                adShown = true;
                interstitialAd.show(this);
            }
        }
    }

    /**
     * Shows an interstitial ad when returning from the settings or ignore list screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings and the ignore list both start with 1001. The favourites screen is started
        // without a result, so returning from it shows no ad.
        if (requestCode == 1001) {
            showInterstitialAd();
        }
    }

    /**
     * Steps run in order inside one try block: ads start, then the layout is set before any
     * findViewById, then folders and database, pager, first-run defaults, the terms or permission
     * dialog, and finally the ad loads. Any exception, including a missing resource, is printed,
     * and every step after it is skipped.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            initAds();
            setContentView(R.layout.activity_main);
            //intiate setting values
            PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
            //create app directories
            createAppDirectories();
            //intiate default database
            initDatabase();
            //initiate actionbar
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            viewPager = findViewById(R.id.viewPager);
            tabLayout = findViewById(R.id.tabLayout);
            pagerAdapter = new PagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            // attach must come after setAdapter, because the mediator needs the pager's adapter to
            // create the tabs.
            new TabLayoutMediator(tabLayout, viewPager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                            tab.setText(position == 0 ? "Incoming Call" : "Outgoing Call");
                        }
                    }
            ).attach();

            // First Time Setup
            if (isFirstTime()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editable = preferences.edit();

                // These values overwrite what setDefaultValues just applied from prefs, so a first
                // run stores false for the sound check box and 3GP as the file format.
                editable.putBoolean("chk_box_sound_setting", false);
                editable.putString("listpref_file", "3GP");
                editable.commit();
                markFirstTimeDone();
            }
            // The terms take priority. While they are pending, only the terms dialog opens, and
            // its Accept button leads to the permission dialog. Otherwise the permission dialog
            // opens only when any of the four permissions is missing.
            if (shouldShowTerms()) {
                showTermsDialog();
            } else if (!hasAllPermissions()) {
                showPermissionDialog();
            }
            // The banner loads whatever the state of the dialogs. The interstitial is preloaded so
            // it is ready for the first return with code 1001.
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            loadInterstitialAd();
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The banner follows the activity lifecycle: pause before super.onPause, resume after
        // super.onResume, and destroy here before super.onDestroy.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu target first calls reloadInterstitialAd, so a replacement ad can load while
        // the other screen is open. Only settings and the ignore list use code 1001 and so get an
        // ad on return.
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.favoutite:
                reloadInterstitialAd();
                intent = new Intent(this, TMSAppsAddToFavourate.class);
                startActivity(intent);
                break;
            case R.id.setting:
                reloadInterstitialAd();
                intent = new Intent(this, PrefsActivity.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.ignoreMenuItem:
                reloadInterstitialAd();
                intent = new Intent(this, TMSAppsIgnoreContactActivity.class);
                startActivityForResult(intent, 1001);
                break;
            default:
                // An unknown item is reported as handled and is not passed to super.
                return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // An empty result array means the request was interrupted, and in that case
                // nothing further happens.
                if (grantResults.length > 0) {
                    // Each index follows the order of the array built in requestPermissions.
                    boolean storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean audioAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean phoneStateAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean mContactsAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    if (storageAccepted && audioAccepted && phoneStateAccepted && mContactsAccepted) {
                        Log.d(logTag, "All requests granted");
                    } else {
                        // For example, if audio was denied with "don't ask again",
                        // shouldShowRequestPermissionRationale returns false, so the dialog does
                        // not reopen for it. A plain denial returns true, and the dialog reappears
                        // and leads to another request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // ask again only while a denied permission can still be asked for
                            for (int i = 0; i < permissions.length; i++) {
                                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                    showPermissionDialog();
                                    // The loop stops at the first denied permission that can still
                                    // be asked for, so only one dialog opens.
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
