/*
 * Told whether the other side handled a key event.
 */
package input

fun interface KeyEventCallback {
    fun onKeyEventHandled(handled: Boolean)
}
