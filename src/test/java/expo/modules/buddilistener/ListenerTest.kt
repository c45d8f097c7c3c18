/*
 * Drives the BuddiListener module end to end through `Js`, as the JavaScript side would. Each test
 * feeds the shadowed microphone a PCM clip and starts a session whose config points at a loopback
 * backend. It then waits with `js.until` for events (`status`, `stopped`, `heard`, `reply`,
 * `wake`) and for backend requests. `end` stops any running session, closes the backend and clears
 * the microphone source, so no test leaks into the next. `speech` builds the synthetic quiet and
 * voice that the voice gate reacts to.
 */
package expo.modules.buddilistener

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import om.buddi.kids.Js
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.sin

/** Jobs 7 to 12: the nearby listener, driven as the JavaScript side drives it. */
@RunWith(RobolectricTestRunner::class)
class ListenerTest {
  private val js = Js()
  /**
   * A var because theRelayStopsTheSession swaps it for a backend that expects another device
   * token.
   */
  private var backend = Js.backend()

  @After
  fun end() {
    // Stops only a running session, so tests that already stopped one aren't stopped twice.
    if (js.call("BuddiListener", "isRunning") == true) js.call("BuddiListener", "stop")
    backend.close()
    ShadowAudioRecord.clearSource()
  }

  /**
   * Merges the test's keys over a valid base config, so each case changes just the key it is
   * about; returns what the module's start returned.
   */
  private fun start(config: Map<String, Any?> = emptyMap(), grant: Boolean = true): Any? {
    if (grant) shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val base = mapOf("origin" to backend.origin, "childId" to "kid", "deviceToken" to Js.TOKEN, "lang" to "en")
    return js.call("BuddiListener", "start", base + config)
  }

  /**
   * Reads the event payloads that `js` has recorded for each event name.
   */
  private fun statuses() = js.of("status").map { it["status"] }
  private fun stopped() = js.of("stopped").map { it["reason"] }
  /**
   * Counts exact "POST path" entries, so "/api/speak" doesn't also count "/api/speak/key".
   */
  private fun count(request: String) = backend.requests.count { it == "POST $request" }

  @Test
  fun startsAndStopsBothWays() {
    // An empty clip: the session runs but hears nothing.
    Js.mic(ShortArray(0))
    assertEquals(true, start())
    // start returns before the service exists, so the test waits for it.
    assertTrue(js.until { js.service(BuddiListenerService::class.java) != null })
    assertEquals("listening", js.call("BuddiListener", "currentStatus"))
    assertEquals(true, js.call("BuddiListener", "isRunning"))
    // The first observer is told the status it missed.
    js.listen("BuddiListener", "onNearby")
    assertEquals(listOf("listening"), statuses())
    js.call("BuddiListener", "stop")
    assertEquals(listOf("user"), stopped())
    // A user stop also tells the backend that child "kid" ended, which arrives asynchronously.
    assertTrue(js.until { backend.endedChildren == listOf("kid") })
    assertEquals(false, js.call("BuddiListener", "isRunning"))

    assertEquals(true, start())
    // One "listening" status per session, both recorded.
    assertTrue(js.until { statuses().size == 2 })
    val service = js.service(BuddiListenerService::class.java)!!
    // The foreground notification carries a single action, the Stop button.
    val stop = shadowOf(service).lastForegroundNotification.actions.single()
    assertEquals("Stop", stop.title)
    // Firing the action's saved intent stops the session with the same "user" reason as the
    // JavaScript call.
    js.start(shadowOf(stop.actionIntent).savedIntent)
    assertEquals(listOf("user", "user"), stopped())
    assertTrue(js.until { backend.endedChildren.size == 2 })
  }

