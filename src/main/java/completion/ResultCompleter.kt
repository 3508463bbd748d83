/*
 * Completes a pending result with the given value, which may be null.
 */
package completion

fun interface ResultCompleter {
    fun complete(result: Any?)
}
