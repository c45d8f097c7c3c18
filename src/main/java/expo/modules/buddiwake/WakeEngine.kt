package expo.modules.buddiwake

import android.content.Context
import android.util.Log

/**
 * Builds the openWakeWord detector for a service run from the bundled mel +
 * embedding frontend and the kept classifier model.
 */
object WakeEngine {

  private const val TAG = "BuddiWake"

  /** True iff a model has been written and kept. */
  fun configured(context: Context): Boolean = WakeModels.kept(context) != null

  /**
   * The detector, or null when no model is available or it fails to load.
   */
  internal fun open(context: Context, config: WakeConfig): OwwDetector? {
    val model = WakeModels.ensure(context, config.origin, config.deviceToken)
      ?: WakeModels.kept(context)
    if (model == null) {
      Log.i(TAG, "no wake-word model yet — wake word stays unconfigured")
      return null
    }
    return try {
      OwwDetector(
        asset(context, "wake/melspectrogram.onnx"),
        asset(context, "wake/embedding_model.onnx"),
        model.bytes,
        model.threshold
      )
    } catch (e: Exception) {
      Log.w(TAG, "wake engine failed to open: ${e.javaClass.simpleName}")
      null
    }
  }

  private fun asset(context: Context, name: String): ByteArray =
    context.assets.open(name).use { it.readBytes() }

}
