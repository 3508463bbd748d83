/*
 * A ChannelError keeps its own three fields. Any other throwable becomes its simple class name,
 * its text and its stack trace.
 */
package common

import android.util.Log

import webview.ChannelError

/** A failed reply, as the channel carries it: code, message and details. */
object ErrorWrapper {
    fun wrap(exception: Throwable): List<Any?> =
        if (exception is ChannelError) {
            listOf(exception.code, exception.message, exception.details)
        } else {
            listOf(exception.javaClass.simpleName, exception.toString(), Log.getStackTraceString(exception))
        }
}
