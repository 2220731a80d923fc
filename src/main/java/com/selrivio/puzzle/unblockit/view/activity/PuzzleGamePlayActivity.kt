/*
 * Runs one screen of a board puzzle played by dragging pieces. It loads the puzzle named by
 * puzzleId, passes touch drags to the game board, and reacts to the board's callbacks for setup,
 * hints and a finished puzzle. Every way out of a puzzle (finish, interstitial, reload of the
 * puzzle in puzzleId, back press) goes through the numeric step codes of continueAfterAd, so
 * popups, arrows, back press and the win flow all end there. In timer mode a CountDownTimer keeps
 * timeLeft and the shared lastTimerText current; popups cancel it and their close buttons call
 * resumeTimer, which restarts from timeLeft. Rewarded ads are loaded ahead of need and tracked
 * through rewardedAd and rewardLoadState, and rewardType chooses whether a watched ad adds hint
 * points, undo points or extra time.
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Level
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.PausedGame
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.SoundType
import com.selrivio.puzzle.unblockit.model.UserPuzzleData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import app.analytics.GoogleAnalytics
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import app.media.ErrorLogger
import app.media.NetworkCommon
import app.media.SoundManager
import app.popup.ButtonAnimator
import app.popup.PopupManager
import app.user.UserHelper
import remoteconfig.RemoteConfigHelper
import board.GameBoard

import java.util.concurrent.TimeUnit

/**
 * Touch fields hold state for one gesture only, puzzleId names the puzzle that the next
 * onGameStarted loads, and the ad and timer fields are shared between the popups and the SDK
 * callbacks that run later on the main thread.
 */
class PuzzleGamePlayActivity : BaseGamePlayActivity() {
    /**
     * Non-null only while a loaded ad has not yet been shown. loadRewardAd clears it before each
     * request and onAdShowedFullScreenContent clears it once shown, so a non-null value means an
     * ad is ready to show now.
     */
    private var rewardedAd: RewardedAd? = null
    private var rewardLoadState = -1  // -1 unless the last reward ad load failed, then its error code
    /**
     * Point of the last ACTION_DOWN. Drags pass the offset from this point, not from the previous
     * move, so a finger going down at (100, 200) and moving to (160, 200) drags by 60 on x and 0
     * on y.
     */
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    /**
     * -1 means no cell is being dragged. ACTION_DOWN sets it from gameBoard.indexAt, and
     * onGameTouch puts it back to -1 whenever touch is disabled, so a later MOVE or UP does
     * nothing.
     */
    private var selectedCell: Int = -1
    /**
     * Chooses what grantReward gives. 3 means extra time and 1 means hint points; any other value,
     * such as the 2 set by the undo button, means undo points. It is set just before the rewards
     * or time-up popup is used.
     */
    private var rewardType: Int = 1
    /**
     * Id of the puzzle that onGameStarted loads. It comes from the intent, a paused game, the
     * first relax puzzle, or a neighbour or next id set before step 4. When it is null,
     * onGameStarted finishes the screen.
     */
    private var puzzleId: String? = null
    /**
     * Counts wins since the last interstitial. When it equals the remote-config count for the
     * level, the transition after a win goes through step 2 or 3 and the counter resets to 0. With
     * a count of 2, the first and second wins raise it to 1 and 2, and the third win shows the
     * interstitial.
     */
    private var puzzlesSinceInterstitial = 0
    /**
     * True while the one free hint has not been shown. onCreate reads it from a preference,
     * onHintSolved clears it when the hint is used, and onGameStarted clears it for any load other
     * than the first.
     */
    private var firstGameHint: Boolean = false
    /**
     * True until step 4 runs. It decides whether onGameStarted builds a new board and may restore
     * a paused game, or reuses the existing board through loadPuzzle.
     */
    private var firstLoad = true
    /**
     * The live countdown. Each startCountdown replaces it; cancelTimer and onPause cancel it.
     * Because CountDownTimer cannot be paused, a resume builds a new one from timeLeft.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * True from startCountdown until the countdown is cancelled or ends. onPause leaves it set, so
     * onResume restarts the countdown it stopped.
     */
    private var countdownRunning = false
    /**
     * Milliseconds left on the countdown. It is updated on every tick, read by resumeTimer to
     * restart, and passed to saveGame through computeRemainingTime.
     */
    private var timeLeft: Long = 0L
    /**
     * Milliseconds that a watched extra-time ad grants. The dismissal callback sets it just before
     * grantReward, which uses it and then puts it back to 0.
     */
    private var extraTime: Long = 0L
    /**
     * Set only by the earn listener of show. The dismissal callback reads it to tell an ad that
     * was watched through from one that was closed early.
     */
    private var rewardGranted = false

    /**
     * Members kept on the companion so they can be read without an activity instance: the intent
     * extra keys, the latest countdown text and the helpers that turn the level's time limit into
     * text.
     */
    companion object {
        /**
         * Keys for the intent extras. onCreate reads the puzzle id and onGameStarted reads the
         * resume flag, which defaults to false.
         */
        val PUZZLE_ID_EXTRA = "EXTRA_PUZZLE_ID"
        val RESUME_GAME_EXTRA = "EXTRA_RESUME_GAME"
        var lastTimerText: String? = null // Latest countdown text ("mm:ss")

        /**
         * The selected level's time limit in ms, from remote config, as onGameStarted reads it.
         */
        fun levelTime(): Long = when (DisplayLevel.selectedLevel()) {
            // Any level other than the four named ones, EXPERT included, falls to the else branch
            // and gets the expert time.
            DisplayLevel.BEGINNER -> RemoteConfigHelper.getBeginnerLevelTime()
            DisplayLevel.EASY -> RemoteConfigHelper.getEasyLevelTime()
            DisplayLevel.MEDIUM -> RemoteConfigHelper.getMediumLevelTime()
            DisplayLevel.HARD -> RemoteConfigHelper.getHardLevelTime()
            else -> RemoteConfigHelper.getExpertLevelTime()
        }

        /**
         * First text of the prisoner block's timer: the latest countdown text, or else the
         * selected level's time as "mm:ss".
         */
        fun defaultTimerText(): String = lastTimerText ?: String.format(
            "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(levelTime()) % 60, TimeUnit.MILLISECONDS.toSeconds(levelTime()) % 60
        )
    }

    /**
     * Value that saveGame receives. It is timeLeft in timer mode and 0 in every other mode, so
     * saves of untimed puzzles carry no time.
     */
    private fun computeRemainingTime(): Long {
        return if (PuzzleCategory.selectedCategory() == PuzzleCategory.TIMER_MODE) timeLeft else 0L
    }

