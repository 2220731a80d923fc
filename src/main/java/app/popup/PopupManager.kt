/*
 * Decides when to show the game's overlay popups (more games, app update, rate, remove ads),
 * inflates each into a container the caller supplies, and animates it in and out. Each show method
 * checks timing gates stored through PrefDao and thresholds from RemoteConfigHelper, replaces
 * whatever the container held, wires click listeners, records the show time and logs an analytics
 * event. Button listeners report back through the caller's Callback, with 1 from the remove-ads
 * buy button and 0 from the others that call it. The two review fields are shared by
 * initReviewManager, the Play task listeners and showRatePopup. hidePopup finds a known popup root
 * and shrinks it before removal.
 */
package app.popup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.GoogleAnalytics
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import app.media.DateUtils
import app.media.ExecutorProvider
import app.media.ErrorLogger
import app.media.InstalledAppHelper
import app.media.NetworkCommon
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.AppUpdateSection
import com.selrivio.puzzle.unblockit.model.Callback
import com.selrivio.puzzle.unblockit.model.FeedbackData
import com.selrivio.puzzle.unblockit.model.MoreGameHolder
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.firestore.FirebaseFirestore
import remoteconfig.RemoteConfigHelper
import java.util.Calendar
import java.util.UUID

/**
 * A Kotlin object, so the two fields below exist once per process and are written from Play task
 * listeners as well as read by showRatePopup.
 */
object PopupManager {

    /**
     * Set by ReviewRequestListener when the review request succeeds, and cleared once a review
     * flow completes; launchInAppReview does nothing while it is null.
     */
    private var reviewInfo: ReviewInfo? = null
    /**
     * Set to true by initReviewManager before the request finishes. showRatePopup treats either
     * field as enough to try in-app review, but launchInAppReview still returns at once until
     * reviewInfo arrives.
     */
    private var reviewFlowReady: Boolean = false

    /**
     * Takes the PopupManager instance explicitly and forwards to the private postFeedback;
     * RateFeedbackListener passes PopupManager itself.
     */
    fun submitFeedback(popupManager: PopupManager, data: FeedbackData) {
        popupManager.postFeedback(data)

    }

    /**
     * The null check guards the !! below. The completion listener runs whether the flow succeeds
     * or fails, since addOnCompleteListener fires for both.
     */
    private fun launchInAppReview(activity: Activity) {
        if (reviewInfo == null) return

        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.launchReviewFlow(activity, reviewInfo!!)
            .addOnCompleteListener(ReviewFlowCompleteListener(activity))
    }

    /**
     * Runs the Firestore write on the background executor instead of the calling thread.
     */
    private fun postFeedback(data: FeedbackData) {
        ExecutorProvider.backgroundExecutor().execute(FeedbackPostTask(data))
    }

    /**
     * Starts at 30% scale and grows to full size in 200 ms. setListener(null) clears any listener
     * still attached to the view's ViewPropertyAnimator, such as a HidePopupListener from an
     * earlier hide, so the end of this grow does not remove the popup.
     */
    fun animatePopupIn(popupView: View) {
        popupView.scaleX = 0.3f
        popupView.scaleY = 0.3f
        popupView.visibility = View.VISIBLE
        popupView.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(null)
    }

