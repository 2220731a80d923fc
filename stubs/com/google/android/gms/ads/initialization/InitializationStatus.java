// Stand-in for the Google Mobile Ads SDK (not served here): the status MobileAds.initialize hands
// its listener; the stand-in has no adapters to report on.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
