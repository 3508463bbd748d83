/*
 * Completes a pending reply with the given result.
 */
package completion

fun interface ReplyCompleter {
    fun complete(result: Any?)
}
