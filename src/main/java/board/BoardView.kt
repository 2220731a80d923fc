/*
 * Draws the puzzle board as two bitmaps and forwards touch input to the hosting game activity. The
 * constructor stores the grid origin, padding and cell size that onDraw reads. The background
 * bitmap covers the 6 by 6 grid plus the padding on every side, and the foreground bitmap fits the
 * grid exactly. onTouchEvent casts the context, so the view must be created with a
 * BaseGamePlayActivity as its context.
 */
package board

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Square
import com.selrivio.puzzle.unblockit.view.activity.BaseGamePlayActivity

/**
 * Transparent view that draws the board bitmaps for a 6 by 6 grid anchored at points[0] and
 * hands touches to the hosting activity.
 */
class BoardView:View{

    /**
     * Only points[0] is read, as the top-left corner of the grid.
     */
    private val points : Array<Square>
    private val padding : Float
    private val cellSize : Float


    constructor(context: Context, viewPoints : Array<Square>, padding : Float, cellSize : Float) : super(context) {
        // The zero background colour leaves the area outside the bitmaps see-through.
        setBackgroundColor(0)
        this.points = viewPoints
        this.padding = padding
        this.cellSize = cellSize
    }

    override fun onDraw(canvas: Canvas) {
        try {
            val paint = Paint()
            paint.color = resources.getColor(R.color.white)
            paint.strokeWidth = resources.getDimension(R.dimen.line_3)
            paint.style = Paint.Style.STROKE
            paint.isAntiAlias = true
            val boardBg =
                BitmapFactory.decodeResource(context.resources, R.drawable.board_bg)
            val boardFg =
                BitmapFactory.decodeResource(context.resources, R.drawable.board_fg)
            // With points[0] at (100, 200), cellSize 50 and padding 10, the background fills (90,
            // 190) to (410, 510) and the foreground fills (100, 200) to (400, 500).
            canvas.drawBitmap(
                boardBg, null, RectF(
                    points[0].x - padding,
                    points[0].y - padding,
                    points[0].x + 6 * cellSize + padding,
                    points[0].y + 6 * cellSize + padding
                ), paint
            )
            canvas.drawBitmap(
                boardFg,
                null,
                RectF(
                    points[0].x,
                    points[0].y,
                    points[0].x + 6 * cellSize,
                    points[0].y + 6 * cellSize
                ),
                paint
            )
        } catch (e: Exception) {
            // A failure anywhere in the drawing, such as an empty points array, is logged under
            // the GameBoard class name and the rest of that frame's drawing is skipped.
            ErrorLogger.log(GameBoard::class.java.simpleName, e)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The activity's return value tells the framework whether the touch was consumed.
        return (context as BaseGamePlayActivity).onGameTouch(event)
    }
}