    /**
     * Builds the time-up popup from a fresh inflate each time it is called. Give-up and close both
     * end the puzzle through step 2, and watch sets rewardType 3 so that an ad watched through
     * restarts the countdown with extra time.
     */
    private fun showTimeUpPopup() {
        // Inflated with popupView as the parent for layout params but not attached, so the
        // listeners can be wired before addView at the end.
        val timeUpView: View =
            layoutInflater.inflate(
                R.layout.timeup_popup,
                findViewById<FrameLayout>(R.id.popupView),
                false
            )

        // Giving up ends the puzzle. Step 2 shows an interstitial if one is loaded and then
        // finishes; without one it finishes at once.
        timeUpView.findViewById<TextView>(R.id.tvGiveUpCTA).setOnClickListener {
            ButtonAnimator.animateButton(
                timeUpView.findViewById<TextView>(R.id.tvGiveUpCTA),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        hidePopup(true)
                        continueAfterAd(2)
                        loadNativeAd()
                    }
                })
        }

        // Closing does the same as giving up. The countdown is not restarted here, and onFinish
        // has already set timeLeft to 0.
        timeUpView.findViewById<ImageView>(R.id.ivTimeUpClose).setOnClickListener {
            ButtonAnimator.animateButton(
                timeUpView.findViewById<ImageView>(R.id.ivTimeUpClose),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        hidePopup(true)
                        continueAfterAd(2)
                        loadNativeAd()
                    }
                })
        }

        // Watch tries to earn extra time. The popup stays open, so a failed attempt leaves the
        // time-up choices available.
        timeUpView.findViewById<TextView>(R.id.tvWatchCTA).setOnClickListener {
            ButtonAnimator.animateButton(
                timeUpView.findViewById<TextView>(R.id.tvWatchCTA),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        // rewardType 3 makes the dismissal callback and grantReward treat this ad
                        // as extra time instead of points.
                        rewardType = 3
                        try {
                            GoogleAnalytics.logItemEvent(
                                "RewardVideoStart",
                                "GamePlayScreen",
                                "RewardVideoStart",
                                "RewardVideoStart"
                            )
                            // Three states: an ad is ready and is shown now; rewardLoadState is
                            // -1, so no failure has been recorded and the loader view waits for
                            // onAdLoaded; or the last load failed, and its error code picks the
                            // branch.
                            if (rewardedAd != null) {
                                showRewardedAdNow()
                            } else if (rewardLoadState == -1) {
                                GoogleAnalytics.logItemEvent(
                                    "RewardVideoLoader",
                                    "GamePlayScreen",
                                    "RewardVideoLoader",
                                    "RewardVideoLoader"
                                )
                                // The loader's progress bar is what isRewardLoaderShowing looks
                                // for, so the load callbacks know a user is waiting and show the
                                // ad or a toast.
                                showRewardLoaderView()
                            } else if (rewardLoadState == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                                // Only a network failure is retried, and only when the device
                                // reports a connection. Without one, and for any other error code,
                                // a toast explains and nothing is loaded.
                                if (NetworkCommon.isNetworkConnected(this@PuzzleGamePlayActivity)) {
                                    loadRewardAd(0)
                                    showRewardLoaderView()
                                } else {
                                    GoogleAnalytics.logItemEvent(
                                        "RewardedAdFailedToShow",
                                        "GamePlayScreen",
                                        "RewardedAdFailedToShow",
                                        "RewardedAdFailedToShow"
                                    )
                                    Toast.makeText(
                                        this@PuzzleGamePlayActivity,
                                        "Network not Available.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                GoogleAnalytics.logItemEvent(
                                    "RewardedAdFailedToShow",
                                    "GamePlayScreen",
                                    "RewardedAdFailedToShow",
                                    "RewardedAdFailedToShow"
                                )
                                Toast.makeText(
                                    this@PuzzleGamePlayActivity,
                                    "No Ads Available right now.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } catch (e: Exception) {
                            // Any exception is logged and swallowed, so the time-up popup stays
                            // open with its buttons still working.
                            ErrorLogger.log(PuzzleGamePlayActivity::class.java.simpleName, e)
                        }
                    }
                })
        }

        // Attached only after the listeners are set. Making popupView visible is what
        // onBackPressed checks to choose between closing a popup and leaving.
        findViewById<FrameLayout>(R.id.popupView).addView(timeUpView)

        val timeUpPopLayout = timeUpView.findViewById<ConstraintLayout>(R.id.clGamePlayTimeUpPopup)
        PopupManager.animatePopupIn(timeUpPopLayout)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * For rewardType 3 the earn listener's call finds extraTime at 0, since it is only set just
     * before the dismissal callback calls again, so that first call only keeps extraTime at 0. The
     * countdown then starts once the ad has closed. Hint and undo points are added on the earn
     * listener's call.
     */
    private fun grantReward() {
        if (rewardType == 3) {
            // Hides the time-up popup and runs a new countdown of exactly extraTime. For example,
            // an extra time of 30000 restarts the clock at 00:30.
            if (extraTime > 0) {
                GoogleAnalytics.logItemEvent(
                    "ExtraTimeAdded",
                    "GamePlayScreen",
                    "ExtraTimeAdded",
                    "ExtraTimeAdded"
                )
                hidePopup(true)
                startCountdown(extraTime)
            }
            // Cleared on both paths, so a later earn listener call does not start another
            // countdown.
            extraTime = 0
        } else if (rewardType == 1) {
            GoogleAnalytics.logItemEvent(
                "HintRewardPointsAdded",
                "GamePlayScreen",
                "HintRewardPointsAdded",
                "HintRewardPointsAdded"
            )
            // The remote-config reward is converted with toInt before it is added, and
            // updateCounters then shows the new total.
            UserHelper.addHintPoints(
                this,
                RemoteConfigHelper.getGamePlayVideoHintRewardPoints().toInt()
            )
            updateCounters()
        } else {
            GoogleAnalytics.logItemEvent(
                "UndoRewardPointsAdded",
                "GamePlayScreen",
                "UndoRewardPointsAdded",
                "UndoRewardPointsAdded"
            )
            UserHelper.addUndoPoints(
                this,
                RemoteConfigHelper.getGamePlayVideoUndoRewardPoints().toInt()
            )
            updateCounters()
        }
    }

    /**
     * Searches popupView's descendants for pbRewardLoader. It is true only while the container is
     * visible and a loader view added by showRewardLoaderView still holds that bar.
     */
    private fun isRewardLoaderShowing(): Boolean {
        return findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE &&
                findViewById<FrameLayout>(R.id.popupView).findViewById<ProgressBar>(R.id.pbRewardLoader) != null
    }

    /**
     * Counters are refreshed even when the board is busy and the toggle is skipped. Hint points
     * are charged in onHintSolved, not here.
     */
    private fun toggleHint() {
        // Nothing happens once the puzzle is finished or while touch is disabled on the board.
        if (!gameBoard!!.getResult().isGameFinished()) {
            if (gameBoard!!.isTouchEnabled()) {
                // Counters are refreshed before the busy check, so a tap on a busy board still
                // brings the displayed counts up to date.
                updateCounters()
                if (gameBoard!!.isBusy()) {
                    return
                }
                // A hint already replaying is stopped and the icon goes back to the hint image;
                // otherwise a hint is started and the icon shows pause. The icon always matches
                // the state after the tap.
                if (gameBoard!!.isReplaying()) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.txt_HintOff),
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<ImageView>(R.id.ivHint).setImageDrawable(resources.getDrawable(R.drawable.ic_hint_new))
                    GoogleAnalytics.logItemEvent(
                        "PauseHint",
                        gameBoard!!.getCategory().description(),
                        gameBoard!!.getDisplayLevel().description(),
                        gameBoard!!.getPuzzleNumber().toString()
                    )
                    gameBoard!!.stopHint()
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.txt_HintOn),
                        Toast.LENGTH_SHORT
                    ).show()
                    GoogleAnalytics.logItemEvent(
                        "GenerateHint",
                        gameBoard!!.getCategory().description(),
                        gameBoard!!.getDisplayLevel().description(),
                        gameBoard!!.getPuzzleNumber().toString()
                    )
                    findViewById<ImageView>(R.id.ivHint).setImageDrawable(resources.getDrawable(R.drawable.ic_pause_hint_new))
                    gameBoard!!.startHint()
                }
            }
        }
    }

    /**
     * One undo point is charged only after revertMove runs, so a tap with nothing to undo, a
     * finished puzzle or a disabled board costs nothing.
     */
    private fun undoMove() {
        if (!gameBoard!!.getResult().isGameFinished()) {
            if (gameBoard!!.isTouchEnabled()) {
                if (gameBoard!!.canUndo()) {
                    val move: Move? = gameBoard!!.getLastMove()
                    if (move != null) {
                        gameBoard!!.revertMove(move)
                        UserHelper.useUndoPoint(this)
                        updateCounters()
                    }
                }
            }
        }
    }

    /**
     * Copies lastTimerText onto the board's prisoner view on every tick. It does nothing if the
     * board, its prisoner view or that view's tvBoardTimer is missing.
     */
    private fun showBoardTimerText() {
        if (gameBoard != null) {
            val timerView = gameBoard!!.getPrisonerView()?.findViewById<TextView>(R.id.tvBoardTimer)
            if (timerView != null) {
                timerView.text = lastTimerText
            }
        }
    }

    /**
     * Used in timer mode when the ad arrives. The loader's progress bar is taken away while the
     * time-up popup underneath stays open.
     */
    private fun removeLoadingIndicator() {
        val frameLayout = findViewById<FrameLayout>(R.id.popupView)
        if (frameLayout.visibility == View.VISIBLE) {
            if (frameLayout.findViewById<ProgressBar>(R.id.pbRewardLoader) != null) {
                findViewById<FrameLayout>(R.id.popupView)
                    .removeView(findViewById<FrameLayout>(R.id.popupView).findViewById<ProgressBar>(R.id.pbRewardLoader))
            }
        }
    }

    /**
     * Clears both ad fields first, so while a request is out rewardLoadState is -1 and rewardedAd
     * is null. The callbacks then set one or the other. attempts counts no-fill retries, so calls
     * with 0, 1 and 2 retry and 3 gives up, which makes at most four requests in a row.
     */
    private fun loadRewardAd(attempts: Int) {
        rewardLoadState = -1
        rewardedAd = null
        val adRequest: AdRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            this.resources.getString(R.string.reward_ad_unit_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardLoadState = adError.code
                    // No-fill is the only error retried at once; other codes are kept in
                    // rewardLoadState for the watch buttons and onResume.
                    if (rewardLoadState == AdRequest.ERROR_CODE_NO_FILL) {
                        if (attempts < 3) {
                            GoogleAnalytics.logItemEvent(
                                "RewardedAdRetryFill",
                                "GamePlayScreen",
                                "RewardedAdRetryFill",
                                "RewardedAdRetryFill"
                            )
                            loadRewardAd(attempts + 1)
                        } else {
                            // A toast is shown only when the user is waiting on the loader.
                            // Outside timer mode the whole popup layer is hidden; in timer mode
                            // hidePopup is skipped, so the time-up popup stays.
                            if (isRewardLoaderShowing()) {
                                if (PuzzleCategory.selectedCategory() != PuzzleCategory.TIMER_MODE) {
                                    hidePopup(true)
                                }
                                GoogleAnalytics.logItemEvent(
                                    "RewardedAdNoFill",
                                    "GamePlayScreen",
                                    "RewardedAdNoFill",
                                    "RewardedAdNoFill"
                                )
                                Toast.makeText(
                                    this@PuzzleGamePlayActivity,
                                    "No Ads Available right now.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        // Any error other than no-fill is reported with the no-network text to a
                        // user who is waiting on the loader.
                        if (isRewardLoaderShowing()) {
                            if (PuzzleCategory.selectedCategory() != PuzzleCategory.TIMER_MODE) {
                                hidePopup(true)
                            }
                            GoogleAnalytics.logItemEvent(
                                "RewardedAdFailedToLoad",
                                "GamePlayScreen",
                                "RewardedAdFailedToLoad",
                                "RewardedAdFailedToLoad"
                            )
                            Toast.makeText(
                                this@PuzzleGamePlayActivity,
                                getString(R.string.no_network),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                // If the user is waiting on the loader, the ad is shown at once. Otherwise it
                // stays in rewardedAd until the next watch tap finds it ready.
                override fun onAdLoaded(mRewardedAd: RewardedAd) {
                    rewardedAd = mRewardedAd
                    if (isRewardLoaderShowing()) {
                        if (PuzzleCategory.selectedCategory() != PuzzleCategory.TIMER_MODE) {
                            hidePopup(true)
                        } else {
                            // In timer mode only the loader goes, so the time-up popup is still
                            // there when the ad closes.
                            removeLoadingIndicator()
                        }
                        GoogleAnalytics.logItemEvent(
                            "RewardVideoLoaderWatch",
                            "GamePlayScreen",
                            "RewardVideoLoaderWatch",
                            "RewardVideoLoaderWatch"
                        )
                        showRewardedAdNow()
                    }
                }
            })
    }

    /**
     * Reuses gameLeaveView with restart texts and fresh listeners on each call. The countdown is
     * cancelled while the popup is open, and only the close button resumes it.
     */
    private fun showRestartPopup() {
        cancelTimer()
        if (gameLeaveView.parent != null) {
            adjustNativeAdSize()
        }
        gameLeaveView.findViewById<TextView>(R.id.tvActionMsg).text = resources.getString(R.string.message_restart)
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).text = resources.getString(R.string.restart)

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).setOnClickListener {
            ButtonAnimator.animateButton(
                gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        // Confirming saves with the second argument true, logs the restart and
                        // then takes step 3. puzzleId is not changed, so the same puzzle reloads
                        // after an optional interstitial.
                        hidePopup(true)
                        gameBoard!!.saveGame(
                            this@PuzzleGamePlayActivity,
                            true,
                            computeRemainingTime()
                        )
                        GoogleAnalytics.logItemEvent(
                            "PuzzleRestarted",
                            gameBoard!!.getCategory().description(),
                            gameBoard!!.getDisplayLevel().description(),
                            gameBoard!!.getPuzzleNumber().toString()
                        )
                        // FirstPuzzleResult is logged only while the flag is unset, and the flag
                        // is set right after. Later results of any kind skip this event.
                        if (!GoogleAnalytics.getFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT"
                            )
                        ) {
                            GoogleAnalytics.logItemEvent(
                                "FirstPuzzleResult",
                                "GamePlayScreen",
                                gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                                "Restarted"
                            )
                            GoogleAnalytics.setFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT",
                                true
                            )
                        }
                        continueAfterAd(3)
                    }
                })
        }
        gameLeaveView.findViewById<ImageView>(R.id.ivActionClose).setOnClickListener {
            ButtonAnimator.animateButton(
                gameLeaveView.findViewById<ImageView>(R.id.ivActionClose),
                this,
                object : Callback {
                    // Closing brings back the native ad, hides the popup and restarts the
                    // countdown from timeLeft.
                    override fun call(vararg args: Any?) {
                        loadNativeAd()
                        hidePopup(true)
                        resumeTimer()
                    }
                })
        }

        findViewById<FrameLayout>(R.id.popupView).addView(gameLeaveView)

        val leavePopLayout = gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot)
        PopupManager.animatePopupIn(leavePopLayout)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Lights one star every 500 ms by posting itself again. With totalStars 3, stars one, two and
     * three light at 500, 1000 and 1500 ms, and then scaleFinalView runs.
     */
    private fun animateStarRating(resultView: View, currentStar: Int, totalStars: Int) {
        resultView.postDelayed({
            // Before each star, the result text's top is placed at the bottom of the rating row.
            resultView.findViewById<TextView>(R.id.tvResultText).top =
                resultView.findViewById<LinearLayout>(R.id.llRating).bottom
            val star: ImageView = when (currentStar) {
                1 -> resultView.findViewById(R.id.ivStar1)
                2 -> resultView.findViewById(R.id.ivStar2)
                else -> resultView.findViewById(R.id.ivStar3)
            }
            star.setImageDrawable(resources.getDrawable(R.drawable.star_focus))
            animatePopIn(star, 0)
            if (currentStar == totalStars) {
                scaleFinalView(resultView)
            } else {
                animateStarRating(resultView, currentStar + 1, totalStars)
            }
        }, 500)
    }

    /**
     * With remove-ads the counters and diamond icons are hidden, but their text is still set, so
     * showing them again needs no extra refresh.
     */
    private fun updateCounters() {
        if (UserDao.hasRemoveAds()) {
            findViewById<TextView>(R.id.tvUndo_count).visibility = View.GONE
            findViewById<ImageView>(R.id.ivUndo_diamond).visibility = View.GONE
            findViewById<TextView>(R.id.tvHint_count).visibility = View.GONE
            findViewById<ImageView>(R.id.ivHint_diamond).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvUndo_count).text = UserHelper.getUndoCount(this).toString()
        findViewById<TextView>(R.id.tvHint_count).text = UserHelper.getAvailableHints(this).toString()
    }

    /**
     * Same popup view as restart, with the back-press texts. The countdown is cancelled on open,
     * and close resumes it.
     */
    private fun showLeaveInMiddlePopup() {
        cancelTimer()
        if (gameLeaveView.parent != null) {
            adjustNativeAdSize()
        }
        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).text = resources.getString(R.string.popup_yes)
        gameLeaveView.findViewById<TextView>(R.id.tvActionMsg).text = resources.getString(R.string.message_back_press)

        gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA).setOnClickListener {
            ButtonAnimator.animateButton(
                gameLeaveView.findViewById<TextView>(R.id.tvQuitCTA),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        // Leaving saves the unfinished game with the second argument false and the
                        // remaining time, then takes step 2, which finishes after an optional
                        // interstitial.
                        hidePopup(true)
                        gameBoard!!.saveGame(
                            this@PuzzleGamePlayActivity,
                            false,
                            computeRemainingTime()
                        )
                        GoogleAnalytics.logItemEvent(
                            "PuzzleLeftInMiddle",
                            gameBoard!!.getCategory().description(),
                            gameBoard!!.getDisplayLevel().description(),
                            gameBoard!!.getPuzzleNumber().toString()
                        )
                        if (!GoogleAnalytics.getFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT"
                            )
                        ) {
                            GoogleAnalytics.logItemEvent(
                                "FirstPuzzleResult",
                                "GamePlayScreen",
                                gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                                "LeftInMiddle"
                            )
                            GoogleAnalytics.setFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT",
                                true
                            )
                        }
                        continueAfterAd(2)
                    }
                })
        }
        gameLeaveView.findViewById<ImageView>(R.id.ivActionClose).setOnClickListener {
            ButtonAnimator.animateButton(
                gameLeaveView.findViewById<ImageView>(R.id.ivActionClose),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        hidePopup(true)
                        resumeTimer()
                        loadNativeAd()
                    }
                })
        }

        findViewById<FrameLayout>(R.id.popupView).addView(gameLeaveView)

        val leavePopLayout = gameLeaveView.findViewById<ConstraintLayout>(R.id.clActionPopupRoot)
        PopupManager.animatePopupIn(leavePopLayout)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Two win flows. Modes other than challenge and timer play the animation and move on after
     * 2000 ms without a popup. Challenge and timer modes show a result popup with stars and retry,
     * next and close buttons.
     */
    private fun showGameFinished() {
        if (!(gameBoard!!.getCategory() == PuzzleCategory.CHALLANGE_MODE || gameBoard!!.getCategory() == PuzzleCategory.TIMER_MODE)) {
            GoogleAnalytics.logItemEvent(
                "PuzzleWon",
                gameBoard!!.getCategory().description(),
                gameBoard!!.getDisplayLevel().description(),
                "${gameBoard!!.getCategory().description()}_${gameBoard!!.getDisplayLevel().description()}_${gameBoard!!.getPuzzleNumber()}"
            )
            if (!GoogleAnalytics.getFlag(
                    this@PuzzleGamePlayActivity,
                    "FIRSTTIME_SINGLEPLAYER_RESULT"
                )
            ) {
                GoogleAnalytics.logItemEvent(
                    "FirstPuzzleResult",
                    "GamePlayScreen",
                    gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                    "Won"
                )
                GoogleAnalytics.setFlag(
                    this@PuzzleGamePlayActivity,
                    "FIRSTTIME_SINGLEPLAYER_RESULT",
                    true
                )
            }
            findViewById<LottieAnimationView>(R.id.congAnimView).apply {
                visibility = View.VISIBLE
                speed = 2f
                playAnimation()
            }
            SoundManager.playSound(this@PuzzleGamePlayActivity, SoundType.WIN_GAME)
            // After 2000 ms the animation is hidden and the flow moves on by itself through the
            // same interstitial counter the Next button uses.
            findViewById<LottieAnimationView>(R.id.congAnimView).postDelayed({
                findViewById<LottieAnimationView>(R.id.congAnimView).apply {
                    visibility = View.GONE
                }

                // When the next puzzle id is null or empty there is no next puzzle, so the flow
                // finishes instead of reloading.
                puzzleId = gameBoard!!.getNextPuzzleId()

                // an interstitial is shown after the configured number of puzzles
                if (puzzlesSinceInterstitial == RemoteConfigHelper.getPuzzleCountForAd(DisplayLevel.selectedLevel())) {
                    // Four outcomes: interstitial due and no next puzzle gives step 2,
                    // interstitial due with a next puzzle gives 3, and otherwise 1 or 4. An empty
                    // id counts the same as null.
                    puzzlesSinceInterstitial = 0
                    if (puzzleId.isNullOrEmpty()) {
                        continueAfterAd(2)
                    } else {
                        continueAfterAd(3)
                    }
                } else {
                    puzzlesSinceInterstitial += 1
                    if (puzzleId.isNullOrEmpty()) {
                        continueAfterAd(1)
                    } else {
                        continueAfterAd(4)
                    }
                }
            }, 2000)
        } else {
            findViewById<LottieAnimationView>(R.id.congAnimView).apply {
                visibility = View.VISIBLE
                speed = 1.5f
                playAnimation()
            }
            // Inflated without attaching, as the other popups are, then filled in before addView.
            val gameResultView = layoutInflater.inflate(
                R.layout.game_result_layout,
                findViewById<FrameLayout>(R.id.popupView), false
            )

            // The status image is set but kept invisible.
            gameResultView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
            SoundManager.playSound(this@PuzzleGamePlayActivity, SoundType.WIN_GAME)
            gameResultView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(
                resources.getDrawable(
                    R.drawable.thumbs_up
                )
            )
            gameResultView.findViewById<TextView>(R.id.tvResultText).text =
                getString(R.string.you_won)
            GoogleAnalytics.logItemEvent(
                "PuzzleWon",
                gameBoard!!.getCategory().description(),
                gameBoard!!.getDisplayLevel().description(),
                "${gameBoard!!.getCategory().description()}_${gameBoard!!.getDisplayLevel().description()}_${gameBoard!!.getPuzzleNumber()}"
            )
            if (!GoogleAnalytics.getFlag(
                    this@PuzzleGamePlayActivity,
                    "FIRSTTIME_SINGLEPLAYER_RESULT"
                )
            ) {
                GoogleAnalytics.logItemEvent(
                    "FirstPuzzleResult",
                    "GamePlayScreen",
                    gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                    "Won"
                )
                GoogleAnalytics.setFlag(
                    this@PuzzleGamePlayActivity,
                    "FIRSTTIME_SINGLEPLAYER_RESULT",
                    true
                )
            }
            // The button reads finish when there is no next id. Its click still runs the counter
            // logic below, where an empty puzzleId picks step 1 or 2.
            gameResultView.findViewById<TextView>(R.id.tvNextCTA).text = if (gameBoard!!.getNextPuzzleId().isNullOrEmpty()) {
                getString(R.string.finish)
            } else {
                getString(R.string.btn_Next)
            }

            gameResultView.findViewById<TextView>(R.id.tvRetryCTA).setOnClickListener {
                ButtonAnimator.animateButton(
                    gameResultView.findViewById<TextView>(R.id.tvRetryCTA),
                    this,
                    object : Callback {
                        override fun call(vararg args: Any?) {
                            hidePopup(true)
                            // Retry clears the stored paused game and reloads the same puzzleId
                            // through step 3, so the puzzle starts fresh.
                            PrefDao.savePausedGame(this@PuzzleGamePlayActivity, null)
                            GoogleAnalytics.logItemEvent(
                                "RetryPuzzleClicked",
                                "RetryPuzzleClicked",
                                "RetryPuzzleClicked",
                                "RetryPuzzleClicked"
                            )
                            continueAfterAd(3)
                        }
                    })
            }

            gameResultView.findViewById<TextView>(R.id.tvNextCTA).setOnClickListener {
                ButtonAnimator.animateButton(
                    gameResultView.findViewById<TextView>(R.id.tvNextCTA),
                    this,
                    object : Callback {
                        override fun call(vararg args: Any?) {
                            hidePopup(true)
                            GoogleAnalytics.logItemEvent(
                                "NextPuzzleClicked",
                                gameBoard!!.getCategory().description(),
                                gameBoard!!.getDisplayLevel().description(),
                                gameBoard!!.getPuzzleNumber().toString()
                            )
                            // puzzleId takes the next id even when it is null or empty; the
                            // branches below then finish instead of reloading.
                            puzzleId = gameBoard!!.getNextPuzzleId()
                            if (puzzlesSinceInterstitial == RemoteConfigHelper.getPuzzleCountForAd(DisplayLevel.selectedLevel())) {
                                puzzlesSinceInterstitial = 0
                                if (puzzleId.isNullOrEmpty()) {
                                    continueAfterAd(2)
                                } else {
                                    continueAfterAd(3)
                                }
                            } else {
                                puzzlesSinceInterstitial += 1
                                if (puzzleId.isNullOrEmpty()) {
                                    continueAfterAd(1)
                                } else {
                                    continueAfterAd(4)
                                }
                            }
                        }
                    })
            }
            findViewById<FrameLayout>(R.id.popupView).addView(gameResultView)

            val finishPopLayout = gameResultView.findViewById<ConstraintLayout>(R.id.clResultPopupRoot)
            PopupManager.animatePopupIn(finishPopLayout)
            findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
            // A positive count animates the stars in turn; with none, the popup is scaled at once.
            val ratingStars = gameBoard!!.getRatingStars()
            if (ratingStars > 0) {
                animateStarRating(gameResultView, 1, ratingStars)
            } else {
                scaleFinalView(gameResultView)
            }

            gameResultView.findViewById<ImageView>(R.id.ivResultClose).setOnClickListener {
                ButtonAnimator.animateButton(
                    gameResultView.findViewById<ImageView>(R.id.ivResultClose),
                    this,
                    object : Callback {
                        override fun call(vararg args: Any?) {
                            // Closing the result saves the finished game and leaves through step
                            // 2. The event is logged after the step is started.
                            gameBoard!!.saveGame(
                                this@PuzzleGamePlayActivity,
                                false,
                                computeRemainingTime()
                            )
                            continueAfterAd(2)
                            GoogleAnalytics.logItemEvent(
                                "NextPuzzleCloseClicked",
                                gameBoard!!.getCategory().description(),
                                gameBoard!!.getDisplayLevel().description(),
                                gameBoard!!.getPuzzleNumber().toString()
                            )
                        }
                    })
            }
        }
    }

    /**
     * Does nothing when no ad is loaded. Callers check rewardedAd first or reach here from
     * onAdLoaded.
     */
    private fun showRewardedAdNow() {
        if (rewardedAd != null) {
            // Each ad grants only what is earned while it shows.
            rewardGranted = false
            // The callback is set before show so dismissal, failure and display are all seen for
            // this ad.
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // A new load starts as soon as the ad closes, so a later watch tap may find
                    // one ready.
                    loadRewardAd(0)

                    if (rewardGranted) {
                        if (rewardType == 3) {
                            // HARD and EXPERT get the level-two extra time; every other level gets
                            // level one.
                            if (DisplayLevel.selectedLevel() == DisplayLevel.HARD || DisplayLevel.selectedLevel() == DisplayLevel.EXPERT) {
                                extraTime = RemoteConfigHelper.getLevelTwoExtraTime()
                                grantReward()
                            } else {
                                extraTime = RemoteConfigHelper.getLevelOneExtraTime()
                                grantReward()
                            }
                        } else {
                            // Hint and undo rewards were already given by the earn listener, so
                            // only the countdown is restarted, and only in timer mode.
                            resumeTimer()
                        }
                    } else {
                        // Closed without earning: resumeTimer restarts the countdown from timeLeft
                        // in timer mode.
                        resumeTimer()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    GoogleAnalytics.logItemEvent(
                        "RewardedAdFailedToShow",
                        "GamePlayScreen",
                        "RewardedAdFailedToShow",
                        "RewardedAdFailedToShow"
                    )
                    // A waiting loader is cleared outside timer mode, as in the load-failure path.
                    if (isRewardLoaderShowing()) {
                        if (PuzzleCategory.selectedCategory() != PuzzleCategory.TIMER_MODE) {
                            hidePopup(true)
                        }
                    }
                    // The rewards popup stopped the countdown before the ad; the time-up popup
                    // stays open with its own choices.
                    if (rewardType != 3) {
                        resumeTimer()
                    }
                    // A network error code gets the no-network text; a null error or any other
                    // code gets the no-ads text.
                    if (adError != null && adError.code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        Toast.makeText(
                            this@PuzzleGamePlayActivity,
                            getString(R.string.no_network),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this@PuzzleGamePlayActivity,
                            getString(R.string.no_ads),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Cleared once the ad is on screen, so the same ad is not shown twice and the next
                // tap waits for the load started on dismissal.
                override fun onAdShowedFullScreenContent() {
                    rewardedAd = null
                }
            }
            // Earn listener: it flags the reward and grants it at once. For rewardType 3 the extra
            // time comes from the dismissal callback.
            rewardedAd?.show(
                this
            ) { _ ->
                rewardGranted = true
                grantReward()
            }
        }
    }

    /**
     * Offers a video for hint points when rewardType is 1, otherwise for undo points. The label is
     * "+" and the remote-config amount, then the reward word, so a value of 3 gives "+3" followed
     * by the hint text.
     */
    private fun showRewardsPopup() {
        // The countdown stops while the popup is open. Each exit path below calls resumeTimer,
        // except showing an ad, whose callbacks resume it.
        cancelTimer()
        val hintPopupView =
            layoutInflater.inflate(R.layout.rewards_popup, findViewById<FrameLayout>(R.id.popupView), false)

        if (rewardType == 1) {
            hintPopupView.findViewById<TextView>(R.id.tvWatch).text =
                "+${RemoteConfigHelper.getGamePlayVideoHintRewardPoints()} ${resources.getString(
                    R.string.hint
                )}"
        } else {
            hintPopupView.findViewById<TextView>(R.id.tvWatch).text =
                "+${RemoteConfigHelper.getGamePlayVideoUndoRewardPoints()} ${resources.getString(
                    R.string.txt_Undo
                )}"
        }

        hintPopupView.findViewById<TextView>(R.id.tvWatchAdCTA).setOnClickListener {
            ButtonAnimator.animateButton(
                hintPopupView.findViewById<TextView>(R.id.tvWatchAdCTA),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        try {
                            // The popup is hidden first, so a loader view added below sits alone
                            // in popupView.
                            hidePopup(true)
                            GoogleAnalytics.logItemEvent(
                                "RewardVideoStart",
                                "GamePlayScreen",
                                "RewardVideoStart",
                                "RewardVideoStart"
                            )
                            if (rewardedAd != null) {
                                showRewardedAdNow()
                            } else if (rewardLoadState == -1) {
                                GoogleAnalytics.logItemEvent(
                                    "RewardVideoLoader",
                                    "GamePlayScreen",
                                    "RewardVideoLoader",
                                    "RewardVideoLoader"
                                )
                                // The countdown keeps running while the ad loads. Only a shown ad
                                // pauses the game.
                                showRewardLoaderView()
                                resumeTimer()
                            } else if (rewardLoadState == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                                if (NetworkCommon.isNetworkConnected(this@PuzzleGamePlayActivity)) {
                                    loadRewardAd(0)
                                    showRewardLoaderView()
                                    resumeTimer()
                                } else {
                                    resumeTimer()
                                    GoogleAnalytics.logItemEvent(
                                        "RewardedAdFailedToShow",
                                        "GamePlayScreen",
                                        "RewardedAdFailedToShow",
                                        "RewardedAdFailedToShow"
                                    )
                                    Toast.makeText(
                                        this@PuzzleGamePlayActivity,
                                        "Network not Available.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                resumeTimer()
                                GoogleAnalytics.logItemEvent(
                                    "RewardedAdFailedToShow",
                                    "GamePlayScreen",
                                    "RewardedAdFailedToShow",
                                    "RewardedAdFailedToShow"
                                )
                                Toast.makeText(
                                    this@PuzzleGamePlayActivity,
                                    "No Ads Available right now.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } catch (e: Exception) {
                            ErrorLogger.log(PuzzleGamePlayActivity::class.java.simpleName, e)
                        }
                    }
                })
        }

        // Close gives up the offer and restarts the countdown from timeLeft.
        hintPopupView.findViewById<ImageView>(R.id.ivRewardsClose).setOnClickListener {
            ButtonAnimator.animateButton(
                hintPopupView.findViewById<ImageView>(R.id.ivRewardsClose),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        hidePopup(true)
                        resumeTimer()
                    }
                })
        }

        // Consume clicks so they do not reach the views underneath
        hintPopupView.setOnClickListener { }

        // Added on top of whatever popupView already holds, then animated in.
        findViewById<FrameLayout>(R.id.popupView).addView(hintPopupView)

        val hintPopupLayout = hintPopupView.findViewById<ConstraintLayout>(R.id.clGamePlayRewardsRoot)
        PopupManager.animatePopupIn(hintPopupLayout)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Stacks the loader over any popup already shown. isRewardLoaderShowing finds it by its
     * progress bar, and the load callbacks clear it.
     */
    private fun showRewardLoaderView() {
        val rewardLoaderView =
            layoutInflater.inflate(
                R.layout.reward_loader_view,
                findViewById<FrameLayout>(R.id.popupView),
                false
            )

        findViewById<FrameLayout>(R.id.popupView).addView(rewardLoaderView)
        findViewById<FrameLayout>(R.id.popupView).visibility = View.VISIBLE
    }

    /**
     * Any running timer is cancelled first so two countdowns never tick at once. timeLeft is
     * set here and updated on every tick, so cancelTimer followed by resumeTimer restarts from the
     * last tick rather than from the start.
     */
    private fun startCountdown(time: Long) {
        countDownTimer?.cancel() // Cancel any existing timer
        timeLeft = time
        countdownRunning = true

        // Ticks every 1000 ms, and the first tick follows start almost at once, so the display
        // updates straight away.
        countDownTimer = object : CountDownTimer(time, 1000) {
            override fun onFinish() {
                countdownRunning = false
                // No time is left, so closing the time-up popup gives none back.
                timeLeft = 0
                showTimeUpPopup()
            }

            override fun onTick(millisUntilFinished: Long) {
                timeLeft = millisUntilFinished

                // Convert milliseconds to minutes and seconds
                val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))

                // Format as "mm:ss"
                lastTimerText = String.format("%02d:%02d", minutes, seconds)

                // Normal beeps while 10 to just over 3 seconds remain, fast beeps from 3 seconds
                // down. With one tick a second, that makes about seven normal beeps and then three
                // fast ones.
                if (millisUntilFinished <= 10000 && millisUntilFinished > 3000) {
                    SoundManager.playSound(this@PuzzleGamePlayActivity, SoundType.BEEP_NORMAL)
                }

                if (millisUntilFinished <= 3000) {
                    SoundManager.playSound(this@PuzzleGamePlayActivity, SoundType.BEEP_FAST)
                }

                // Both the top-bar timer and the board's timer view show the same text.
                findViewById<TextView>(R.id.tvTimer).text = lastTimerText
                showBoardTimerText()
            }
        }.start()
    }

    /**
     * Only timer mode has a countdown to stop; in other modes this does nothing.
     */
    private fun cancelTimer() {
        if (PuzzleCategory.selectedCategory() == PuzzleCategory.TIMER_MODE) {
            countDownTimer?.cancel()
            countdownRunning = false
        }
    }

    /**
     * Restarts from timeLeft with a new timer, since a CountDownTimer cannot be paused. A cancel
     * followed by this call continues from the last tick.
     */
    private fun resumeTimer() {
        if (PuzzleCategory.selectedCategory() == PuzzleCategory.TIMER_MODE) {
            startCountdown(timeLeft)
        }
    }

    /**
     * Shows the move count and, for a puzzle that is already finished, starts the win flow and
     * stops the countdown. In timer mode every hint control is hidden, even if an earlier branch
     * showed the hint icon.
     */
    override fun onGameSetup() {
        findViewById<TextView>(R.id.tvMoves_counter).text = gameBoard!!.getMoveCount().toString()
        if (gameBoard!!.getResult().isGameFinished()) {
            showGameFinished()
        } else if (!gameBoard!!.isReplaying()) {
            findViewById<ImageView>(R.id.ivHint).visibility = View.VISIBLE
        }
        if (gameBoard!!.getResult().isGameFinished()
            && gameBoard!!.getCategory() == PuzzleCategory.TIMER_MODE
        ) {
            cancelTimer()
        }
        if (gameBoard!!.getCategory() == PuzzleCategory.TIMER_MODE) {
            findViewById<ImageView>(R.id.ivHint).visibility = View.GONE
            findViewById<TextView>(R.id.tvHint).visibility = View.GONE
            findViewById<ImageView>(R.id.ivHint_diamond).visibility = View.GONE
            findViewById<TextView>(R.id.tvHint_count).visibility = View.GONE
        }
    }

    /**
     * Consumes every event by returning true. A drag passes the offset from the down point, with
     * false on ACTION_MOVE and true on ACTION_UP, and only when ACTION_DOWN found a cell.
     */
    override fun onGameTouch(event: MotionEvent): Boolean {
        if (!gameBoard!!.isTouchEnabled()) {
            selectedCell = -1
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                selectedCell = -1
                touchStartX = event.x
                touchStartY = event.y
                selectedCell = gameBoard!!.indexAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                if (selectedCell != -1) {
                    gameBoard!!.drag(event.x - touchStartX, event.y - touchStartY, selectedCell, false)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (selectedCell != -1) {
                    gameBoard!!.drag(event.x - touchStartX, event.y - touchStartY, selectedCell, true)
                }
            }
        }
        return true
    }

    /**
     * Waits for boardView to be laid out. While its height is 0 it posts itself again every 50 ms,
     * and no puzzle is loaded until then.
     */
    override fun onGameStarted() {
        if (findViewById<FrameLayout>(R.id.boardView).height > 0) {
            val resumeGame = intent.getBooleanExtra(RESUME_GAME_EXTRA, false)

            // Base time for the level, the same mapping as levelTime. A restored paused game
            // replaces it below.
            timeLeft = when {
                DisplayLevel.selectedLevel() == DisplayLevel.BEGINNER -> {
                    RemoteConfigHelper.getBeginnerLevelTime()
                }

                DisplayLevel.selectedLevel() == DisplayLevel.EASY -> {
                    RemoteConfigHelper.getEasyLevelTime()
                }

                DisplayLevel.selectedLevel() == DisplayLevel.MEDIUM -> {
                    RemoteConfigHelper.getMediumLevelTime()
                }

                DisplayLevel.selectedLevel() == DisplayLevel.HARD -> {
                    RemoteConfigHelper.getHardLevelTime()
                }

                else -> {
                    RemoteConfigHelper.getExpertLevelTime()
                }
            }
            val pausedGame: PausedGame?
            if (firstLoad && resumeGame) {
                pausedGame = PrefDao.getPausedGame(this)
                if (pausedGame != null) {
                    puzzleId = pausedGame.puzzleId
                    timeLeft = pausedGame.pausedGameTime
                }
            } else {
                // On the first load with the free hint still due, the first relax puzzle replaces
                // the intent's id.
                if (firstLoad && firstGameHint) {
                    puzzleId = PuzzleDao.findFirstRelaxPuzzleId()
                }
                pausedGame = null
            }
            // With no id the screen logs which case it was and finishes. With the resume extra,
            // the stored paused game is also cleared.
            if (puzzleId == null) {
                var pausedGameState = "pausedGameNull"
                if (pausedGame == null) {
                    GoogleAnalytics.logItemEvent(
                        "pausedGameNull",
                        "pausedGameNull_$resumeGame",
                        "pausedGameNull_$resumeGame",
                        "pausedGameNull_$resumeGame"
                    )
                } else {
                    GoogleAnalytics.logItemEvent(
                        "pausedGameNotNull",
                        "pausedGameNotNull_$resumeGame",
                        "pausedGameNotNull_$resumeGame",
                        "pausedGameNotNull_$resumeGame"
                    )
                    pausedGameState = "pausedGameNotNull"
                }
                GoogleAnalytics.logItemEvent(
                    "GamePlayPuzzleIdNull",
                    "GamePlayPuzzleIdNull_$resumeGame",
                    "GamePlayPuzzleIdNull_$resumeGame",
                    "${pausedGameState}_$resumeGame"
                )
                if (resumeGame) {
                    PrefDao.savePausedGame(this, null)
                }
                finish()
                return
            }
            // puzzleId is non-null here because the branch above returns on null.
            val puzzle: Puzzle = PuzzleDao.getPuzzle(puzzleId!!)
            // DisplayLevel and the mode are set from the loaded puzzle before anything reads them.
            // Extra-time size and the interstitial count depend on the level, the timer on the mode.
            DisplayLevel.setDisplayLevel(Level.Companion.valueOf(puzzle.difficultyLevelId).displayLevel())
            PuzzleCategory.setSelectedCategory(PuzzleCategory.valueOf(puzzle.categoryId))
            // The first load builds the board and may pass a paused game. Later loads reset the
            // hint icon and animation and load into the same board.
            if (firstLoad) {
                gameBoard = GameBoard.create(
                    this,
                    findViewById<ConstraintLayout>(R.id.game_layout),
                    puzzle,
                    pausedGame
                )
            } else {
                findViewById<ImageView>(R.id.ivHint).setImageDrawable(resources.getDrawable(R.drawable.ic_hint_new))
                findViewById<LottieAnimationView>(R.id.congAnimView).visibility = View.GONE
                gameBoard!!.loadPuzzle(puzzle)
            }
            findViewById<TextView>(R.id.tvplayer_type).text = gameBoard!!.getDisplayLevel().levelName()
            findViewById<TextView>(R.id.tvpuzzle_counter).text = gameBoard!!.getPuzzleNumber().toString()
            // The free first-game hint starts straight away through startHint(), the same call
            // toggleHint uses to start a hint.
            if (firstLoad && firstGameHint) {
                gameBoard!!.startHint()
            } else {
                firstGameHint = false
            }
            findViewById<TextView>(R.id.tvMoves_counter).text = gameBoard!!.getMoveCount().toString()
            // The arrows are hidden when no neighbour id exists.
            if (gameBoard!!.getPreviousPuzzleId() == null) {
                findViewById<ImageView>(R.id.ivLeft_Arrow).visibility = View.INVISIBLE
            } else {
                findViewById<ImageView>(R.id.ivLeft_Arrow).visibility = View.VISIBLE
            }

            if (gameBoard!!.getNextPuzzleId() == null) {
                findViewById<ImageView>(R.id.ivRight_Arrow).visibility = View.INVISIBLE
            } else {
                findViewById<ImageView>(R.id.ivRight_Arrow).visibility = View.VISIBLE
            }

            // Challenge shows bestMoveRecord over the puzzle's moveCount, for example 12/10. Relax
            // hides the record.
            if (gameBoard!!.getCategory() == PuzzleCategory.CHALLANGE_MODE) {
                val userPuzzleData: UserPuzzleData = PuzzleDao.getUserPuzzleData(puzzle.id!!)
                findViewById<TextView>(R.id.tvBest_Moves).text =
                    "${userPuzzleData.bestMoveRecord}/${puzzle.moveCount}"
                updateCounters()
            } else if (gameBoard!!.getCategory() == PuzzleCategory.RELAX_MODE) {
                findViewById<TextView>(R.id.tvRecord).visibility = View.GONE
                findViewById<TextView>(R.id.tvBest_Moves).visibility = View.GONE
                updateCounters()
            } else {
                // Every other category gets the timer layout: hint, record and move views are
                // hidden, the title shows the timer text, and the countdown starts from timeLeft.
                updateCounters()
                findViewById<ImageView>(R.id.ivHint).visibility =
                    View.GONE
                findViewById<TextView>(R.id.tvHint).visibility = View.GONE
                findViewById<ImageView>(R.id.ivHint_diamond).visibility = View.GONE
                findViewById<TextView>(R.id.tvHint_count).visibility = View.GONE

                findViewById<TextView>(R.id.tvRecord).visibility = View.GONE
                findViewById<TextView>(R.id.tvBest_Moves).visibility = View.GONE
                findViewById<TextView>(R.id.tvMoves_counter).visibility = View.GONE
                findViewById<TextView>(R.id.tvMovesTitle).setText(R.string.txt_timer)
                findViewById<TextView>(R.id.tvTimer).visibility = View.VISIBLE
                startCountdown(timeLeft)
            }
            // Logged once per load, including every reload through step 4.
            GoogleAnalytics.logItemEvent(
                "PuzzleStarted",
                gameBoard!!.getCategory().description(),
                gameBoard!!.getDisplayLevel().description(),
                gameBoard!!.getPuzzleNumber().toString()
            )
        } else {
            findViewById<FrameLayout>(R.id.boardView).postDelayed({
                onGameStarted()
            }, 50)
        }
    }

    /**
     * Step codes are 1 finish, 2 interstitial then finish, 3 interstitial then reload, 4 reload
     * the puzzle in puzzleId, and 5 back press during play. Steps 2 and 3 fall back to steps 1 and
     * 4 when no interstitial is loaded, and the stepAfterInterstitial they set matches that fallback step.
     * Any other value does nothing.
     */
    override fun continueAfterAd(step: Int) {
        try {
            when (step) {
                1 -> {
                    // Leaving clears the keep-screen-on state before finish.
                    clearKeepScreenOn()
                    finish()
                }
                2 -> {
                    if (interstitialAd != null) {
                        stepAfterInterstitial = 1
                        interstitialAd!!.show(this)
                    } else {
                        continueAfterAd(1)
                    }
                }
                3 -> {
                    if (interstitialAd != null) {
                        stepAfterInterstitial = 4
                        interstitialAd!!.show(this)
                    } else {
                        continueAfterAd(4)
                    }
                }
                4 -> {
                    // Clearing firstLoad makes onGameStarted reuse the existing board through
                    // loadPuzzle. It also skips the paused-game restore and the free first-game
                    // hint, so every puzzle after the first is loaded fresh.
                    firstLoad = false
                    onGameStarted()
                }
                5 -> {
                    // Back press during play: a finished puzzle leaves through an interstitial, an
                    // unfinished one opens the leave popup.
                    if (gameBoard!!.getResult().isGameFinished()) {
                        continueAfterAd(2)
                    } else {
                        showLeaveInMiddlePopup()
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(PuzzleGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * A found hint is free the first time, and the preference is set so later screens do not offer
     * it again. Every later hint charges one point. With no hint found, the hint icon is shown
     * again.
     */
    override fun onHintSolved(hintFound: Boolean) {
        if (hintFound) {
            if (firstGameHint) {
                firstGameHint = false
                PrefDao.putBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
            } else {
                UserHelper.useHintPoint(this)
            }
            gameBoard!!.showHintMarkers()
            updateCounters()
        } else {
            findViewById<ImageView>(R.id.ivHint).visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing before the board exists. A finished puzzle is saved and left, through an
     * interstitial only if a popup is open. For an unfinished one, an open popup is closed and the
     * countdown resumes; otherwise step 5 asks before leaving.
     */
    override fun onBackPressed() {
        if (gameBoard == null) {
            return
        }
        if (gameBoard!!.getResult().isGameFinished()) {
            gameBoard!!.saveGame(this, false, computeRemainingTime())

            if (findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE) {
                continueAfterAd(2)
            } else {
                continueAfterAd(1)
            }
        } else {
            if (findViewById<FrameLayout>(R.id.popupView).visibility == View.VISIBLE) {
                hidePopup(true)
                resumeTimer()
            } else {
                continueAfterAd(5)
            }
        }
    }

    /**
     * Wires the arrow, undo, restart and hint buttons, may start a reward ad load ahead of need,
     * and reads the puzzle id and the free-hint flag. The board itself is built later in
     * onGameStarted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GoogleAnalytics.logSelectItem("GamePlayScreen")
        findViewById<ImageView>(R.id.ivRight_Arrow).setOnClickListener {
            ButtonAnimator.animateButton(
                findViewById<ImageView>(R.id.ivRight_Arrow),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        GoogleAnalytics.logItemEvent(
                            "RightArrowClicked",
                            gameBoard!!.getCategory().description(),
                            gameBoard!!.getDisplayLevel().description(),
                            gameBoard!!.getPuzzleNumber().toString()
                        )
                        if (!GoogleAnalytics.getFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT"
                            )
                        ) {
                            GoogleAnalytics.logItemEvent(
                                "FirstPuzzleResult",
                                "GamePlayScreen",
                                gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                                "RightArrow"
                            )
                            GoogleAnalytics.setFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT",
                                true
                            )
                        }
                        // The countdown is stopped before moving on. The reload then starts a new
                        // one from the level time.
                        cancelTimer()
                        // Falls back to the current id when there is no next id, so step 4 reloads
                        // the current puzzle.
                        puzzleId = gameBoard!!.getNextPuzzleId() ?: puzzleId
                        continueAfterAd(4)
                    }
                })
        }

        findViewById<ImageView>(R.id.ivLeft_Arrow).setOnClickListener {
            ButtonAnimator.animateButton(
                findViewById<ImageView>(R.id.ivLeft_Arrow),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        GoogleAnalytics.logItemEvent(
                            "LeftArrowClicked",
                            gameBoard!!.getCategory().description(),
                            gameBoard!!.getDisplayLevel().description(),
                            gameBoard!!.getPuzzleNumber().toString()
                        )
                        if (!GoogleAnalytics.getFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT"
                            )
                        ) {
                            GoogleAnalytics.logItemEvent(
                                "FirstPuzzleResult",
                                "GamePlayScreen",
                                gameBoard!!.getCategory().description() + "_" + gameBoard!!.getDisplayLevel().description() + "_" + gameBoard!!.getPuzzleNumber().toString(),
                                "LeftArrow"
                            )
                            GoogleAnalytics.setFlag(
                                this@PuzzleGamePlayActivity,
                                "FIRSTTIME_SINGLEPLAYER_RESULT",
                                true
                            )
                        }
                        cancelTimer()
                        // Same fallback for the previous id: with no previous puzzle the current
                        // one reloads.
                        puzzleId = gameBoard!!.getPreviousPuzzleId() ?: puzzleId
                        continueAfterAd(4)
                    }
                })
        }

        findViewById<ImageView>(R.id.ivUndo_move).setOnClickListener {
            GoogleAnalytics.logItemEvent(
                "UndoIconClick",
                "GamePlayScreen",
                "UndoIconClick",
                "UndoIconClick"
            )
            ButtonAnimator.animateButton(
                findViewById<ImageView>(R.id.ivUndo_move),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        // Without remove-ads and with no undo points, the tap opens the video
                        // offer instead of undoing.
                        if (!UserDao.hasRemoveAds() && UserHelper.getUndoCount(this@PuzzleGamePlayActivity) <= 0) {
                            rewardType = 2
                            showRewardsPopup()
                        } else {
                            // On the last point a reward ad is loaded ahead of need, so one may be
                            // ready when the points run out.
                            if (UserHelper.getUndoCount(this@PuzzleGamePlayActivity) == 1) {
                                loadRewardAd(0)
                            }
                            undoMove()
                        }
                    }
                })
        }
        findViewById<ImageView>(R.id.ivRestart).setOnClickListener {
            ButtonAnimator.animateButton(
                findViewById<ImageView>(R.id.ivRestart),
                this,
                object : Callback {
                    override fun call(vararg args: Any?) {
                        showRestartPopup()
                    }
                })
        }

        findViewById<ImageView>(R.id.ivHint)
            .setOnClickListener {
                ButtonAnimator.animateButton(
                    findViewById<ImageView>(R.id.ivHint),
                    this,
                    object : Callback {
                        override fun call(vararg args: Any?) {
                            GoogleAnalytics.logItemEvent(
                                "HintIconClick",
                                "GamePlayScreen",
                                "HintIconClick",
                                "HintIconClick"
                            )
                            // Out of hints: a hint that is not running opens the reward popup. A
                            // running one is stopped through stopHint(), the same call toggleHint uses
                            // to stop it.
                            if (!UserDao.hasRemoveAds() && UserHelper.getAvailableHints(this@PuzzleGamePlayActivity) <= 0) {
                                // rewardType 1 means a video bought here adds hint points.
                                rewardType = 1
                                if (!gameBoard!!.isReplaying()) {
                                    showRewardsPopup()
                                } else {
                                    if (gameBoard!!.isReplaying()) {
                                        Toast.makeText(
                                            this@PuzzleGamePlayActivity,
                                            resources.getString(R.string.txt_HintOff),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        findViewById<ImageView>(R.id.ivHint).setImageDrawable(
                                            resources.getDrawable(R.drawable.ic_hint_new)
                                        )
                                    }
                                }
                                gameBoard!!.stopHint()
                            } else {
                                // As with undo, the last hint point starts a reward ad load ahead
                                // of need.
                                if (UserHelper.getAvailableHints(this@PuzzleGamePlayActivity) == 1) {
                                    loadRewardAd(0)
                                }
                                toggleHint()
                            }
                        }
                    })
            }
        // An ad is loaded at start when either count is 0 or the mode is timer mode, since those
        // screens can offer a video straight away.
        if (UserHelper.getAvailableHints(this) == 0 || UserHelper.getUndoCount(this) == 0
            || PuzzleCategory.selectedCategory() == PuzzleCategory.TIMER_MODE
        ) {
            loadRewardAd(0)
        }
        // May be null. onGameStarted then tries a paused game or the free-hint puzzle, and
        // finishes if none gives an id.
        puzzleId = intent.getStringExtra(PUZZLE_ID_EXTRA)
        // The free hint is offered until onHintSolved records it as shown.
        firstGameHint =
            !PrefDao.getBoolean(this, "PREF_IS_FIRST_GAME_HINT_SHOWN")
    }

    /**
     * The countdown stops while the screen is away, so no beep or time-up popup comes meanwhile.
     */
    override fun onPause() {
        countDownTimer?.cancel()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (countdownRunning) {
            resumeTimer()
        }
        // A failed load is retried on each resume, which also sets rewardLoadState back to -1
        // while the request is out.
        if (rewardLoadState != -1) {
            loadRewardAd(0)
        }
    }
}
