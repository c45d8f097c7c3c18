/*
 * Checks the listener's parts one at a time under Robolectric: the voice gate that cuts microphone
 * frames into clips, the WAV header reader, NearbyConfig parsing from a map and an intent, the
 * relay's speech-key reuse and capped reads, and stream playback into a shadowed AudioTrack. Each
 * test builds its input by hand: 100 ms PCM frames from `frame`, WAV bytes from `wav`, and
 * loopback servers from `Js.backend`. It then asserts exact sizes, samples or request lists, so
 * the numbers here fix the limits the code under test keeps.
 */
package expo.modules.buddilistener

import android.content.Intent
import android.media.AudioAttributes
import om.buddi.kids.Js
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules the listener's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ListenerRulesTest {
  /** A 100 ms frame of RMS [level] / 32768. */
  private fun frame(level: Int) = ShortArray(1600) { (if (it % 2 == 0) level else -level).toShort() }

  /**
   * Frames 1 to 5 are faint pre-roll, then five frames at RMS 3000/32768 (about 0.09) open a clip.
   */
  @Test
  fun voiceGate() {
    // Three frames of pre-roll, five voiced, seven quiet closing it.
    var gate = VoiceGate()
    (1..5).forEach { assertNull(gate.offer(frame(it))) }
    repeat(5) { assertNull(gate.offer(frame(3000))) }
    // Six quiet frames in a row are not yet enough to close the clip.
    repeat(6) { assertNull(gate.offer(frame(0))) }
    // The seventh quiet frame closes it and hands back the whole clip.
    val clip = gate.offer(frame(0))!!
    // 3 pre-roll + 5 voiced + 7 quiet = 15 frames, that is 24,000 samples.
    assertEquals(15 * 1600, clip.size)
    // The first sample is 3, the positive sample of frame(3), so only the last three of the five
    // leading frames (levels 3, 4, 5) are kept as pre-roll.
    assertEquals(3.toShort(), clip[0])

    // Three voiced frames are too little.
    gate = VoiceGate()
    // 300 ms of voice followed by the seven quiet frames that would close a longer clip.
    repeat(3) { gate.offer(frame(3000)) }
    // Only the last result is checked: the closing frame yields no clip for so short a burst.
    assertNull((1..7).map { gate.offer(frame(0)) }.last())

    // Speech with short pauses is closed at 8 s.
    gate = VoiceGate()
    // it % 5 < 3 gives voice, voice, quiet, quiet, voice..., so the quiet runs are at most two
    // frames and never reach the seven that close a clip.
    val cut = (1..80).map { gate.offer(frame(if (it % 5 < 3) 3000 else 0)) }
    assertTrue(cut.dropLast(1).all { it == null })
    // The first frame is voiced, so there is no pre-roll: 80 frames × 1600 = 128,000 samples, the
    // 8 s cut.
    assertEquals(80 * 1600, cut.last()!!.size)

    // The bar: the floor in a quiet room, three times the room's quiet level in a noisy one.
    assertEquals(VoiceGate.VOICE_FLOOR, VoiceGate().bar(), 0.0)
    gate = VoiceGate()
    repeat(50) { gate.offer(frame(1000)) }
    // After 50 frames at level 1000 the bar is 3 × 1000 / 32768, about 0.0916.
    assertEquals(3 * 1000 / 32768.0, gate.bar(), 1e-9)
    // Level 2500 sits under the raised bar (3000 in sample units), and the test expects no clip
    // from it.
    repeat(4) { assertNull(gate.offer(frame(2500))) }
    assertNull((1..7).map { gate.offer(frame(1000)) }.last())
  }

  /** A WAV header: [chunks] before fmt, then fmt and data of [data] bytes. */
  private fun wav(tag: Int = 1, bits: Int = 16, channels: Int = 1, data: Int = 4, chunks: ByteArray = ByteArray(0)): ByteArray {
    // 12 bytes of RIFF header + 24 of fmt chunk + 8 of data header make the 44.
    val out = ByteBuffer.allocate(44 + chunks.size + data).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts everything after its own 8 bytes: 44 − 8 + chunks + data.
    out.put("RIFF".toByteArray()).putInt(36 + chunks.size + data).put("WAVE".toByteArray()).put(chunks)
    out.put("fmt ".toByteArray()).putInt(16).putShort(tag.toShort()).putShort(channels.toShort()).putInt(16_000)
    // Byte rate and block align follow the channels; for stereo 16-bit they are 64,000 and 4.
    out.putInt(16_000 * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
    out.put("data".toByteArray()).putInt(data)
    // Data bytes run 1, 2, 3, ..., so a test can tell which byte a reader stops on.
    repeat(data) { out.put((it + 1).toByte()) }
    return out.array()
  }

  @Test
  fun wavHeaders() {
    // An odd chunk is followed by its pad byte.
    val padded = wav(chunks = "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 9, 9, 9, 0)).inputStream()
    // The LIST chunk declares 3 bytes (9, 9, 9) and is followed by one pad 0, which the reader
    // must skip to find fmt.
    val format = WavStream.readHeader(padded, ByteArrayOutputStream())!!
    assertEquals(16_000, format.sampleRate)
    assertEquals(4L, format.dataBytes)
    // The next byte is 1, the first data byte, so readHeader leaves the stream exactly at the
    // start of the samples.
    assertEquals(1, padded.read())
    // A format tag other than 1 (PCM) is refused.
    assertNull(WavStream.readHeader(wav(tag = 3).inputStream(), ByteArrayOutputStream()))
    assertNull(WavStream.readHeader(wav(bits = 8).inputStream(), ByteArrayOutputStream()))
    val seen = ByteArrayOutputStream()
    // A header cut off at 20 bytes is refused, yet every byte read is copied into `seen`, so a
    // caller can hand back what was consumed.
    assertNull(WavStream.readHeader(wav().copyOf(20).inputStream(), seen))
    assertArrayEquals(wav().copyOf(20), seen.toByteArray())
  }

  @Test
  fun nearbyConfig() {
    // The padded origin, padded childId and upper-case "EN" test trimming and the language rule.
    val good = mapOf("origin" to " https://api.example/v1/ ", "childId" to " kid ", "deviceToken" to "t", "lang" to "EN")
    val config = NearbyConfig.fromMap(good + mapOf("activity" to "a".repeat(40), "game" to "g".repeat(100)))!!
    // The origin is trimmed and its trailing slash dropped.
    assertEquals("https://api.example/v1", config.origin)
    assertEquals("kid", config.childId)
    // Only a lower-case "en" gives English; "EN" falls back to Arabic, and so does the Stop label.
    assertEquals("ar", config.lang)
    assertEquals("إيقاف", config.stopLabel)
    // activity is cut to 32 characters and game to 80.
    assertEquals(32, config.activity.length)
    assertEquals(80, config.game.length)
    // Writing to an Intent and reading it back gives an equal config.
    assertEquals(config, NearbyConfig.fromIntent(config.writeTo(Intent())))
    // A blank activity falls back to "game".
    assertEquals("game", NearbyConfig.fromMap(good + ("activity" to "  "))!!.activity)
    assertEquals("Stop", NearbyConfig.fromMap(good + ("lang" to "en"))!!.stopLabel)
    // Each of these rejects the whole config: a non-HTTP scheme, an origin with a query, a blank
    // childId, a missing token.
    for (bad in listOf("origin" to "ftp://api.example", "origin" to "https://api.example?x=1", "childId" to " ", "deviceToken" to null)) {
      assertNull(NearbyConfig.fromMap(good + bad))
    }
  }

  @Test
  fun relayReusesItsKeyAndRetriesOnceWithANewOne() {
    Js.backend().use { first ->
      Js.backend().use { second ->
        fun config(origin: String) = NearbyConfig.fromMap(mapOf("origin" to origin, "childId" to "kid", "deviceToken" to Js.TOKEN))!!
        val relay = Relay()
        var played = 0
        val body = """{"text":"hi","lang":"en","childId":"kid"}"""
        // The first speak to a server fetches a key, then speaks.
        assertTrue(relay.speak(config(first.origin), body) { played++ })
        // The second speak reuses the key, so the server sees no second key request.
        assertTrue(relay.speak(config(first.origin), body) { played++ })
        assertEquals(listOf("POST /api/speak/key", "POST /api/speak", "POST /api/speak"), first.requests)
        // The second server doesn't know the key: one new key, one retry.
        assertTrue(relay.speak(config(second.origin), body) { played++ })
        // The key from the first server is refused, so the relay fetches one new key and retries
        // once.
        assertEquals(listOf("POST /api/speak", "POST /api/speak/key", "POST /api/speak"), second.requests)
        // Each of the three successful speaks calls its play callback once.
        assertEquals(3, played)
      }
    }
    // Exactly 8 MiB is read in full.
    assertEquals(8 * 1024 * 1024, Relay.readCapped(ByteArray(8 * 1024 * 1024).inputStream()).size)
    // One byte over 8 MiB throws IOException.
    assertTrue(runCatching { Relay.readCapped(ByteArray(8 * 1024 * 1024 + 1).inputStream()) }.exceptionOrNull() is IOException)
  }

  @Test
  fun streamPlaybackWritesWholeFramesOnly() {
    val written = ByteArrayOutputStream()
    // Collects every byte the shadowed AudioTrack is given.
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.write(data) }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
      // Stereo: four-byte frames, arriving 1001 bytes at a time, with two bytes over.
      val body = wav(channels = 2, data = 4102)
      val slow = object : FilterInputStream(body.inputStream()) {
        // Reads return at most 1001 bytes, which is not a multiple of 4, so chunks split frames.
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1001))
      }
      val speech = AudioAttributes.Builder().build()
      // A WAV body yields null; the predicate turns true once 4100 bytes have reached the track.
      assertNull(StreamPlayback.play(slow, speech, { written.size() == 4100 }, {}))
      // Exactly the 4100 whole-frame bytes after the 44-byte header are written; the 2 trailing
      // bytes never are.
      assertArrayEquals(body.copyOfRange(44, 44 + 4100), written.toByteArray())
    } finally {
      // Removed in finally so the listener cannot catch audio from later tests.
      ShadowAudioTrack.removeAudioDataListener(listener)
    }
    // What isn't a WAV is handed back as read.
    val text: InputStream = "not a wave file at all".byteInputStream()
    // The 12 bytes consumed while checking the RIFF header come back as read.
    assertEquals("not a wave f", StreamPlayback.play(text, AudioAttributes.Builder().build(), { false }, {})!!.decodeToString())
  }
}
