/*
 * A proxy API whose instances carry a string value.
 */
package webview

class StringProxyApi(val registrar: ProxyApiRegistrar)
