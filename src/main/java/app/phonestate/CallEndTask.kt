/*
 * Does the work that follows an ended call: it adds the call to the stored history, then decides
 * whether to send. Only an incoming call that passes the auto-send rules gets the default card.
 * The history entry is then marked sent, failed or skipped. A card that went out is also recorded,
 * so later duplicate checks see it.
 */
package app.phonestate

import android.content.Context

/** Records an ended call and, for an answered call the rules allow, sends the default card. */
class CallEndTask(
    receiver: PhoneStateReceiver,
    private val context: Context,
    private val phoneNumber: String,
    private val callType: String,
    private val duration: Int
) : Runnable {
    override fun run() {
        // The UI writes its settings through its shared-preferences plugin, into this file.
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The timestamp becomes the history entry's id, and the status update below finds the
        // entry again by this id.
        val callId = System.currentTimeMillis().toString()
        PhoneStateReceiver.saveCallHistory(prefs, callId, phoneNumber, callType)

        if (callType == "incoming" && PhoneStateReceiver.shouldAutoSend(prefs, phoneNumber, duration)) {
            val sent = PhoneStateReceiver.sendBusinessCard(prefs, phoneNumber)
            if (sent) {
                PhoneStateReceiver.recordSentHistory(prefs, phoneNumber)
            }
            PhoneStateReceiver.updateCallHistoryStatus(prefs, callId, if (sent) "sent" else "failed")
        } else {
            PhoneStateReceiver.updateCallHistoryStatus(prefs, callId, "skipped")
        }
    }
}
