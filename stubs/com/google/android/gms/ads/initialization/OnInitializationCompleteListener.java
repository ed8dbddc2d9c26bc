// Stand-in for AdMob (Google Mobile Ads SDK), which is not served here: no ad server, every load fails.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
