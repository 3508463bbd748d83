/*
 * Receives each method call along with the result object to answer through.
 */
package channels

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
