/*
 * Exposes ExecutorProvider's background pool; every read of instance returns that same shared
 * pool.
 */
package media

import app.media.ExecutorProvider
import java.util.concurrent.Executor

/**
 * Runs work off the main thread, on the app's shared background pool.
 */
object BackgroundExecutor {

    val instance: Executor
        get() = ExecutorProvider.backgroundExecutor()
}