  @Test
  fun refusesWithoutTheMicrophoneOrWithABadConfig() {
    // Without RECORD_AUDIO, start refuses.
    assertEquals(false, start(grant = false))
    assertEquals(false, start(mapOf("origin" to "ftp://127.0.0.1")))
    assertEquals(false, start(mapOf("deviceToken" to "  ")))
    // None of the refused starts launched the service.
    assertNull(shadowOf(js.app).nextStartedService)
    assertEquals(false, js.call("BuddiListener", "isRunning"))
  }

  @Test
  fun aTurnIsHeardAnsweredAndSpoken() {
    // 0.5 s of quiet, 1 s of voice, then the 1 s of quiet that speech appends.
    Js.mic(speech(0.5, 1.0))
    js.listen("BuddiListener", "onNearby")
    start()
    // One full turn is four statuses.
    assertTrue(js.until { statuses().size == 4 })
    assertEquals(listOf("listening", "thinking", "speaking", "listening"), statuses())
    // 300 ms before the voice, a second of it, 700 ms of quiet after.
    assertEquals("2.0 seconds of speech", js.of("heard").single()["text"])
    assertEquals("I heard 2.0 seconds of speech.", js.of("reply").single()["text"])
    assertEquals(1, count("/api/copilot/hear"))
    // The speech key is fetched before the first speak.
    assertTrue(backend.requests.indexOf("POST /api/speak/key") < backend.requests.indexOf("POST /api/speak"))
    // Other audio ducked while Buddi spoke, and given back.
    val audio = shadowOf(js.app.getSystemService(AudioManager::class.java))
    // Speaking asked for transient focus that lets other players duck.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)
    // The same focus request was abandoned afterwards.
    assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
  }

  @Test
  fun theRelayStopsTheSession() {
    Js.mic(speech(0.5, 1.0))
    js.listen("BuddiListener", "onNearby")
    // The backend marks the session ended in its reply.
    backend.ended = true
    start()
    assertTrue(js.until { stopped().isNotEmpty() })
    assertEquals(listOf("ended"), stopped())
    // The reply that ended the session still came through.
    assertEquals(1, js.of("reply").size)

    backend.disabled = true
    start()
    assertTrue(js.until { stopped().size == 2 })
    // A disabled backend stops the second session with "disabled".
    assertEquals("disabled", stopped()[1])

    backend.close()
    // A backend that expects another device token rejects this one.
    backend = Js.backend(token = "another device")
    start()
    assertTrue(js.until { stopped().size == 3 })
    assertEquals("revoked", stopped()[2])
    js.run(500)
    // After a "revoked" stop, the new backend receives no end-of-session call.
    assertTrue(backend.endedChildren.isEmpty())
  }

  @Test
  fun anUnreachableRelayIsRetriedAfterABackOff() {
    // A server that hangs up on every request, noting when a clip came.
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    // Arrival times of requests whose first line mentions "hear".
    val hears = CopyOnWriteArrayList<Long>()
    thread(isDaemon = true) {
      while (true) {
        // accept throws once the socket is closed, which ends the thread.
        val socket = try { server.accept() } catch (_: IOException) { break }
        if (socket.getInputStream().bufferedReader().readLine().orEmpty().contains("hear")) hears += System.currentTimeMillis()
        socket.close()
      }
    }
    // Even indices are 0.9 s of quiet and odd ones 0.6 s of voice: eight utterances, one every 1.5
    // s.
    Js.mic(speech(*DoubleArray(16) { if (it % 2 == 0) 0.9 else 0.6 }))
    start(mapOf("origin" to "http://127.0.0.1:${server.localPort}"))
    // Up to 20 s for three clip attempts.
    assertTrue(js.until(20_000) { hears.size >= 3 })
    server.close()
    // Clips come every 1.5 s; the second failure waits 3 s.
    assertTrue(hears[2] - hears[1] >= 2_500)
    // Failed relays do not end the session.
    assertEquals(true, js.call("BuddiListener", "isRunning"))
  }

