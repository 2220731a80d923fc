/*
 * Steps the highlighted dot of a DotsProgressBar back and forth through its private state
 * accessors, redraws the bar and reposts itself every 300 ms, so one post keeps the loop running.
 */
package com.selrivio.puzzle.unblockit.view.utils

class DotsAnimator internal constructor(private val progressBar: DotsProgressBar) : Runnable {
    override fun run() {
        progressBar.apply {
            // With three dots the index runs 0, 1, 2, bounces from 3 to 1 heading down, then from
            // -1 to 1 heading up.
            DotsProgressBar.setActiveIndex(this, DotsProgressBar.getActiveIndex(this) + DotsProgressBar.getDirection(this))

            if(DotsProgressBar.getActiveIndex(this) < 0) {
                DotsProgressBar.setActiveIndex(this, 1)
                DotsProgressBar.setDirection(this, 1)
            }
            else if(DotsProgressBar.getActiveIndex(this) > (DotsProgressBar.getDotsCount(this) - 1)){
                if(DotsProgressBar.getDotsCount(this) - 2 >= 0) {
                    DotsProgressBar.setActiveIndex(this, DotsProgressBar.getDotsCount(this) - 2)
                    DotsProgressBar.setDirection(this, -1)
                }
                else {
                    DotsProgressBar.setActiveIndex(this, 0)
                    DotsProgressBar.setDirection(this, 1)
                }
            }

            invalidate()

            DotsProgressBar.getHandler(this).postDelayed(this@DotsAnimator, 300)
        }
    }
}
