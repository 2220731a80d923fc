package app.popup

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsManager
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import app.media.DateUtils
import app.media.ExecutorProvider
import app.media.InstalledAppHelper
import app.media.NetworkImageLoader
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.ViewIds
import com.selrivio.puzzle.unblockit.model.AppUpdateSection
import com.selrivio.puzzle.unblockit.model.Callback
import com.selrivio.puzzle.unblockit.model.FeedbackData
import com.selrivio.puzzle.unblockit.model.MoreGameHolder
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import remoteconfig.RemoteConfigHelper
import java.util.Calendar

object PopupManager {

    private var reviewInfo: ReviewInfo? = null
    private var reviewFlowReady: Boolean = false

    fun submitFeedback(popupManager: PopupManager, data: FeedbackData) {
        popupManager.postFeedback(data)

    }

    private fun launchInAppReview(activity: Activity) {
        if (reviewInfo == null) return

        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.launchReviewFlow(activity, reviewInfo!!)
            .addOnCompleteListener(ReviewFlowCompleteListener(activity))
    }

    private fun postFeedback(data: FeedbackData) {
        // Feedback is sent on the shared executor, off the calling thread.
        ExecutorProvider.instance.executor().execute(FeedbackPostTask(data))
    }

    /**
     * Starts at 30% scale and grows to full size over 200 ms. setListener(null) clears any
     * listener left on this view's animator, such as the HidePopupListener set by hidePopup, so it
     * cannot fire again at the end of this show animation.
     */
    fun animatePopupIn(popupView: View) {
        popupView.scaleX = 0.3f
        popupView.scaleY = 0.3f
        popupView.visibility = View.VISIBLE
        popupView.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(null)
    }

