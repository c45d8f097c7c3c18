package expo.modules.buddilistener

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Bridges the native [BuddiListenerService] to the Expo/React Native layer.
 *
 *   start(config)            -> launch the foreground service with a config built
 *                               from the supplied map; resolves true only if the
 *                               service was submitted to `startForegroundService`
 *   stop()                   -> stop the listening service
 *   isRunning()              -> whether the foreground listening service is alive
 *   currentStatus()          -> the service's current status
 *   overlayAllowed()         -> whether the overlay permission is granted
 *   openOverlaySettings()    -> send the user to the overlay-permission toggle
 *   refreshFloatingControls()-> re-render the floating controls
 *   batteryUnrestricted()    -> whether battery optimization excludes the app
 *   openBatterySettings()    -> open the battery optimization settings
 *   hold(bool)               -> engage/disengage the hold state
 *   setAppForeground(bool)   -> tell the service whether the app is in the foreground
 *
 * Events:
 *   onNearby
 */
class BuddiListenerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BuddiListener")

    Events("onNearby")

    // A new module instance always begins with hold released and the app not marked foreground,
    // whatever the service last recorded.
    OnCreate {
      NearbyEvents.attach(this@BuddiListenerModule)
      BuddiListenerService.hold(false)
      BuddiListenerService.setAppForeground(false)
    }

    OnDestroy {
      // Detached first, so that no later event is posted to a destroyed module. Hold is then
      // released so it can't stay engaged with no JS side left to clear it.
      NearbyEvents.detach(this@BuddiListenerModule)
      BuddiListenerService.hold(false)
    }

    OnStartObserving("onNearby") {
      // Gaining an observer always clears any hold.
      BuddiListenerService.hold(false)
      // Deliver whatever the service reported before an observer existed.
      BuddiListenerService.currentStatus()?.let { raw ->
        NearbyEvents.post(BuddiListenerService.asStatusEvent(raw))
      }
    }

    // Returns true only if the service start was actually submitted to
    // startForegroundService.
    AsyncFunction("start") { data: Map<String, Any?> ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Don't start the mic service without the record-audio grant.
      val micGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      if (!micGranted) return@AsyncFunction false
      // A map that fromMap rejects returns false without touching the service.
      val config = NearbyConfig.fromMap(data) ?: return@AsyncFunction false
      val intent = config.writeTo(
        Intent(ctx, BuddiListenerService::class.java).setAction(BuddiListenerService.ACTION_START)
      )
      // Refuse cleanly if the service isn't declared in the merged manifest.
      if (!declared(ctx, intent)) return@AsyncFunction false
      // Marked before the start call so that a throw can be rolled back by startFailed below. A
      // true result only means the start was submitted, not that the service is running.
      BuddiListenerService.noteStarting()
      return@AsyncFunction try {
        ContextCompat.startForegroundService(ctx, intent)
        true
      } catch (e: Exception) {
        BuddiListenerService.startFailed()
        false
      }
    }

    AsyncFunction("stop") { BuddiListenerService.requestStop() }

    Function("isRunning") { BuddiListenerService.isRunning() }

    Function("currentStatus") { BuddiListenerService.currentStatus() }

    // Whether the overlay window may be drawn.
    Function("overlayAllowed") {
      val ctx = appContext.reactContext ?: return@Function false
      NearbyBubble.allowed(ctx)
    }

    // Send the user to the overlay-permission toggle.
    // Returns false rather than crash if the settings screen didn't open.
    Function("openOverlaySettings") {
      val ctx = appContext.reactContext ?: return@Function false
      try {
        // The package URI targets this app's own toggle instead of the full overlay list.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
          .setData(Uri.parse("package:${ctx.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        true
      } catch (e: Exception) {
        false
      }
    }

    // Re-render the floating controls.
    Function("refreshFloatingControls") {
      val ctx = appContext.reactContext
      // With no context this call does nothing and reports nothing back.
      if (ctx != null) {
        BuddiListenerService.refreshFloatingControls(ctx)
      }
    }

    // Whether the app is already exempt from battery optimization.
    Function("batteryUnrestricted") {
      val ctx = appContext.reactContext ?: return@Function false
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    // Open the battery optimization settings.
    // Returns false rather than crash if no settings screen is present.
    Function("openBatterySettings") {
      val ctx = appContext.reactContext ?: return@Function false
      try {
        // This opens the general optimization list, where the user must find the app themselves.
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        true
      } catch (e: Exception) {
        false
      }
    }

    // JS reports the hold state.
    Function("hold") { engaged: Boolean ->
      BuddiListenerService.hold(engaged)
    }

    // Tells the service whether the app is in the foreground.
    Function("setAppForeground") { isForeground: Boolean ->
      BuddiListenerService.setAppForeground(isForeground)
    }
  }

  /** True only if [intent] resolves to a service declared in the merged manifest. */
  private fun declared(ctx: Context, intent: Intent): Boolean =
    ctx.packageManager.resolveService(intent, 0) != null
}
