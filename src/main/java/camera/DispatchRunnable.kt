/*
 * Runs one deferred step chosen by kind. For kind 19 it updates the target's session config and
 * then completes the completer with null. Every other kind does nothing.
 */
package camera

import concurrent.Completer
import session.SessionConfigUpdater

// kind selects which of the deferred behaviours below this instance performs on target
class DispatchRunnable(val kind: Int, val target: Any, val completer: Completer) : Runnable {
    override fun run() {
        when (kind) {
            19 -> {
                (target as SessionConfigUpdater).updateSessionConfig()
                completer.set(null)
            }
        }
    }
}
