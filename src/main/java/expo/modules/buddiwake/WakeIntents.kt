package expo.modules.buddiwake

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Builds the single MainActivity intent every "talk to buddi" path uses.
 */
object WakeIntents {

  fun talk(now: Long): Intent {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("buddi://child/listen?wake=1&wakeAt=$now"))
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
      Intent.FLAG_ACTIVITY_SINGLE_TOP or
      Intent.FLAG_ACTIVITY_CLEAR_TOP
    )
    intent.putExtra("buddi_wake", true)
    return intent
  }

  /**
   * Launches the talk screen, falling back to the app's launch intent when the
   * deep link cannot be started.
   */
  fun openTalk(context: Context) {
    val intent = talk(System.currentTimeMillis())
    try {
      context.startActivity(intent)
    } catch (e: Exception) {
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      launch.putExtra("buddi_wake", true)
      // Best-effort: if even this is refused there is nothing left to try.
      try { context.startActivity(launch) } catch (_: Exception) {}
    }
  }
}
