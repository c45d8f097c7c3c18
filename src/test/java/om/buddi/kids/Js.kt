package om.buddi.kids

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioRecord
import android.os.Looper
import backend.Backend
import com.facebook.react.ReactHost
import expo.modules.buddilistener.WavStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

/**
 * Plays the app's JavaScript side through the host stand-in, and Android's part through
 * Robolectric: the main looper with its clock following real time, the services the app starts,
 * and the microphone.
 */
class Js {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host: ReactHost get() = app.reactHost
  /** Every event a listener got, as (event name, body). */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val services = HashMap<Class<*>, ServiceController<out Service>>()
  private var startId = 0

  fun listen(module: String, event: String) = host.addListener(module, event) { events += event to it }

  /** A module function's result; an AsyncFunction's is awaited while Android runs. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val result = host.call(module, function, *args)
    if (result !is Future<*>) return result
    check(until { result.isDone }) { "$module.$function never answered" }
    return result.get()
  }

  /** The bodies of the events of one type, in order. */
  fun of(type: String) = events.map { it.second }.filter { it["type"] == type }

  /** Runs Android until [done] holds or [ms] pass; false when it never held. */
  fun until(ms: Long = 15_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
      if (System.currentTimeMillis() > end) return false
      tick()
    }
    return true
  }

  /** Runs Android for [ms]. */
  fun run(ms: Long) = until(ms) { false }

  private fun tick() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      start(intent)
    }
    services.values.removeAll { controller ->
      shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
    Thread.sleep(STEP_MS)
  }

  /** Hands [intent] to its service, created on its first start, as the system does. */
  fun start(intent: Intent) {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Service>
    val controller = services[type]?.withIntent(intent)
      ?: Robolectric.buildService(type, intent).create().also { services[type] = it }
    controller.startCommand(0, ++startId)
  }

  /** Installs an app with a launcher activity, labelled [label], updated at [updated]. */
  fun install(pkg: String, label: String, updated: Long = 1L) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      lastUpdateTime = updated
      applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  fun <T : Service> service(type: Class<T>): T? = services[type]?.get()?.let(type::cast)

  companion object {
    private const val STEP_MS = 20L

    /** Feeds every new microphone [pcm] at about the pace of real time, then silence. */
    fun mic(pcm: ShortArray) {
      // Robolectric asks for the source on every read, so each recorder's place is kept here.
      val places = Collections.synchronizedMap(WeakHashMap<AudioRecord, IntArray>())
      ShadowAudioRecord.setSourceProvider { record: AudioRecord ->
        val at = places.getOrPut(record) { IntArray(1) }
        object : ShadowAudioRecord.AudioRecordSource {
          override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
            Thread.sleep(len / 16L)
            for (i in 0 until len) a[off + i] = if (at[0] < pcm.size) pcm[at[0]++] else 0
            return len
          }
        }
      }
    }

    /** The samples of a 16-bit PCM WAV. */
    fun wav(input: InputStream): ShortArray = input.use {
      checkNotNull(WavStream.readHeader(it, ByteArrayOutputStream()))
      val bytes = it.readBytes()
      ShortArray(bytes.size / 2).also { pcm -> ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm) }
    }

    /** The backend stand-in, serving the wake model the build kept. */
    fun backend(token: String = TOKEN) = Backend(token, File(System.getProperty("wake.model")))

    const val TOKEN = "device-token"
  }
}