  @Test
  fun holdAndHandoff() {
    // Two one-second utterances, 3.5 s apart.
    Js.mic(speech(0.5, 1.0, 3.5, 1.0))
    js.listen("BuddiListener", "onNearby")
    // Holding is set before start and holds the first turn back.
    js.call("BuddiListener", "hold", true)
    start()
    js.run(3_500)
    // Nothing reached the backend while held.
    assertEquals(0, count("/api/copilot/hear"))
    js.call("BuddiListener", "hold", false)
    assertTrue(js.until { js.of("reply").isNotEmpty() })
    // Releasing the hold sends exactly one clip.
    assertEquals(1, count("/api/copilot/hear"))
    js.call("BuddiListener", "stop")

    // In front, the app takes the turn; behind, Buddi answers.
    backend.handoff = true
    // With the app in front and the backend asking for handoff, the turn goes to the app as a wake
    // event.
    js.call("BuddiListener", "setAppForeground", true)
    Js.mic(speech(0.5, 1.0, 3.5, 1.0))
    start()
    assertTrue(js.until { js.of("wake").isNotEmpty() })
    // No new reply: the one reply is still the first session's.
    assertEquals(1, js.of("reply").size)
    js.call("BuddiListener", "setAppForeground", false)
    assertTrue(js.until { js.of("reply").size == 2 })
    // Back in the background, the second utterance is answered and spoken, making two speaks in
    // all.
    assertTrue(js.until { count("/api/speak") == 2 })
  }

  @Test
  fun floatingControls() {
    assertEquals(false, js.call("BuddiListener", "overlayAllowed"))
    assertEquals(true, js.call("BuddiListener", "openOverlaySettings"))
    val settings = shadowOf(js.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    // The settings screen is opened for this app's package.
    assertEquals("package:om.buddi.kids", settings.dataString)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js.call("BuddiListener", "overlayAllowed"))

    // The shadow of the window manager lists the views added over other apps.
    val windows = Shadow.extract<ShadowWindowManagerImpl>(js.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    Js.mic(ShortArray(0))
    js.listen("BuddiListener", "onNearby")
    start()
    assertTrue(js.until { statuses().isNotEmpty() })
    // The bubble is the only window: child 0 is the status chip, child 1 the Stop button.
    val bubble = windows.views.single() as ViewGroup
    assertEquals("Listening…", (bubble.getChildAt(0) as TextView).text)
    (bubble.getChildAt(1) as Button).performClick()
    assertTrue(js.until { stopped().isNotEmpty() })
    assertEquals(listOf("user"), stopped())
    // Stopping also removed the bubble.
    assertTrue(windows.views.isEmpty())

    NearbyBubble.show(js.app, "en")
    // A bubble shown with no running session is removed by refreshFloatingControls.
    js.call("BuddiListener", "refreshFloatingControls")
    js.run(100)
    assertTrue(windows.views.isEmpty())
  }

  @Test
  fun batterySettings() {
    assertEquals(false, js.call("BuddiListener", "batteryUnrestricted"))
    // Sets the app as exempt from battery optimization in the shadow.
    shadowOf(js.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("om.buddi.kids", true)
    assertEquals(true, js.call("BuddiListener", "batteryUnrestricted"))
    assertEquals(true, js.call("BuddiListener", "openBatterySettings"))
    // Opens the system list of battery optimization exemptions.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(js.app).nextStartedActivity.action)
  }

  companion object {
    /** Seconds of quiet and of a voice in turn, then a second of quiet. */
    fun speech(vararg seconds: Double): ShortArray {
      val out = ArrayList<Short>()
      seconds.forEachIndexed { i, s ->
        repeat((s * 16_000).toInt()) { out += if (i % 2 == 1) (sin(it * 0.12) * 8_000).toInt().toShort() else 0 }
      }
      // The trailing second of quiet lets the gate close the last utterance.
      return out.toShortArray() + ShortArray(16_000)
    }
  }
}
