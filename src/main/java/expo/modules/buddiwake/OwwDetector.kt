/*
 * Turns a stream of 16 kHz int16 audio into a wake-word confidence by running three ONNX Runtime
 * sessions in series: mel spectrogram, embedding, and wake model. Each `process` call slides a
 * 1760-sample raw window, appends the scaled mel frames to a deque capped at `MEL_WINDOW`, and
 * computes one embedding from that deque. Once `WINDOW` embeddings have built up, the wake model
 * scores them and returns a number. All history is per instance, so `reset` must run between
 * utterances. `close` releases the sessions.
 */
package expo.modules.buddiwake

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer

/**
 * The three-model openWakeWord chain — melspectrogram, embedding, wake model —
 * in native code.
 *
 * Streaming keeps a rolling buffer and scales each spectrogram frame
 * (`x / 10 + 2`) before it is stored.
 */
internal class OwwDetector(
    melModel: ByteArray,
    embeddingModel: ByteArray,
    wakeModel: ByteArray,
    val threshold: Float,
) : AutoCloseable {
  private val env = OrtEnvironment.getEnvironment()
  private val options = OrtSession.SessionOptions().apply {
    setIntraOpNumThreads(1)
    setInterOpNumThreads(1)
  }

  private val mel = env.createSession(melModel, options)
  private val embedding = env.createSession(embeddingModel, options)
  private val wake = env.createSession(wakeModel, options)

  /**
   * The wake model's input name is read from the model itself, while the mel and embedding inputs
   * use the fixed names passed to `run`.
   */
  private val wakeInput = wake.inputNames.first()

  // 110 ms of raw audio enters the mel model as 1760 samples.
  private val raw = FloatArray(RAW)
  private var filled = 0

  // Rolling, already-scaled mel frames — length MEL_WINDOW once warm.
  private val frames = ArrayDeque<FloatArray>()

  // Rolling embeddings — exactly what the wake model reads.
  private val embeddings = ArrayDeque<FloatArray>()

  init {
    reset()
  }

  /** A 1280-sample frame (80 ms at 16 kHz); returns the live confidence. */
  fun process(pcm: ShortArray): Float {
    require(pcm.size == FRAME) { "a frame is $FRAME samples" }

    // Slide the raw window: keep the last CONTEXT samples and append this one.
    System.arraycopy(raw, FRAME, raw, 0, CONTEXT)
    for (i in 0 until FRAME) {
      raw[CONTEXT + i] = pcm[i].toFloat()
    }
    // The first frame sets `filled` to 1280 and the second caps it at 1760, so the mel model first
    // runs on the second frame.
    if (filled < RAW) {
      filled = minOf(filled + FRAME, RAW)
    }
    // No score until the raw window is full.
    if (filled < RAW) return 0f

    // Raw audio, not normalized: int16-valued floats, shape [1, n].
    val spec = run(mel, "input", raw, longArrayOf(1, RAW.toLong()))
    // Integer division drops any trailing values that do not make up a whole 32-bin frame.
    val frameCount = spec.size / MEL_BINS
    for (f in 0 until frameCount) {
      val scaled = FloatArray(MEL_BINS) { spec[f * MEL_BINS + it] / 10f + 2f }
      frames.addLast(scaled)
    }
    // Keeps only the newest 76 frames, which is the exact shape the embedding model expects.
    while (frames.size > MEL_WINDOW) frames.removeFirst()

    val window = FloatArray(MEL_WINDOW * MEL_BINS)
    frames.forEachIndexed { index, frame ->
      System.arraycopy(frame, 0, window, index * MEL_BINS, MEL_BINS)
    }
    embeddings.addLast(run(embedding, "input_1", window, longArrayOf(1, MEL_WINDOW.toLong(), MEL_BINS.toLong(), 1)))
    while (embeddings.size > WINDOW) embeddings.removeFirst()
    // Exactly one embedding is added per scored call, so frames 2 through 17 fill the 16 slots.
    // The first real score therefore comes on the 17th frame, about 1.36 s in.
    if (embeddings.size < WINDOW) return 0f

    val input = FloatArray(WINDOW * EMBED)
    embeddings.forEachIndexed { index, vector ->
      System.arraycopy(vector, 0, input, index * EMBED, EMBED)
    }
    val scores = run(wake, wakeInput, input, longArrayOf(1, WINDOW.toLong(), EMBED.toLong()))
    return scores[0]
  }

  /** Drop all audio history, so two utterances do not share a rolling window. */
  fun reset() {
    raw.fill(0f)
    filled = 0
    frames.clear()
    // Pad the mel history with a constant so the first embeddings see a full window.
    repeat(MEL_WINDOW) { frames.addLast(FloatArray(MEL_BINS) { 1f }) }
    embeddings.clear()
  }

  private fun run(session: OrtSession, input: String, data: FloatArray, shape: LongArray): FloatArray {
    OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).use { tensor ->
      session.run(mapOf(input to tensor)).use { result ->
        val output = result[0] as OnnxTensor
        val buffer = output.floatBuffer
        // Copies the output into a new array, because the tensor and the result are closed when
        // the `use` blocks end.
        return FloatArray(buffer.remaining()).also { buffer.get(it) }
      }
    }
  }

  override fun close() {
    wake.close()
    embedding.close()
    mel.close()
    options.close()
  }

  companion object {
    /** openWakeWord's frame: 80 ms at 16 kHz, ~12.5 frames a second. */
    const val FRAME = 1280
    const val SAMPLE_RATE = 16000

    private const val CONTEXT = 480
    private const val RAW = FRAME + CONTEXT      // 1760
    private const val MEL_BINS = 32
    private const val MEL_WINDOW = 76            // mel frames per embedding
    private const val EMBED = 96                 // embedding features
    private const val WINDOW = 16                // embeddings the wake model reads
  }
}
