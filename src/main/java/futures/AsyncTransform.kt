/*
 * Maps a value to a future that supplies the result later.
 */
package futures

import pending.PendingFuture

fun interface AsyncTransform {
    fun apply(input: Any?): PendingFuture
}
