/*
 * Turns a ChannelError into a failed Kotlin Result.
 */
package common

import webview.ChannelError

object Results {
    fun failure(error: ChannelError): Result<Any?> = Result.failure(error)
}
