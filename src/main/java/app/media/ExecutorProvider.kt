/*
 * Holds the app's two executors: a fixed pool of three background threads shared by every caller,
 * and one that posts to the main looper.
 */
package app.media

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's executors: a shared background pool, and the main thread.
 */
object ExecutorProvider {

    private val background: ExecutorService = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posting queues the task even when called from the main thread, so it runs later rather than
     * inline.
     */
    private val mainThread = Executor { mainHandler.post(it) }

    fun backgroundExecutor(): Executor = background

    fun mainThread(): Executor = mainThread
}
