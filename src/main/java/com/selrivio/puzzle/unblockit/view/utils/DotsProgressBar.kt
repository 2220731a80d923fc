/*
 * Custom view that draws a centered row of filled dots with one highlighted, sized to the dot
 * diameter plus vertical padding. Construction sets up the paints and posts a DotsAnimator to a
 * handler, whose ticks change activeIndex and direction through the companion accessors and
 * invalidate, and onDraw paints from those fields.
 */
package com.selrivio.puzzle.unblockit.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.selrivio.puzzle.unblockit.R

class DotsProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * setDotsCount only stores the value without redrawing or restarting; the next tick and draw
     * pick it up.
     */
    private var dotsCount = 3
    private var activeIndex: Int = 0
    private var dotRadius: Float = 0.toFloat()
    private val dotSpacing = 4
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inActivePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val handler = Handler()
    private var direction = 1
    private val animator = DotsAnimator(this)

    /**
     * Must stay below the handler and animator properties: Kotlin runs initializers in declaration
     * order, and restartAnimation posts the animator.
     */
    init {
        initPaints(context)
    }

    private fun initPaints(context: Context) {
        dotRadius = context.resources.getDimension(R.dimen.padding_5)
        activePaint.style = Paint.Style.FILL
        activePaint.color = context.resources.getColor(R.color.button_color)
        inActivePaint.style = Paint.Style.FILL
        inActivePaint.color = 0x33000000
        restartAnimation()
    }

    fun restartAnimation() {
        // -1 makes the first tick land on 0 when direction is 1; a direction of -1 left from a
        // previous bounce gives -2, which bounces to 1.
        activeIndex = -1
        // Dropping queued posts first keeps only one animation loop running.
        handler.removeCallbacks(animator)
        handler.post(animator)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Start of the row: with width 100, radius 5 and three dots, (100 - 30 - 8) / 2 = 31, then
        // each circle center steps by 14 to 45 and 59.
        var center = (viewWidth - dotsCount * (2 * dotRadius) - (dotsCount - 1) * (dotSpacing)) / 2
        val refY = (viewHeight / 2).toFloat()
        var isActive: Boolean
        for (i in 0 until dotsCount) {
            isActive = i == activeIndex
            if (isActive) {
                canvas.drawCircle(center, refY, dotRadius, activePaint)
            }
            else {
                canvas.drawCircle(center, refY, dotRadius, inActivePaint)
            }
            center += (2 * dotRadius + dotSpacing)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Height ignores the height spec, and the radius is truncated before doubling, so 5.6
        // gives 10 plus padding.
        viewHeight = dotRadius.toInt() * 2 + paddingTop + paddingBottom
        setMeasuredDimension(viewWidth, viewHeight)
    }

    fun setDotsCount(count: Int){
        dotsCount = count
    }

    // Accessors for the animation state used by DotsAnimator
    companion object {

        fun getDotsCount(instance: DotsProgressBar): Int {
            return instance.dotsCount
        }

        fun getHandler(instance: DotsProgressBar): Handler {
            return instance.handler
        }

        fun getActiveIndex(instance: DotsProgressBar): Int {
            return instance.activeIndex
        }

        fun setActiveIndex(
            instance: DotsProgressBar,
            activeIndex: Int
        ) {
            instance.activeIndex = activeIndex
        }

        fun getDirection(instance: DotsProgressBar): Int {
            return instance.direction
        }

        fun setDirection(
            instance: DotsProgressBar,
            direction: Int
        ) {
            instance.direction = direction
        }
    }
}
