/*
 * Checks the wake word's parts without its service. It covers WakeModels' cache under
 * filesDir/wake and its refresh from the backend, WakeConfig's clamping, parsing and Intent round
 * trip, and OwwDetector scoring a recorded clip. `keep` writes a cached model and its JSON
 * metadata, so each case starts from a known cache.
 */
package expo.modules.buddiwake

import com.sun.net.httpserver.HttpServer
import om.buddi.kids.Js
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The rules the wake word's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WakeRulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val wake = File(app.filesDir, "wake")

  private fun keep(version: String, bytes: ByteArray) {
    wake.mkdirs()
    // The model bytes and, beside them, the version and threshold in buddi.json.
    File(wake, "buddi.onnx").writeBytes(bytes)
    File(wake, "buddi.json").writeText(JSONObject().put("version", version).put("threshold", 0.6).toString())
  }

  @Test
  fun wakeModels() {
    // With no origin, no token and nothing cached, there is no model.
    assertNull(WakeModels.ensure(app, "", ""))
    // A model failing its checksum leaves the kept one.
    keep("old", "old".toByteArray())
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") {
      // The meta names a version and checksum that the served body does not match.
      val body = if (it.requestURI.path.endsWith("meta")) """{"version":"new","sha256":"00"}""" else "new"
      it.sendResponseHeaders(200, body.length.toLong())
      it.responseBody.use { out -> out.write(body.toByteArray()) }
    }
    server.start()
    val origin = "http://127.0.0.1:${server.address.port}"
    // The failing download is discarded and the kept "old" model is returned.
    assertEquals("old", WakeModels.ensure(app, origin, Js.TOKEN)!!.version)
    server.stop(0)
    // The cached file on disk is unchanged.
    assertArrayEquals("old".toByteArray(), File(wake, "buddi.onnx").readBytes())
    // An unreachable server leaves it too.
    assertEquals(0.6f, WakeModels.ensure(app, origin, Js.TOKEN)!!.threshold)

    Js.backend().use { backend ->
      keep("hey_jarvis_v0.1", "kept".toByteArray())
      // When the cached version matches the backend's meta, the cached bytes are used.
      assertEquals("kept", WakeModels.ensure(app, backend.origin, Js.TOKEN)!!.bytes.decodeToString())
      // Only the meta was asked for, not the model.
      assertEquals(listOf("GET /api/wake/model/meta"), backend.requests)
      keep("old", "old".toByteArray())
      val fetched = WakeModels.ensure(app, backend.origin, Js.TOKEN)!!
      // An outdated cache is replaced by the fetched model, whose threshold is 0.5.
      assertEquals(0.5f, fetched.threshold)
      // The new bytes are now what the cache holds.
      assertArrayEquals(File(System.getProperty("wake.model")).readBytes(), WakeModels.kept(app)!!.bytes)
    }
    // An unreadable cache falls back to the bundled model, of which this app has none.
    File(wake, "buddi.json").writeText("{")
    // Corrupt metadata gives no model.
    assertNull(WakeModels.kept(app))
  }

  @Test
  fun wakeConfig() {
    fun battery(value: Any?) = WakeConfig.fromMap(mapOf("lowBatteryPercent" to value))!!.lowBatteryPercent
    // Clamped to 5..50, defaulting to 15 when missing; 20.7 becomes 20.
    assertEquals(listOf(5, 50, 15, 20), listOf(battery(1), battery(90), battery(null), battery(20.7)))
    fun screen(value: Any?) = WakeConfig.fromMap(mapOf("pauseScreenOff" to value))!!.pauseScreenOff
    // Numbers count as true when non-zero; the string "true" is true but "yes" is false; missing
    // means true.
    assertEquals(listOf(true, false, true, false, true), listOf(screen(1), screen(0), screen("true"), screen("yes"), screen(null)))
    val config = WakeConfig.fromMap(mapOf("origin" to " http://127.0.0.1:8080/ ", "title" to "Buddi", "quietStart" to 1320))!!
    // Trimmed, with the trailing slash dropped.
    assertEquals("http://127.0.0.1:8080", config.origin)
    assertEquals(config, WakeConfig.fromIntent(config.writeTo(android.content.Intent())))
  }

  @Test
  fun detectorScoresFromTheSeventeenthFrame() {
    fun asset(name: String) = app.assets.open("wake/$name").use { it.readBytes() }
    // 16 kHz mono PCM from a test resource.
    val pcm = Js.wav(javaClass.getResourceAsStream("/hey_jarvis.wav")!!)
    OwwDetector(asset("melspectrogram.onnx"), asset("embedding_model.onnx"), File(System.getProperty("wake.model")).readBytes(), 0.5f).use { detector ->
      fun scores() = (0 until pcm.size / OwwDetector.FRAME).map { detector.process(pcm.copyOfRange(it * OwwDetector.FRAME, (it + 1) * OwwDetector.FRAME)) }
      val first = scores()
      // The first 16 frames score 0 and the 17th gives the first real score.
      assertTrue(first.take(16).all { it == 0f })
      assertTrue(first[16] != 0f)
      assertTrue(first.max() > 0.5f)
      detector.reset()
      // After reset, the same audio gives exactly the same scores, so no state survives it.
      assertEquals(first, scores())
    }
  }
}
