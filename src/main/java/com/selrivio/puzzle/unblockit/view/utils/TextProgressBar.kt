/*
 * Progress bar that also paints a line of text centered over itself in the app's font, redrawn
 * whenever the text or its color changes.
 */
package com.selrivio.puzzle.unblockit.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar
import app.media.FontHelper
import com.selrivio.puzzle.unblockit.R

class TextProgressBar(context: Context, attrs: AttributeSet) : ProgressBar(context, attrs) {
    private var text = resources.getString(R.string.loader)
    private val textPaint = Paint()

    init {
        textPaint.color = context.resources.getColor(R.color.button_color)
    }


    /**
     * Shares the instance lock with setText, so the text cannot be replaced while a draw measures
     * and paints it.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        textPaint.textSize = context.resources.getDimension(R.dimen.text_18)
        textPaint.typeface = FontHelper.getTypeface(context)

        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)

        // Subtracting the bounds center puts the text box center on the view center; bounds from
        // -14 to 0 give centerY -7, so height 50 puts the baseline at 32.
        val x = width / 2 - bounds.centerX()
        val y = height / 2 - bounds.centerY()
        canvas.drawText(text, x.toFloat(), y.toFloat(), textPaint)
    }

    @Synchronized
    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }
}
