/*
 * A portrait screen that lists the puzzles of one display level and category in a three-column
 * grid. The level and category come from intent extras and default to BEGINNER and CHALLANGE_MODE.
 * onCreate sets up the header, banner and grid. Each onResume reloads the puzzles from PuzzleDao.
 * The first pass builds the adapter and smooth-scrolls to the first puzzle not yet won. Later
 * passes only refresh the user data in the existing adapter. The header button plays its animation
 * and then goes back.
 */
package com.selrivio.puzzle.unblockit.view.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdManager
import app.analytics.GoogleAnalytics
import app.data.PuzzleDao
import app.immersive.ImmersiveActivity
import app.media.ErrorLogger
import app.popup.ButtonAnimator
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.google.android.gms.ads.AdView
import puzzle.list.PuzzleListAdapter

class PuzzleListActivity: ImmersiveActivity(), View.OnClickListener {

    companion object {
        /**
         * Both extras carry int ids, which are turned back into enum values with valueOf in
         * onCreate.
         */
        val displayLevelExtraKey = "EXTRA_DISPLAY_LEVEL_ID"
        val categoryExtraKey = "EXTRA_CATEGORY_ID"
    }
    /**
     * Null until the first onResume; whether it is null decides between building the adapter and
     * refreshing it.
     */
    private var adapter: PuzzleListAdapter? = null
    private lateinit var puzzleCategory: PuzzleCategory
    private lateinit var displayLevel: DisplayLevel

    override fun onClick(view: View) {
        // Only the header button is handled; clicks from any other view are ignored.
        if (view == findViewById<ImageView>(R.id.iv_header_btn)) {
            ButtonAnimator.animateButton(findViewById(R.id.iv_header_btn), this, object : Callback {
                override fun call(vararg params: Any?) {
                    onBackPressed()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate and setContentView.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_puzzle_list)

        GoogleAnalytics.logSelectItem("PuzzleListScreen")

        displayLevel = DisplayLevel.valueOf(
                intent.getIntExtra(displayLevelExtraKey, DisplayLevel.BEGINNER.id())
            )
        puzzleCategory = PuzzleCategory.valueOf(
                intent.getIntExtra(categoryExtraKey, PuzzleCategory.CHALLANGE_MODE.id())
            )

        try {
            AdManager.loadBanner(findViewById(R.id.adView), PuzzleListActivity::class.java.simpleName)
        } catch (e: Exception) {
            ErrorLogger.log(PuzzleListActivity::class.java.simpleName, e)
        }

        findViewById<View>(R.id.iv_header_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_category_name).setText(PuzzleCategory.selectedCategory().categoryName())
        findViewById<TextView>(R.id.tv_level_name).setText(displayLevel.levelName())

        val recyclerView = findViewById<RecyclerView>(R.id.rvPuzzles)
        // Fixed size is declared because the grid's own size does not change with adapter
        // contents.
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.setHasFixedSize(true)
    }

    override fun onDestroy() {
        findViewById<AdView>(R.id.adView).destroy()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<AdView>(R.id.adView).pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView>(R.id.adView).resume()

        val list : ArrayList<Puzzle> = PuzzleDao.getPuzzlesByLevel(displayLevel, puzzleCategory)
        val puzzleIdList = ArrayList<String>()
        for (puzzle in list) {
            // The !! throws if any puzzle lacks an id.
            puzzleIdList.add(puzzle.id!!)
        }
        // Stays 0 when the list is empty or every puzzle has been won, so no scroll is started.
        var firstUnsolvedIndex = 0
        if (this.adapter == null) {
            val userPuzzleDataMap = PuzzleDao.getUserPuzzleDataMap(puzzleIdList)
            // position of the first puzzle that has not been won yet
            for ((i, puzzle) in list.withIndex()) {
                val userPuzzleData = userPuzzleDataMap[puzzle.id]
                // A puzzle with no user data counts as unsolved; e.g. win counts 2, 1, 0 select
                // index 2.
                if (userPuzzleData == null || userPuzzleData.winCount <= 0) {
                    firstUnsolvedIndex = i
                    break
                }
            }
            this.adapter = PuzzleListAdapter(list, displayLevel, userPuzzleDataMap, this)
            findViewById<RecyclerView>(R.id.rvPuzzles).adapter = this.adapter
            // Index 0 is already in view at the top, so scrolling is skipped.
            if (firstUnsolvedIndex > 0) {
                val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(this) {
                    // SNAP_TO_START puts the target row at the top of the viewport instead of
                    // scrolling just far enough to show it.
                    override fun getVerticalSnapPreference(): Int {
                        return SNAP_TO_START
                    }
                }
                smoothScroller.targetPosition = firstUnsolvedIndex
                val layoutManager = findViewById<RecyclerView>(R.id.rvPuzzles).layoutManager
                layoutManager?.startSmoothScroll(smoothScroller)
            }
        } else {
            // The adapter keeps the list it was built with; here the freshly loaded list is used
            // only for its ids to fetch current win data.
            adapter!!.setUserData(PuzzleDao.getUserPuzzleDataMap(puzzleIdList))
            adapter!!.notifyDataSetChanged()
        }
    }
}
