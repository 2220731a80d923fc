/*
 * Robolectric tests of the time rules the home jobs use: calendar-day differences from DateUtils,
 * the daily undo refill in UserHelper, the play-day streak counted when the application starts,
 * the timing and order of the start-up popups, and how the rate keys change the rate popup. Each
 * test starts from TestSupport.reset() and clears the remote values afterwards. Popups are judged
 * through shown(), which closes the popup it finds with back, so each resume or start is judged on
 * its own. The tests move stored timestamps with put() and at() rather than moving the clock.
 */
package com.selrivio.puzzle.unblockit.home

import android.app.Activity
import app.data.PrefDao
import app.media.DateUtils
import app.user.UserHelper
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.util.Calendar

/** The rules the home jobs rest on: calendar days, the start-up popups' timing, the rate keys. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    /**
     * The order matters: shown() reports the first of these that is up.
     */
    private val popups = listOf(R.id.clRemoveAdsRoot, R.id.cvRatePopup, R.id.clMoreGamesRoot)

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Clears the values file so the next test fetches without it.
     */
    @After
    fun tearDown() = remote(null)

    /** Returns Home to the front and tells which start-up popup it shows, closing it. */
    private fun resume(home: ActivityController<HomeActivity>): Int? {
        // Pausing and resuming reruns Home's resume path, as when the player comes back to it.
        home.pause().resume()
        return shown(home.get())
    }

    /**
     * Idles first so popups posted with a delay are up. Back then closes the popup found, so the
     * next check begins with none showing.
     */
    private fun shown(activity: Activity): Int? {
        idle()
        val popup = popups.firstOrNull { shows(activity, it) }
        if (popup != null) {
            activity.onBackPressed()
            idle()
        }
        return popup
    }

    @Test
    fun dailyRefillAndPlayStreakCountCalendarDays() {
        // clear() zeroes every field, so seconds and milliseconds are 0 and only the date and time
        // given count.
        fun day(date: Int, hour: Int, minute: Int) =
            Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, date, hour, minute) }
        // Two minutes apart across midnight is one day. Both times on the same date are zero days
        // apart, and the reversed pair gives -1, so the result is signed.
        assertEquals(1L, DateUtils.daysBetween(day(9, 23, 59), day(10, 0, 1)))
        assertEquals(0L, DateUtils.daysBetween(day(10, 0, 1), day(10, 23, 59)))
        assertEquals(-1L, DateUtils.daysBetween(day(10, 0, 1), day(9, 23, 59)))

        // A daily refill of 3 with a cap of 6.
        remote("""{"daily_undo_reward_points":3,"max_undo_reward_points":6}""")
        fun refill(points: Int, last: Long): Int {
            PrefDao.putInt(app, "PREF_UNDO_POINTS", points)
            put("PREF_REWARD_POINTS_ADD_TIME", last)
            UserHelper.refillRewardPoints(app)
            return UserHelper.getUndoCount(app)
        }
        // A new calendar day refills, however near; the same day does not, nor does a full stock.
        assertEquals(4, refill(1, at(1, 23, 59)))
        // Today at 00:00 is the same calendar day, so 1 stays 1. The line above added 3 to 1
        // across midnight, and the line below leaves a full stock of 6 after three days.
        assertEquals(1, refill(1, at(0, 0)))
        assertEquals(6, refill(6, at(3, 12)))
        // The last call set the time three days back, so even the call with a full stock writes a
        // new add time from today.
        assertTrue(PrefDao.getLong(app, "PREF_REWARD_POINTS_ADD_TIME") >= at(0, 0))

        // The app counts play days in a row as it starts.
        fun start(days: Int, last: Long): Int {
            PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", days)
            put("PREF_USER_LAST_PLAY_DATE", last)
            // Reruns the application's start logic, which is where the streak is counted.
            app.onCreate()
            return PrefDao.getIntOrDefault(app, "PREF_USER_PLAY_DAYS_COUNT", 0)
        }
        // Before any call the count is already 1, from the start Robolectric made for this test.
        assertEquals(1, PrefDao.getIntOrDefault(app, "PREF_USER_PLAY_DAYS_COUNT", 0))
        // Last play today keeps 3, yesterday at 23:59 makes 4, and three days ago starts over at
        // 1.
        assertEquals(3, start(3, at(0, 0)))
        assertEquals(4, start(3, at(1, 23, 59)))
        assertEquals(1, start(3, at(3, 12)))
    }

    @Test
    fun startupPopupsComeInOrderWithTheirTiming() {
        // One more-games entry, plus a minimum-version map that makes this build unsupported, as
        // the update popup at the end of the test shows.
        remote(
            """{"more_games":{"1":{"id":1,"packageName":"com.example.other","title":"Other","url":"icon"}},""" +
                """"more_games_order":[1],"min_supported_app_version_map":{"2":36}}"""
        )
        // A new user sees none at the first start, which is recorded.
        val home = openHome()
        val activity = home.get()
        assertNull(shown(activity))
        // The first start stores this time; later steps move it back to pass each delay.
        val firstOpen = PrefDao.getLong(app, "PREF_FIRST_APP_OPEN_TIME")

        // On a second play day: within 15 minutes of the first start no remove-ads, but rate.
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        assertEquals(R.id.cvRatePopup, resume(home))
        // Then remove-ads comes first; its buy button starts the purchase.
        put("PREF_FIRST_APP_OPEN_TIME", firstOpen - 16 * 60000)
        // Sixteen minutes back passes the 15-minute mark. shows() is used here instead of shown()
        // because the popup must stay open for the buy tap.
        home.pause().resume()
        idle()
        assertTrue(shows(activity, R.id.clRemoveAdsRoot))
        tap(activity, R.id.tvRemoveAdsBuyCTA)
        assertTrue(shows(activity, R.id.cvPurchase))
        // Closes the purchase popup.
        activity.onBackPressed()
        // Each waits more than two calendar days before it shows again.
        put("PREF_REMOVE_ADS_POPUP_SHOW_TIME", at(2, 23, 59))
        put("PREF_RATE_POPUP_SHOW_TIME", at(2, 23, 59))
        assertNull(resume(home))
        // Three days back makes rate due. Two lines later, rate was just shown, so only remove-ads
        // comes.
        put("PREF_RATE_POPUP_SHOW_TIME", at(3, 0))
        assertEquals(R.id.cvRatePopup, resume(home))
        put("PREF_REMOVE_ADS_POPUP_SHOW_TIME", at(3, 0))
        assertEquals(R.id.clRemoveAdsRoot, resume(home))

        // More games: only at a start, 4.8 minutes after the first and 6 after its last showing.
        put("PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis() - 4 * 60000)
        assertNull(shown(openHome().get()))
        put("PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis() - 5 * 60000)
        // Five minutes is past the delay, but a resume is not a start, so nothing shows; the fresh
        // start on the next line gets the popup.
        assertNull(resume(home))
        assertEquals(R.id.clMoreGamesRoot, shown(openHome().get()))
        // Last shown 5 minutes ago is under the 6-minute gap; 7 minutes on the next pair is over
        // it.
        put("MORE_GAMES_POPUP_SHOWN_TIME", System.currentTimeMillis() - 5 * 60000)
        assertNull(shown(openHome().get()))
        put("MORE_GAMES_POPUP_SHOWN_TIME", System.currentTimeMillis() - 7 * 60000)
        val next = openHome().get()
        // The title comes from the remote entry.
        assertEquals("Other", text(next, R.id.tvMoreGamesTitle))
        tap(next, R.id.tvMoreGamesCTA)
        // The CTA opens the store page of the entry's package and closes the popup.
        assertEquals("market://details?id=com.example.other", started()!!.dataString)
        assertFalse(shows(next, R.id.clMoreGamesRoot))

        // An unsupported version puts the update popup before the Play tab's game.
        tap(activity, R.id.tvTab1)
        assertTrue(shows(activity, R.id.clAppUpdateRoot))
        assertNull(started())
        tap(activity, R.id.tvAppUpdateLater)
        assertFalse(shows(activity, R.id.clAppUpdateRoot))
    }

    @Test
    fun rateKeysLengthenTheWaitAndAlreadyRatedEndsIt() {
        // On a second play day, a week after the popup and a feedback: more than 7 days are due.
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        PrefDao.putBoolean(app, "PREF_FEEDBACK_GIVEN", true)
        // Seven calendar days is not more than 7, so the popup stays away.
        put("PREF_RATE_POPUP_SHOW_TIME", at(7, 0))
        val home = openHome()
        val activity = home.get()
        assertNull(shown(activity))
        // After a rating the popup offers "already rated", which ends it for good.
        PrefDao.putBoolean(app, "PREF_RATE_GIVEN", true)
        // Eight days back is due. With a rating given, the feedback button reads the already-rated
        // text.
        put("PREF_RATE_POPUP_SHOW_TIME", at(8, 23, 59))
        home.pause().resume()
        idle()
        assertEquals(activity.getString(R.string.rate_btn_no_already), text(activity, R.id.tvFeedbackUsCTA))
        tap(activity, R.id.tvFeedbackUsCTA)
        assertTrue(PrefDao.getBoolean(app, "PREF_ALREADY_RATED"))
        assertFalse(shows(activity, R.id.cvRatePopup))
        // Thirty days later it still does not come back.
        put("PREF_RATE_POPUP_SHOW_TIME", at(30, 0))
        assertNull(resume(home))
    }
}
