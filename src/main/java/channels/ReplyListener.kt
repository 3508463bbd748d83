/*
 * Receives the result of a reply, which may be null.
 */
package channels

fun interface ReplyListener {
    fun onReceiveResult(result: Any?)
}
