/*
 * Keeps at most one floating bubble for a Nearby session, with its window manager held in
 * singleton state. `show` adds the bubble on first use and only refreshes its language on later
 * calls; `updateStatus` sets the chip; `hide` removes it. The Stop button ends the session the
 * way the notification's Stop does. Nothing is shown unless the overlay permission is granted.
 */
package expo.modules.buddilistener

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A status chip and a Stop button drawn over other apps.
 *
 * Needs SYSTEM_ALERT_WINDOW. English for "en", Arabic otherwise.
 */
object NearbyBubble {
  private var view: LinearLayout? = null
  private var chip: TextView? = null
  private var stop: Button? = null
  private var wm: WindowManager? = null
  private var lang = "ar"
  private var status = NearbyEvents.STATUS_LISTENING

  /** Whether the user has let the app draw over other apps (SAW). */
  fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun show(context: Context, lang: String) {
    this.lang = lang
    if (view == null) {
      if (!allowed(context)) return
      val app = context.applicationContext
      val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      // `TYPE_APPLICATION_OVERLAY` is used from API 26; older versions fall back to `TYPE_PHONE`.
      val type =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
      val lp = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
      ).apply {
        gravity = Gravity.START or Gravity.BOTTOM
        x = (16 * app.resources.displayMetrics.density).toInt()
        y = (120 * app.resources.displayMetrics.density).toInt()
      }
      val chip = TextView(app).apply { setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#0F766E")) }
      val stop = Button(app).apply {
        setOnClickListener {
          app.startService(Intent(app, BuddiListenerService::class.java).setAction(BuddiListenerService.ACTION_STOP))
        }
      }
      val bubble = LinearLayout(app).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(chip)
        addView(stop)
      }
      // The fields are stored only if `addView` succeeds, so the next `show` tries again.
      try {
        wm.addView(bubble, lp)
        view = bubble
        this.chip = chip
        this.stop = stop
        this.wm = wm
      } catch (_: Exception) {
        return
      }
    }
    render()
  }

  fun updateStatus(status: String) {
    this.status = status
    render()
  }

  /** Does nothing when no bubble is showing. A failed `removeView` still clears the state. */
  fun hide() {
    val v = view ?: return
    try {
      wm?.removeView(v)
    } catch (_: Exception) {
    }
    view = null
    chip = null
    stop = null
    wm = null
    status = NearbyEvents.STATUS_LISTENING
  }

  private fun render() {
    val en = lang == "en"
    chip?.text = when (status) {
      NearbyEvents.STATUS_THINKING -> if (en) "Thinking…" else "أفكّر…"
      NearbyEvents.STATUS_SPEAKING -> if (en) "Speaking…" else "أتكلّم…"
      else -> if (en) "Listening…" else "أسمعك…"
    }
    stop?.text = if (en) "Stop" else "إيقاف"
  }
}
