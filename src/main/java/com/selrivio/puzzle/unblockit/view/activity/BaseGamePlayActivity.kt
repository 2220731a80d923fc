/*
 * A base activity for game play screens. On creation it sets the game_play layout and starts
 * loading a banner and an interstitial ad. It also inflates the leave popup with its native ad,
 * keeps the screen on, and calls onGameStarted after 100 ms. Subclasses supply the game hooks.
 * stepAfterInterstitial is the value handed back to continueAfterAd when the interstitial is
 * dismissed or fails to show. The banner follows the activity's pause, resume and destroy, and the
 * native ad held in nativeAd is destroyed when replaced and in onDestroy.
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.AdManager
import app.analytics.GoogleAnalytics
import app.immersive.ImmersiveActivity
import app.media.ErrorLogger
import app.popup.PopupManager
import board.GameBoard
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

abstract class BaseGamePlayActivity : ImmersiveActivity() {
    /**
     * Set only by a successful load and cleared on load failure and as soon as the ad shows, so a
     * non-null value means an ad that has not been shown yet.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Kept only so the current native ad can be destroyed when a new one arrives and in onDestroy.
     */
    var nativeAd: NativeAd? = null
    var gameBoard: GameBoard? = null
    /**
     * Assigned by inflatePopup during onCreate; touching it earlier throws because it is lateinit.
     */
    lateinit var gameLeaveView: View
    /**
     * Stays -1 until assigned.
     */
    var stepAfterInterstitial: Int = -1


    abstract fun onGameSetup()
    abstract fun onGameStarted()
    abstract fun onGameTouch(event: MotionEvent): Boolean
    abstract fun onHintSolved(hintFound: Boolean)
    abstract fun continueAfterAd(step: Int)

    /**
     * A click listener that does nothing, so clicks on the popup overlay are consumed
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {}
    }

    fun hidePopup(withAnimation: Boolean = true) {
        PopupManager.hidePopup(
            findViewById<FrameLayout>(R.id.popupView),
            withAnimation
        )
    }

    fun inflatePopup() {
        // popupView is passed only as the parent for layout params; with attachToRoot false the
        // view is not added to it, so adding it is left to the caller.
        gameLeaveView = layoutInflater.inflate(
            R.layout.game_play_action_popup_with_ad, findViewById<FrameLayout>(R.id.popupView),
            false
        )
        loadNativeAd()
    }

    fun loadNativeAd() {
        AdManager.loadNativeAd(
            this, gameLeaveView.findViewById<NativeAdView>(R.id.nativeAdView),
            object : Callback {
                // An empty params array leaves the current ad in place; otherwise the old ad is
                // destroyed first, so only one native ad is held at a time.
                override fun call(vararg params: Any?) {
                    if (params.isNotEmpty()) {
                        nativeAd?.destroy()
                        nativeAd = params[0] as NativeAd
                    }
                }
            }
        )
    }

    /**
     * Takes gameLeaveView off the parent it is still on, so it can be added to popupView again, and
     * sizes the native ad view to the popup: the card's width, and no taller than the room the rest
     * of the card leaves inside popupView.
     */
    fun adjustNativeAdSize() {
        (gameLeaveView.parent as ViewGroup).removeView(gameLeaveView)
        val adView = gameLeaveView.findViewById<NativeAdView>(R.id.nativeAdView)
        // Room is the popup height minus what the card needs besides the ad, e.g. popupView 1200,
        // card 1000, ad 600 gives 1200 - 400 = 800. Heights come from the last layout pass.
        val room = findViewById<View>(R.id.popupView).height - (gameLeaveView.height - adView.height)
        // Measuring at the current width with unbounded height yields the ad's natural height in
        // measuredHeight.
        adView.measure(View.MeasureSpec.makeMeasureSpec(adView.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        val params = adView.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The room is used only when it is positive and below the natural height: room 800 with
        // natural 900 gives 800; natural 700, or a room of 0 or less, gives WRAP_CONTENT.
        params.height = if (room in 1 until adView.measuredHeight) room else ViewGroup.LayoutParams.WRAP_CONTENT
        adView.layoutParams = params
    }

    /**
     * A failure to set the window flag is logged rather than thrown, so setup in onCreate
     * continues.
     */
    private fun keepScreenOn() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            ErrorLogger.log(
                PuzzleGamePlayActivity::class.java.simpleName,
                e
            )
        }
    }

    fun clearKeepScreenOn() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            ErrorLogger.log(
                PuzzleGamePlayActivity::class.java.simpleName,
                e
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.game_play)
        // This needs the content view set just above, because it looks up the banner view by id.
        loadInterstitialAd()
        inflatePopup()
        keepScreenOn()
        // The click listener is set once here for the whole activity lifetime.
        findViewById<View>(R.id.popupView).setOnClickListener(NoOpClickListener)

        // start the game after a small delay
        findViewById<View>(R.id.gameContainer).postDelayed(object : Runnable {
            override fun run() {
                onGameStarted()
            }
        }, 100)
    }

    private fun loadInterstitialAd() {
        try {
            AdManager.loadBanner(
                findViewById(
                    R.id.adView
                ), BaseGamePlayActivity::class.java.simpleName
            )
            // If no request is created, the interstitial load is skipped, but the banner has
            // already been requested.
            val adRequest: AdRequest =
                AdManager.createAdRequest() ?: return

            InterstitialAd.load(
                this,
                resources.getString(R.string.full_screen_ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        interstitialAd = null
                    }

                    // The parameter shadows the field, so the field is reached through the
                    // qualified this.
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@BaseGamePlayActivity.interstitialAd = interstitialAd
                        GoogleAnalytics.logItemEvent(
                            "GamePlayScreen_Interstitial_onAdLoaded",
                            "GamePlayScreen",
                            "GamePlayScreen_Interstitial_onAdLoaded", "GamePlayScreen_Interstitial_onAdLoaded"
                        )
                        this@BaseGamePlayActivity.interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                GoogleAnalytics.logItemEvent("GamePlayScreen_Interstitial_onAdClosed", "GamePlayScreen",
                                    "GamePlayScreen_Interstitial_onAdClosed", "GamePlayScreen_Interstitial_onAdClosed")
                                // Continue after closing the ad
                                continueAfterAd(stepAfterInterstitial)
                                // Only the dismiss path reloads. After a show failure no reload
                                // happens, and the field still holds the ad that failed.
                                loadInterstitialAd()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                                // Continue when the ad could not be shown
                                continueAfterAd(stepAfterInterstitial)
                            }

                            override fun onAdShowedFullScreenContent() {
                                GoogleAnalytics.logItemEvent(
                                    "GamePlayScreen_Interstitial_onAdOpened",
                                    "GamePlayScreen",
                                    "GamePlayScreen_Interstitial_onAdOpened", "GamePlayScreen_Interstitial_onAdOpened"
                                )
                                // Clearing here keeps the same ad from being shown twice.
                                this@BaseGamePlayActivity.interstitialAd = null
                            }
                        })
                    }
                }
            )
        } catch (e: Exception) {
            ErrorLogger.log(
                PuzzleGamePlayActivity::class.java.simpleName,
                e
            )
        }
    }

    override fun onDestroy() {
        // The banner is destroyed, the native ad is released and the screen-on flag is cleared,
        // all before super.onDestroy.
        findViewById<AdView>(R.id.adView).destroy()
        nativeAd?.destroy()
        clearKeepScreenOn()
        super.onDestroy()
    }

    override fun onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume.
        findViewById<AdView>(R.id.adView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(R.id.adView).resume()
    }

    /**
     * scaleX always grows from 0 and scaleY grows from startScaleY, both reaching 1 in 200 ms. A
     * startScaleY of 1 gives a horizontal-only stretch, and 0 gives a full pop from a point.
     */
    fun animatePopIn(view: View, startScaleY: Int) {
        val animatorSet = AnimatorSet()
        val popInX = ObjectAnimator.ofFloat(
            view, "scaleX", 0f, 1f
        )
        val popInY = ObjectAnimator.ofFloat(
            view, "scaleY", startScaleY.toFloat(), 1f
        )
        animatorSet.playTogether(popInX, popInY)
        animatorSet.duration = 200
        animatorSet.start()
    }

    fun scaleFinalView(resultView: View) {
        // After 500 ms the result icon is made visible and popped in from zero scale on both axes.
        resultView.postDelayed({
            val resultStatusView: View = resultView.findViewById<ImageView>(R.id.ivResultStatus)
            resultStatusView.visibility = View.VISIBLE
            animatePopIn(resultView.findViewById<ImageView>(R.id.ivResultStatus), 0)
        }, 500)
    }
}
