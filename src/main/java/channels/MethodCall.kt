/*
 * A channel method call, identified only by its method name.
 */
package channels

class MethodCall(val method: String)
