package app.util

import java.util.concurrent.Executors

// Runs background work on a small shared pool
object TaskRunner {
    private val pool = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(task: Runnable) = pool.execute(task)
}
