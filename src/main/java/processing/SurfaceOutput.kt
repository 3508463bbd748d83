/*
 * Holds the completer for its close, null until one is attached.
 */
package processing

import concurrent.Completer

class SurfaceOutput {
    var closeCompleter: Completer? = null
}
