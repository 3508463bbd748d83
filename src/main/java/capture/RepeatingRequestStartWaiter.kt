/*
 * Holds the completer a dispatcher attaches to it, null until then.
 */
package capture

import concurrent.Completer

class RepeatingRequestStartWaiter {
    var completer: Completer? = null
}
