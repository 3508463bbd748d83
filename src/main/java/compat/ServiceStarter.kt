/*
 * Starts a service in the foreground; this call needs API 26 or newer.
 */
package compat

import android.content.Context
import android.content.Intent

object ServiceStarter {
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
