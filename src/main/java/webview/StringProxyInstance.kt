/*
 * An instance carrying a string and the API that made it.
 */
package webview

class StringProxyInstance(val value: String, val api: StringProxyApi)
