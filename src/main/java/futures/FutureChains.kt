/*
 * Copies the input future's value or failure into the completer, running on the given executor.
 * With propagateCancellation set, cancelling the completer's future also cancels the input.
 * Without it the input runs on, as CallbackDispatcherTest's kind-8 case checks.
 */
package futures

import concurrent.Completer
import pending.PendingFuture
import java.util.concurrent.Executor

object FutureChains {
    /** Completes completer as input completes, on executor. */
    fun propagate(propagateCancellation: Boolean, input: PendingFuture, completer: Completer, executor: Executor) {
        input.whenCompleteAsync({ value, error ->
            if (error == null) completer.set(value) else completer.setException(error)
        }, executor)
        if (propagateCancellation) {
            completer.future.whenComplete { _, _ ->
                if (completer.future.isCancelled) input.cancel(true)
            }
        }
    }
}
