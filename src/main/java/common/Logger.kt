/*
 * Writes a line only when LogSettings allows it; for example, level INFO keeps errors and drops
 * debug lines.
 */
package common

import android.util.Log

object Logger {
    fun debug(tag: String, message: String) {
        if (LogSettings.level <= Log.DEBUG) Log.d(tag, message)
    }

    fun error(tag: String, message: String) {
        if (LogSettings.level <= Log.ERROR) Log.e(tag, message)
    }
}
