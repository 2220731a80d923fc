/*
 * Feeds a RecyclerView with one card per puzzle, showing its name, its image and a star rating
 * taken from the user's saved record. In challenge mode the card also shows the best and par move
 * counts. The category and the image directory are fixed when the adapter is built, while userData
 * can be swapped through setUserData. Each bind looks up the puzzle's UserPuzzleData by puzzle id
 * and derives the stars and the card frame from it. Tapping a card logs an analytics event and
 * opens PuzzleGamePlayActivity with the puzzle id.
 */
package puzzle.list

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.GoogleAnalytics
import app.media.ImageCache
import app.popup.ButtonAnimator
import app.puzzle.PuzzleImagePaths
import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.UserPuzzleData
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity

/**
 * Puzzles are listed in the given order. Row numbers in titles and analytics labels come from the
 * position, not from the puzzle itself.
 */
class PuzzleListAdapter(
    private val puzzles: List<Puzzle>,
    private val displayLevel: DisplayLevel,
    userDataMap: Map<String, UserPuzzleData>,
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row view is looked up once, when the holder is created. In onBindViewHolder, star01 to
     * star03 are touched only in challenge mode, while star1 to star3 are set in every category.
     */
    class PuzzleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_title)
        val statsText: TextView = itemView.findViewById(R.id.tv_stats)
        val stats2Text: TextView = itemView.findViewById(R.id.tv_stats2)
        val statsValueText: TextView = itemView.findViewById(R.id.tv_statsValue)
        val stats2ValueText: TextView = itemView.findViewById(R.id.tv_stats2Value)
        val puzzleImage: ImageView = itemView.findViewById(R.id.iv_puzzle)
        val starsLayout: ConstraintLayout = itemView.findViewById(R.id.cl_stars)
        val star01: ImageView = itemView.findViewById(R.id.star_01)
        val star02: ImageView = itemView.findViewById(R.id.star_02)
        val star03: ImageView = itemView.findViewById(R.id.star_03)
        val star1: ImageView = itemView.findViewById(R.id.star_1)
        val star2: ImageView = itemView.findViewById(R.id.star_2)
        val star3: ImageView = itemView.findViewById(R.id.star_3)
        val puzzleCard: ConstraintLayout = itemView.findViewById(R.id.cv_puzzle)

    }

    /**
     * Read once at construction, so changing the selected category later does not affect an
     * adapter that already exists.
     */
    private var category: PuzzleCategory = PuzzleCategory.selectedCategory()

    private var userData: Map<String, UserPuzzleData>?
    private var imageDir: String

    /**
     * The image directory is resolved once from the screen density, so every row loads images from
     * the same folder.
     */
    init {
        val densityQualifier = ButtonAnimator.getDensityQualifier(context)
        imageDir = PuzzleImagePaths.getImageDirectory(densityQualifier)
        this.userData = userDataMap
    }


    override fun getItemCount(): Int {
        return puzzles.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val puzzle = puzzles[position]
        val viewHolder = holder as PuzzleViewHolder
        // The title is the level prefix plus the 1-based position, so the first row ends in 1.
        val name = displayLevel.puzzlePrefix() + (position + 1)
        viewHolder.titleText.text = name

        // userData must be non-null here or the !! throws. A puzzle with no saved entry gives null
        // and is treated as never played.
        val puzzleData = userData!![puzzle.id]
        // Challenge mode shows the best move record beside the puzzle's moveCount and leaves the
        // best blank for an unplayed puzzle. Other categories hide all four stats views.
        if (category == PuzzleCategory.CHALLANGE_MODE) {
            if (puzzleData != null) {
                viewHolder.statsValueText.text = puzzleData.bestMoveRecord.toString()
                viewHolder.stats2ValueText.text = puzzle.moveCount.toString()
            } else {

                viewHolder.statsValueText.text = ""
                viewHolder.stats2ValueText.text = puzzle.moveCount.toString()
            }
        }else{
            viewHolder.statsText.visibility = View.GONE
            viewHolder.stats2Text.visibility= View.GONE
            viewHolder.statsValueText.visibility = View.GONE
            viewHolder.stats2ValueText.visibility = View.GONE

        }
        // Only puzzles with a non-blank imageKey go through ImageCache, which is given the
        // placeholder. The rest show the placeholder directly.
        if (!(puzzle.imageKey).isNullOrBlank()) {
            val application = SelriVioApplication.getInstance()
            val puzzleImage = holder.puzzleImage
            val placeholder = context.resources.getDrawable(R.drawable.puzzle_placeholder)
            ImageCache.loadImage(
                application,
                puzzleImage,
                puzzle,
                imageDir,
                placeholder
            )
        } else {
            holder.puzzleImage.setImageDrawable(context.resources.getDrawable(R.drawable.puzzle_placeholder))
        }
        // Stars need at least one win. With moveCount 10, a best of 10 or less gives three stars,
        // a best of 14 gives two because 28 < 30, and a best of 15 or more gives one because 30 <
        // 30 fails.
        if (category == PuzzleCategory.CHALLANGE_MODE) {
            if (puzzleData != null && puzzleData.winCount > 0) {
                if (puzzleData.bestMoveRecord <= puzzle.moveCount) {
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star01.visibility = View.VISIBLE
                    viewHolder.star02.visibility = View.VISIBLE
                    viewHolder.star03.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.VISIBLE
                    viewHolder.star3.visibility = View.VISIBLE

                } else if (puzzleData.bestMoveRecord * 2 < puzzle.moveCount * 3) {
                    // Two stars mean a best record under one and a half times moveCount, compared
                    // as best * 2 < moveCount * 3 so that no division is needed.
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star01.visibility = View.VISIBLE
                    viewHolder.star02.visibility = View.VISIBLE
                    viewHolder.star03.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.VISIBLE
                    viewHolder.star3.visibility = View.INVISIBLE

                } else {
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star01.visibility = View.VISIBLE
                    viewHolder.star02.visibility = View.VISIBLE
                    viewHolder.star03.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.INVISIBLE
                    viewHolder.star3.visibility = View.INVISIBLE

                }
            } else {
                viewHolder.starsLayout.visibility = View.INVISIBLE
                viewHolder.star01.visibility = View.INVISIBLE
                viewHolder.star02.visibility = View.INVISIBLE
                viewHolder.star03.visibility = View.INVISIBLE

                viewHolder.star1.visibility = View.INVISIBLE
                viewHolder.star2.visibility = View.INVISIBLE
                viewHolder.star3.visibility = View.INVISIBLE

            }
        } else {
            // Outside challenge mode every branch shows star1 to star3, so any win gives three
            // stars whatever the move record.
            if (puzzleData != null && puzzleData.winCount > 0) {
                if (puzzleData.bestMoveRecord <= puzzle.moveCount) {
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.VISIBLE
                    viewHolder.star3.visibility = View.VISIBLE


                } else if (puzzleData.bestMoveRecord < puzzle.moveCount * 3 / 2) {
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.VISIBLE
                    viewHolder.star3.visibility = View.VISIBLE

                } else {
                    viewHolder.starsLayout.visibility = View.VISIBLE
                    viewHolder.star1.visibility = View.VISIBLE
                    viewHolder.star2.visibility = View.VISIBLE
                    viewHolder.star3.visibility = View.VISIBLE

                }
            } else {
                // With no win, the star layout is hidden, which also selects the plain frame
                // below.
                viewHolder.starsLayout.visibility = View.INVISIBLE

                viewHolder.star1.visibility = View.INVISIBLE
                viewHolder.star2.visibility = View.INVISIBLE
                viewHolder.star3.visibility = View.INVISIBLE

            }

        }
        // The frame follows the star layout set just above, so frame_updated marks exactly the
        // rows that have a win.
        if (viewHolder.starsLayout.visibility == View.VISIBLE)
            viewHolder.puzzleCard.setBackgroundResource(R.drawable.frame_updated)
        else
            viewHolder.puzzleCard.setBackgroundResource(R.drawable.frame)

        // A new listener is set on each bind, replacing the one left from the row's earlier
        // position.
        viewHolder.puzzleCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The label is the category description, an underscore, the row title and then a
                // dollar sign.
                GoogleAnalytics.logItemEvent(
                    "PuzzleClicked",
                    "PuzzleList",
                    category.description(),
                    (category.description() + "_" + displayLevel.puzzlePrefix() + (position + 1) + "$")
                )


                // Only the puzzle id is passed, and the game screen is started from the adapter's
                // context.
                val intent = Intent(context, PuzzleGamePlayActivity::class.java)
                intent.putExtra(PuzzleGamePlayActivity.PUZZLE_ID_EXTRA, puzzle.id)
                context.startActivity(intent)

            }
        })
    }

    /**
     * Every row inflates puzzle_row2 without attaching it to the parent, leaving that to
     * RecyclerView.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.puzzle_row2, parent, false)
        return PuzzleViewHolder(itemView)
    }

    fun getContext(): Context {
        return context
    }

    /**
     * Nothing here notifies the RecyclerView, so rows show the new map only when they are bound
     * again. Passing null makes the next bind throw.
     */
    fun setUserData(userData: Map<String, UserPuzzleData>?) {
        this.userData = userData
    }

    /**
     * Ids are positions, so they identify a row by its place in the list, not by its puzzle.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is reused only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
