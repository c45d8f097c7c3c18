/*
 * Drives the BuddiWake module end to end through `Js`, as the JavaScript side does. Each test
 * loads a WAV from test resources into the shadowed microphone, grants RECORD_AUDIO, listens for
 * onWake and starts with a config pointing at a loopback backend. It then waits on `status`,
 * `detected` and `stopped` events, windows, notifications and started activities. `end` stops the
 * service, gives it 200 ms to finish, clears the service's hold, closes the backend and clears the
 * microphone. The last tests check device state, the assist entry points and the draggable bubble.
 */
package expo.modules.buddiwake

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import om.buddi.kids.Js
import om.buddi.kids.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** Jobs 13 to 16: the wake word, driven as the JavaScript side drives it. */
@RunWith(RobolectricTestRunner::class)
class WakeTest {
  private val js = Js()
  private val backend = Js.backend()
  /**
   * Looked up on each use, so it always reflects the current window manager.
   */
  private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(js.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)

  @After
  fun end() {
    // Stopping is asynchronous; the 200 ms run lets the service finish before the next test.
    js.call("BuddiWake", "stop")
    js.run(200)
    // hold is kept on the service class, outside any one instance, so it is cleared here, or it
    // would pause the next test.
    BuddiWakeService.hold(false)
    backend.close()
    ShadowAudioRecord.clearSource()
  }

  private fun config(more: Map<String, Any?> = emptyMap()) =
    mapOf("origin" to backend.origin + "/", "deviceToken" to Js.TOKEN, "title" to "Buddi", "lang" to "en") + more

  private fun start(clip: String?, more: Map<String, Any?> = emptyMap()): Any? {
    // A null clip gives the microphone silence.
    Js.mic(clip?.let { Js.wav(javaClass.getResourceAsStream("/$it")!!) } ?: ShortArray(0))
    shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    js.listen("BuddiWake", "onWake")
    return js.call("BuddiWake", "start", config(more))
  }

  /**
   * Joins status and reason, e.g. "paused/quiet"; a bare status stays as it is.
   */
  private fun statuses() = js.of("status").map { listOfNotNull(it["status"], it["reason"]).joinToString("/") }

