/*
 * Keeps at most one floating overlay orb, with its window manager and layout params held in
 * singleton state. `show` adds the orb on first use and only updates its pulse ring on later
 * calls, while `hide` removes it and clears all three fields. The orb is moved by dragging, which
 * shifts its layout params. A tap without movement calls `WakeIntents.openTalk`. Nothing is shown
 * unless the overlay permission has been granted.
 */
package expo.modules.buddiwake

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * A small floating orb drawn over other apps.
 *
 * Needs SYSTEM_ALERT_WINDOW. Tap opens the talk screen; drag moves.
 */
object WakeBubble {
  private var view: BubbleView? = null
  private var wm: WindowManager? = null
  private var params: WindowManager.LayoutParams? = null

  /** Whether the user has let the app draw over other apps (SAW). */
  fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun show(context: Context, pulse: Boolean) {
    if (!allowed(context)) return
    // The application context is used for the window manager, the view and the tap intent alike.
    val app = context.applicationContext
    val existing = view
    if (existing == null) {
      val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      // `TYPE_APPLICATION_OVERLAY` is used from API 26; older versions fall back to `TYPE_PHONE`.
      val type =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
      // 72 dp in pixels, so at a density of 2.0 the orb is 144 px square.
      val size = (72 * app.resources.displayMetrics.density).toInt()
      val lp = WindowManager.LayoutParams(
        size,
        size,
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
      ).apply {
        // With END|BOTTOM gravity, `x` and `y` are offsets in from the right and bottom edges: 16
        // dp and 120 dp.
        gravity = Gravity.END or Gravity.BOTTOM
        x = (16 * app.resources.displayMetrics.density).toInt()
        y = (120 * app.resources.displayMetrics.density).toInt()
      }

      val bubble = BubbleView(app).apply {
        this.pulse = pulse
        layoutParams = lp
        // The deltas are subtracted because the offsets run from the right and bottom edges. A
        // drag of +10 px to the right takes `x` from 32 to 22, moving the orb right.
        onDrag = { dx, dy ->
          lp.x -= dx.toInt()
          lp.y -= dy.toInt()
          try {
            wm.updateViewLayout(this, lp)
          } catch (_: Exception) {
          }
        }
        onTap = { WakeIntents.openTalk(app) }
      }
      // The fields are stored only if `addView` succeeds; on failure `view` stays null, so the
      // next `show` tries again.
      try {
        wm.addView(bubble, lp)
        view = bubble
        this.wm = wm
        params = lp
      } catch (_: Exception) {
        view = null
      }
    } else {
      existing.pulse = pulse
      existing.invalidate()
    }
  }

  /**
   * Does nothing when no orb is showing. A failed `removeView` still clears the state.
   */
  fun hide() {
    val v = view ?: return
    try {
      wm?.removeView(v)
    } catch (_: Exception) {
    }
    view = null
    wm = null
    params = null
  }

  private class BubbleView(context: Context) : View(context) {
    var pulse: Boolean = false
    var onDrag: ((Float, Float) -> Unit)? = null
    var onTap: (() -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f
    private var moved = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6D28D9") }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.parseColor("#F5D0FE")
      style = Paint.Style.STROKE
      strokeWidth = 6f
    }
    private val eye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    override fun onDraw(canvas: Canvas) {
      val cx = width / 2f
      val cy = height / 2f
      // Leaves an 8 px margin inside the view, so the 6 px ring stroke is not clipped.
      val r = width / 2f - 8f
      if (pulse) canvas.drawCircle(cx, cy, r, ring)
      // While pulsing, the fill shrinks by the ring's stroke width so the ring shows around it.
      canvas.drawCircle(cx, cy, r - if (pulse) 6f else 0f, fill)
      // Two eyes.
      canvas.drawCircle(cx - r * 0.28f, cy - r * 0.12f, r * 0.12f, eye)
      canvas.drawCircle(cx + r * 0.28f, cy - r * 0.12f, r * 0.12f, eye)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
      when (e.action) {
        MotionEvent.ACTION_DOWN -> {
          downX = e.rawX
          downY = e.rawY
          startX = e.rawX
          startY = e.rawY
          moved = false
          return true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = e.rawX - downX
          val dy = e.rawY - downY
          // 36 is 6 px squared. The drag moves by each step from the previous event, but the tap
          // test measures from where the finger went down, so a slow drag is no tap.
          val sx = e.rawX - startX
          val sy = e.rawY - startY
          if (sx * sx + sy * sy > 36f) moved = true
          onDrag?.invoke(dx, dy)
          downX = e.rawX
          downY = e.rawY
          return true
        }
        MotionEvent.ACTION_UP -> {
          // A gesture that never went past 6 px from where it began counts as a tap.
          if (!moved) onTap?.invoke()
          return true
        }
      }
      return super.onTouchEvent(e)
    }
  }
}
