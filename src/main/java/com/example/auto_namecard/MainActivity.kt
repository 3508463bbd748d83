/*
 * Holds the service-control handler, a CallbackDispatcher of kind 0 on this activity. StartApp
 * drives it with startService, isServiceRunning and stopService.
 */
package com.example.auto_namecard

import android.app.Activity

import camera.CallbackDispatcher
import channels.MethodCallHandler

class MainActivity : Activity() {
    /** The service-control channel: the UI engine hands its method calls to this handler. */
    val serviceChannelHandler: MethodCallHandler = CallbackDispatcher(0, this)
}
