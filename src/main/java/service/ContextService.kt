package service

import android.content.Context

/** The app-wide helper, built once by SharedInstance on the application context. */
class ContextService(val context: Context)
