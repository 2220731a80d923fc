/*
 * Plays the bounce animation on a view and reports its end through a Callback, and maps the screen
 * density to a folder qualifier string. animateButton attaches a new AnimationEndListener to each
 * animation it loads, and that listener detaches itself when the animation ends before invoking
 * the callback.
 */
package app.popup

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Callback

object ButtonAnimator {

    fun animateButton(button: View, context: Context, callback: Callback?) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.bounce)
        animation.setAnimationListener(AnimationEndListener(animation, callback))
        button.startAnimation(animation)

    }

    /**
     * The thresholds are checked in order. A 320 dpi screen fails the DENSITY_HIGH (240) test,
     * passes the DENSITY_XXHIGH (480) test and returns "xxhdpi". Anything above 480 returns
     * "xxxhdpi".
     */
    fun getDensityQualifier(context: Context): String {
        val densityDpi = context.resources.displayMetrics.densityDpi
        return when {
            densityDpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            densityDpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }

    private class AnimationEndListener constructor(
        private val target: Animation,
        private val callback: Callback?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            // The listener is removed from its animation before the callback runs, so a later run
            // of the same animation does not call back through this listener.
            target.setAnimationListener(null)
            callback!!.call()
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }
}
