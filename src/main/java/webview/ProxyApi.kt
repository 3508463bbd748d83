/*
 * Ties a proxy API to the registrar whose instance manager it uses.
 */
package webview

class ProxyApi(val registrar: ProxyApiRegistrar)
