/*
 * Tracks phone call state from PHONE_STATE_CHANGED broadcasts and, when a call that rang ends,
 * hands the number, call type and duration to a background task. The companion object holds the
 * call state in static fields, so it persists from one broadcast to the next, and it offers
 * helpers that the background work can use. These helpers read and write JSON kept in
 * SharedPreferences under "flutter."-prefixed keys: the business-card list, the per-number send
 * history and the call history. They also post a gzip-compressed card message to an SMS or a
 * multipart MMS endpoint. A typical sequence is saveCallHistory, shouldAutoSend, sendBusinessCard,
 * recordSentHistory, then updateCallHistoryStatus.
 */
package app.phonestate

import background.BackgroundTask

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONObject

class PhoneStateReceiver : BroadcastReceiver() {

    
    /**
     * These fields are static, so state written by one onReceive call is still there for the next
     * broadcast, even when a different receiver instance handles it.
     */
    companion object {
        @JvmField
        var callState = TelephonyManager.CALL_STATE_IDLE
        /**
         * Stays 0 until an OFFHOOK broadcast is seen, and IDLE resets it to 0. A value of 0 makes
         * the IDLE branch report a duration of 0.
         */
        @JvmField
        var callStartTime = 0L
        /**
         * Set only from a RINGING broadcast and cleared at every IDLE. An outgoing call, which
         * goes straight to OFFHOOK, therefore leaves it null.
         */
        @JvmField
        var incomingNumber: String? = null
        /**
         * At IDLE this flag decides both the "incoming"/"missed" label and whether any duration is
         * measured.
         */
        @JvmField
        var callConnected = false // 실제로 통화가 연결되었는지 추적
        
        /**
         * Returns true only when the preference is on, the call lasted at least the threshold, and
         * isDuplicateSend finds no send within the configured window. With the default threshold
         * of 60, a 45-second call returns false.
         */
        @JvmStatic
        fun shouldAutoSend(prefs: SharedPreferences, phoneNumber: String, duration: Int): Boolean {
            val enabled = prefs.getBoolean("flutter.auto_send_answered_call", false)
            // The threshold is stored as a float and truncated, so a stored 59.9 becomes 59 and a
            // 59-second call then qualifies.
            val threshold = prefs.getFloat("flutter.call_duration_threshold", 60f).toInt()
            
            Log.d("PhoneStateReceiver", "Auto-send answered call enabled: $enabled, threshold: $threshold, duration: $duration")
            
            if (!enabled) return false
            if (duration < threshold) return false
            return !isDuplicateSend(prefs, phoneNumber)
        }
        
        /**
         * Chooses a card in three steps: the entry whose "id" equals flutter.default_card_id, then
         * the first entry with isDefault true, then the first entry in the list. It returns null
         * when there is no list, when the list is empty, or on any parse error.
         */
        @JvmStatic
        fun findDefaultCard(prefs: SharedPreferences): JSONObject? {
            return try {
                val cardsJson = prefs.getString("flutter.business_cards_list", null)
                if (cardsJson == null) return null
                
                val cards = JSONArray(cardsJson)
                if (cards.length() == 0) return null
                
                val defaultCardId = prefs.getString("flutter.default_card_id", null)
                if (defaultCardId != null) {
                    for (i in 0 until cards.length()) {
                        val card = cards.getJSONObject(i)
                        // getString throws if a card has no "id". The catch block then returns
                        // null, even if a later card would have matched.
                        if (card.getString("id") == defaultCardId) {
                            return card
                        }
                    }
                }
                
                for (i in 0 until cards.length()) {
                    val card = cards.getJSONObject(i)
                    if (card.optBoolean("isDefault", false)) {
                        return card
                    }
                }
                
                // This fallback is reached when no id matches and no card is flagged, so a
                // one-card list always yields that card.
                cards.getJSONObject(0)
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error getting business card: ${e.message}")
                null
            }
        }
        
        /**
         * Returns true only when the phone number has a stored send time in the same calendar
         * period as now. A limit of "none", a missing history, an unknown limit value or any parse
         * failure returns false, which allows the send.
         */
        @JvmStatic
        fun isDuplicateSend(prefs: SharedPreferences, phoneNumber: String): Boolean {
            val duplicateLimit = prefs.getString("flutter.duplicate_send_limit", "none") ?: "none"
            if (duplicateLimit == "none") return false
            
            val sentHistoryJson = prefs.getString("flutter.sent_history", null) ?: return false
            
            return try {
                val sentHistory = JSONObject(sentHistoryJson)
                // sent_history maps each phone number to a single timestamp. When there is no
                // entry for this number, the send is treated as not a duplicate.
                val timestamp = sentHistory.optString(phoneNumber, null) ?: return false
                
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                val sentDate = sdf.parse(timestamp) ?: return false
                val now = Calendar.getInstance()
                val sentCal = Calendar.getInstance()
                sentCal.time = sentDate
                
                // The check compares calendar fields, not elapsed time. With "1day", a send at
                // 23:50 and a call at 00:10 the next day count as different days. With "1month",
                // sends on the 1st and the 31st of the same month count as duplicates.
                when (duplicateLimit) {
                    "1day" -> sentCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                             sentCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                    "1month" -> sentCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                               sentCal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    else -> false
                }
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error checking duplicate send: ${e.message}")
                false
            }
        }
        
        /**
         * Stores the current local time under the phone number, replacing any earlier entry, so
         * only the latest send per number is kept.
         */
        @JvmStatic
        fun recordSentHistory(prefs: SharedPreferences, phoneNumber: String) {
            try {
                val sentHistoryJson = prefs.getString("flutter.sent_history", null)
                val sentHistory = if (sentHistoryJson != null) {
                    JSONObject(sentHistoryJson)
                } else {
                    JSONObject()
                }
                
                // This pattern must match the one isDuplicateSend parses; otherwise parse fails
                // there and every send is treated as non-duplicate.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                sentHistory.put(phoneNumber, sdf.format(Date()))
                
                prefs.edit().putString("flutter.sent_history", sentHistory.toString()).apply()
                Log.d("PhoneStateReceiver", "Sent history recorded: $phoneNumber")
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error recording sent history: ${e.message}")
            }
        }
        
        /**
         * Adds a call entry with status "pending" at the front of the stored list and caps the
         * list at 100 entries, newest first. Any error leaves the stored list unchanged.
         */
        @JvmStatic
        fun saveCallHistory(prefs: SharedPreferences, callId: String, phoneNumber: String, callType: String) {
            try {
                val existingJson = prefs.getString("flutter.call_history_list", null)
                val existingArray = if (existingJson != null) {
                    JSONArray(existingJson)
                } else {
                    JSONArray()
                }
                
                // 새 기록 생성
                val newEntry = JSONObject().apply {
                    put("id", callId)
                    put("phoneNumber", phoneNumber)
                    put("name", "")
                    put("callType", callType)
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    put("timestamp", sdf.format(Date()))
                    put("autoSendStatus", "pending") // 기본 상태
                }
                
                // 새 배열 생성 (최신 것을 맨 위에)
                val newArray = JSONArray()
                newArray.put(newEntry)
                
                // 기존 기록 추가 (최대 99개만 유지, 총 100개)
                val maxSize = minOf(existingArray.length(), 99)
                // With 100 existing entries, the new entry plus entries 0 to 98 are kept, so the
                // oldest entry, at index 99, is dropped.
                for (i in 0 until maxSize) {
                    newArray.put(existingArray.getJSONObject(i))
                }
                
                prefs.edit().putString("flutter.call_history_list", newArray.toString()).apply()
                Log.d("PhoneStateReceiver", "Call history saved: $callId")
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error saving call history: ${e.message}")
            }
        }
        
        /**
         * Returns true only when an API token and a card are found, the request succeeds with HTTP
         * 200, and the response JSON has "success" set to true. Every exception, including one
         * thrown by sendMms, is caught and yields false.
         */
        @JvmStatic
        fun sendBusinessCard(prefs: SharedPreferences, phoneNumber: String): Boolean {
            return try {
                val apiToken = prefs.getString("flutter.secure_api_token", null)
                if (apiToken.isNullOrEmpty()) {
                    Log.e("PhoneStateReceiver", "No API token found")
                    return false
                }
                
                val card = findDefaultCard(prefs)
                if (card == null) {
                    Log.e("PhoneStateReceiver", "No business card found")
                    return false
                }
                
                // A card without "message" throws at this point and ends in the catch block with
                // false.
                val message = card.getString("message")
                val imagePaths = ArrayList<String>()
                val imagePathsArray = card.optJSONArray("imagePaths")
                if (imagePathsArray != null) {
                    for (i in 0 until imagePathsArray.length()) {
                        imagePaths.add(imagePathsArray.getString(i))
                    }
                }
                
                val hasImages = imagePaths.isNotEmpty()
                // Any listed image path makes the message MMS, even if the file later turns out to
                // be missing from disk.
                val msgType = if (hasImages) "MMS" else "SMS"
                
                Log.d("PhoneStateReceiver", "Sending $msgType to $phoneNumber, images: ${imagePaths.size}")
                
                val jsonBody = JSONObject().apply {
                    put("msg_type", msgType)
                    put("title", "자동명함")
                    put("body", message)
                    if (hasImages) {
                        put("image_cnt", imagePaths.size)
                    }
                    put("messages", JSONArray().apply {
                        put(JSONObject().apply {
                            put("phone", phoneNumber)
                            put("message", message)
                        })
                    })
                }
                
                
                // The same gzip payload is used for both routes: it becomes the SMS request body
                // or the "data" part of the MMS form.
                val jsonBytes = jsonBody.toString().toByteArray(Charsets.UTF_8)
                val compressed = ByteArrayOutputStream().use { baos ->
                    GZIPOutputStream(baos).use { gzip -> gzip.write(jsonBytes) }
                    baos.toByteArray()
                }
                
                // MMS vs SMS API 분기
                val (responseCode, responseBody) = if (hasImages) {
                    // MMS API (multipart/form-data)
                    sendMms(apiToken, compressed, imagePaths)
                } else {
                    // SMS API (JSON)
                    val url = URL("https://www.sender.example/api/send_sms")
                    // The JSON route sends the gzip bytes directly as the body, marked with
                    // Content-Encoding gzip, and uses 30-second timeouts.
                    val connection = url.openConnection() as HttpURLConnection
                    connection.apply {
                        requestMethod = "POST"
                        setRequestProperty("Authorization", "Bearer $apiToken")
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Content-Encoding", "gzip")
                        doOutput = true
                        connectTimeout = 30000
                        readTimeout = 30000
                    }
                    
                    try {
                        connection.outputStream.use { it.write(compressed) }
                        val code = connection.responseCode
                        // On a non-200 status, the error stream is read so its body still appears
                        // in the log. If there is no error stream, the body is empty.
                        val body = if (code == 200) {
                            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                        } else {
                            val errorStream = connection.errorStream
                            if (errorStream != null) {
                                BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
                            } else {
                                ""
                            }
                        }
                        Pair(code, body)
                    } finally {
                        connection.disconnect()
                    }
                }
                
                Log.d("PhoneStateReceiver", "Response: $responseCode - $responseBody")
                
                // A body that is not valid JSON makes JSONObject throw, so the catch block returns
                // false.
                responseCode == 200 && JSONObject(responseBody).optBoolean("success", false)
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error sending business card: ${e.message}", e)
                false
            }
        }
        
        /**
         * Builds the multipart body by hand and returns the status code with the response text. IO
         * errors propagate to the caller, and the connection is disconnected in every case.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun sendMms(apiToken: String, compressed: ByteArray, imagePaths: ArrayList<String>): Pair<Int, String> {
            // The boundary gets a millisecond timestamp appended, so it differs between requests
            // made at different milliseconds.
            val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
            val mmsUrl = URL("https://www.sender.example/api/send_mms")
            val connection = mmsUrl.openConnection() as HttpURLConnection
            
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $apiToken")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                doOutput = true
                connectTimeout = 60000
                readTimeout = 60000
            }
            
            try {
                connection.outputStream.use { outputStream ->
                    val writer = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))
                    // data.gz 파트
                    writer.write("--$boundary\r\n")
                    writer.write("Content-Disposition: form-data; name=\"data\"; filename=\"data.gz\"\r\n")
                    writer.write("Content-Type: application/gzip\r\n")
                    writer.write("Content-Encoding: gzip\r\n\r\n")
                    // The writer buffers text, so it must be flushed before raw bytes go to
                    // outputStream. Without the flush, headers and binary data would reach the
                    // stream out of order.
                    writer.flush()
                    outputStream.write(compressed)
                    writer.write("\r\n")
                    writer.flush()
                    
                    // images[] 파트
                    imagePaths.forEachIndexed { index, imagePath ->
                        val imageFile = File(imagePath)
                        // Missing files are logged and skipped, and part names keep the list
                        // index, so a missing second image leaves image_0 and image_2.
                        if (imageFile.exists()) {
                            writer.write("--$boundary\r\n")
                            writer.write("Content-Disposition: form-data; name=\"images[]\"; filename=\"image_$index.jpg\"\r\n")
                            writer.write("Content-Type: image/jpeg\r\n\r\n")
                            writer.flush()
                            outputStream.write(imageFile.readBytes())
                            writer.write("\r\n")
                            writer.flush()
                            Log.d("PhoneStateReceiver", "Added image: $imagePath")
                        } else {
                            Log.w("PhoneStateReceiver", "Image not found: $imagePath")
                        }
                    }
                    
                    // The closing delimiter ends with "--", which marks the end of the form. It is
                    // flushed before the stream closes.
                    writer.write("--$boundary--\r\n")
                    writer.flush()
                }
                
                // The response is read with the same logic as the SMS route, so callers get the
                // same (code, body) shape.
                val code = connection.responseCode
                val body = if (code == 200) {
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                } else {
                    // 에러 응답도 읽기
                    val errorStream = connection.errorStream
                    if (errorStream != null) {
                        BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
                    } else {
                        ""
                    }
                }
                
                return Pair(code, body)
            } finally {
                connection.disconnect()
            }
        }
        
        /**
         * Updates only the first entry whose id matches. A missing list returns without writing
         * anything, while an unmatched id still rewrites the unchanged list.
         */
        @JvmStatic
        fun updateCallHistoryStatus(prefs: SharedPreferences, callId: String, status: String) {
            try {
                val existingJson = prefs.getString("flutter.call_history_list", null) ?: return
                
                val array = JSONArray(existingJson)
                
                // callId로 찾아서 상태 업데이트
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    if (item.getString("id") == callId) {
                        item.put("autoSendStatus", status)
                        break
                    }
                }
                
                // apply() stores the change in memory right away and writes it to disk
                // asynchronously.
                prefs.edit().putString("flutter.call_history_list", array.toString()).apply()
                Log.d("PhoneStateReceiver", "Call history status updated: $callId -> $status")
            } catch (e: Exception) {
                Log.e("PhoneStateReceiver", "Error updating call history status: ${e.message}")
            }
        }
    }

    /**
     * RINGING stores the caller's number, OFFHOOK marks the call start, and IDLE reports the
     * finished call and resets all four static fields.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        val incomingNumberFromIntent = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        
        Log.d("PhoneStateReceiver", "Phone state changed: $state, number: $incomingNumberFromIntent")
        
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // 전화 벨 울림 (수신 전화 시작 또는 부재중 전화 시작)
                if (incomingNumberFromIntent != null) {
                    // A RINGING broadcast without a number keeps any number already stored, so a
                    // later broadcast that does carry it is not undone.
                    incomingNumber = incomingNumberFromIntent
                }
                callConnected = false
                callState = TelephonyManager.CALL_STATE_RINGING
                Log.d("PhoneStateReceiver", "Incoming call from: $incomingNumber")
            }
            
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // 통화 시작 (수신/발신 상관없이)
                callStartTime = System.currentTimeMillis()
                // OFFHOOK is the only place that sets this flag, so a call that rings and then
                // goes idle stays unconnected and is reported as missed.
                callConnected = true
                callState = TelephonyManager.CALL_STATE_OFFHOOK
                Log.d("PhoneStateReceiver", "Call started")
            }
            
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // An IDLE broadcast while the state is already idle reports nothing and only
                // repeats the reset.
                if (callState != TelephonyManager.CALL_STATE_IDLE) {
                    val phoneNumber = incomingNumber
                    // Only calls that rang with a known number get this far. Outgoing calls have
                    // no stored number and are skipped.
                    if (phoneNumber != null && phoneNumber.isNotEmpty()) {
                        val endTime = System.currentTimeMillis()
                        // The duration is in whole seconds, with milliseconds truncated. For
                        // example, a start at 1,000,000 ms and an end at 1,075,900 ms gives 75.
                        val duration = if (callConnected && callStartTime > 0) {
                            // 통화가 있었던 경우 (수신 또는 발신)
                            ((endTime - callStartTime) / 1000).toInt()
                        } else {
                            // 통화 없이 종료 (부재중)
                            0
                        }
                        
                        // Any call that reached OFFHOOK is labelled "incoming". Otherwise it is
                        // labelled "missed" with a duration of 0.
                        val callType = if (callConnected) "incoming" else "missed"
                        Log.d("PhoneStateReceiver", "Call ended: type=$callType, duration=$duration, number=$phoneNumber")
                        
                        // The receiver instance, the context and the call details are handed to
                        // the task, which runs separately from this broadcast callback.
                        BackgroundTask(CallEndTask(this, context, phoneNumber, callType, duration)).start()
                    }
                }
                
                // 통화 종료, 상태 초기화
                callState = TelephonyManager.CALL_STATE_IDLE
                // Clearing these values here stops them from carrying over into the next call.
                incomingNumber = null
                callStartTime = 0L
                callConnected = false
            }
        }
    }
}
