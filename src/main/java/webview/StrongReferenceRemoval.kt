/*
 * Names the identifier whose strong reference is being removed.
 */
package webview

class StrongReferenceRemoval(val identifier: Long)
