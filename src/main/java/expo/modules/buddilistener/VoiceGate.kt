package expo.modules.buddilistener

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/**
 * Speech isolation. This passes speech through and drops only what is
 * clearly not the user:
 *
 *   * anything at or under the room's own quiet level;
 *   * anything under a small absolute floor.
 *
 * An utterance keeps a few frames from before its first loud frame, so a
 * soft start survives, and it closes on a sustained quiet or at a length
 * limit rather than on the first breath.
 */
internal class VoiceGate {

  fun quietLevel(): Double {
    if (roomSize == 0) return 0.0
    val sorted = room.copyOf(roomSize).also { it.sort() }
    // The 10th percentile: with 50 levels the index is (49 × 0.1).toInt() = 4, the fifth quietest.
    return sorted[((roomSize - 1) * ROOM_PERCENTILE).toInt()]
  }

  /** Above this level, a frame counts as the user speaking. */
  fun bar(): Double = maxOf(VOICE_FLOOR, quietLevel() * ROOM_MULTIPLE)

  // The levels of the last few seconds, in a ring: the room's noise to
  // hear the user over.
  private val room = DoubleArray(ROOM_FRAMES)
  private var roomNext = 0
  private var roomSize = 0

  // The utterance in hand: the frames before it, the clip, and the
  // counts of voiced and trailing quiet frames.
  private val preRoll = ArrayDeque<ShortArray>()
  private val clip = ArrayList<ShortArray>()
  private var voiced = 0
  private var quietRun = 0

  /**
   * Take one frame. Yields the audio of a finished utterance, or null
   * between them and for an utterance with too little voiced audio.
   */
  fun offer(frame: ShortArray): ShortArray? {
    val level = level(frame)
    val heard = bar() // the bar BEFORE it, so a shout is not its own room
    remember(level)
    // A copy is held, so later changes to the caller's array do not reach the clip.
    val heldFrame = frame.copyOf()

    if (clip.isEmpty()) {
      // Waiting: an utterance starts above the room.
      if (level > heard) {
        // Up to three earlier frames (300 ms) go ahead of the first loud one.
        clip.addAll(preRoll)
        preRoll.clear()
        clip.add(heldFrame)
        voiced = 1
        quietRun = 0
      } else {
        preRoll.addLast(heldFrame)
        while (preRoll.size > PRE_ROLL_FRAMES) preRoll.removeFirst()
      }
      return null
    }

    // Inside one: everything is kept, so a word's own breaths survive.
    clip.add(heldFrame)
    if (level > heard) {
      voiced += 1
      quietRun = 0
    } else {
      quietRun += 1
    }
    // Seven quiet frames (700 ms) or 80 frames in all close it; the count includes pre-roll and
    // trailing quiet.
    if (quietRun >= QUIET_FRAMES || clip.size >= MAX_CLIP_FRAMES) return finish()
    return null
  }

  /** Drop whatever is in hand. The room's levels are kept. */
  fun reset() {
    clip.clear()
    preRoll.clear()
    voiced = 0
    quietRun = 0
  }

  private fun finish(): ShortArray? {
    // MIN_VOICED_FRAMES rounds up: (350 + 99) / 100 = 4 loud frames.
    val enough = voiced >= MIN_VOICED_FRAMES
    val spoken = if (enough) clip.join() else null
    // Pre-roll is already empty here, so the trailing quiet is not reused to start the next
    // utterance.
    clip.clear()
    voiced = 0
    quietRun = 0
    return spoken
  }

  private fun remember(level: Double) {
    room[roomNext] = level
    roomNext = (roomNext + 1) % ROOM_FRAMES
    // The ring holds 50 levels (5 s); until it fills, the percentile covers only what has been
    // heard.
    if (roomSize < ROOM_FRAMES) roomSize += 1
  }

  private fun List<ShortArray>.join(): ShortArray {
    val out = ShortArray(sumOf { it.size })
    var at = 0
    for (part in this) {
      part.copyInto(out, at)
      at += part.size
    }
    return out
  }

  companion object {
    const val SAMPLE_RATE = 16_000
    const val FRAME_SAMPLES = 1_600 // 100 ms at SAMPLE_RATE
    const val FRAME_MS = 100

    /** Quiet this long closes an utterance. */
    const val QUIET_AFTER_MS = 700
    private const val QUIET_FRAMES = QUIET_AFTER_MS / FRAME_MS

    /** An utterance needs at least this much voiced audio. */
    const val MIN_VOICED_MS = 350
    private const val MIN_VOICED_FRAMES = (MIN_VOICED_MS + FRAME_MS - 1) / FRAME_MS

    /** An utterance is closed at this length. */
    const val MAX_CLIP_MS = 8_000
    private const val MAX_CLIP_FRAMES = MAX_CLIP_MS / FRAME_MS

    /** The floor under the bar, for a room so quiet it is next to nothing. */
    const val VOICE_FLOOR = 0.008

    /** The user speaks this far over the quiet of the last few seconds. */
    const val ROOM_MULTIPLE = 3.0

    /** How far back the room's levels reach. */
    const val ROOM_WINDOW_MS = 5_000
    private const val ROOM_FRAMES = ROOM_WINDOW_MS / FRAME_MS

    /** The rank among the room's levels taken as its quiet level. */
    const val ROOM_PERCENTILE = 0.10

    /** The start of an utterance, held so a softly spoken first word survives. */
    const val PRE_ROLL_MS = 300
    private const val PRE_ROLL_FRAMES = PRE_ROLL_MS / FRAME_MS

    /** A frame's RMS level, on a 0..1 scale. */
    fun level(frame: ShortArray): Double {
      if (frame.isEmpty()) return 0.0
      var sum = 0.0
      for (s in frame) {
        // Dividing by 32,768 maps −32,768 to exactly −1.0, so the RMS never exceeds 1.
        val v = s / 32_768.0
        sum += v * v
      }
      return sqrt(sum / frame.size)
    }

    /** The PCM as a 16-bit mono WAV file. */
    fun wav(pcm: ShortArray, rate: Int = SAMPLE_RATE): ByteArray {
      val data = pcm.size * 2
      val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
      out.put("RIFF".toByteArray(Charsets.US_ASCII))
      // RIFF size is the file length minus 8. One second at 16 kHz gives 32,000 data bytes, 32,036
      // here, 32,044 in all.
      out.putInt(36 + data)
      out.put("WAVE".toByteArray(Charsets.US_ASCII))
      out.put("fmt ".toByteArray(Charsets.US_ASCII))
      out.putInt(16)
      out.putShort(1) // PCM
      out.putShort(1) // mono
      out.putInt(rate)
      // Byte rate and block align for mono 16-bit: two bytes per sample.
      out.putInt(rate * 2)
      out.putShort(2)
      out.putShort(16)
      out.put("data".toByteArray(Charsets.US_ASCII))
      out.putInt(data)
      for (s in pcm) out.putShort(s)
      return out.array()
    }
  }
}