    /**
     * Returns true only when a popup was added to rootView; every skip path returns false.
     */
    fun showMoreGamesPopup(context: Context, rootView: ViewGroup, callback: Callback): Boolean {
        val now = Calendar.getInstance()
        // Both gates are in milliseconds: more than 288000 since first open and more than 360000
        // since the last more-games popup. For example, with first open at T and the last popup at
        // T+100000, nothing shows until after T+460000.
        if (now.timeInMillis > PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME") + 288000 &&
            now.timeInMillis > PrefDao.getLong(context, "MORE_GAMES_POPUP_SHOWN_TIME") + 360000
        ) {

            // The games map is keyed by the entries of the order list; a missing or empty map or
            // list ends the call with false.
            val moreGames = RemoteConfigHelper.getMoreGames()
            if (moreGames == null || moreGames.isEmpty()) {
                return false
            }

            val moreGamesOrder = RemoteConfigHelper.getMoreGamesOrder()
            if (moreGamesOrder == null || moreGamesOrder.isEmpty()) {
                return false
            }

            // The default of -1 makes the first run start at index 0, and the modulo returns to 0
            // after the last entry. With 3 entries, a stored 1 gives start 2 and a stored 2 gives
            // 3 % 3 = 0.
            val savedIndex = PrefDao.getIntOrDefault(context, "MORE_GAMES_LAST_INDEX", -1) + 1
            val startIndex = savedIndex % moreGamesOrder.size

            // Walks from the entry after the last one used up to the end of the order list
            for (index in startIndex until moreGamesOrder.size) {
                // Order entries with no matching holder are passed over without updating the
                // stored index.
                val moreGameHolder = moreGames[moreGamesOrder[index]]
                if (moreGameHolder != null) {
                    // A game is shown only if its icon is already cached and its package is not
                    // installed; packageName must be non-null here because of the !!.
                    if (NetworkCommon.isImageCached(moreGameHolder.url) &&
                        !InstalledAppHelper.isInstalled(context, moreGameHolder.packageName!!)
                    ) {
                        // Clears any popup already in the container, so only one overlay is shown
                        // at a time.
                        rootView.removeAllViews()
                        rootView.visibility = View.VISIBLE

                        // The index and time are stored before the view is built, so the next call
                        // starts at the following entry and the 360000 ms wait restarts from now.
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        var now = Calendar.getInstance()
                        PrefDao.putLong(context, "MORE_GAMES_POPUP_SHOWN_TIME", now.timeInMillis)

                        val moreGameView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(R.layout.more_games_view, rootView, false)

                        moreGameView.findViewById<ImageView>(R.id.ivMoreGamesIcon)
                            .setImageBitmap(NetworkCommon.readCachedBitmap(moreGameHolder.url, false))


                        // The title prefers titleV2 when it is non-empty; a null or empty titleV2
                        // falls back to title.
                        moreGameHolder.titleV2?.let {
                            if (it.isEmpty()) {
                                moreGameView.findViewById<TextView>(R.id.tvMoreGamesTitle).text = moreGameHolder.title
                            } else {
                                moreGameView.findViewById<TextView>(R.id.tvMoreGamesTitle).text = moreGameHolder.titleV2
                            }

                        } ?: run {
                            moreGameView.findViewById<TextView>(R.id.tvMoreGamesTitle).text = moreGameHolder.title
                        }


                        // The description uses the same fallback: descV2 unless it is null or
                        // empty, otherwise desc.
                        moreGameHolder.descV2?.let {

                            if (it.isEmpty()) {
                                moreGameView.findViewById<TextView>(R.id.tvMoreGamesDesc).text = moreGameHolder.desc
                            } else {
                                moreGameView.findViewById<TextView>(R.id.tvMoreGamesDesc).text = moreGameHolder.descV2
                            }

                        } ?: run {
                            moreGameView.findViewById<TextView>(R.id.tvMoreGamesDesc).text = moreGameHolder.desc
                        }

                        moreGameView.findViewById<TextView>(R.id.tvMoreGamesCTA).text = moreGameHolder.cta

                        // Both the CTA and the close button get listeners that hold this inflated
                        // view, the holder and the caller's callback.
                        moreGameView.findViewById<TextView>(R.id.tvMoreGamesCTA)
                            .setOnClickListener(MoreGameCtaListener(moreGameView, context, moreGameHolder, callback))

                        moreGameView.findViewById<ImageView>(R.id.ivMoreGamesClose)
                            .setOnClickListener(MoreGameCloseListener(moreGameView, context, moreGameHolder, callback))

                        rootView.addView(moreGameView)


                        // The inner ConstraintLayout is what gets animated, and it is also the
                        // root hidePopup looks for under clMoreGamesRoot.
                        val popupView = rootView.findViewById<ConstraintLayout>(R.id.clMoreGamesRoot)
                        animatePopupIn(popupView)
                        // The label uses only the package name up to its first dot; for example
                        // "a.b.c" gives "MGPopupShow_a".
                        GoogleAnalytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGamePopupShown",
                            "MGPopupShow_" + moreGameHolder.packageName!!.split(".").first()
                        )
                        return true

                    } else if (InstalledAppHelper.isInstalled(context, moreGameHolder.packageName!!)) {
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        GoogleAnalytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameAppExists",
                            "MGAppInstalled_" + moreGameHolder.packageName!!.split(".").first()
                        )
                    } else if (!NetworkCommon.isImageCached(moreGameHolder.url)) {
                        PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", index)
                        GoogleAnalytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameIconNotFound",
                            "MGAppIconMissing_" + moreGameHolder.packageName!!.split(".").first()
                        )
                    }
                }
            }

        }
        // Also reached when every remaining entry was skipped; the loop does not wrap back to
        // index 0 within one call.
        return false
    }


    /**
     * Shows the update popup when either the section's minimum or the whole-app minimum exceeds
     * 35. For example, {section: 30, APP: 36} shows it, while {section: 35} alone does not,
     * because the test is strict. A null map returns false.
     */
    fun showAppUpdatePopup(section: AppUpdateSection, context: Context, rootView: ViewGroup): Boolean {

        val minSupportedAppVersionMap = RemoteConfigHelper.getMinSupportedAppVersionMap() ?: return false
        val minAppVersionForSection = minSupportedAppVersionMap[section.id()]
        val minAppVersionForApp = minSupportedAppVersionMap[AppUpdateSection.APP.id()]

        // 35 is the app's own version code
        if ((minAppVersionForSection != null && minAppVersionForSection > 35) ||
            (minAppVersionForApp != null && minAppVersionForApp > 35)
        ) {


            // There is no time gate here, so every call that meets the version test shows the
            // popup again.
            rootView.removeAllViews()
            rootView.visibility = View.VISIBLE

            val updatePopupView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.app_update_popup, rootView, false)

            // Only the later and close buttons get listeners here. Both hide the popup with
            // animation through hidePopup and call no Callback.
            updatePopupView.findViewById<TextView>(R.id.tvAppUpdateLater)
                .setOnClickListener(AppUpdateLaterListener(updatePopupView, context, rootView))

            updatePopupView.findViewById<ImageView>(R.id.ivAppUpdateClose)
                .setOnClickListener(AppUpdateCloseListener(updatePopupView, context, rootView))

            rootView.addView(updatePopupView)


            val popupView = updatePopupView.findViewById<ConstraintLayout>(R.id.clAppUpdateRoot)
            animatePopupIn(popupView)
            GoogleAnalytics.logSelectContent(
                "PopupAppUpdateShown", "PopupAppUpdateShown", "PopupAppUpdateShown"
            )
            return true
        }
        return false
    }

    /**
     * Returns early below API 21. It then needs a target version above 35, fewer starts than the
     * remote retry limit for that target, and more than 86400000 ms since the last start before
     * asking Play for update info.
     */
    fun checkInAppUpdate(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        val inAppUpdateTargetAppVersionCode = RemoteConfigHelper.getInAppUpdateTargetedAppVersion()


        // Returns when the target is 35 or lower, including 35 itself.
        if (35 >= inAppUpdateTargetAppVersionCode) return

        // The key includes the target version, so the retry count starts again at 0 when a new
        // target is configured. For example, target 40 uses "pref_inapp_update_retry_count_40".
        val prefKey = "pref_inapp_update_retry_count_" + inAppUpdateTargetAppVersionCode

        // Returns once the stored count reaches the remote limit; a limit of 0 stops every
        // attempt.
        if (PrefDao.getIntOrDefault(activity, prefKey, 0) >= RemoteConfigHelper.getInAppUpdateRetryCount()) return


        val now = Calendar.getInstance()

        // This time is written only by AppUpdateSuccessListener when it starts an update flow, so
        // the wait counts from the last start, not from the last check.
        if (now.timeInMillis > PrefDao.getLong(activity, "pref_inapp_update_popup_shown_time") + 86400000) {
            val appUpdateManager = AppUpdateManagerFactory.create(activity)


            // The info arrives asynchronously. Only a success listener is attached, and it decides
            // whether to start the update.
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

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
            // When review is supported and either field is set, this hands over to the Play review
            // flow and returns false because no view was added.
            if (reviewInfo != null || reviewFlowReady) {
                launchInAppReview(activity)
                return false
            }
        }


        // Once the user has said they already rated, this popup never returns.
        if (PrefDao.getBoolean(activity, "PREF_ALREADY_RATED")) return false

        var shouldShow = false
        // A stored 0 means the popup was never shown, so it shows. A negative value leaves
        // shouldShow false.
        val lastTime = PrefDao.getLong(activity, "PREF_RATE_POPUP_SHOW_TIME")
        if (lastTime == 0L) {
            shouldShow = true
        } else if (lastTime > 0) {
            val lastRateShown = DateUtils.toCalendar(lastTime)
            val now = Calendar.getInstance()

            // The wait, in days from DateUtils.daysBetween, is more than 7 after feedback or a
            // rating and more than 2 otherwise. A popup shown 3 days ago shows again without
            // feedback, but with feedback it waits until day 8.
            val diff = DateUtils.daysBetween(lastRateShown, now)
            shouldShow =
                if (PrefDao.getBoolean(activity, "PREF_FEEDBACK_GIVEN") || PrefDao.getBoolean(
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
            val puzzlesWon = PuzzleDao.countWonPuzzles()
            val userPlayDays = PrefDao.getIntOrDefault(activity, "PREF_USER_PLAY_DAYS_COUNT", 0)

            // Needs at least 2 play days, or wins strictly above rate_popup_puzzle_wins.
            // Remove-ads uses >=, so with a threshold of 5, five wins qualify there but not here.
            if (userPlayDays >= 2 || puzzlesWon > RemoteConfigHelper.getInt("rate_popup_puzzle_wins")) {
                // The dialog is shown with source "default" before the time and count are
                // recorded.
                showRateDialog(activity, rootView, "default", callback)
                val now = Calendar.getInstance()
                PrefDao.putLong(activity, "PREF_RATE_POPUP_SHOW_TIME", now.timeInMillis)
                // The display count is increased here but is not read by this code.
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
        // Users who own remove-ads never see this popup.
        if (UserDao.hasRemoveAds()) return false

        val now = Calendar.getInstance()
        // Nothing shows within 900000 ms of the first app open.
        if (now.timeInMillis < PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME") + 900000) {
            return false
        }

        var shouldShow = false

        // Same rule as the rate popup: 0 means never shown, and otherwise it needs a gap of more
        // than 2 days.
        val lastTime = PrefDao.getLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        if (lastTime == 0L) {
            shouldShow = true
        } else if (lastTime > 0) {
            val lastShown = DateUtils.toCalendar(lastTime)
            val now = Calendar.getInstance()

            val diff = DateUtils.daysBetween(lastShown, now)
            shouldShow = diff > 2
        }

        if (shouldShow) {
            val userPlayDays = PrefDao.getIntOrDefault(context, "PREF_USER_PLAY_DAYS_COUNT", 0)
            val puzzlesWon = PuzzleDao.countWonPuzzles()

            // The threshold uses >= here, unlike showRatePopup.
            if (puzzlesWon >= RemoteConfigHelper.getInt("rate_popup_puzzle_wins") || userPlayDays >= 2) {

                rootView.removeAllViews()
                rootView.visibility = View.VISIBLE

                val removeAdsView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.remove_ads_popup, rootView, false)

                // Later and close report 0, and buy reports 1. None of the three removes the view
                // in this code.
                removeAdsView.findViewById<TextView>(R.id.tvRemoveAdsLater)
                    .setOnClickListener(RemoveAdsLaterListener(removeAdsView, context, callback))

                removeAdsView.findViewById<ImageView>(R.id.ivRemoveAdsClose)
                    .setOnClickListener(RemoveAdsCloseListener(removeAdsView, context, callback))
                removeAdsView.findViewById<TextView>(R.id.tvRemoveAdsBuyCTA)
                    .setOnClickListener(RemoveAdsBuyListener(removeAdsView, context, callback))
                rootView.addView(removeAdsView)


                val popupView = removeAdsView.findViewById<ConstraintLayout>(R.id.clRemoveAdsRoot)
                animatePopupIn(popupView)
                GoogleAnalytics.logSelectContent(
                    "PopupRemoveAdsShown",
                    "PopupRemoveAdsShown",
                    "PopupRemoveAdsShown"
                )

                // The show time and count are written only after the popup is added and animated.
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
     * Takes the first known popup root found in the container, in the fixed order below. With
     * animation, it shrinks that root and HidePopupListener removes its popup. Without animation,
     * or when no known root is found, it clears the whole container and makes it INVISIBLE. The
     * rate popup's cvRatePopup is not in the list, so a rate popup alone is always cleared without
     * animation.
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
            // Resets scale and visibility first, so the shrink always starts from full size even
            // if an earlier animation stopped partway.
            rootView.scaleX = 1f
            rootView.scaleY = 1f
            rootView.visibility = View.VISIBLE
            // Shrinks from full size to 30% over 150 ms. HidePopupListener then removes only the
            // popup holding this root, so a view added meanwhile (such as a loader) stays.
            rootView.animate().scaleX(0.3f).scaleY(0.3f).setDuration(150).setListener(HidePopupListener(popupView, rootView))
        } else {
            // Removes every child, including any loader, not just the popup.
            popupView.removeAllViews()
            popupView.visibility = View.INVISIBLE
        }
    }

    // In-app review is currently turned off
    private fun isReviewSupported(context: Context): Boolean {
        return false
    }

    /**
     * When review is unsupported, this only clears the ready flag. Otherwise it sets the flag
     * before the request finishes, and ReviewRequestListener later sets both fields from the
     * result.
     */
    fun initReviewManager(context: Context) {
        if (!isReviewSupported(context)) {
            reviewFlowReady = false
            return
        }

        reviewFlowReady = true
        val reviewManager = ReviewManagerFactory.create(context)

        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener(ReviewRequestListener())
    }

    /**
     * Called by the review listeners; null drops the current info.
     */
    fun setReviewInfo(info: ReviewInfo?) {
        reviewInfo = info
    }

    /**
     * Called by the review listeners to mark whether a review flow can be tried.
     */
    fun setReviewFlowReady(flowReady: Boolean) {
        reviewFlowReady = flowReady
    }

    /**
     * Builds the rate popup with the rate section visible and the feedback section and email field
     * hidden. The card starts INVISIBLE and is grown in by RatePopupRunnable. The source goes into
     * every event label the popup logs.
     */
    fun showRateDialog(context: Context, rootView: ViewGroup, source: String, callback: Callback) {
        GoogleAnalytics.logSelectContent(
            "AppRatePopupShown", "AppRatePopupShown",
            "AppRatePopupShown_$source"
        )
        val rateView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.rate_popup, rootView, false)
        rateView.findViewById<EditText>(R.id.etEmail).visibility = View.GONE

        rateView.findViewById<CardView>(R.id.cvRatePopup).visibility = View.INVISIBLE
        rateView.findViewById<ConstraintLayout>(R.id.clRate).visibility = View.VISIBLE
        rateView.findViewById<ConstraintLayout>(R.id.clFeedback).visibility = View.INVISIBLE

        rateView.findViewById<TextView>(R.id.tvRateCTA)
            .setOnClickListener(RateButtonListener(rateView, context, callback, source))
        // After a recorded rating, unless the dialog came from "btnRate", the feedback button
        // turns into an "already rated" button that sets PREF_ALREADY_RATED. Otherwise it opens
        // the feedback form. For example, source "default" with PREF_RATE_GIVEN set gives the
        // already-rated button.
        if (PrefDao.getBoolean(context, "PREF_RATE_GIVEN") && source != "btnRate") {
            rateView.findViewById<TextView>(R.id.tvFeedbackUsCTA).text =
                context.resources.getString(R.string.rate_btn_no_already)
            rateView.findViewById<TextView>(R.id.tvFeedbackUsCTA)
                .setOnClickListener(RateAlreadyGivenListener(rateView, context, callback, source))
        } else {
            rateView.findViewById<TextView>(R.id.tvFeedbackUsCTA).setOnClickListener(FeedbackUsListener(rateView, context, source))
        }
        rateView.findViewById<TextView>(R.id.tvRateLater)
            .setOnClickListener(RateLaterListener(rateView, context, callback, source))
        rateView.findViewById<ImageView>(R.id.ivRateClose)
            .setOnClickListener(RateCloseListener(rateView, context, callback, source))
        rateView.findViewById<TextView>(R.id.tvFeedbackSubmit)
            .setOnClickListener(RateFeedbackListener(rateView, context, callback, source))

        // Unlike the other show methods, the container is cleared after the view is built, but any
        // previous popup is still replaced.
        rootView.removeAllViews()
        rootView.visibility = View.VISIBLE
        rootView.addView(rateView)

        // Posted to the view's queue, so the grow animation starts after the view has been added
        // to the container.
        rateView.post(RatePopupRunnable(rateView))
    }


    /**
     * The work runs in the Callback handed to ButtonAnimator.animateButton. It logs the click,
     * reports 0 to the caller, then opens the game's package through InstalledAppHelper.
     */
    private class MoreGameCtaListener(
        private val popupView: View,
        private val context: Context,
        private val holder: MoreGameHolder,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<TextView>(R.id.tvMoreGamesCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameCTAClicked",
                        "MGCTAClick_" + holder.packageName!!.split(".").first()
                    )
                    callback.call(0)
                    InstalledAppHelper.openApp(context, holder.packageName)
                }

            })
        }
    }

    /**
     * Logs the close and reports 0 to the caller; it does not hide the popup itself.
     */
    private class MoreGameCloseListener(
        private val popupView: View,
        private val context: Context,
        private val holder: MoreGameHolder,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<ImageView>(R.id.ivMoreGamesClose), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameCloseClicked",
                        "MGCloseClick_" + holder.packageName!!.split(".").first()
                    )
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Removes the popup (the container's child) that holds the shrunk root. If the container is
     * left empty it is made INVISIBLE, as hidePopup does without animation.
     */
    private class HidePopupListener(
        private val popupView: ViewGroup,
        private val rootView: View,
    ) : AnimatorListenerAdapter() {
        /**
         * Climbs from the root until its parent is the container. If the root is no longer under
         * the container, nothing is removed. For example, with container > popup > root, the loop
         * stops at the popup and removes it.
         */
        override fun onAnimationEnd(animation: Animator) {
            var child: View = rootView
            while (child.parent is View && child.parent != popupView) {
                child = child.parent as View
            }
            if (child.parent == popupView) {
                popupView.removeView(child)
            }
            if (popupView.childCount == 0) {
                popupView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A success stores the info and marks the flow ready. A failure clears both, so showRatePopup
     * falls back to its own dialog.
     */
    private class ReviewRequestListener : OnCompleteListener<ReviewInfo> {
        override fun onComplete(task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                setReviewInfo(task.result)
                setReviewFlowReady(true)
            } else {
                setReviewInfo(null)
                setReviewFlowReady(false)
            }
        }
    }

    /**
     * A review info serves one launch only, so it is dropped once the flow ends.
     */
    private class ReviewFlowCompleteListener(private val activity: Activity) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            // Marks the rating as given whether the flow succeeded or failed, because onComplete
            // runs for both.
            PrefDao.putBoolean(activity, "PREF_RATE_GIVEN", true)
            GoogleAnalytics.logSelectContent("AppRatePopup", "InAppReviewDone", "InAppReviewDone")
            setReviewInfo(null)
            setReviewFlowReady(false)
        }
    }

    /**
     * Each submission is written as a new document under a random UUID in the "feedback"
     * collection, so repeated submissions do not overwrite each other. The Task returned by set is
     * not observed.
     */
    private class FeedbackPostTask(private val data: FeedbackData) : Runnable {
        override fun run() {
            FirebaseFirestore.getInstance().collection("feedback").document(UUID.randomUUID().toString()).set(data)
        }
    }

    /**
     * Hides the container passed in as rootView; hidePopup finds clAppUpdateRoot inside it and
     * shrinks it.
     */
    private class AppUpdateLaterListener(
        private val popupView: View,
        private val context: Context,
        private val rootView: ViewGroup,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<TextView>(R.id.tvAppUpdateLater), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "PopupAppUpdateLater", "PopupAppUpdateLater", "PopupAppUpdateLater"
                    )
                    hidePopup(rootView, true)
                }

            })
        }
    }

    /**
     * Same behavior as the later button, with a different analytics event.
     */
    private class AppUpdateCloseListener(
        private val popupView: View,
        private val context: Context,
        private val rootView: ViewGroup,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<ImageView>(R.id.ivAppUpdateClose), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "PopupAppUpdateClose", "PopupAppUpdateClose", "PopupAppUpdateClose"
                    )
                    hidePopup(rootView, true)
                }

            })
        }
    }

    /**
     * Starts Play's immediate update when one is available. Each start counts against the retry
     * limit of the target version (prefKey) and begins the one-day wait.
     */
    private class AppUpdateSuccessListener(
        private val appUpdateManager: AppUpdateManager,
        private val activity: Activity,
        private val prefKey: String,
    ) : OnSuccessListener<AppUpdateInfo> {
        override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
            // Only an available update that allows the IMMEDIATE type goes ahead. Any other state
            // does nothing and does not count as a try.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // The count and time are written before starting, so a start that throws
                // SendIntentException still counts as a try and still begins the wait.
                PrefDao.putInt(activity, prefKey, PrefDao.getIntOrDefault(activity, prefKey, 0) + 1)
                PrefDao.putLong(activity, "pref_inapp_update_popup_shown_time", Calendar.getInstance().timeInMillis)
                GoogleAnalytics.logSelectContent("InAppUpdateShown", "InAppUpdateShown", "InAppUpdateShown")
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 1001)
                } catch (e: IntentSender.SendIntentException) {
                    ErrorLogger.log(PopupManager::class.java.simpleName, e)
                }
            }
        }
    }

    /**
     * Logs and reports 0; no preference is written, so the 2-day wait counts from the last show.
     */
    private class RemoveAdsLaterListener(
        private val popupView: View,
        private val context: Context,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<TextView>(R.id.tvRemoveAdsLater), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "PopupRemoveAdsLater", "PopupRemoveAdsLater", "PopupRemoveAdsLater"
                    )
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Same as the later button, with a different analytics event.
     */
    private class RemoveAdsCloseListener(
        private val popupView: View,
        private val context: Context,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<ImageView>(R.id.ivRemoveAdsClose), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "PopupRemoveAdsClose", "PopupRemoveAdsClose", "PopupRemoveAdsClose"
                    )
                    callback.call(0)
                }

            })
        }
    }

    /**
     * 1 asks the caller to start the remove-ads purchase.
     */
    private class RemoveAdsBuyListener(
        private val popupView: View,
        private val context: Context,
        private val callback: Callback,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(popupView.findViewById<TextView>(R.id.tvRemoveAdsBuyCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent(
                        "PopupRemoveAdsBuy", "PopupRemoveAdsBuy", "PopupRemoveAdsBuy"
                    )
                    callback.call(1)
                }

            })
        }
    }

    /**
     * Rating opens the store page, so whether a rating was left is not known: PREF_RATE_GIVEN only
     * lengthens the wait, and the next popup offers the "already rated" button.
     */
    private class RateButtonListener(
        private val rateView: View,
        private val context: Context,
        private val callback: Callback,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<TextView>(R.id.tvRateCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppRateClicked", "AppRateClick_$source")
                    PrefDao.putBoolean(context, "PREF_RATE_GIVEN", true)
                    callback.call(0)
                    // Tries the market: URI first. If no activity handles it, it falls back to the
                    // https store page for the same package.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                    } catch (e: ActivityNotFoundException) {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
                        )
                    }
                }

            })
        }
    }

    /**
     * PREF_ALREADY_RATED stops the rate popup for good.
     */
    private class RateAlreadyGivenListener(
        private val rateView: View,
        private val context: Context,
        private val callback: Callback,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<TextView>(R.id.tvFeedbackUsCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppRateAlreadyGiven", "AppRateAlreadyGiven_$source")
                    PrefDao.putBoolean(context, "PREF_ALREADY_RATED", true)
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Swaps the rate section for the feedback section and shows the email field. It calls no
     * Callback, so the popup stays open.
     */
    private class FeedbackUsListener(
        private val rateView: View,
        private val context: Context,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<TextView>(R.id.tvFeedbackUsCTA), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppFeedbackClicked", "AppFeedbackClick_$source")
                    rateView.findViewById<ConstraintLayout>(R.id.clRate).visibility = View.INVISIBLE
                    rateView.findViewById<ConstraintLayout>(R.id.clFeedback).visibility = View.VISIBLE
                    rateView.findViewById<EditText>(R.id.etEmail).visibility = View.VISIBLE
                }

            })
        }
    }

    /**
     * Logs and reports 0. No preference is written, so the next rate popup waits the usual more
     * than 2 days from the last show.
     */
    private class RateLaterListener(
        private val rateView: View,
        private val context: Context,
        private val callback: Callback,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<TextView>(R.id.tvRateLater), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppRateLaterClicked", "AppRateLaterClick_$source")
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Same as the later button, with a different analytics event.
     */
    private class RateCloseListener(
        private val rateView: View,
        private val context: Context,
        private val callback: Callback,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<ImageView>(R.id.ivRateClose), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppRateCloseClicked", "AppRateCloseClick_$source")
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Sends the email and feedback text exactly as typed, even if empty, then sets
     * PREF_FEEDBACK_GIVEN. That flag lengthens showRatePopup's wait to more than 7 days.
     */
    private class RateFeedbackListener(
        private val rateView: View,
        private val context: Context,
        private val callback: Callback,
        private val source: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ButtonAnimator.animateButton(rateView.findViewById<TextView>(R.id.tvFeedbackSubmit), context, object : Callback {
                override fun call(vararg params: Any?) {
                    GoogleAnalytics.logSelectContent("AppRatePopup", "AppFeedbackSubmitted", "AppFeedbackSubmit_$source")
                    submitFeedback(
                        PopupManager, FeedbackData(
                            rateView.findViewById<EditText>(R.id.etEmail).text.toString(),
                            rateView.findViewById<EditText>(R.id.etFeedback).text.toString()
                        )
                    )
                    PrefDao.putBoolean(context, "PREF_FEEDBACK_GIVEN", true)
                    callback.call(0)
                }

            })
        }
    }

    /**
     * Grows the card, which showRateDialog left INVISIBLE; animatePopupIn makes it visible from
     * 30% scale.
     */
    private class RatePopupRunnable(private val rateView: View) : Runnable {
        override fun run() {
            animatePopupIn(rateView.findViewById<CardView>(R.id.cvRatePopup))
        }
    }
}
