// Stand-in for the Google Mobile Ads SDK (not served here): the banner listener; AdView calls
// onAdLoaded after each loadAd. Every method does nothing unless overridden, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
