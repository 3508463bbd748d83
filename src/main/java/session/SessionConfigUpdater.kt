/*
 * Updates the session config; executor is where a deferred update runs.
 */
package session

import java.util.concurrent.Executor

interface SessionConfigUpdater {
    val executor: Executor

    fun updateSessionConfig()
}
