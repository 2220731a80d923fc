/*
 * Robolectric tests of the home screen's jobs, each run through HomeActivity opened as the splash
 * opens it: reward counters and rewarded ads, the Play and Resume tabs, settings with sound and
 * the privacy policy, the more-games, share and rate links with the feedback form, and the back
 * key. Every test starts from TestSupport.reset() and clears remote values after. Actions go
 * through tap() and its looper idle, and launched screens are checked through the intents
 * started() pops. Waits on work that finishes later, such as a sound playing or a Firestore write,
 * use TestSupport.settleUntil instead of fixed idles.
 */
package com.selrivio.puzzle.unblockit.home

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import app.data.PrefDao
import app.data.UserDao
import app.media.SoundManager
import app.user.UserHelper
import com.google.firebase.firestore.FirebaseFirestore
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.FeedbackData
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.SoundType
import com.selrivio.puzzle.unblockit.model.UserPurchase
import com.selrivio.puzzle.unblockit.view.activity.DifficultySelectionActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast

/** The jobs of the home screen, tried through HomeActivity as the splash opens it. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Before
    fun setUp() = TestSupport.reset()

    @After
    fun tearDown() = remote(null)

    @Test
    fun rewardedAdsGrantTheRemoteRewardsAndTheCountersShowThem() {
        // The rewards used below: a daily undo refill of 3, and 4 undo plus 2 hint for a home
        // video.
        remote("""{"daily_undo_reward_points":3,"home_video_undo_reward_points":4,"home_video_hint_reward_points":2}""")
        val home = openHome().get()
        // A new user's first day brings the daily undo refill.
        assertEquals("3", text(home, R.id.tvUndoHomePoints))
        assertEquals("0", text(home, R.id.tvHintHomePoints))

        // Opens the reward popup, whose texts come from the values above.
        tap(home, R.id.clDiamondAndCoins)
        assertEquals("+ 4 Undo\n+ 2 Hint", text(home, R.id.tvWatchAd))
        assertEquals("+ 3 Undo", text(home, R.id.tvDailyRewards))
        // The countdown runs to the next refill, at the start of tomorrow.
        val left = text(home, R.id.tvDailyRewardsCTA).split(":").map { it.toLong() }.let { (h, m, s) -> (h * 60 + m) * 60 + s }
        // at(-1, 0) is tomorrow at 00:00. The 3-second tolerance covers the time spent since the
        // text was drawn and the milliseconds at() keeps.
        assertEquals((at(-1, 0) - System.currentTimeMillis()) / 1000.0, left.toDouble(), 3.0)

        // 3 + 4 = 7 undo and 0 + 2 = 2 hints; the second ad path below adds the same again, to 11
        // and 4.
        tap(home, R.id.tvWatchAdCTA)
        assertEquals("7", text(home, R.id.tvUndoHomePoints))
        assertEquals("2", text(home, R.id.tvHintHomePoints))

        tap(home, R.id.clWatchAd)
        assertEquals("11", text(home, R.id.tvUndoHomePoints))
        assertEquals("4", text(home, R.id.tvHintHomePoints))

        // Purchased units count with the free hints.
        UserDao.insertPurchase(null, UserPurchase("remove_ads", "order1", null, "token", 1L, 1, true, false, 10L))
        // A new Home reads the counts again: 4 free hints plus 10 from the purchase gives 14.
        assertEquals("14", text(openHome().get(), R.id.tvHintHomePoints))
    }

    @Test
    fun playOpensTheFirstRelaxGameWithAFreeHintThenModesAndResumeReopensTheGame() {
        TestSupport.importBundledPuzzles()
        // One hint in stock, so a charge for the first game's hint would show in the count.
        UserHelper.addHintPoints(app, 1)
        val controller = openHome()
        val home = controller.get()
        // The Resume tab stays hidden until a game has been played.
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvTab2).visibility)

        tap(home, R.id.tvTab1)
        val first = started()!!
        assertEquals(PuzzleGamePlayActivity::class.java.name, first.component!!.className)
        assertEquals(PuzzleCategory.RELAX_MODE, PuzzleCategory.selectedCategory())
        assertEquals(DisplayLevel.BEGINNER, DisplayLevel.selectedLevel())
        // Home is paused and stopped, as when the game covers it, before the game is built from
        // the started intent.
        controller.pause().stop()
        val game = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, first).setup()
        // Waits for the game to mark its first-game hint as shown. The hint count still at 1
        // afterwards shows that this hint cost nothing.
        TestSupport.settleUntil { PrefDao.getBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN") }
        assertEquals("1", text(game.get(), R.id.tvpuzzle_counter))
        assertEquals(1, UserHelper.getHintPoints(app))
        game.pause().stop().destroy()

        // Coming back shows the Resume tab, which reopens the game through the resume extra; Play
        // then leads to difficulty selection instead of a direct game.
        controller.restart().resume()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvTab2).visibility)
        tap(home, R.id.tvTab2)
        assertTrue(started()!!.getBooleanExtra(PuzzleGamePlayActivity.RESUME_GAME_EXTRA, false))
        tap(home, R.id.tvTab1)
        assertEquals(DifficultySelectionActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun settingsTurnSoundOffAndOnKeepItAndOpenThePrivacyPolicy() {
        // Playbacks that reached SoundManager's pool (its sounds have no ids under Robolectric).
        val pool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundManager)
        val played = ShadowSoundPool::class.java.getDeclaredField("playedSounds").apply { isAccessible = true }
        fun plays() = (played.get(shadowOf(pool as android.media.SoundPool)) as List<*>).size
        val home = openHome().get()
        tap(home, R.id.tvTab3)
        assertTrue(shows(home, R.id.clSettingsPopupRoot))
        tap(home, R.id.ivSound)
        // Taken after sound is turned off. The playSound call on the next line adds nothing, as
        // the exact before + 1 at the end shows.
        val before = plays()
        SoundManager.playSound(app, SoundType.MOVE)

        tap(home, R.id.tvPrivacyPolicy)
        // The policy link opens as a VIEW intent with the policy address as its data.
        assertEquals("http://www.puzzlegames.example/policy.html", started()!!.dataString)
        tap(home, R.id.btnSettingClose)
        assertFalse(shows(home, R.id.clSettingsPopupRoot))

        // The next start shows sound off; turning it on plays the tick.
        val again = openHome().get()
        tap(again, R.id.tvTab3)
        val icon = again.findViewById<ImageView>(R.id.ivSound)
        // The mute icon on a fresh Home shows the off setting was stored.
        assertEquals(R.drawable.music_mute, shadowOf(icon.drawable).createdFromResId)
        tap(again, R.id.ivSound)
        // The tick may reach the pool later. The extra idle and the exact count then rule out more
        // than one playback.
        TestSupport.settleUntil { plays() > before }
        idle()
        assertEquals(before + 1, plays())
    }

    @Test
    fun moreGamesShareAndTheRatePopupWithItsFeedbackForm() {
        val home = openHome().get()
        tap(home, R.id.tvTab4)
        // The more-games tab opens the developer's store page.
        assertTrue(started()!!.dataString!!.startsWith("https://play.google.com/store/apps/dev?id="))
        tap(home, R.id.ivShare)
        val share = started()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(home.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))

        tap(home, R.id.ivRateUs)
        assertTrue(home.findViewById<View>(R.id.cvRatePopup).isShown)
        // Rating opens the store page of this app, records the rating and closes the popup.
        tap(home, R.id.tvRateCTA)
        assertEquals("market://details?id=" + app.packageName, started()!!.dataString)
        assertTrue(PrefDao.getBoolean(app, "PREF_RATE_GIVEN"))
        assertFalse(shows(home, R.id.cvRatePopup))

        tap(home, R.id.ivRateUs)
        tap(home, R.id.tvFeedbackUsCTA)
        // The feedback CTA hides the rating section so the form is shown.
        assertFalse(home.findViewById<View>(R.id.clRate).isShown)
        home.findViewById<EditText>(R.id.etEmail).setText("player@example.com")
        home.findViewById<EditText>(R.id.etFeedback).setText("More levels")
        tap(home, R.id.tvFeedbackSubmit)
        assertTrue(PrefDao.getBoolean(app, "PREF_FEEDBACK_GIVEN"))
        assertFalse(shows(home, R.id.cvRatePopup))
        // Polls Firestore until a feedback document with the typed email and text appears.
        TestSupport.settleUntil {
            FirebaseFirestore.getInstance().collection("feedback").get().result.documents
                .map { it.toObject(FeedbackData::class.java)!! }
                .any { it.email == "player@example.com" && it.feedback == "More levels" }
        }

        // Both "later" and the close icon only dismiss the popup.
        for (dismiss in listOf(R.id.tvRateLater, R.id.ivRateClose)) {
            tap(home, R.id.ivRateUs)
            tap(home, dismiss)
            assertFalse(shows(home, R.id.cvRatePopup))
        }
    }

    @Test
    fun backClosesAPopupElseAsksForASecondPressToLeave() {
        val home = openHome().get()
        tap(home, R.id.clDiamondAndCoins)
        // The first back only closes the reward popup.
        home.onBackPressed()
        idle()
        assertFalse(shows(home, R.id.clRewardPopupRoot))
        assertFalse(home.isFinishing)
        // With no popup open, back shows the toast instead of leaving; the next back finishes.
        home.onBackPressed()
        assertEquals(home.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
