/*
 * Holds the completer attached to it, null until one is attached.
 */
package processing

import concurrent.Completer

class SettableSurface {
    var completer: Completer? = null
}
