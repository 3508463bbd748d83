/*
 * set and setException return false if the future was already completed or cancelled, and the
 * earlier outcome then stays.
 */
package concurrent

import pending.PendingFuture

/** Completes its future, once: with a value or with a failure. */
class Completer(val future: PendingFuture) {
    fun set(value: Any?) = future.complete(value)

    fun setException(t: Throwable) = future.completeExceptionally(t)
}
