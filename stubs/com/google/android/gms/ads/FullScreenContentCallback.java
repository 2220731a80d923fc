// Stand-in for the Google Mobile Ads SDK (not served here): callbacks of a full-screen ad; the
// stand-in's show() calls onAdShowedFullScreenContent, then onAdDismissedFullScreenContent. Every
// method does nothing unless overridden, as in the SDK.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
