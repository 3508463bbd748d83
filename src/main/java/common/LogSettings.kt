/*
 * Reads the level once, at first use, and load can be called again to reread it. If no level from
 * VERBOSE to ERROR is loggable for the tag, the level stays ASSERT and Logger writes nothing.
 */
package common

import android.util.Log

/** The lowest level that Logger writes, as android.util.Log is set for its tag. */
object LogSettings {
    private const val TAG = "CallbackDispatcher"

    @Volatile
    var level = Log.ASSERT
        private set

    init {
        load()
    }

    fun load() {
        level = (Log.VERBOSE..Log.ERROR).firstOrNull { Log.isLoggable(TAG, it) } ?: Log.ASSERT
    }
}
