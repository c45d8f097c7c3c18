package om.buddi.kids

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start: Robolectric boots the app from its manifest, the backend stand-in answers on
 * 127.0.0.1, and this plays the JavaScript side, printing each result and event as it comes.
 * The microphone hears the WAV named by -Dwav (16 kHz, mono, 16-bit), or silence.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    Js.backend().use { backend ->
      println("backend stand-in at ${backend.origin}")
      val wav = System.getProperty("wav").orEmpty()
      val pcm = if (wav.isEmpty()) ShortArray(0) else Js.wav(File(wav).inputStream())
      Js.mic(pcm)
      val js = Js()
      shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
      ShadowSettings.setCanDrawOverlays(true)
      Robolectric.buildActivity(MainActivity::class.java).setup()
      println("MainApplication and MainActivity started")

      for ((module, event) in listOf("BuddiListener" to "onNearby", "BuddiWake" to "onWake", "BuddiLauncher" to "onHome")) {
        js.host.addListener(module, event) { println("event $event: $it") }
      }
      fun call(module: String, function: String, vararg args: Any?) =
        js.call(module, function, *args).also { println("$module.$function -> $it") }

      call("BuddiLauncher", "launchedFromHome")
      // The device's part: two launchable apps for the launcher to list, show and launch.
      js.install("com.example.paint", "Paint")
      js.install("com.example.music", "Music")
      val apps = call("BuddiLauncher", "getInstalledApps") as List<*>
      call("BuddiLauncher", "getAppIcons", apps.map { (it as Map<*, *>)["packageName"] })
      call("BuddiLauncher", "launch", "com.example.paint")
      println("activity started: ${shadowOf(js.app).nextStartedActivity?.component?.flattenToShortString()}")
      val session = mapOf("origin" to backend.origin, "deviceToken" to Js.TOKEN, "lang" to "en")
      call("BuddiWake", "start", session + mapOf("title" to "Buddi is listening", "showBubble" to true))
      call("BuddiListener", "start", session + mapOf("childId" to "child-1"))
      println("listening for ${pcm.size / 16} ms of audio")
      js.run(pcm.size / 16L + 6_000)
      call("BuddiWake", "stop")
      call("BuddiListener", "stop")
      js.run(1_000)
      while (true) println("activity opened: ${shadowOf(js.app).nextStartedActivity?.data ?: break}")
      println("backend requests: ${backend.requests}")
    }
  }
}
