/*
 * Gives proxy APIs access to one InstanceManager.
 */
package webview

class ProxyApiRegistrar(val instanceManager: InstanceManager)
