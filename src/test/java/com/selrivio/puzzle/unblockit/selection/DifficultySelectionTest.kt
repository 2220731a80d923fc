/*
 * Robolectric tests of DifficultySelectionActivity, opened with a plain intent on a fixed
 * 360x640dp screen so card positions are the same every run. Each test resets state and imports
 * the bundled puzzles, then records results through SelectionSupport. The tests cover mode
 * selection and its scrolling, win counts and progress bars per level and mode, level selection
 * and the remote level lock, and the Start button's path to PuzzleListActivity. Selections are
 * checked again on a new activity to show they are stored, not only drawn.
 */
package com.selrivio.puzzle.unblockit.selection

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.DisplayLevel.*
import com.selrivio.puzzle.unblockit.model.GameMode
import com.selrivio.puzzle.unblockit.model.PuzzleCategory.TIMER_MODE as TIMER
import com.selrivio.puzzle.unblockit.model.PuzzleCategory.RELAX_MODE as RELAX
import com.selrivio.puzzle.unblockit.model.PuzzleCategory.CHALLANGE_MODE as CHALLENGE
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.levelCard
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.puzzles
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.record
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.tapAndFollow
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.text
import com.selrivio.puzzle.unblockit.view.activity.DifficultySelectionActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleListActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import remoteconfig.RemoteConfigHelper

