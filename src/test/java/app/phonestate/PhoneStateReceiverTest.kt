/*
 * Tests PhoneStateReceiver against a local SenderApiServer that accepts the token "token" and
 * records each request it takes. One test plays whole calls through broadcasts while
 * CallMonitorService runs. The others call the receiver's companion helpers directly on the same
 * preferences file the UI writes. They cover the auto-send rule, the duplicate-send limit, the
 * choice of default card, the hundred-entry history, and SMS or MMS sends.
 */
package app.phonestate

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import app.phonestate.PhoneStateReceiver.Companion.findDefaultCard
import app.phonestate.PhoneStateReceiver.Companion.isDuplicateSend
import app.phonestate.PhoneStateReceiver.Companion.recordSentHistory
import app.phonestate.PhoneStateReceiver.Companion.saveCallHistory
import app.phonestate.PhoneStateReceiver.Companion.sendBusinessCard
import app.phonestate.PhoneStateReceiver.Companion.shouldAutoSend
import app.phonestate.PhoneStateReceiver.Companion.updateCallHistoryStatus
import background.BackgroundTask
import com.example.auto_namecard.CallMonitorService
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import senderapi.SenderApiServer
import senderapi.SenderApiServer.Recipient
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhoneStateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * The server starts before each test and stops after it, so every test begins with an empty
     * received list.
     */
    private val server = SenderApiServer("token")
    private val number = "01012345678"

    @Before
    fun startSender() = server.start()

    @After
    fun stopSender() = server.stop()

    /**
     * Stores the cards as one JSON array text and returns the editor, so callers can chain more
     * settings before commit.
     */
    private fun cards(vararg cards: String) =
        prefs.edit().putString("flutter.business_cards_list", cards.joinToString(",", "[", "]"))

    /**
     * The stored history, newest entry first, or an empty array when nothing is stored.
     */
    private fun history() = JSONArray(prefs.getString("flutter.call_history_list", "[]"))

    /**
     * Idling runs the receiver on the main thread. The join then waits up to ten seconds per
     * BackgroundTask for the history write and the send that run off it.
     */
    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filterIsInstance<BackgroundTask>().forEach { it.join(10_000) }
    }

    @Test
    fun callsEndedWhileTheServiceRunsAreRecordedAndAnsweredOnesGetTheCard() {
        // Sets up one card, with auto-send on and a one-second duration threshold.
        cards("""{"id":"a","message":"Hello"}""")
            .putString("flutter.secure_api_token", "token")
            .putBoolean("flutter.auto_send_answered_call", true)
            .putFloat("flutter.call_duration_threshold", 1f)
            .commit()
        // create runs onCreate, which registers the receiver for the broadcasts below.
        val service = Robolectric.buildService(CallMonitorService::class.java).create()

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        // OFF-HOOK carries no number; the recipient check below shows the call keeps the number
        // sent with RINGING.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // The call lasts 1.1 s, which still counts as reaching the 1 s threshold.
        Thread.sleep(1100)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val answered = history().getJSONObject(0)
        // The answered call is recorded as incoming, and it is marked sent once the card went out.
        assertEquals(listOf("incoming", "sent"), listOf(answered.getString("callType"), answered.getString("autoSendStatus")))
        // The default card goes out as SMS to the caller, with its message as the text.
        assertEquals("SMS", server.received.single().type)
        assertEquals(listOf(Recipient(number, "Hello")), server.received.single().recipients)
        // The send is recorded, and later duplicate checks read this record.
        assertTrue(prefs.getString("flutter.sent_history", "")!!.contains(number))

        // Ringing straight to idle is a missed call: it is recorded but never sent, so it is
        // marked skipped.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "01099998888")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val missed = history().getJSONObject(0)
        assertEquals(listOf("missed", "skipped"), listOf(missed.getString("callType"), missed.getString("autoSendStatus")))

        // OFF-HOOK with no RINGING before it adds no history entry and sends nothing: the history
        // stays at two entries and the server at one request.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(2, history().length())
        assertEquals(1, server.received.size)
        service.destroy()
    }

    @Test
    fun autoSendNeedsTheSettingALongEnoughCallAndNoRecentSend() {
        // Auto-send is off until the setting is stored, so even a 600 s call does not qualify.
        assertFalse(shouldAutoSend(prefs, number, 600))
        prefs.edit().putBoolean("flutter.auto_send_answered_call", true).putFloat("flutter.call_duration_threshold", 60f).commit()
        // The threshold is inclusive: 59 s falls short and 60 s qualifies.
        assertFalse(shouldAutoSend(prefs, number, 59))
        assertTrue(shouldAutoSend(prefs, number, 60))

        // With no limit stored, a recorded send is not treated as a duplicate.
        recordSentHistory(prefs, number)
        assertFalse(isDuplicateSend(prefs, number))
        // With a one-day limit, the number just sent is a duplicate, and that also blocks
        // auto-send for a long enough call.
        prefs.edit().putString("flutter.duplicate_send_limit", "1day").commit()
        assertTrue(isDuplicateSend(prefs, number))
        assertFalse(shouldAutoSend(prefs, number, 60))
        // The check is per number, so another number is not a duplicate.
        assertFalse(isDuplicateSend(prefs, "01099998888"))
        prefs.edit().putString("flutter.duplicate_send_limit", "1week").commit()
        assertFalse(isDuplicateSend(prefs, number))
    }

    @Test
    fun defaultCardIsTheChosenIdThenTheDefaultFlagThenTheFirst() {
        // With no cards stored, the result is null.
        assertNull(findDefaultCard(prefs))
        cards("""{"id":"a"}""", """{"id":"b","isDefault":true}""", """{"id":"c"}""").commit()
        // Without a chosen id, the card flagged isDefault wins over list order.
        assertEquals("b", findDefaultCard(prefs)!!.getString("id"))
        prefs.edit().putString("flutter.default_card_id", "c").commit()
        // A chosen id that exists beats the isDefault flag.
        assertEquals("c", findDefaultCard(prefs)!!.getString("id"))
        // A chosen id that matches no card falls back to the first card in the list.
        cards("""{"id":"a"}""", """{"id":"b"}""").putString("flutter.default_card_id", "x").commit()
        assertEquals("a", findDefaultCard(prefs)!!.getString("id"))
    }

    @Test
    fun historyKeepsTheHundredNewestFirstAndUpdatesOneStatus() {
        // 101 entries are saved, oldest first, and the cap of 100 drops id 1.
        for (id in 1..101) saveCallHistory(prefs, "$id", number, "missed")
        updateCallHistoryStatus(prefs, "50", "sent")
        val history = history()
        assertEquals(100, history.length())
        assertEquals("101", history.getJSONObject(0).getString("id"))
        assertEquals("2", history.getJSONObject(99).getString("id"))
        // Index i holds id 101 − i, so id 50 sits at index 51.
        assertEquals("sent", history.getJSONObject(51).getString("autoSendStatus"))
        // Only the matching entry changes; its neighbour keeps the pending status that new entries
        // get.
        assertEquals("pending", history.getJSONObject(50).getString("autoSendStatus"))
    }

    @Test
    fun cardWithImagesGoesAsMmsAndFailedSendsGiveFalse() {
        // A real file is listed next to a missing path: only the existing file is attached, and it
        // arrives as image_1.jpg.
        val image = File.createTempFile("card", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        cards("""{"id":"a","message":"Hi","imagePaths":["/missing.jpg","${image.path}"]}""")
            .putString("flutter.secure_api_token", "token").commit()
        // Any image path turns the send into MMS, with the card's message as both the body and the
        // recipient text.
        assertTrue(sendBusinessCard(prefs, number))
        val mms = server.received.single()
        assertEquals(listOf("MMS", "Hi"), listOf(mms.type, mms.body))
        assertEquals(listOf(Recipient(number, "Hi")), mms.recipients)
        assertEquals(listOf("image_1.jpg"), mms.images)

        // A token the server rejects makes the send return false.
        prefs.edit().putString("flutter.secure_api_token", "wrong").commit()
        assertFalse(sendBusinessCard(prefs, number))
        // A card with no message and no images is not sent either: the call returns false and
        // nothing reaches the server.
        cards("""{"id":"a"}""").putString("flutter.secure_api_token", "token").commit()
        assertFalse(sendBusinessCard(prefs, number))
        assertEquals(1, server.received.size)
    }
}
