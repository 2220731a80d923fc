// Stand-in for the Google Mobile Ads SDK (not served here): the banner is a plain empty view that
// layouts can hold; loadAd reports loaded to its AdListener on the main thread. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad size or unit id is needed here, whereas the SDK's AdView throws IllegalStateException
     * when either is unset.
     */
    public void loadAd(AdRequest adRequest) {
        // The listener is read when the load completes, so one set just after loadAd is told.
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        // A destroyed banner reports nothing more.
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    public void pause() {
        // Nothing refreshes in the stand-in, so there is nothing to pause.
    }

    public void resume() {
        // Nothing refreshes in the stand-in, so there is nothing to resume.
    }
}
