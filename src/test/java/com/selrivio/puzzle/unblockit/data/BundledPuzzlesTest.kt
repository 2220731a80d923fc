/*
 * Checks the import of the 23 bundled puzzle sets into the database. The test reads the same asset
 * files itself into entries and compares the stored puzzles with them. It covers counts per
 * category and display level, layouts shared through mId, a second import adding nothing back,
 * every stored solution replaying to a win on a BoardState, and the puzzle list showing the copied
 * images. Tests that need the image copy wait for the background ThreadPoolExecutor to go idle.
 */
package com.selrivio.puzzle.unblockit.data

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppDatabase
import app.data.PrefDao
import app.data.PuzzleDao
import app.media.ExecutorProvider
import com.google.gson.Gson
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.BlockType
import com.selrivio.puzzle.unblockit.model.DirectionType
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Level
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.view.activity.PuzzleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import puzzle.board.BoardState
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class BundledPuzzlesTest {

    /**
     * Gson fills these fields by name. cId goes to PuzzleCategory.valueOf and dLId to
     * Level.valueOf, cTime is compared with creationTime, and mId, when set, names another entry's
     * id.
     */
    private class Entry(val id: String, val cId: Int, val cTime: Long, val dLId: Int, val mId: String?)
    private class PuzzleSet(val puzzles: List<Entry>)

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter on each use. The cast gives access to activeCount, queue and
     * completedTaskCount, and it throws if the executor is of another kind.
     */
    private val pool get() = ExecutorProvider.backgroundExecutor() as ThreadPoolExecutor

    // The sets as the files hold them, each a JSON string literal holding {"puzzles":[…]}.
    private val entries by lazy {
        (1..23).flatMap { n ->
            app.assets.open("default_puzzles_set_$n.txt").reader().use {
                // The inner fromJson unwraps the string literal into JSON text, and the outer one
                // parses that text. flatMap keeps set order, so entries[0] is the first puzzle of
                // set 1.
                Gson().fromJson(Gson().fromJson(it, String::class.java), PuzzleSet::class.java).puzzles
            }
        }
    }

    // Puzzle counts per category and display level; an entry with mId takes its mother's level.
    private fun fileCounts(): Map<Pair<PuzzleCategory, DisplayLevel>, Int> {
        val byId = entries.associateBy { it.id }
        return entries.groupingBy {
            // An entry with mId counts under its own category but under the dLId of the entry it
            // names, or its own dLId if that id is not found. So a relax entry whose named entry's
            // Level maps to BEGINNER counts as (RELAX_MODE, BEGINNER), whatever its own dLId is.
            PuzzleCategory.valueOf(it.cId) to Level.valueOf((it.mId?.let(byId::get) ?: it).dLId).displayLevel()
        }.eachCount()
    }

    /**
     * Every stored puzzle across all categories and display levels, so a size equal to
     * entries.size means the database holds exactly as many puzzles as the set files list.
     */
    private fun storedPuzzles() = PuzzleCategory.values().flatMap { c ->
        DisplayLevel.displayLevels().flatMap { PuzzleDao.getPuzzlesByLevel(it, c) }
    }

    // The import goes on with the image copy after the set 23 flag; this waits for the pool's work.
    private fun importAndSettle() {
        TestSupport.importBundledPuzzles()
        TestSupport.settleUntil { pool.activeCount == 0 && pool.queue.isEmpty() }
    }

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun firstStartImportsEverySet() {
        TestSupport.importBundledPuzzles()
        val counts = PuzzleCategory.values().flatMap { c ->
            val byLevel = PuzzleDao.countActivePuzzlesByLevel(c)
            // Sums the active counts of the difficulty levels that make up each display level,
            // giving the same keys as fileCounts.
            DisplayLevel.displayLevels().map { d -> (c to d) to d.difficultyLevels().sumOf { byLevel[it] ?: 0 } }
        }.toMap()
        // Pairs with zero puzzles are dropped, because fileCounts only holds pairs that some entry
        // falls into.
        assertEquals(fileCounts(), counts.filterValues { it > 0 })
        assertEquals(15, fileCounts().size)
        assertTrue(PrefDao.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE"))
        // An entry with mId keeps its own id, category and time, and takes the earlier puzzle's layout.
        val json = Gson()
        for (e in entries.filter { it.mId != null }) {
            val (p, m) = PuzzleDao.getPuzzle(e.id) to PuzzleDao.getPuzzle(e.mId!!)
            assertEquals(listOf(e.cId, e.cTime), listOf(p.categoryId, p.creationTime))
            assertEquals(
                listOf(m.moveCount, m.difficultyLevelId, m.imageKey, json.toJson(m.blocks), json.toJson(m.solution)),
                listOf(p.moveCount, p.difficultyLevelId, p.imageKey, json.toJson(p.blocks), json.toJson(p.solution))
            )
        }
    }

    @Test
    fun secondStartImportsNothingAgain() {
        importAndSettle()
        val db = AppDatabase.getOrCreate()!!.writableDatabase
        // Deleting one imported row makes a rerun visible: any re-import would bring the row back
        // and the count would return to entries.size.
        db.delete("puzzle", "puzzle_id = ?", arrayOf(entries[0].id))
        val done = pool.completedTaskCount
        TestSupport.importBundledPuzzles()
        // The second start's task has run once the pool has finished one more task and is idle.
        TestSupport.settleUntil { pool.completedTaskCount > done && pool.activeCount == 0 && pool.queue.isEmpty() }
        assertEquals(entries.size - 1, storedPuzzles().size)
    }

    @Test
    fun everyStoredSolutionReplaysToAWin() {
        TestSupport.importBundledPuzzles()
        val puzzles = storedPuzzles()
        assertEquals(entries.size, puzzles.size)
        for (p in puzzles) {
            val state = BoardState()
            val blocks = p.blocks!!.associateBy { it.id }
            val prisoner = p.blocks!!.single { it.blockType == BlockType.PRISONER }
            for (b in p.blocks!!) {
                val size = b.blockSize!!
                // Squares run row by row on a 6-wide board, so square % 6 is the column and square
                // / 6 the row. A width-2 block on square 16 (column 4) ends in column 5 and fits;
                // on square 17 it would not.
                assertTrue(p.id, b.blockSizeId in listOf(2, 3, 7, 8) && b.square % 6 + size.blockWidth() <= 6 && b.square / 6 + size.blockHeight() <= 6)
                state.placeBlock(b.square, b)
            }
            // Overlapping blocks would share squares, so the filled count matching the sum of
            // block lengths shows there is no overlap.
            assertEquals(p.id, p.blocks!!.sumOf { it.blockSize!!.blockLength() }, state.board.count { it != 0 })
            assertEquals(p.id, p.solution!!.size, p.moveCount)
            p.solution!!.forEachIndexed { i, move ->
                val b = blocks[move.blockId]!!
                val straight = if (b.blockSize!!.directionType() == DirectionType.Horizontal)
                    // A horizontal block must stay in its row and a vertical one in its column,
                    // and either must end inside the board.
                    move.fromSquare / 6 == move.toSquare / 6 && move.toSquare % 6 + b.blockSize!!.blockWidth() <= 6
                else move.fromSquare % 6 == move.toSquare % 6 && move.toSquare / 6 + b.blockSize!!.blockHeight() <= 6
                // canMove is checked against the current state, which moveBlock then updates for
                // the next step.
                assertTrue("${p.id} move $i", straight && move.fromSquare != move.toSquare && state.canMove(move, b))
                state.moveBlock(move, b)
                // GameBoard2 ends the game as soon as the prisoner covers square 17.
                assertEquals("${p.id} move $i", i == p.solution!!.size - 1, state.board[17] == prisoner.id)
            }
        }
    }

    @Test
    fun puzzleListShowsThePuzzlesWithTheirImages() {
        importAndSettle()
        // The extras the level screen's start button sends.
        val intent = Intent(app, PuzzleListActivity::class.java)
            .putExtra(PuzzleListActivity.displayLevelExtraKey, DisplayLevel.BEGINNER.id())
            .putExtra(PuzzleListActivity.categoryExtraKey, PuzzleCategory.RELAX_MODE.id())
        val list = Robolectric.buildActivity(PuzzleListActivity::class.java, intent).setup().visible().get()
        val rv = list.findViewById<RecyclerView>(R.id.rvPuzzles)
        assertEquals(fileCounts()[PuzzleCategory.RELAX_MODE to DisplayLevel.BEGINNER], rv.adapter!!.itemCount)
        // Each image is the bundled one copied to filesDir, not the placeholder.
        val images = { (0 until rv.childCount).map { rv.getChildAt(it).findViewById<ImageView>(R.id.iv_puzzle) } }
        TestSupport.settleUntil {
            images().isNotEmpty() && images().all { iv ->
                val file = File(app.filesDir, (iv.tag as String).replace("/", "_"))
                file.exists() && (iv.drawable as? BitmapDrawable)?.bitmap?.sameAs(BitmapFactory.decodeFile(file.path)) == true
            }
        }
    }
}
