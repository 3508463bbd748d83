/*
 * An instance created through a ProxyApi, which keeps that API.
 */
package webview

class ProxyInstance(val api: ProxyApi)
