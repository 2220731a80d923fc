/*
 * Helpers the game tests share to drive PuzzleGamePlayActivity. select stores the mode and level
 * the screen reads at launch, so it must run before open or launch. launch builds the activity
 * with the intent extras and returns once the board accepts touches. touch turns a square plus an
 * offset in squares into window coordinates, and drag chains four such events and waits for the
 * slide. The other helpers read the grid, texts, visibility and stars back.
 */
package com.selrivio.puzzle.unblockit.game

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.data.PrefDao
import board.GameBoard2
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Opens the game screen as the app does and plays it as a user would: taps, and drags on the board.
typealias Game = PuzzleGamePlayActivity

/** What the selection screens store before a puzzle opens (beginner level); a new user has had no free hint. */
fun select(mode: PuzzleCategory, newUser: Boolean = false) {
    PuzzleCategory.setSelectedCategory(mode)
    DisplayLevel.setDisplayLevel(DisplayLevel.BEGINNER)
    PrefDao.putBoolean(RuntimeEnvironment.getApplication(), "PREF_IS_FIRST_GAME_HINT_SHOWN", !newUser)
}

/** The puzzle list passes a puzzle id, Home's Resume the resume flag, the first game nothing. */
fun open(puzzleId: String? = null, resume: Boolean = false): Game = launch(puzzleId, resume).get()

fun launch(puzzleId: String? = null, resume: Boolean = false): ActivityController<Game> {
    val intent = Intent(RuntimeEnvironment.getApplication(), PuzzleGamePlayActivity::class.java)
    puzzleId?.let { intent.putExtra(PuzzleGamePlayActivity.PUZZLE_ID_EXTRA, it) }
    if (resume) intent.putExtra(PuzzleGamePlayActivity.RESUME_GAME_EXTRA, true)
    val controller = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, intent).setup()
    // Returns only once the board accepts touch, so callers can drag straight away.
    TestSupport.settleUntil { controller.get().gameBoard?.isTouchEnabled() == true }
    return controller
}

/**
 * The cast fails if the screen holds any other board type.
 */
val Game.board get() = gameBoard as GameBoard2

/** The squares row by row, each the id of the block on it (0 empty). */
fun grid(game: Game) =
    (0..35).chunked(6).joinToString("/") { row -> row.joinToString("") { game.board.getSquare(it).blockId.toString() } }

/**
 * The x distance from square 0 to square 1, which is one square's width in pixels.
 */
fun size(game: Game) = game.board.getSquare(1).x - game.board.getSquare(0).x

/** A touch through the window at the middle of the square, moved by (dx, dy) squares. */
fun touch(game: Game, action: Int, square: Int, dx: Float = 0f, dy: Float = 0f) {
    // The board view's position in the window is needed because dispatchTouchEvent on the activity
    // takes window coordinates.
    val at = IntArray(2).also { game.findViewById<FrameLayout>(R.id.boardContainer).getChildAt(0).getLocationInWindow(it) }
    val sq = game.board.getSquare(square)
    // With squares s pixels wide, dx = 0 hits the middle of the square, and dx = -0.3f hits a
    // point 0.2s from its left edge.
    val x = at[0] + sq.x + (0.5f + dx) * size(game)
    val y = at[1] + sq.y + (0.5f + dy) * size(game)
    val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    game.dispatchTouchEvent(event)
    event.recycle()
}

/** Down on the square, a move halfway and to (dx, dy) squares, up there; then the slide. */
fun drag(game: Game, square: Int, dx: Float, dy: Float) {
    touch(game, MotionEvent.ACTION_DOWN, square)
    touch(game, MotionEvent.ACTION_MOVE, square, dx / 2, dy / 2)
    touch(game, MotionEvent.ACTION_MOVE, square, dx, dy)
    touch(game, MotionEvent.ACTION_UP, square, dx, dy)
    // Returns after the snap or slide has finished and the board takes touch again.
    TestSupport.settleUntil { game.board.isTouchEnabled() }
}

/** Taps a view of the screen or of its popup; the button's bounce and what it starts run (a reload's fade too). */
fun tap(game: Game, id: Int) {
    val view = game.findViewById<View>(id)
    // Fails with the view's resource name when the view is missing or hidden, rather than clicking
    // nothing.
    check(view != null && view.isShown) { "${game.resources.getResourceEntryName(id)} not shown" }
    view.performClick()
    idle(2000)
}

fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

fun text(game: Game, id: Int) = game.findViewById<TextView>(id).text.toString()

/**
 * A view that is not in the tree counts as not shown.
 */
fun shown(game: Game, id: Int) = game.findViewById<View>(id)?.isShown == true

/** Stars lit on the result popup. */
fun stars(game: Game) = listOf(R.id.ivStar1, R.id.ivStar2, R.id.ivStar3)
    .count { shadowOf(game.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.star_focus }
