// Stand-in for AdMob (Google Mobile Ads SDK), which is not served here: no ad server, every load fails.
package com.google.android.gms.ads;

public class LoadAdError {
}
