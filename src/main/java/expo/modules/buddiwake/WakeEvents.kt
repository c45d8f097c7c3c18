package expo.modules.buddiwake

import android.util.Log
import java.lang.ref.WeakReference

/**
 * The push channel from the foreground service back into the JS bridge,
 * delivered through the attached [BuddiWakeModule] as [EVENT] events.
 */
object WakeEvents {

  private const val TAG = "BuddiWake"
  const val EVENT = "onWake"

  @Volatile
  private var module: WeakReference<BuddiWakeModule>? = null

  fun attach(m: BuddiWakeModule) { module = WeakReference(m) }

  fun detach(m: BuddiWakeModule) {
    if (module?.get() === m) module = null
  }

  fun status(status: String, reason: String?) =
    emit(mapOf("type" to "status", "status" to status, "reason" to reason))

  fun detected() = emit(mapOf("type" to "detected"))

  /** The spotter has shut itself off for [reason]. */
  fun stopped(reason: String) = emit(mapOf("type" to "stopped", "reason" to reason))

  private fun emit(body: Map<String, Any?>) {
    val m = module?.get() ?: return
    // Delivery failures are logged, never thrown.
    try {
      m.sendEvent(EVENT, body)
    } catch (e: Throwable) {
      Log.w(TAG, "event not delivered: ${body["type"]}", e)
    }
  }
}
