/*
 * Reports a failure as a message string.
 */
package completion

fun interface ErrorReporter {
    fun report(message: String)
}
