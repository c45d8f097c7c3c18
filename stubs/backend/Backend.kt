/*
 * Stand-in for the app's backend, whose speech recognition, replies and voices can't be had here:
 * a small HTTP server on 127.0.0.1 answering the endpoints the listener (Relay) and the wake word
 * (WakeModels) call, computed from what they send. Every request must carry the device token it
 * was started with. The switches stand for what a parent's settings change.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import expo.modules.buddilistener.VoiceGate
import expo.modules.buddilistener.WavStream
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

class Backend(private val token: String, private val wakeModel: File, port: Int = 0) : AutoCloseable {
  @Volatile var disabled = false
  @Volatile var stop = false
  @Volatile var handoff = false
  @Volatile var ended = false

  /** Each request's method and path, in order. */
  val requests = CopyOnWriteArrayList<String>()
  /** The child ids whose sessions were ended. */
  val endedChildren = CopyOnWriteArrayList<String>()

  private val speakKeys = ConcurrentHashMap<String, Long>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val origin: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      exchange.use {
        requests += "${it.requestMethod} ${it.requestURI.path}"
        if (it.requestHeaders.getFirst("Authorization") != "Bearer $token") return@use it.reply(401)
        when (it.requestURI.path) {
          "/api/speak/key" -> it.json(mintKey())
          "/api/speak" -> speak(it)
          "/api/copilot/hear" -> hear(it)
          "/api/copilot/pulse" -> it.json(JSONObject().put("disabled", disabled).put("stop", stop))
          "/api/copilot/end" -> {
            endedChildren += body(it).getString("childId")
            it.json(JSONObject())
          }
          "/api/wake/model/meta" -> it.json(
            JSONObject().put("version", wakeModel.nameWithoutExtension).put("threshold", 0.5)
              .put("sha256", sha256(wakeModel.readBytes())),
          )
          "/api/wake/model" -> it.reply(200, "application/octet-stream", wakeModel.readBytes())
          else -> it.reply(404)
        }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)

  private fun mintKey(): JSONObject {
    val key = UUID.randomUUID().toString()
    val expiresAt = System.currentTimeMillis() + KEY_LIFE_MS
    speakKeys[key] = expiresAt
    return JSONObject().put("key", key).put("expiresAt", expiresAt)
  }

  /** A tone as long as the text takes to say, 60 ms a character. */
  private fun speak(exchange: HttpExchange) {
    val until = speakKeys[exchange.requestHeaders.getFirst("X-Speak-Key") ?: ""]
    if (until == null || until < System.currentTimeMillis()) return exchange.reply(401)
    val text = body(exchange).getString("text")
    val pcm = ShortArray(text.length * RATE * 60 / 1000) { (sin(it * 2 * Math.PI * 440 / RATE) * 8000).toInt().toShort() }
    exchange.reply(200, "audio/wav", VoiceGate.wav(pcm, RATE))
  }

  /** Measures the clip and answers from it; what isn't a WAV is refused. */
  private fun hear(exchange: HttpExchange) {
    val request = body(exchange)
    val audio = Base64.getDecoder().decode(request.getString("audio"))
    val header = ByteArrayOutputStream()
    val format = WavStream.readHeader(audio.inputStream(), header) ?: return exchange.reply(400)
    val seconds = minOf(format.dataBytes, audio.size - header.size().toLong()) / (format.sampleRate * format.channels * 2.0)
    val heard = "%.1f seconds of speech".format(seconds)
    exchange.json(
      JSONObject()
        .put("heard", heard)
        .put("replyText", if (request.optString("lang") == "en") "I heard $heard." else "سمعت $heard.")
        .put("addressedToBuddi", true)
        .put("mood", "happy")
        .put("parentTold", false)
        .put("handoff", handoff)
        .put("ended", ended)
        .put("disabled", disabled),
    )
  }

  private fun body(exchange: HttpExchange) = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))

  private fun HttpExchange.json(body: JSONObject) = reply(200, "application/json", body.toString().toByteArray())

  private fun HttpExchange.reply(code: Int, type: String = "text/plain", body: ByteArray = ByteArray(0)) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private companion object {
    const val RATE = 16_000
    const val KEY_LIFE_MS = 15 * 60_000L
  }
}
