// The start command's host part: the app run under Robolectric, the Android host here. It starts the
// sender API stand-in, stores the settings the UI would store, starts the service through
// MainActivity's channel handler, plays one call, prints what came of it and stops the service.
// Run it with the README's start command; `mvn test` leaves it out.
package example

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import background.BackgroundTask
import channels.MethodCall
import com.example.auto_namecard.CallMonitorService
import com.example.auto_namecard.MainActivity
import methods.MethodCallResult
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import senderapi.SenderApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // Each value can be overridden by a system property: the settings path, the caller's
        // number, and the call length in seconds.
        val settings = JSONObject(File(System.getProperty("settings", "stubs/settings.json")).readText())
        val number = System.getProperty("number", "01012345678")
        val seconds = System.getProperty("seconds", "3").toLong()
        // The local sender API server is built with the token the settings hold;
        // PhoneStateReceiverTest shows that a send with any other token fails.
        val server = SenderApiServer(settings.getString("flutter.secure_api_token"))
        server.start()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (key in settings.keys()) {
            // Booleans keep their type, and numbers are stored as floats, the type the duration
            // threshold is read back with. Everything else, arrays included, is stored as its JSON
            // text.
            when (val value = settings.get(key)) {
                is Boolean -> editor.putBoolean(key, value)
                is Number -> editor.putFloat(key, value.toFloat())
                else -> editor.putString(key, value.toString())
            }
        }
        // commit writes synchronously, so every value is in place before the service starts.
        editor.commit()

        // Makes one channel call and prints its outcome, whichever result callback the handler
        // uses.
        fun channel(method: String) = activity.serviceChannelHandler.onMethodCall(MethodCall(method), object : MethodCallResult {
            override fun success(result: Any?) = println("$method: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method: $errorCode $errorMessage")
            override fun notImplemented() = println("$method: not implemented")
        })
        channel("startService")
        // Under Robolectric the start request is only recorded. The service is built from the
        // recorded intent, and create() runs onCreate, which registers the phone-state receiver.
        val service = Robolectric.buildService(CallMonitorService::class.java, shadowOf(activity.application).nextStartedService).create()
        // Asked after create, because isRunning is set in onCreate.
        channel("isServiceRunning")

        // Broadcasts one phone-state change, then idles the main looper so the receiver handles it
        // before this returns.
        fun phoneState(state: String, number: String? = null) {
            activity.sendBroadcast(
                Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
            )
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("call from $number, $seconds s")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // OFF-HOOK carries no number; the call keeps the one sent with RINGING.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // This wait becomes the call's duration, which the auto-send rule compares with the
        // threshold.
        Thread.sleep(seconds * 1000)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        // The end-of-call work runs on BackgroundTask threads; joining them waits for the history
        // write and the send before anything is printed.
        Thread.getAllStackTraces().keys.filterIsInstance<BackgroundTask>().forEach { it.join() }

        println("call history: ${prefs.getString("flutter.call_history_list", "[]")}")
        println("sender API received: ${server.received}")
        channel("stopService")
        // destroy runs onDestroy, which unregisters the receiver and clears isRunning.
        service.destroy()
        server.stop()
    }
}
