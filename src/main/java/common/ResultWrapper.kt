/*
 * Wraps a success as a one-item list, so null becomes [null].
 */
package common

/** A successful reply, as the channel carries it. */
object ResultWrapper {
    fun wrap(result: Any?): List<Any?> = listOf(result)
}
