package app.media

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's executors: a shared background pool, and the main thread. Executing on the provider
 * itself posts to the main thread.
 */
object ExecutorProvider : Executor {

    private val background: ExecutorService = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mainThread = Executor { mainHandler.post(it) }

    val instance: ExecutorProvider
        get() = this

    val executors: ExecutorProvider
        get() = this

    fun backgroundExecutor(): Executor = background

    fun background(): Executor = background

    fun getExecutor(): Executor = background

    fun executor(): Executor = background

    fun mainThread(): Executor = mainThread

    override fun execute(command: Runnable) {
        mainThread.execute(command)
    }
}
