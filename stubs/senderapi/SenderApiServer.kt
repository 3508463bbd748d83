// Stand-in for the text-message sender API (www.sender.example), a server that can't be had here.
// It answers /api/send_sms and /api/send_mms on 127.0.0.1:443, with the key of the keystore that the
// build makes (the tests' trust store), and keeps what each accepted request asked to send.
package senderapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SenderApiServer(private val apiToken: String) {
    data class Recipient(val phone: String, val message: String)

    data class Message(
        val type: String,
        val title: String,
        val body: String,
        val recipients: List<Recipient>,
        val images: List<String>
    )

    /** The accepted requests, oldest first. */
    val received = CopyOnWriteArrayList<Message>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/send_sms") { answer(it) { readSms(it) } }
        server.createContext("/api/send_mms") { answer(it) { readMms(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, read: () -> Message?) = exchange.use {
        val code = when {
            it.requestHeaders.getFirst("Authorization") != "Bearer $apiToken" -> 401
            else -> runCatching(read).getOrNull()?.let { message ->
                received.add(message)
                println("sender stand-in received: $message")
                200
            } ?: 400
        }
        val reply = """{"success":${code == 200}}""".toByteArray()
        it.sendResponseHeaders(code, reply.size.toLong())
        it.responseBody.write(reply)
    }

    private fun readSms(exchange: HttpExchange): Message? =
        parse(GZIPInputStream(exchange.requestBody).readBytes(), "SMS", emptyList())

    /** The multipart body, split by the boundary its Content-Type names: a gzip JSON "data" part and images[]. */
    private fun readMms(exchange: HttpExchange): Message? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return null
        var data: ByteArray? = null
        val images = ArrayList<String>()
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        for (part in body.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            when (Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)) {
                "data" -> data = GZIPInputStream(content.toByteArray(Charsets.ISO_8859_1).inputStream()).readBytes()
                "images[]" -> images.add(Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "")
            }
        }
        return if (images.isEmpty()) null else parse(data ?: return null, "MMS", images)
    }

    private fun parse(json: ByteArray, type: String, images: List<String>): Message? {
        val request = JSONObject(String(json, Charsets.UTF_8))
        val messages = request.optJSONArray("messages")
        if (request.optString("msg_type") != type || messages == null || messages.length() == 0) return null
        val recipients = (0 until messages.length()).map {
            val item = messages.getJSONObject(it)
            Recipient(item.getString("phone"), item.getString("message"))
        }
        return Message(type, request.optString("title"), request.optString("body"), recipients, images)
    }
}
