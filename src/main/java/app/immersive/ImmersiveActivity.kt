package app.immersive

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Portrait activity that keeps the navigation bar hidden in sticky immersive mode and hides it
 * again 3000 ms after the bars reappear.
 */
abstract class ImmersiveActivity : AppCompatActivity() {

    private var hidePending = false
    private var firstFocus = true

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            //Observe system UI visibility and hide the bars again after a delay
            decorView.setOnSystemUiVisibilityChangeListener { flags ->
                if ((flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                    && !hidePending
                ) {
                    // Only one delayed hide is queued at a time; hideSystemUi clears the flag when
                    // it runs.
                    hidePending = true
                    decorView.postDelayed({ hideSystemUi() }, 3000)
                }
            }
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hide on the first focus, or when no delayed hide is pending
            if (firstFocus || !hidePending) {
                firstFocus = false
                hideSystemUi()
            }
        }
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Hide nav bar and make it comeback after interaction
            window.decorView.systemUiVisibility = (
                    //Hide Navigation bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            //Make Nav bar and status bar re-appear when swiped
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                    )
        }
        // Cleared even below KitKat, so the next visibility change can queue another hide.
        hidePending = false
    }
}
