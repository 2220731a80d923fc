// Stand-in for the Google Mobile Ads SDK (not served here): loadAd delivers, on the main thread, a
// NativeAd with plain placeholder fields (headline, call to action, solid-colour icon and media,
// star rating, advertiser) to the listener given to forNativeAd. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    /**
     * The request is ignored and every load succeeds in this stub, whereas the SDK's AdLoader
     * sends the request and may fail.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(new PlaceholderNativeAd());
            }
        });
    }

    public static class Builder {

        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        /**
         * Both arguments are ignored here, unlike the SDK's Builder, which loads for that context
         * and ad unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener);
        }
    }

    private static final class PlaceholderNativeAd extends NativeAd {

        private final Image icon = new PlaceholderImage(new ColorDrawable(0xFF3F51B5));
        private final Drawable mainImage = new ColorDrawable(0xFFB0BEC5);
        private final MediaContent mediaContent = () -> mainImage;

        @Override
        public String getHeadline() {
            return "Test ad";
        }

        @Override
        public String getCallToAction() {
            return "Install";
        }

        @Override
        public Image getIcon() {
            return icon;
        }

        @Override
        public Double getStarRating() {
            return 4.5;
        }

        @Override
        public String getAdvertiser() {
            return "Test advertiser";
        }

        @Override
        public MediaContent getMediaContent() {
            return mediaContent;
        }

        @Override
        public void destroy() {
            // The placeholder holds no resources to release.
        }
    }

    private static final class PlaceholderImage extends NativeAd.Image {

        private final Drawable drawable;

        PlaceholderImage(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    }
}
