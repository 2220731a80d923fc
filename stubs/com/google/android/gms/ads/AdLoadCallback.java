// Stand-in for the Google Mobile Ads SDK (not served here): base of the interstitial and rewarded
// load callbacks. Every method does nothing unless overridden, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
