// Stand-in for the Google Mobile Ads SDK (not served here): the error a failed load reports. The
// stand-in never fails a load, so nothing in it creates one.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
