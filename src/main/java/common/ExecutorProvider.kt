/*
 * Supplies an executor that needs no thread of its own.
 */
package common

import java.util.concurrent.Executor

object ExecutorProvider {
    /** Runs each command at once, on the calling thread. */
    fun get(): Executor = Executor { it.run() }
}
