/*
 * The three ways to answer a call: a value, an error, or not implemented.
 */
package methods

import channels.MethodResult

interface MethodCallResult : MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