/** Home's Play tab opens DifficultySelectionActivity with a plain intent, as open() does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DifficultySelectionTest {

    /**
     * Holds the remote values file for the lock test; JUnit deletes it after each test.
     */
    @get:Rule
    val dir = TemporaryFolder()

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.importBundledPuzzles()
    }

    private fun open() = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()

    /**
     * One flag per mode card, true where its checkmark is VISIBLE.
     */
    private fun selected(a: DifficultySelectionActivity) =
        listOf(R.id.ivGameModeSelected1, R.id.ivGameModeSelected2, R.id.ivGameModeSelected3)
            .map { a.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * True only when the card lies wholly inside the visible part of the scroll view.
     */
    private fun inView(a: DifficultySelectionActivity, scroll: Int, card: View): Boolean {
        val sv = a.findViewById<HorizontalScrollView>(scroll)
        return card.left >= sv.scrollX && card.right <= sv.scrollX + sv.width
    }

    @Test
    fun modeCardSelectsKeepsScrollsIntoViewAndRebuildsLevels() {
        // One timer-mode win, so the timer progress reads 1/total after the switch.
        record(puzzles(BEGINNER, TIMER)[0], 5)
        val a = open()
        assertEquals(listOf(true, false, false), selected(a))
        val total = puzzles(BEGINNER, TIMER).size
        a.findViewById<View>(R.id.cl_timerMode_selection).performClick()
        // The scroll to the tapped card is animated, so the test waits for it instead of checking
        // at once.
        TestSupport.settleUntil { inView(a, R.id.sv_difficulty_mode, a.findViewById(R.id.cl_timerMode_selection)) }
        assertEquals(TIMER.categoryName(), a.findViewById<TextView>(R.id.tv_difficulty_mode).text)
        assertEquals(listOf(false, false, true), selected(a))
        // the timer mode's id is kept apart from the game modes, which have none for it
        assertEquals(GameMode.CHALLENGE_MODE, GameMode.selectedMode())
        assertEquals("1/$total", text(levelCard(a, BEGINNER), R.id.tv_puzzle_progress))
        a.findViewById<View>(R.id.cl_relexMode_selection).performClick()
        // a later start shows the mode chosen last
        assertEquals(listOf(false, true, false), selected(open()))
    }

    @Test
    fun levelCardsCountWinsPerLevelAndMode() {
        val beginner = puzzles(BEGINNER, CHALLENGE)
        // Two wins on one puzzle count once, and a lost-only record does not count, so beginner
        // challenge shows 2.
        record(beginner[0], 3)
        record(beginner[1], 9, wins = 2)
        record(beginner[2], 0, wins = 0) // lost only: not won
        record(puzzles(EXPERT, CHALLENGE)[0], 20)
        record(puzzles(MEDIUM, RELAX)[0], 20)
        val a = open()
        val won = mapOf(CHALLENGE to mapOf(BEGINNER to 2, EXPERT to 1), RELAX to mapOf(MEDIUM to 1))
        for ((mode, wins) in won) {
            // Challenge is the mode on at the start, so only relax needs a tap.
            if (mode == RELAX) a.findViewById<View>(R.id.cl_relexMode_selection).performClick()
            for (level in DisplayLevel.displayLevels()) {
                val card = levelCard(a, level)
                val total = puzzles(level, mode).size
                val n = wins[level] ?: 0
                assertEquals(level.levelName(), text(card, R.id.tvDifficulty))
                assertEquals("$n/$total", text(card, R.id.tv_puzzle_progress))
                val bar = card.findViewById<View>(R.id.puzzle_progress).layoutParams as ConstraintLayout.LayoutParams
                // The bar's width is the won share; for example, 2 wins of 40 puzzles gives 0.05.
                assertEquals(n.toFloat() / total, bar.matchConstraintPercentWidth, 0.001f)
            }
        }
    }

    @Test
    fun tappingUnlockedLevelSelectsAndKeepsIt() {
        val a = open()
        levelCard(a, HARD).performClick()
        // The header reads the level name followed by the word for level.
        assertEquals(HARD.levelName() + " " + a.getString(R.string.level), a.findViewById<TextView>(R.id.tv_difficulty_level).text)
        val checked = { b: DifficultySelectionActivity, l: DisplayLevel -> levelCard(b, l).findViewById<View>(R.id.ivDifficultySelected).visibility == View.VISIBLE }
        assertEquals(listOf(false, true), listOf(checked(a, BEGINNER), checked(a, HARD)))
        // The tapped card is scrolled into view, with animation.
        TestSupport.settleUntil { inView(a, R.id.sv_difficulty, levelCard(a, HARD)) }
        val again = open()
        assertEquals(listOf(false, true), listOf(checked(again, BEGINNER), checked(again, HARD)))
        // with the remote lock on, a level not unlocked ignores the tap
        System.setProperty("firebase.remoteconfig.file", dir.newFile().apply { writeText("{\"key_lock_levels\":true}") }.path)
        try {
            RemoteConfigHelper.fetchConfig()
            // EASY has no unlock here, so the tap changes neither the mark nor the stored level.
            levelCard(again, EASY).performClick()
            assertEquals(true, checked(again, HARD))
            assertEquals(HARD, DisplayLevel.selectedLevel())
        } finally {
            System.clearProperty("firebase.remoteconfig.file")
            RemoteConfigHelper.fetchConfig()
        }
    }

    @Test
    fun startOpensPuzzleListOfSelectedLevelAndModeAndBackReturns() {
        val a = open()
        a.findViewById<View>(R.id.cl_relexMode_selection).performClick()
        levelCard(a, MEDIUM).performClick()
        // The Start button leads to the puzzle list after its bounce, and tapAndFollow waits for
        // that.
        val intent = tapAndFollow(a.findViewById(R.id.tvStartGameCTA))
        assertEquals(PuzzleListActivity::class.java.name, intent.component!!.className)
        val list = Robolectric.buildActivity(PuzzleListActivity::class.java, intent).setup().get()
        assertEquals(RELAX.categoryName(), list.findViewById<TextView>(R.id.tv_category_name).text)
        assertEquals(MEDIUM.levelName(), list.findViewById<TextView>(R.id.tv_level_name).text)
        val rv = list.findViewById<RecyclerView>(R.id.rvPuzzles)
        // The list is a three-column grid with one item per puzzle of the level and mode.
        assertEquals(3, (rv.layoutManager as GridLayoutManager).spanCount)
        assertEquals(puzzles(MEDIUM, RELAX).size, rv.adapter!!.itemCount)
        // The header button finishes the list, possibly after a delay, so the test waits for it.
        list.findViewById<View>(R.id.iv_header_btn).performClick()
        TestSupport.settleUntil { list.isFinishing }
    }
}
