/*
 * Robolectric tests that MainActivity is the launcher activity for its package and that its
 * service channel handler starts, reports and stops CallMonitorService. Each channel reply goes
 * through RecordingResult, and the shadow application shows which service intents were started or
 * stopped and which receivers are registered. The service lifecycle is run by hand, so the steps
 * must stay in order.
 */
package com.example.auto_namecard

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.phonestate.PhoneStateReceiver
import channels.MethodCall
import methods.MethodCallResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the host: the UI engine's method calls and the system's service lifecycle. */
class RecordingResult : MethodCallResult {
    /**
     * Holds one entry per callback, in arrival order: success(true) becomes "success true" and
     * error keeps only its code, so the tests compare plain strings.
     */
    val calls = ArrayList<String>()

    override fun success(result: Any?) { calls.add("success $result") }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { calls.add("error $errorCode") }

    override fun notImplemented() { calls.add("notImplemented") }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun launchesFromTheManifestPackage() {
        val launch = app.packageManager.getLaunchIntentForPackage("com.example.auto_namecard")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The test fails at the !! here and above if the manifest declares no launch intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("com.example.auto_namecard", activity.packageName)
    }

    @Test
    fun serviceControlChannelStartsAndStopsTheMonitor() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val result = RecordingResult()
        // Returns only the newest entry, so each assertion sees the reply to the call just made.
        fun call(method: String): String {
            activity.serviceChannelHandler.onMethodCall(MethodCall(method), result)
            return result.calls.last()
        }

        assertEquals("success true", call("startService"))
        // Robolectric only records the started intent; the service is not created until it is
        // built from that intent below.
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(CallMonitorService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(CallMonitorService::class.java, started).create()
        // Creating the service is expected to post a foreground notification and register a
        // PhoneStateReceiver.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PhoneStateReceiver })
        assertEquals("success true", call("isServiceRunning"))

        assertEquals("success true", call("stopService"))
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Runs pending main-looper tasks, so that work posted during destroy has finished before
        // the receivers are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PhoneStateReceiver })
        assertEquals("success false", call("isServiceRunning"))
        // A method name the handler does not know must fall through to notImplemented, not error.
        assertEquals("notImplemented", call("pauseService"))
    }
}
