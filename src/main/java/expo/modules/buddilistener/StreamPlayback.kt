package expo.modules.buddilistener

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Plays a WAV reply as it arrives.
 *
 * One AudioTrack in stream mode plays the whole reply, fed chunk by
 * chunk as the socket delivers the body. The track only begins once a
 * fifth of a second of audio is buffered, and the caller decides before
 * every read whether playback may go on.
 */
internal object StreamPlayback {

  private const val TAG = "BuddiListener"

  /**
   * Read and play the body one chunk at a time. `cut` is asked before
   * every read and while the tail drains; once it answers true,
   * playback stops. `started` fires once per stream, just before the
   * track starts playing.
   *
   * Returns the bytes read when the body could not be played here, or
   * null once it has been consumed by playback.
   */
  fun play(
    voice: InputStream,
    attributes: AudioAttributes,
    cut: () -> Boolean,
    started: () -> Unit,
  ): ByteArray? {
    // Without a recognised header, hand back what was read so far.
    val head = ByteArrayOutputStream()
    // Header bytes consumed while parsing are collected in `head`, so they can be returned.
    val format = WavStream.readHeader(voice, head) ?: return head.toByteArray()

    // 16-bit PCM: two bytes per sample per channel. At 24,000 Hz mono, frame = 2, bytesPerSecond =
    // 48,000 and leadBytes = 9,600 (200 ms).
    val frame = format.channels * 2
    val bytesPerSecond = format.sampleRate * frame
    val layout =
      if (format.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO

    // The track starts once this much audio is buffered.
    val leadBytes = bytesPerSecond / START_DIVISOR
    val minimum = AudioTrack.getMinBufferSize(format.sampleRate, layout, AudioFormat.ENCODING_PCM_16BIT)
    val track =
      if (minimum <= 0) {
        null
      } else {
        try {
          AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(
              AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(format.sampleRate)
                .setChannelMask(layout)
                .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            // A write blocks while this buffer is full, so the reader
            // never runs far ahead of playback.
            .setBufferSizeInBytes(
              maxOf(minimum, maxOf(bytesPerSecond / 2, leadBytes + 8192)),
            )
            .build()
        } catch (_: Exception) {
          null
        }
      }

    // No usable player: hand back the bytes read so far.
    if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
      // A track that was built but failed to initialize still holds resources.
      track?.release()
      return head.toByteArray()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        // On API 31 and later the track's own start threshold matches the lead; a failure leaves
        // the default.
        track.setStartThresholdInFrames(leadBytes / frame)
      } catch (_: Exception) {}
    }

    val buffer = ByteArray(CHUNK_BYTES)
    var remaining = format.dataBytes
    var carried = 0
    var written = 0L
    var begun = false
    try {
      while (remaining > 0L) {
        // Asked before every read, so a cut lands on the next chunk.
        if (cut()) return null
        // Reads stop at the header's data length, so bytes after the data chunk stay unread. The
        // read fills in after any partial frame carried from the last chunk.
        val read = voice.read(buffer, carried, minOf((CHUNK_BYTES - carried).toLong(), remaining).toInt())
        // A body that ends early stops reading; whatever was written still plays below.
        if (read < 0) break
        remaining -= read
        val filled = carried + read
        // Only whole frames go to the track. With 4-byte frames and 4,097 bytes filled, 4,096 are
        // written and 1 is moved to the front.
        val aligned = filled - filled % frame
        var offset = 0
        while (offset < aligned) {
          val taken = track.write(buffer, offset, aligned - offset)
          // A write of zero would otherwise loop here forever.
          if (taken <= 0) throw IOException("the speaker refused the voice: $taken")
          offset += taken
        }
        written += aligned
        carried = filled - aligned
        if (carried > 0) System.arraycopy(buffer, aligned, buffer, 0, carried)
        if (!begun && written >= leadBytes) {
          begun = true
          started()
          track.play()
        }
      }
      if (written > 0L) {
        // A reply shorter than the lead never crossed the threshold; it
        // begins all at once rather than not at all.
        if (!begun) {
          started()
          track.play()
        }
        val total = written / frame
        // stop() lets the buffered audio play out; wait for the frames
        // not yet played, plus a short tail.
        val playedFrames = if (begun) minOf(total, track.playbackHeadPosition.toLong() and 0xFFFFFFFFL) else 0L
        track.stop()
        // For example, 48,000 frames at 24,000 Hz with 36,000 played waits 500 ms plus the 150 ms
        // tail.
        val untilMs = SystemClock.elapsedRealtime() + (total - playedFrames) * 1000L / format.sampleRate + TAIL_MS
        while (SystemClock.elapsedRealtime() < untilMs && !cut()) Thread.sleep(POLL_MS)
      }
    } catch (_: InterruptedException) {
      // Keep the interrupt for the caller.
      Thread.currentThread().interrupt()
    } catch (_: IOException) {
      // A broken stream or a refused write ends playback.
    } catch (error: IllegalStateException) {
      Log.w(TAG, "could not play the reply as it came", error)
    } finally {
      try {
        // Only a track still playing after a cut or an error is paused and flushed, discarding
        // queued audio; after `stop()` it is no longer PLAYING.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
          track.pause()
          try {
            track.flush()
          } catch (_: IllegalStateException) {
          }
        }
      } catch (_: IllegalStateException) {
        // The track is unusable; it is released all the same.
      }
      track.release()
    }
    // The body was consumed here; nothing is left to hand back.
    return null
  }

  private const val CHUNK_BYTES = 4096

  /** Read ahead before the player may start. */
  private const val START_DIVISOR = 5
  private const val TAIL_MS = 150L
  private const val POLL_MS = 50L
}
