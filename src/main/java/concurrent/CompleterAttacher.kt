/*
 * Hands a completer to a producer and returns a label for the operation.
 */
package concurrent

fun interface CompleterAttacher {
    fun attachCompleter(completer: Completer): Any?
}