  @Test
  fun theWakeWordOpensTheTalkScreen() {
    ShadowSettings.setCanDrawOverlays(true)
    // The app is in the background.
    shadowOf(js.app.getSystemService(ActivityManager::class.java)).setProcesses(
      listOf(ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); importance = IMPORTANCE_CACHED }),
    )
    assertEquals(true, start("hey_jarvis.wav", mapOf("showBubble" to true)))
    assertTrue(js.until { statuses().contains("listening") })
    // showBubble drew a single window.
    assertEquals(1, windows.views.size)
    assertTrue(js.until { js.of("detected").isNotEmpty() })
    assertEquals(true, js.call("BuddiWake", "configured"))
    assertTrue(File(js.app.filesDir, "wake/buddi.onnx").isFile)
    // The model's meta is fetched, then the model itself, which the cache did not hold.
    assertEquals(listOf("GET /api/wake/model/meta", "GET /api/wake/model"), backend.requests)
    js.run(100)
    // Detection opens the talk screen through a deep link with wake=1.
    assertTrue(shadowOf(js.app).nextStartedActivity.dataString!!.startsWith("buddi://child/listen?wake=1"))
    val calls = shadowOf(js.app.getSystemService(NotificationManager::class.java))
    // A notification with id 48 was posted.
    assertNotNull(calls.getNotification(48))
    // After a detection, listening pauses for the talk session.
    assertEquals("paused/session", statuses().last())
  }

  @Test
  fun otherSpeechIsNoWakeWord() {
    start("other_speech.wav")
    js.run(5_000)
    assertTrue(js.of("detected").isEmpty())
    // The only status ever reported was "listening".
    assertEquals(listOf("listening"), statuses().distinct())
  }

  @Test
  fun withoutAModelTheWakeWordStaysUnconfigured() {
    Js.mic(ShortArray(0))
    shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    js.listen("BuddiWake", "onWake")
    // With no origin and no token there is no model, so the service stops.
    js.call("BuddiWake", "start", mapOf("title" to "Buddi"))
    assertTrue(js.until { js.of("stopped").isNotEmpty() })
    assertEquals("unconfigured", js.of("stopped").first()["reason"])
    assertEquals(false, js.call("BuddiWake", "configured"))
  }

  @Test
  fun pausesAndUpdates() {
    // update before any start reports false.
    assertEquals(false, js.call("BuddiWake", "update", config()))
    start(null)
    assertTrue(js.until { statuses().contains("listening") })
    assertEquals(true, js.call("BuddiWake", "isListening"))
    assertEquals("listening", js.call("BuddiWake", "status"))
    fun pausesFor(reason: String) = js.until { statuses().last() == reason }

    js.call("BuddiWake", "hold", true)
    assertTrue(pausesFor("paused/session"))
    assertEquals("paused", js.call("BuddiWake", "status"))
    js.call("BuddiWake", "hold", false)
    assertTrue(pausesFor("listening"))

    // 22:00 to 07:00, across midnight, at an offset that makes it 23:00 there now.
    val utc = (System.currentTimeMillis() / 60_000 % 1440).toInt()
    val quiet = mapOf("quietStart" to 1320, "quietEnd" to 420)
    // Adding 1380 − utc moves local time to 23:00, inside a 22:00 to 07:00 window that crosses
    // midnight.
    assertEquals(true, js.call("BuddiWake", "update", config(quiet + ("tzOffsetMin" to 1380 - utc))))
    assertTrue(pausesFor("paused/quiet"))
    // At 12:00 (720) the window no longer applies.
    assertEquals(true, js.call("BuddiWake", "update", config(quiet + ("tzOffsetMin" to 720 - utc))))
    assertTrue(pausesFor("listening"))

    // 15 of 100 is 15%, equal to the limit, and that already pauses.
    js.app.sendStickyBroadcast(battery(15, 100))
    assertEquals(true, js.call("BuddiWake", "update", config(mapOf("lowBatteryPercent" to 15))))
    assertTrue(pausesFor("paused/battery"))
    // At 16% the battery is fine, but the screen is now off.
    js.app.sendStickyBroadcast(battery(16, 100))
    shadowOf(js.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    assertEquals(true, js.call("BuddiWake", "update", config(mapOf("lowBatteryPercent" to 15))))
    assertTrue(pausesFor("paused/screen-off"))

    js.call("BuddiWake", "stop")
    assertTrue(js.until { js.of("stopped").isNotEmpty() })
    assertEquals("user", js.of("stopped").single()["reason"])
    assertEquals(false, js.call("BuddiWake", "isListening"))
    // Once stopped, there is no status.
    assertNull(js.call("BuddiWake", "status"))
    // Silence woke nothing.
    assertTrue(js.of("detected").isEmpty())
  }

  @Test
  fun deviceState() {
    assertEquals(true, js.call("BuddiWake", "screenOn"))
    shadowOf(js.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    assertEquals(false, js.call("BuddiWake", "screenOn"))
    // Before any sticky battery broadcast, the level is unknown.
    assertEquals(-1, js.call("BuddiWake", "batteryPercent"))
    js.app.sendStickyBroadcast(battery(45, 50))
    // 45 of a scale of 50 is 90%.
    assertEquals(90, js.call("BuddiWake", "batteryPercent"))
    assertEquals(false, js.call("BuddiWake", "canDrawOverlays"))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js.call("BuddiWake", "canDrawOverlays"))
    assertEquals(true, js.call("BuddiWake", "openOverlaySettings"))
    val settings = shadowOf(js.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals("package:om.buddi.kids", settings.dataString)
  }

  @Test
  fun assistAndTheBubbleOpenTheTalkScreen() {
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_ASSIST)).setup()
    // The assist intent is consumed once; a second ask returns false.
    assertEquals(true, js.call("BuddiWake", "consumeAssist"))
    assertEquals(false, js.call("BuddiWake", "consumeAssist"))
    // The buddi_wake extra counts as an assist too.
    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("buddi_wake", true)).setup()
    assertEquals(true, js.call("BuddiWake", "consumeAssist"))

    // A voice interaction session opens the talk screen when it is shown.
    val session = Robolectric.buildService(BuddiSessionService::class.java).create().get().onNewSession(null)
    shadowOf(session).create()
    session.onShow(null, 0)
    assertTrue(talkOpened())

    ShadowSettings.setCanDrawOverlays(true)
    WakeBubble.show(js.app, false)
    val bubble = windows.views.last()
    val params = bubble.layoutParams as WindowManager.LayoutParams
    val x = params.x
    touch(bubble, MotionEvent.ACTION_DOWN, 100f)
    touch(bubble, MotionEvent.ACTION_MOVE, 150f)
    touch(bubble, MotionEvent.ACTION_UP, 150f)
    // Moving the touch 50 px right lowered params.x by 50.
    assertEquals(x - 50, params.x)
    // A drag does not open the talk screen.
    assertNull(shadowOf(js.app).nextStartedActivity)
    // A slow drag, 4 px a move, is no tap either.
    touch(bubble, MotionEvent.ACTION_DOWN, 150f)
    // Three moves of 4 px add up to 12 px.
    for (step in 1..3) touch(bubble, MotionEvent.ACTION_MOVE, 150f + 4 * step)
    touch(bubble, MotionEvent.ACTION_UP, 162f)
    assertNull(shadowOf(js.app).nextStartedActivity)
    touch(bubble, MotionEvent.ACTION_DOWN, 150f)
    touch(bubble, MotionEvent.ACTION_UP, 150f)
    // A press and release with no movement is a tap and opens the talk screen.
    assertTrue(talkOpened())
    WakeBubble.hide()
  }

  private fun talkOpened() = shadowOf(js.app).nextStartedActivity?.dataString.orEmpty().startsWith("buddi://child/listen?wake=1")

  private fun touch(view: android.view.View, action: Int, x: Float) {
    val now = SystemClock.uptimeMillis()
    // Every event is at y = 100 with no meta state; only x and the action change.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100f, 0))
  }

  private fun battery(level: Int, scale: Int) =
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
}
