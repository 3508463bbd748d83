/*
 * A marker type for method results; MethodCallResult adds the callbacks.
 */
package channels

interface MethodResult
