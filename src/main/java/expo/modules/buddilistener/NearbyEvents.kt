package expo.modules.buddilistener

import android.util.Log
import java.lang.ref.WeakReference

/**
 * Delivers one session's worth of native events up to the JS side through the
 * attached module, if any. Delivery is best-effort: with no module attached the
 * event is dropped.
 */
object NearbyEvents {
    private const val TAG = "BuddiListener"

    /** The single event name, so JS adds exactly one listener. */
    const val EVENT: String = "onNearby"

    // Values of a `status` event.
    const val STATUS_LISTENING = "listening"
    const val STATUS_THINKING = "thinking"
    const val STATUS_SPEAKING = "speaking"

    /** Why the session ended, so the UI can say the right thing. */
    const val STOP_USER = "user"
    const val STOP_MIC_DENIED = "mic-denied"
    const val STOP_REVOKED = "revoked"
    const val STOP_ERROR = "error"
    const val STOP_DISABLED = "disabled"

    /** The session ended normally; distinct from [STOP_ERROR]. */
    const val STOP_ENDED = "ended"

    /**
     * Volatile so a module attached on one thread is seen by emit on another; weak so this object
     * never keeps a destroyed module alive.
     */
    @Volatile
    private var module: WeakReference<BuddiListenerModule>? = null

    fun attach(m: BuddiListenerModule) {
        module = WeakReference(m)
    }

    /**
     * Clears only if m is still the attached module, so an old module detaching late can't drop a
     * newer one.
     */
    fun detach(m: BuddiListenerModule) {
        if (module?.get() === m) module = null
    }

    fun status(status: String) = emit(mapOf("type" to "status", "status" to status))

    /** What the child said. */
    fun heard(text: String) = emit(mapOf("type" to "heard", "text" to text))

    /** Buddi's reply for the turn. */
    fun reply(text: String, mood: String, parentTold: Boolean, breakPrompt: String?) =
        emit(
            mapOf(
                "type" to "reply",
                "text" to text,
                "mood" to mood,
                "parentTold" to parentTold,
                // Null when absent.
                "breakPrompt" to breakPrompt,
            ),
        )

    fun stopped(reason: String) = emit(mapOf("type" to "stopped", "reason" to reason))

    /** A wake event; it carries nothing but its type. */
    fun wake() = emit(mapOf("type" to "wake"))

    /** Replays an event built elsewhere, such as the current status for a new observer. */
    fun post(body: Map<String, Any?>) = emit(body)

    private fun emit(body: Map<String, Any?>) {
        // Read once into a local, so a concurrent detach can't null it between the check and the
        // send.
        val m = module?.get() ?: return
        // A failed send never propagates to the caller.
        try {
            m.sendEvent(EVENT, body)
        } catch (e: Throwable) {
            // Not fatal: the event is only logged and dropped.
            Log.w(TAG, "event not delivered: ${body["type"]}", e)
        }
    }
}
