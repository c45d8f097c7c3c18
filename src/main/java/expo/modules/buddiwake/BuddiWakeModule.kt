/*
 * Exposes a JavaScript-facing Expo module that drives the BuddiWakeService foreground service and
 * answers device-state queries. start and update both turn a JS map into a WakeConfig, write it
 * onto an intent with the matching action and send it with startForegroundService. stop sends a
 * stop-action intent. Listening and status state live in BuddiWakeService, WakeEngine and
 * WakeBubble rather than in this class. When there is no React context, each function returns a
 * fixed fallback value instead of throwing.
 */
package expo.modules.buddiwake

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BuddiWakeModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("BuddiWake")
        Events("onWake")

        // This instance is registered with WakeEvents on create and unregistered on destroy, so it
        // is attached only while the module exists.
        OnCreate { WakeEvents.attach(this@BuddiWakeModule) }
        OnDestroy { WakeEvents.detach(this@BuddiWakeModule) }

        // Start the listener service with the given config.
        AsyncFunction("start") { map: Map<String, Any?> ->
            val ctx = appContext.reactContext ?: return@AsyncFunction false
            // Without RECORD_AUDIO granted, start returns false before the config is parsed or any
            // intent is built.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) return@AsyncFunction false
            val cfg = WakeConfig.fromMap(map) ?: return@AsyncFunction false
            // Build a config-carrying intent and check the service resolves before
            // starting it; any failure to start is reported as false.
            val intent = cfg.writeTo(
                Intent(ctx, BuddiWakeService::class.java).setAction(BuddiWakeService.ACTION_START)
            )
            // An intent that resolves to no service returns false here, so startForegroundService
            // is never reached for it.
            if (!declared(ctx, intent)) return@AsyncFunction false
            try {
                ContextCompat.startForegroundService(ctx, intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        // Push fresh config to a running service.
        AsyncFunction("update") { map: Map<String, Any?> ->
            val ctx = appContext.reactContext ?: return@AsyncFunction false
            // update refuses when the service is not running, so it cannot start a service. Unlike
            // start, it skips the permission and resolve checks.
            if (!BuddiWakeService.active) return@AsyncFunction false
            val cfg = WakeConfig.fromMap(map) ?: return@AsyncFunction false
            val intent = cfg.writeTo(
                Intent(ctx, BuddiWakeService::class.java).setAction(BuddiWakeService.ACTION_UPDATE)
            )
            try {
                ContextCompat.startForegroundService(ctx, intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        AsyncFunction("stop") {
            val ctx = appContext.reactContext ?: return@AsyncFunction
            try {
                // stop uses plain startService and swallows any exception, so the JS promise
                // always resolves with no value.
                ctx.startService(
                    Intent(ctx, BuddiWakeService::class.java).setAction(BuddiWakeService.ACTION_STOP)
                )
            } catch (e: Exception) { /* failure to stop is ignored */ }
        }

        Function("isListening") { BuddiWakeService.active }

        // Current service status.
        Function("status") { BuddiWakeService.status() }

        // Forward the hold flag to the engine.
        Function("hold") { on: Boolean -> BuddiWakeService.hold(on) }

        Function("canDrawOverlays") {
            val ctx = appContext.reactContext ?: return@Function false
            WakeBubble.allowed(ctx)
        }

        Function("screenOn") {
            // With no context this reports the screen as on.
            val ctx = appContext.reactContext ?: return@Function true
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isInteractive
        }

        // Phone battery %, or -1 if unreadable, read from the sticky broadcast.
        Function("batteryPercent") {
            val ctx = appContext.reactContext ?: return@Function -1
            val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return@Function -1
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division truncates, so level 45 with scale 50 gives 4500 / 50 = 90, and
            // level 1 with scale 3 gives 33. A missing extra or a non-positive scale yields -1.
            if (level < 0 || scale <= 0) -1 else (level * 100) / scale
        }

        // Open the overlay permission settings for this app.
        Function("openOverlaySettings") {
            val ctx = appContext.reactContext ?: return@Function false
            try {
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.packageName),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                true
            } catch (e: Exception) { false }
        }

        Function("configured") {
            val ctx = appContext.reactContext ?: return@Function false
            WakeEngine.configured(ctx)
        }

        // Grab a pending assist launch and clear it so it fires once.
        Function("consumeAssist") {
            // With no current activity or no launch intent, there is nothing to consume, so this
            // returns false.
            val activity = appContext.currentActivity ?: return@Function false
            val intent = activity.intent ?: return@Function false
            val assist = intent.action == Intent.ACTION_ASSIST ||
                intent.getBooleanExtra("buddi_wake", false)
            // Clearing the action and the extra on the activity's own intent makes later calls
            // return false until a new intent is set.
            if (assist) { intent.action = null; intent.removeExtra("buddi_wake") }
            assist
        }
    }

    // True only if a service with this intent is actually declared+resolvable.
    private fun declared(ctx: Context, intent: Intent): Boolean {
        // MATCH_DEFAULT_ONLY is passed only on API 33 and above, and no flags below that.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PackageManager.MATCH_DEFAULT_ONLY else 0
        return ctx.packageManager.resolveService(intent, flags) != null
    }
}