    fun showMoreGamesPopup(context: Context, rootView: ViewGroup, callback: Callback): Boolean {
        val now = Calendar.getInstance()
        // Needs more than 288000 ms (4.8 min) since first open and more than 360000 ms (6 min)
        // since this popup was last shown.
        if (now.timeInMillis > PrefDao.getLong2(context, "PREF_FIRST_APP_OPEN_TIME") + 288000 &&
            now.timeInMillis > PrefDao.getLong2(context, "MORE_GAMES_POPUP_SHOWN_TIME") + 360000
        ) {
            val remoteConfigHelper = RemoteConfigHelper.instance

            val moreGames = remoteConfigHelper.moreGames
            if (moreGames == null || moreGames.isEmpty()) {
                return false
            }

            val moreGamesOrder = remoteConfigHelper.moreGamesOrder
            if (moreGamesOrder == null || moreGamesOrder.isEmpty()) {
                return false
            }

            // The stored value is the last index used, so the scan starts one past it. With
            // nothing stored, -1 + 1 gives 0. With 4 stored and 5 entries, 5 % 5 wraps back to 0.
            val savedIndex = PrefDao.getIntOrDefault(context, "MORE_GAMES_LAST_INDEX", -1) + 1
            val startIndex = savedIndex % moreGamesOrder.size

            // Walks from the entry after the last one used up to the end of the order list
            for (index in startIndex until moreGamesOrder.size) {
                // Entries with no matching holder are skipped and not recorded as the last index.
                val moreGameHolder = moreGames[moreGamesOrder[index]]
                if (moreGameHolder != null) {
                    if (NetworkImageLoader.instance.isImageCached(moreGameHolder.url) &&
                        !InstalledAppHelper.instance.isInstalled(context, moreGameHolder.packageName!!)
                    ) {
                        rootView.removeAllViews()
                        rootView.visibility = View.VISIBLE

                        // The index and show time are saved before the view is built. If building
                        // fails, this entry still counts as shown.
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        var now = Calendar.getInstance()
                        PrefDao.putLong(context, "MORE_GAMES_POPUP_SHOWN_TIME", now.timeInMillis)

                        val moreGameView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(R.layout.more_games_view, rootView, false)

                        moreGameView.findViewById<ImageView>(ViewIds.ivMoreGamesIcon)
                            .setImageBitmap(NetworkImageLoader.instance.readCachedBitmap(moreGameHolder.url, false))


                        // titleV2 wins only when it is non-null and non-empty. Otherwise title is
                        // used. The description below follows the same rule with descV2 and desc.
                        moreGameHolder.titleV2?.let {
                            if (it.isEmpty()) {
                                moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).text = moreGameHolder.title
                            } else {
                                moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).text = moreGameHolder.titleV2
                            }

                        } ?: run {
                            moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesTitle).text = moreGameHolder.title
                        }


                        moreGameHolder.descV2?.let {

                            if (it.isEmpty()) {
                                moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).text = moreGameHolder.desc
                            } else {
                                moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).text = moreGameHolder.descV2
                            }

                        } ?: run {
                            moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesDesc).text = moreGameHolder.desc
                        }

                        moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesCTA).text = moreGameHolder.cta

                        moreGameView.findViewById<TextView>(ViewIds.tvMoreGamesCTA)
                            .setOnClickListener(MoreGameCtaListener(moreGameView, context, moreGameHolder, callback))

                        moreGameView.findViewById<ImageView>(ViewIds.ivMoreGamesClose)
                            .setOnClickListener(MoreGameCloseListener(moreGameView, context, moreGameHolder, callback))

                        rootView.addView(moreGameView)


                        val popupView = rootView.findViewById<ConstraintLayout>(ViewIds.clMoreGamesRoot)
                        animatePopupIn(popupView)
                        AnalyticsManager.instance.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGamePopupShown",
                            "MGPopupShow_" + moreGameHolder.packageName!!.split(".").first()
                        )
                        return true

                    } else if (InstalledAppHelper.instance.isInstalled(context, moreGameHolder.packageName!!)) {
                        // An installed app is recorded as used, so the next call starts after it.
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        AnalyticsManager.instance.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameAppExists",
                            "MGAppInstalled_" + moreGameHolder.packageName!!.split(".").first()
                        )
                    } else if (!NetworkImageLoader.instance.isImageCached(moreGameHolder.url)) {
                        // An entry with no cached icon is also recorded as used and is not retried
                        // on the next call.
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        AnalyticsManager.instance.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameIconNotFound",
                            "MGAppIconMissing_" + moreGameHolder.packageName!!.split(".").first()
                        )
                    }
                }
            }

        }
        return false
    }


    fun showAppUpdatePopup(section: AppUpdateSection, context: Context, rootView: ViewGroup): Boolean {
        val remoteConfigHelper = RemoteConfigHelper.instance

        // Without a remote map, no update popup is shown.
        val minSupportedAppVersionMap = remoteConfigHelper.minSupportedAppVersionMap ?: return false
        val minAppVersionForSection = minSupportedAppVersionMap[section.id()]
        val minAppVersionForApp = minSupportedAppVersionMap[AppUpdateSection.APP.id()]

        // 35 is the app's own version code
        if ((minAppVersionForSection != null && minAppVersionForSection > 35) ||
            (minAppVersionForApp != null && minAppVersionForApp > 35)
        ) {


            rootView.removeAllViews()
            rootView.visibility = View.VISIBLE

            val updatePopupView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.app_update_popup, rootView, false)

            updatePopupView.findViewById<TextView>(ViewIds.tvAppUpdateLater)
                .setOnClickListener(AppUpdateLaterListener(updatePopupView, context, rootView))

            updatePopupView.findViewById<ImageView>(ViewIds.ivAppUpdateClose)
                .setOnClickListener(AppUpdateCloseListener(updatePopupView, context, rootView))

            rootView.addView(updatePopupView)


            val popupView = updatePopupView.findViewById<ConstraintLayout>(ViewIds.clAppUpdateRoot)
            animatePopupIn(popupView)
            AnalyticsManager.instance.logSelectContent(
                "PopupAppUpdateShown", "PopupAppUpdateShown", "PopupAppUpdateShown"
            )
            return true
        }
        return false
    }

    fun checkInAppUpdate(activity: Activity) {
        if (Build.VERSION.SDK_INT < 21) return

        // sdk_int >= 21

        val remoteConfigHelper = RemoteConfigHelper.instance

        val inAppUpdateTargetAppVersionCode = remoteConfigHelper.inAppUpdateTargetedAppVersion


        // Nothing to offer when the targeted version is not newer than 35.
        if (35 >= inAppUpdateTargetAppVersionCode) return

        // The retry count is kept per target version code, so a new target starts again from 0.
        val prefKey = "pref_inapp_update_retry_count_" + inAppUpdateTargetAppVersionCode

        // Stops once the stored attempts reach the remotely configured retry limit.
        if (PrefDao.getIntOrDefault(activity, prefKey, 0) >= remoteConfigHelper.inAppUpdateRetryCount) return


        val now = Calendar.getInstance()

        // At most one check per 86400000 ms (24 h) since the update popup was last shown.
        if (now.timeInMillis > PrefDao.getLong2(activity, "pref_inapp_update_popup_shown_time") + 86400000) {
            val appUpdateManager = AppUpdateManagerFactory.create(activity)


            val appUpdateInfoTask = appUpdateManager.requestAppUpdateInfo()

            appUpdateInfoTask.addOnSuccessListener(
                AppUpdateSuccessListener(
                    appUpdateManager,
                    activity,
                    prefKey
                )
            )
        }
    }

    // Returns true if a popup is shown.
    fun showRatePopup(activity: Activity, rootView: ViewGroup, callback: Callback): Boolean {

        // In-app review for supported API
        if (isReviewSupported(activity)) {
            // When a review is ready, the in-app flow is launched instead of the custom popup, and
            // false is returned. launchInAppReview does nothing while reviewInfo is still null.
            if (reviewInfo != null || reviewFlowReady) {
                launchInAppReview(activity)
                return false
            }
        }


        if (PrefDao.getBoolean2(activity, "PREF_ALREADY_RATED")) return false

        var shouldShow = false
        val lastTime = PrefDao.getLong2(activity, "PREF_RATE_POPUP_SHOW_TIME")
        // 0 means never shown. A negative stored time leaves shouldShow false.
        if (lastTime == 0L) {
            shouldShow = true
        } else if (lastTime > 0) {
            val lastRateShown = DateUtils.toCalendar(lastTime)
            val now = Calendar.getInstance()

            val diff = DateUtils.daysBetween(lastRateShown, now)
            // Waits more than 7 days once feedback or a rating was given, otherwise more than 2
            // days.
            shouldShow =
                if (PrefDao.getBoolean2(activity, "PREF_FEEDBACK_GIVEN") || PrefDao.getBoolean2(
                        activity,
                        "PREF_RATE_GIVEN"
                    )
                ) {
                    // Feedback or rate given
                    diff > 7
                } else {
                    diff > 2
                }
        }

        if (shouldShow) {
            val puzzlesWon = PuzzleDao.instance.countWonPuzzles()
            val userPlayDays = PrefDao.getIntOrDefault(activity, "PREF_USER_PLAY_DAYS_COUNT", 0)

            // Needs at least 2 play days or strictly more wins than the remote threshold. The
            // remove-ads check uses >= on the same key.
            if (userPlayDays >= 2 || puzzlesWon > RemoteConfigHelper.instance.getInt("rate_popup_puzzle_wins")) {
                showRateDialog(activity, rootView, "default", callback)
                val now = Calendar.getInstance()
                // The show time and count are updated only after the dialog is actually shown.
                PrefDao.putLong(activity, "PREF_RATE_POPUP_SHOW_TIME", now.timeInMillis)
                PrefDao.putInt(
                    activity,
                    "PREF_RATE_POPUP_DISPLAY_COUNT",
                    PrefDao.getIntOrDefault(activity, "PREF_RATE_POPUP_DISPLAY_COUNT", 0) + 1
                )

                return true
            }
        }
        return false
    }

    // Returns true if a popup is shown.
    fun showRemoveAdsPopup(context: Context, rootView: ViewGroup, callback: Callback): Boolean {
        if (UserDao.hasRemoveAds()) return false

        val now = Calendar.getInstance()
        // No remove-ads popup within 900000 ms (15 min) of first app open.
        if (now.timeInMillis < PrefDao.getLong2(context, "PREF_FIRST_APP_OPEN_TIME") + 900000) {
            return false
        }

        var shouldShow = false

        val lastTime = PrefDao.getLong2(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        if (lastTime == 0L) {
            shouldShow = true
        } else if (lastTime > 0) {
            val lastShown = DateUtils.toCalendar(lastTime)
            val now = Calendar.getInstance()

            val diff = DateUtils.daysBetween(lastShown, now)
            // Reshown only after more than 2 days.
            shouldShow = diff > 2
        }

        if (shouldShow) {
            val userPlayDays = PrefDao.getIntOrDefault(context, "PREF_USER_PLAY_DAYS_COUNT", 0)
            val puzzlesWon = PuzzleDao.instance.countWonPuzzles()

            if (puzzlesWon >= RemoteConfigHelper.instance.getInt("rate_popup_puzzle_wins") || userPlayDays >= 2) {

                rootView.removeAllViews()
                rootView.visibility = View.VISIBLE

                val removeAdsView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.remove_ads_popup, rootView, false)

                removeAdsView.findViewById<TextView>(ViewIds.tvRemoveAdsLater)
                    .setOnClickListener(RemoveAdsLaterListener(removeAdsView, context, callback))

                removeAdsView.findViewById<ImageView>(ViewIds.ivRemoveAdsClose)
                    .setOnClickListener(RemoveAdsCloseListener(removeAdsView, context, callback))
                rootView.addView(removeAdsView)


                val popupView = removeAdsView.findViewById<ConstraintLayout>(ViewIds.clRemoveAdsRoot)
                animatePopupIn(popupView)
                AnalyticsManager.instance.logSelectContent(
                    "PopupRemoveAdsShown",
                    "PopupRemoveAdsShown",
                    "PopupRemoveAdsShown"
                )

                val now = Calendar.getInstance()
                PrefDao.putLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME", now.timeInMillis)
                PrefDao.putInt(
                    context,
                    "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT",
                    PrefDao.getIntOrDefault(context, "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT", 0) + 1
                )

                return true
            }
        }
        return false
    }

    /**
     * Checks the known popup root ids in a fixed order and animates the first one found. If none
     * is found, or withAnimation is false, the container is emptied at once and left INVISIBLE
     * rather than GONE.
     */
    fun hidePopup(popupView: ViewGroup, withAnimation: Boolean) {
        val rootView: ViewGroup?

        if (popupView.findViewById<View?>(R.id.clResumePopupRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clResumePopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clRewardPopupRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clRewardPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clSettingsPopupRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clSettingsPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clRemoveAdsRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clRemoveAdsRoot)
        } else if (popupView.findViewById<View?>(R.id.clMoreGamesRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clMoreGamesRoot)
        } else if (popupView.findViewById<View?>(R.id.clActionPopupRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clResultPopupRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clResultPopupRoot)
        } else if (popupView.findViewById<View?>(R.id.clGamePlayRewardsRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clGamePlayRewardsRoot)
        } else if (popupView.findViewById<View?>(R.id.clAppUpdateRoot) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clAppUpdateRoot)
        } else if (popupView.findViewById<View?>(R.id.clGamePlayTimeUpPopup) != null) {
            rootView = popupView.findViewById<ConstraintLayout>(R.id.clGamePlayTimeUpPopup)
        } else {
            rootView = null
        }

        if (rootView != null && withAnimation) {
            rootView.scaleX = 1f
            rootView.scaleY = 1f
            rootView.visibility = View.VISIBLE
            // Shrinks from full size to 30% over 150 ms. HidePopupListener receives the outer
            // container, not the inner root being animated.
            rootView.animate().scaleX(0.3f).scaleY(0.3f).setDuration(150).setListener(HidePopupListener(popupView))
        } else {
            popupView.removeAllViews()
            popupView.visibility = View.INVISIBLE
        }
    }

    // In-app review is currently turned off
    private fun isReviewSupported(context: Context): Boolean {
        return false
    }

    fun initReviewManager(context: Context) {
        if (!isReviewSupported(context)) {
            reviewFlowReady = false
            return
        }

        // The flag is set before the async request completes, so showRatePopup may take the review
        // branch before reviewInfo arrives.
        reviewFlowReady = true
        val reviewManager = ReviewManagerFactory.create(context)

        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener(ReviewRequestListener())
    }

    fun setReviewInfo(info: ReviewInfo?) {
        reviewInfo = info
    }

    fun setReviewFlowReady(flowReady: Boolean) {
        reviewFlowReady = flowReady
    }

    fun showRateDialog(context: Context, rootView: ViewGroup, source: String, callback: Callback) {
        AnalyticsManager.instance.logSelectContent(
            "AppRatePopupShown", "AppRatePopupShown",
            "AppRatePopupShown_$source"
        )
        val rateView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.rate_popup, rootView, false)
        rateView.findViewById<EditText>(ViewIds.etEmail).visibility = View.GONE

        // The card starts INVISIBLE. RatePopupRunnable, posted below, runs only after the view has
        // been added.
        rateView.findViewById<CardView>(ViewIds.cvRatePopup).visibility = View.INVISIBLE
        rateView.findViewById<ConstraintLayout>(ViewIds.clRate).visibility = View.VISIBLE
        rateView.findViewById<ConstraintLayout>(ViewIds.clFeedback).visibility = View.INVISIBLE

        rateView.findViewById<TextView>(ViewIds.tvRateCTA)
            .setOnClickListener(RateButtonListener(rateView, context, callback, source))
        // If a rating was already given and the dialog was not opened from "btnRate", the feedback
        // button is relabelled and wired to RateAlreadyGivenListener.
        if (PrefDao.getBoolean2(context, "PREF_RATE_GIVEN") && source != "btnRate") {
            rateView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).text =
                context.resources.getString(R.string.rate_btn_no_already)
            rateView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA)
                .setOnClickListener(RateAlreadyGivenListener(rateView, context, callback, source))
        } else {
            rateView.findViewById<TextView>(ViewIds.tvFeedbackUsCTA).setOnClickListener(FeedbackUsListener(rateView, context, source))
        }
        rateView.findViewById<TextView>(ViewIds.tvRateLater)
            .setOnClickListener(RateLaterListener(rateView, context, callback, source))
        rateView.findViewById<ImageView>(ViewIds.ivRateClose)
            .setOnClickListener(RateCloseListener(rateView, context, callback, source))
        rateView.findViewById<TextView>(ViewIds.tvFeedbackSubmit)
            .setOnClickListener(RateFeedbackListener(rateView, context, callback, source))

        // The container is cleared only after the new view is fully wired.
        rootView.removeAllViews()
        rootView.visibility = View.VISIBLE
        rootView.addView(rateView)

        // Posted so it runs on a later pass of the main loop, after rateView is attached to
        // rootView.
        rateView.post(RatePopupRunnable(rateView))
    }


    private class MoreGameCtaListener(
        private val popupView: View,
        private val context: Context,
        private val holder: MoreGameHolder,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Analytics, the callback and opening the app run only once the button animation
            // reports completion.
            ButtonAnimator.animateButton(popupView.findViewById<TextView>(ViewIds.tvMoreGamesCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsManager.instance.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameCTAClicked",
                        "MGCTAClick_" + holder.packageName!!.split(".").first()
                    )
                    // The caller is notified before the target app is opened.
                    callback.call(0)
                    InstalledAppHelper.instance.openApp(context, holder.packageName)
                }

            })
        }
    }

    private class MoreGameCloseListener(
        private val popupView: View,
        private val context: Context,
        private val holder: MoreGameHolder,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<ImageView>(ViewIds.ivMoreGamesClose), context, object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsManager.instance.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameCloseClicked",
                        "MGCloseClick_" + holder.packageName!!.split(".").first()
                    )
                    callback.call(0)
                }

            })
        }
    }
}
