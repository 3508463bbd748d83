/*
 * Runs as a foreground service whose only job is to keep a PhoneStateReceiver registered for
 * phone-state broadcasts. onCreate builds the notification, goes to the foreground, registers the
 * receiver and sets the shared isRunning flag. On API 26 and up it first creates a low-importance
 * channel, because notifications there need one. onDestroy unregisters the receiver and clears the
 * flag. The service binds to nothing.
 */
package com.example.auto_namecard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager

import app.phonestate.PhoneStateReceiver

/** While it runs, in the foreground, its PhoneStateReceiver sees each call's state change. */
class CallMonitorService : Service() {
    companion object {
        /**
         * Volatile, so a read on any thread sees the value last written on the main thread.
         */
        @Volatile
        @JvmField
        var isRunning = false

        private const val CHANNEL_ID = "call_monitor"
    }

    /**
     * There is one receiver per service instance, so onDestroy unregisters the same object that
     * onCreate registered.
     */
    private val receiver = PhoneStateReceiver()

    override fun onCreate() {
        super.onCreate()
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "통화 감지", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            // Below API 26 there are no channels, so the builder takes no channel id.
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("자동명함")
            .setContentText("통화 감지 중")
            .build()
        // Notification id 1. The service must be in the foreground before the receiver starts
        // listening.
        startForeground(1, notification)
        registerReceiver(receiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        // Set last, so the flag reads true only once the receiver is registered.
        isRunning = true
    }

    override fun onDestroy() {
        // Unregistering first stops callbacks before the flag reads false.
        unregisterReceiver(receiver)
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
