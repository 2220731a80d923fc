/*
 * Shows banner and native ads unless UserDao.hasRemoveAds reports that the user owns the
 * remove-ads entitlement. loadBanner and loadNativeAd both check that flag first and hide their
 * view when it is set; otherwise they build an AdRequest and start loading. Banner events are
 * reported to GoogleAnalytics under names prefixed with the caller's activity name. A loaded
 * native ad is bound into its layout by populateAdView before the optional callback receives it.
 */
package app.ads

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.analytics.GoogleAnalytics
import app.data.UserDao
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

object AdManager {

    /**
     * Returns null as the signal that ads are removed, so callers must read null as "hide the
     * slot" rather than load without a request.
     */
    fun createAdRequest(): AdRequest? {
        if (UserDao.hasRemoveAds()) {
            return null
        }
        return AdRequest.Builder().build()
    }

    fun loadBanner(adView: AdView, activityName: String) {
        // A null request means ads were removed, so the banner is collapsed with GONE and no
        // listener is attached.
        val adRequest = AdManager.createAdRequest()
        if (adRequest == null) {
            adView.visibility = View.GONE
            return
        }
        adView.loadAd(adRequest)
        // The listener is attached after loadAd is called. Each handled event logs select content
        // with all three fields set to the activity name plus the event suffix; for example,
        // activityName "Game" gives "Game_onAdLoaded".
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Load failures are only logged; the code neither hides the banner nor schedules a
                // retry.
                ErrorLogger.log("onAdFailedToLoad", adError.message)
            }

            override fun onAdOpened() {
                GoogleAnalytics.logSelectContent(
                    "${activityName}_onAdOpened",
                    "${activityName}_onAdOpened",
                    "${activityName}_onAdOpened"
                )
            }

            override fun onAdLoaded() {
                GoogleAnalytics.logSelectContent(
                    "${activityName}_onAdLoaded",
                    "${activityName}_onAdLoaded",
                    "${activityName}_onAdLoaded"
                )
            }

            // Closing the ad produces no analytics event.
            override fun onAdClosed() {
            }

            override fun onAdClicked() {
                GoogleAnalytics.logSelectContent(
                    "${activityName}_onAdClicked",
                    "${activityName}_onAdClicked",
                    "${activityName}_onAdClicked"
                )
            }
        }
    }

    fun loadNativeAd(context: Context, view: NativeAdView?, callback: Callback?) {
        // Unlike loadBanner, this checks the entitlement directly and always builds its own
        // AdRequest; view must be non-null on this path or the !! throws.
        if (UserDao.hasRemoveAds()) {
            view!!.visibility = View.GONE
            return
        }

        // The native ad unit id comes from the string resource native_ad_unit_id.
        val builder =
            AdLoader.Builder(context, context.resources.getString(R.string.native_ad_unit_id))

        // The view is filled before the callback runs, so the callback sees a fully bound ad view;
        // callback may be null, in which case nothing is notified.
        builder.forNativeAd { nativeAd ->
            populateAdView(nativeAd, view!!)
            callback?.call(nativeAd)
        }
        builder.build().loadAd(AdRequest.Builder().build())
    }

    /**
     * The layout must contain every R.id view used below; a missing media view makes the
     * setMediaContent call throw.
     */
    private fun populateAdView(nativeAd: NativeAd, adView: NativeAdView) {
        val mediaView = adView.findViewById<MediaView>(R.id.MEDIA_VIEW)
        adView.mediaView = mediaView
        mediaView.setMediaContent(nativeAd.mediaContent)
        // Set other ad assets.
        adView.headlineView = adView.findViewById<TextView>(R.id.HEADLINE)
        adView.callToActionView = adView.findViewById<TextView>(R.id.CALL_TO_ACTION)
        adView.iconView = adView.findViewById<ImageView>(R.id.ICON)
        adView.starRatingView = adView.findViewById<RatingBar>(R.id.STAR_RATING)
        adView.advertiserView = adView.findViewById<TextView>(R.id.ADVERTISER)

        (adView.headlineView as TextView).text = nativeAd.headline
        // Optional assets are hidden when the ad does not provide them.
        if (nativeAd.callToAction == null) {
            // INVISIBLE keeps the button's space in the layout, whereas a missing icon below uses
            // GONE and collapses its space.
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView)
                .setImageDrawable(nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        // NativeAd gives the rating as a Double, and it is converted to Float for
        // RatingBar.rating; for example, 4.5 shows four and a half stars.
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar)
                .rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }
        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd)
    }

}
