/*
 * Checks the timer-mode countdown on a live game screen. On every reading, the header timer must
 * match the prisoner block's timer. PrefDao's paused game keeps the time left in milliseconds for
 * a resume. The tests move the clock with idle on the main looper and leave through the back popup
 * or lifecycle calls. They check that the time pauses, goes on, runs out into the time-up popup,
 * or stops on a win.
 */
package com.selrivio.puzzle.unblockit.game

import android.view.View
import android.widget.TextView
import app.data.PrefDao
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Timer mode on six_0011, timer beginner 1 (21 s). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TimerModeTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.importBundledPuzzles()
        select(PuzzleCategory.TIMER_MODE)
    }

    /** Seconds left as the header shows them, checked against the prisoner block's own timer. */
    private fun secondsLeft(game: Game): Int {
        val shown = text(game, R.id.tvTimer)
        assertEquals(shown, game.board.getPrisonerView()!!.findViewById<TextView>(R.id.tvBoardTimer).text.toString())
        // Reads M:SS as seconds, so 0:19 gives 19 and 1:05 gives 65.
        return shown.substringBefore(':').toInt() * 60 + shown.substringAfter(':').toInt()
    }

    @Test
    fun countdownShowsOnScreenAndPrisonerPausesOnLeaveResumesAndTimesUp() {
        val game = open("six_0011")
        // saved on load with the level's whole time, for a resume before any leave
        assertEquals(21000, PrefDao.getPausedGame(RuntimeEnvironment.getApplication())!!.pausedGameTime)
        assertFalse(shown(game, R.id.ivHint) || shown(game, R.id.tvMoves_counter))
        val first = secondsLeft(game)
        // The first reading is allowed to be one or two seconds under the level's 21.
        assertTrue(first in 19..20)
        idle(5000)
        assertEquals(first - 5, secondsLeft(game))
        drag(game, 20, -1f, 0f)
        val left = grid(game)
        val remaining = secondsLeft(game)
        game.onBackPressed()
        idle(3000)
        // The leave popup pauses the countdown, so three seconds later it still shows the same
        // value.
        assertEquals(remaining, secondsLeft(game))
        tap(game, R.id.tvQuitCTA)
        assertTrue(game.isFinishing)
        // The stored milliseconds, cut to whole seconds, lie within one second of the last
        // reading.
        assertTrue(PrefDao.getPausedGame(RuntimeEnvironment.getApplication())!!.pausedGameTime / 1000 in remaining - 1..remaining)

        // Resume must open the saved timer game, whatever mode is selected now.
        PuzzleCategory.setSelectedCategory(PuzzleCategory.RELAX_MODE) // another mode picked meanwhile
        val resumed = open(resume = true)
        assertEquals(left, grid(resumed))
        assertTrue(secondsLeft(resumed) in remaining - 2..remaining)
        // Running out the rest of the time brings up the time-up popup with the timer at zero, and
        // give up finishes the screen.
        idle(remaining * 1000L)
        assertTrue(shown(resumed, R.id.clGamePlayTimeUpPopup))
        assertEquals(0, secondsLeft(resumed))
        tap(resumed, R.id.tvGiveUpCTA)
        assertTrue(resumed.isFinishing)
    }

    @Test
    fun countdownStopsWhileTheScreenIsAwayGoesOnAfterAndGivesNoTimeBackOnceUp() {
        val screen = launch("six_0011")
        val game = screen.get()
        val left = secondsLeft(game)
        // While the screen is stopped, thirty idle seconds neither bring up the popup nor lower
        // the count.
        screen.pause().stop()
        idle(30000)
        assertNull(game.findViewById<View>(R.id.clGamePlayTimeUpPopup))
        screen.restart().resume()
        assertEquals(left, secondsLeft(game))
        idle(3000)
        assertEquals(left - 3, secondsLeft(game))
        // once the time is up, back gives none of it back
        idle(left * 1000L)
        game.onBackPressed()
        idle(500)
        assertNotNull(game.findViewById<View>(R.id.clGamePlayTimeUpPopup))
    }

    @Test
    fun winStopsCountdownAndShowsThreeStarResultThatCloses() {
        val game = open("six_0011")
        drag(game, 20, -1f, 0f)
        drag(game, 3, 0f, 3f)
        drag(game, 12, 4f, 0f)
        idle(3000)
        assertEquals(3, stars(game))
        val stopped = text(game, R.id.tvTimer)
        // The win froze the timer: 25 more seconds, more than the level's 21, leave the text as it
        // was and bring no time-up popup.
        idle(25000)
        assertEquals(stopped, text(game, R.id.tvTimer))
        assertFalse(shown(game, R.id.clGamePlayTimeUpPopup))
        tap(game, R.id.ivResultClose)
        assertTrue(game.isFinishing)
        // After the result closes, the saved game already names another puzzle for a later resume.
        assertEquals("six_0026", PrefDao.getPausedGame(RuntimeEnvironment.getApplication())!!.puzzleId)
    }
}
