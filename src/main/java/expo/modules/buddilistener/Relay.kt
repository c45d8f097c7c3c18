package expo.modules.buddilistener

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Owns the device traffic: authorized POSTs to `/api/speak` and
 * `/api/speak/key`.
 *
 * Every request gets an explicit connect and read timeout. The default
 * timeouts are infinite, so a connection that was accepted and then went
 * silent would otherwise block its thread forever.
 *
 * The instance owns the active connection. `cancel()` closes it, which
 * interrupts a blocked read.
 */
internal class Relay(private val timeoutMs: Int = TIMEOUT_MS) {

  /** What came back, already read while the socket was still open. */
  internal class Answer(val code: Int, val contentType: String, val body: ByteArray) {
    val ok: Boolean get() = code in 200..299
    fun text(): String = String(body, Charsets.UTF_8)
  }

  @Volatile private var open: HttpURLConnection? = null

  /** The minted key for `/api/speak`. */
  @Volatile private var speakKey: String = ""

  /** When the key expires, as the server reports it; reminting with a minute to go keeps a race out of it. */
  @Volatile private var speakKeyUntil: Long = 0L

  /**
   * Deliver an utterance over `/api/speak`, minting a speak key first
   * when none is fresh.
   *
   * `play` is handed the audio stream while the socket is still open, so
   * playback drains the connection rather than an in-memory copy.
   *
   * A 401 means the cached key was rejected; the request is retried
   * exactly once with a freshly minted key.
   */
  fun speak(config: NearbyConfig, json: String, play: (InputStream) -> Unit): Boolean {
    // A 401 from a stale key clears it so the second attempt mints a new one; `play` only runs on
    // a 2xx, so it runs at most once.
    var code = speakOnce(config, json, play)
    if (code == 401) {
      speakKey = ""
      code = speakOnce(config, json, play)
    }
    return code in 200..299
  }

  private fun speakOnce(config: NearbyConfig, json: String, play: (InputStream) -> Unit): Int {
    // A key is reused only while more than a minute remains before `speakKeyUntil`, read as epoch
    // milliseconds; a reply without `expiresAt` leaves 0, so every call mints.
    if (speakKey.isEmpty() || System.currentTimeMillis() > speakKeyUntil - 60_000) {
      mintSpeakKey(config)
    }
    return exchange(config, "/api/speak", json, speakKey) { code, _, stream ->
      if (code in 200..299 && stream != null) play(stream)
      code
    }
  }

  /**
   * Mint a speak key ahead of time so one is waiting when it is needed.
   * Best effort: a failure is swallowed here, and `speak()` mints again
   * when it finds no fresh key.
   */
  fun prepareSpeech(config: NearbyConfig) {
    // Prefetch skips only with over ten minutes left, a wider margin than `speakOnce` uses, so a
    // key minted here is not near expiry when speech comes.
    if (speakKey.isNotEmpty() && System.currentTimeMillis() < speakKeyUntil - 600_000) return
    try {
      mintSpeakKey(config)
    } catch (_: IOException) {
    }
  }

  /** Mint one `/api/speak` key. On failure the cache is cleared, not kept stale. */
  private fun mintSpeakKey(config: NearbyConfig) {
    // Cleared before the request, so a thrown IOException or a bad reply leaves no old key behind.
    speakKey = ""
    val answer = post(config, "/api/speak/key", "{}")
    if (answer.ok) {
      val parsed = try {
        JSONObject(answer.text())
      } catch (_: Exception) {
        null
      }
      if (parsed != null) {
        speakKeyUntil = parsed.optLong("expiresAt", 0L)
        speakKey = parsed.optString("key", "")
      }
    }
  }

  /** An authorized POST whose body is read before the socket closes. */
  fun post(config: NearbyConfig, path: String, json: String, key: String = ""): Answer =
    exchange(config, path, json, key) { code, contentType, stream ->
      val body = stream?.use { input -> readCapped(input) } ?: ByteArray(0)
      Answer(code, contentType, body)
    }

  private fun <T> exchange(
    config: NearbyConfig,
    path: String,
    json: String,
    key: String,
    read: (code: Int, contentType: String, stream: InputStream?) -> T,
  ): T {
    val payload = json.toByteArray(Charsets.UTF_8)
    val connection =
      (URL(config.origin + path).openConnection() as HttpURLConnection).also { open = it }
    try {
      connection.requestMethod = "POST"
      connection.connectTimeout = timeoutMs
      connection.readTimeout = timeoutMs
      connection.doOutput = true
      connection.useCaches = false
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.setRequestProperty("Authorization", "Bearer ${config.deviceToken}")
      if (key.isNotEmpty()) connection.setRequestProperty("X-Speak-Key", key)

      // openConnection() opens nothing; the connect only starts at
      // getOutputStream(). The body has a known length, so it is sent
      // in fixed-length mode rather than chunked.
      connection.setFixedLengthStreamingMode(payload.size)
      connection.outputStream.use { it.write(payload) }

      val code = connection.responseCode
      // `errorStream` may be null, which both readers accept.
      val stream: InputStream? = if (code in 200..299) connection.inputStream else connection.errorStream
      return read(code, connection.contentType ?: "", stream)
    } finally {
      // Cleared before disconnecting, so a later `cancel()` never touches a finished connection.
      open = null
      connection.disconnect()
    }
  }

  /** Close the in-flight connection so a blocked read throws. */
  fun cancel() {
    try {
      open?.disconnect()
    } catch (_: Exception) {
    }
  }

  companion object {
    /**
     * Applies to the connect and to each blocking read separately, so a slowly trickling reply can
     * run longer in total.
     */
    const val TIMEOUT_MS = 20_000

    /** The largest reply anything here reads, so a hostile one cannot exhaust memory. */
    private const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024

    /** Read the whole stream, failing once it grows past MAX_RESPONSE_BYTES. */
    fun readCapped(input: InputStream): ByteArray {
      val sink = ByteArrayOutputStream()
      val chunk = ByteArray(16 * 1024)
      var total = 0
      while (true) {
        val n = input.read(chunk)
        if (n < 0) break
        total += n
        // Checked before writing, so the sink never holds more than 8 MiB (8,388,608 bytes).
        if (total > MAX_RESPONSE_BYTES) throw IOException("response too large")
        sink.write(chunk, 0, n)
      }
      return sink.toByteArray()
    }
  }
}
