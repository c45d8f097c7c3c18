package expo.modules.buddilistener

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground microphone service that keeps Buddi listening nearby: it captures
 * speech, posts each utterance to /api/copilot/hear, speaks the reply, and shows
 * a floating bubble (NearbyBubble) with the current status and a Stop control.
 */
class BuddiListenerService : Service() {

  @Volatile private var session: Session? = null
  private var lastStartId = 0

  companion object {
    const val ACTION_START = "expo.modules.buddilistener.action.START"
    const val ACTION_STOP = "expo.modules.buddilistener.action.STOP"

    private const val TAG = "BuddiListener"
    private const val CHANNEL_ID = "buddi-nearby"
    private const val NOTIFICATION_ID = 4306
    // Timeout for the best-effort end call to the relay.
    private const val END_TIMEOUT_MS = 5000
    // How often a live session checks in with the relay.
    private const val PULSE_MS = 12_000L
    // Delay before retrying a failed hear call, doubled up to the maximum.
    private const val BACKOFF_FIRST_MS = 1_500L
    private const val BACKOFF_MAX_MS = 30_000L
    // Bound on queued relay work; the oldest entry is dropped when full.
    private const val MAX_QUEUED = 2

    private val main = Handler(Looper.getMainLooper())

    // ── foreground / running state ──────────────────────────────────────────
    @Volatile private var appInForeground = false
    @Volatile var running = false
      private set

    fun setAppForeground(on: Boolean) { appInForeground = on }
    fun appInForeground(): Boolean = appInForeground
    /**
     * Also true between noteStarting and the handling of the start command.
     */
    fun isRunning(): Boolean = running || pendingStarts.get() > 0

    /**
     * Bring the listening bubble up to date with the live session, or hide it
     * when no session is alive.
     */
    fun refreshFloatingControls(context: Context) {
      main.post {
        val s = instance?.session
        // Runs on the main thread, the same thread where start and finish swap the session.
        if (s == null || !s.alive.get()) { NearbyBubble.hide(); return@post }
        NearbyBubble.show(context.applicationContext, s.config.lang)
      }
    }

    fun noteStarting() {
      pendingStarts.incrementAndGet()
    }

    fun startFailed() {
      // Clamps the count so that a failure with no matching noteStarting cannot leave it negative.
      if (pendingStarts.decrementAndGet() < 0) pendingStarts.set(0)
    }

    // ── HOLD ────────────────────────────────────────────────────────────────
    // While held, nothing the mic picks up is sent and replies are not played.
    @Volatile private var held = false
    @Volatile private var heldResumeAt = 0L

    fun hold(on: Boolean) {
      // Releasing the hold keeps the mic deaf for a short grace period.
      if (!on && held) heldResumeAt = SystemClock.elapsedRealtime() + ECHO_GUARD_MS
      held = on
    }

    // Poll interval while waiting for a reply to finish playing.
    private const val HOLD_POLL_MS = 100L

    // Grace after Buddi speaks (or a hold ends) before the mic counts again.
    private const val ECHO_GUARD_MS = 300L

    private val SPEECH = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()

    // Stop reasons after which the relay still has to be told the session ended.
    private val RELAY_STILL_OPEN = setOf("user", "error", "mic-denied")

    private val EMOJI = Regex("[\\x{1F300}-\\x{1FAFF}\\u2600-\\u27BF\\u2190-\\u21FF\\uFE0F]")
    private val SPACES = Regex("\\s+")

    @Volatile private var instance: BuddiListenerService? = null

    private val pendingStarts = AtomicInteger(0)

    // The live session's status, "listening" if it has none yet, or null when not running.
    fun currentStatus(): String? {
      if (!isRunning()) return null
      return instance?.session?.status?.takeIf { it.isNotEmpty() } ?: "listening"
    }

    /** A raw status as the `status` event that a new observer is given. */
    fun asStatusEvent(raw: String): Map<String, Any?> = mapOf("type" to "status", "status" to raw)

    /** The string under [key], or "" when it is missing or JSON null. */
    private fun str(json: JSONObject, key: String): String = if (json.isNull(key)) "" else json.optString(key)

    fun requestStop() {
      // Clearing the count makes any start still in flight finish itself instead of listening.
      pendingStarts.set(0)
      // Blocks the caller for at most 2 seconds while finish runs on the main thread, and returns
      // either way.
      val done = CountDownLatch(1)
      main.post {
        try { instance?.finish("user") } finally { done.countDown() }
      }
      try { done.await(2, TimeUnit.SECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    lastStartId = startId
    val action = intent?.action
    when {
      intent != null && action == ACTION_START -> {
        // A redelivered start counts itself as pending, so start() treats it as requested.
        if (flags and START_FLAG_REDELIVERY != 0) noteStarting()
        start(intent)
      }
      action == ACTION_STOP -> finish("user")
      // Neither start nor stop: don't keep an idle service around.
      else -> if (session == null) stopSelfResult(startId)
    }
    // A sticky restart arrives with a null intent and takes the else branch, which stops the
    // service when there is no session.
    return START_STICKY
  }

  override fun onDestroy() {
    // Ends the session without telling the relay and without emitting a stopped event.
    session?.end()
    session = null
    NearbyBubble.hide()
    // A newer instance may already have replaced this one.
    if (instance === this) instance = null
    running = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun start(intent: Intent) {
    // Consumes one pending start and never goes below zero. A start with none pending was not
    // asked for through noteStarting, so it is shut down below.
    val wasPending = pendingStarts.getAndUpdate { if (it > 0) it - 1 else 0 } > 0
    val config = NearbyConfig.fromIntent(intent)

    // Runs before every other check, so a service started with startForegroundService calls
    // startForeground even when it stops right away.
    if (!goForeground(config)) {
      // finish reports a stop only for an active session, so the event is sent here when there is
      // none.
      if (session == null) NearbyEvents.stopped("mic-denied")
      finish("mic-denied")
      return
    }
    if (!wasPending) {
      // A start nobody asked for (e.g. a redelivered intent) must not begin listening.
      finish("user")
      return
    }
    if (config == null) {
      if (session == null) NearbyEvents.stopped("error")
      finish("error")
      return
    }

    // A repeated start while a session is live only updates its config.
    val live = session
    if (live != null && live.alive.get()) {
      live.config = config
      NearbyBubble.show(this, config.lang) // refresh the chip's language only — never a second mic
      return
    }

    val fresh = Session(config)
    // start runs on the main thread. A finish posted by the new mic thread therefore runs only
    // after session is assigned below, and it passes the identity check.
    running = true
    fresh.begin() // queues speech preparation, then starts the mic thread
    session = fresh
    NearbyBubble.show(this, config.lang)
  }

  /** Tear the listen loop down. Tells the relay only for reasons in
   *  [RELAY_STILL_OPEN], and only when [notify] is set. */
  private fun finish(reason: String, notify: Boolean = true, stopService: Boolean = true) {
    val active = session
    // Cleared before ending, so the ending session's posted callbacks fail their identity check
    // and refreshFloatingControls hides the bubble.
    session = null
    running = false
    NearbyBubble.hide()
    if (active != null) {
      active.end()
      // "revoked", "disabled" and "ended" skip the end call.
      if (notify && reason in RELAY_STILL_OPEN) endOnRelay(active.config)
      NearbyEvents.stopped(reason)
    }
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    if (stopService) stopSelfResult(lastStartId)
  }

  /**
   * Go foreground as a microphone service. Returns false if the system refuses.
   */
  private fun goForeground(config: NearbyConfig?): Boolean {
    return try {
      val notification = notification(config)
      // On API 30 and above, the microphone foreground service type is declared.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(
          NOTIFICATION_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (e: Exception) {
      Log.w(TAG, "could not start listening in the foreground", e)
      false
    }
  }

  private fun notification(config: NearbyConfig?): Notification {
    val nm = NotificationManagerCompat.from(this)
    nm.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(if (config?.lang == "en") "Buddi nearby" else "بَدي بجانبك")
        .setSound(null, null)
        .setVibrationEnabled(false)
        .setShowBadge(false)
        .build()
    )

    val stop = PendingIntent.getService(
      this, 1,
      Intent(this, BuddiListenerService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Tapping the notification reopens the app.
    val reopen = packageManager.getLaunchIntentForPackage(packageName)
      ?.let {
        PendingIntent.getActivity(
          this, 0, it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      }

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.buddi_nearby_notification)
      .setContentTitle(config?.notificationTitle ?: "Buddi")
      .setContentText(config?.notificationBody ?: "")
      // Dismissing the notification stops listening, same as the Stop action.
      .setDeleteIntent(stop)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(reopen)
      .addAction(0, config?.stopLabel ?: "Stop", stop)
      .build()
  }

  // Best-effort: tell the relay the session ended, off the main thread.
  private fun endOnRelay(config: NearbyConfig) {
    Thread({
      try {
        // Uses a separate relay with its own timeout, because end() has already cancelled the
        // session's relay.
        Relay(END_TIMEOUT_MS).post(
          config, "/api/copilot/end",
          JSONObject().put("childId", config.childId).toString(),
        )
      } catch (e: Exception) {
      }
    }, "buddi-nearby-end").start()
  }

  /**
   * One listening session. Owns its mic thread, its relay worker, and its
   * status. Callbacks from an abandoned session are ignored by the identity
   * check before they may close a newer one.
   */
  private inner class Session(initial: NearbyConfig) {
    /**
     * A repeated start replaces this. Each request reads it once into cfg, so a single call always
     * uses one config.
     */
    @Volatile var config = initial
    val alive = AtomicBoolean(true)
    @Volatile var status = "" // the status shown on the bubble's chip
      private set
    @Volatile private var resumeAt = 0L // mic stays deaf until this time after a reply

    private val relay = Relay()

    // ONE worker serializes all network work (prepare, hear, pulse). The queue is
    // bounded and drops the oldest entry when full.
    private val worker = ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS,
      ArrayBlockingQueue(MAX_QUEUED),
      { r -> Thread(r, "buddi-nearby-relay") },
      ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    private val mic = Thread({ capture() }, "buddi-nearby-mic")
    /**
     * Only hear and waitOut touch this, and both run on the worker thread.
     */
    private var backoff = 0L

    fun begin() {
      worker.execute { if (alive.get()) relay.prepareSpeech(config) } // FIRST in the serial FIFO
      mic.start() // queues its first utterance BEHIND prepare
    }

    fun end() {
      // Makes end idempotent: only the first call shuts the worker down and cancels the relay.
      if (!alive.compareAndSet(true, false)) return
      // Interrupts the running task, which cuts short a backoff sleep or a playback wait.
      worker.shutdownNow()
      // capture sees alive == false and closes its AudioRecord on the way out.
      relay.cancel()
    }

    private fun changeStatus(next: String) {
      // After end, the status is frozen and no further events are sent.
      if (!alive.get() || status == next) return
      status = next
      NearbyEvents.status(next)
      main.post {
        // Only the current session may update the bubble.
        if (this@BuddiListenerService.session === this@Session && alive.get()) {
          NearbyBubble.updateStatus(next)
        }
      }
    }

    private fun hearing(): Boolean {
      val now = SystemClock.elapsedRealtime()
      // The mic is deaf while thinking or speaking, during the echo guard after a reply, while
      // held, and during the grace period after a hold ends.
      return status == "listening" && now >= resumeAt && !held && now >= heldResumeAt
    }

    // Finish on the main thread, but only if this is still the current session.
    private fun postFinish(reason: String, notifyRelay: Boolean = true) {
      if (!alive.get()) return
      main.post {
        if (this@BuddiListenerService.session === this@Session) {
          finish(reason, notifyRelay)
        }
      }
    }

    private fun capture() {
      if (ContextCompat.checkSelfPermission(this@BuddiListenerService, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
      ) {
        postFinish("mic-denied")
        return
      }

      val minimum = AudioRecord.getMinBufferSize(
        VoiceGate.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
      )
      if (minimum <= 0) {
        postFinish("error")
        return
      }
      val recorder = try {
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION, VoiceGate.SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
          maxOf(minimum, 12800),
        )
      } catch (e: SecurityException) {
        postFinish("mic-denied")
        return
      } catch (e: IllegalArgumentException) {
        postFinish("error")
        return
      }

      val gate = VoiceGate()
      // 1600 samples is 100 ms at 16 kHz.
      val frame = ShortArray(VoiceGate.FRAME_SAMPLES)
      try {
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
          postFinish("mic-denied")
          return
        }
        recorder.startRecording()
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
          postFinish("mic-denied")
          return
        }

        changeStatus("listening")
        // First pulse shortly after the mic opens, then every PULSE_MS.
        var pulseAt = SystemClock.elapsedRealtime() + 1_000L

        while (alive.get()) {
          if (SystemClock.elapsedRealtime() >= pulseAt) {
            pulseAt = SystemClock.elapsedRealtime() + PULSE_MS
            // Queued behind any pending hear calls. If the queue is full, the oldest entry is
            // dropped to make room.
            try { worker.execute { if (alive.get()) pulse() } } catch (ignored: Exception) { }
          }

          // Fill the whole frame before handing it to the gate.
          var filled = 0
          while (filled < VoiceGate.FRAME_SAMPLES && alive.get()) {
            val read = recorder.read(frame, filled, VoiceGate.FRAME_SAMPLES - filled)
            // A result of zero or a negative error code ends the session with "error".
            if (read <= 0) {
              Log.w(TAG, "microphone read failed: $read")
              postFinish("error")
              return
            }
            filled += read
          }
          // A stop during the fill leaves a partial frame, and that frame is dropped.
          if (!alive.get()) break

          // Frames keep being read while the mic is deaf, and they are discarded along with any
          // partial utterance.
          if (!hearing()) { gate.reset(); continue } // not hearing: drop any partial utterance

          val clip = gate.offer(frame) ?: continue // a finished utterance, or nothing yet
          submit(clip)
        }
      } catch (e: SecurityException) {
        postFinish("mic-denied")
      } catch (e: IllegalStateException) {
        postFinish("mic-denied")
      } finally {
        // Every path after the recorder is created, early returns included, stops and releases it.
        try { recorder.stop() } catch (ignored: IllegalStateException) { }
        recorder.release()
      }
    }

    /** Hand a clip to the one worker. */
    private fun submit(clip: ShortArray) {
      if (!alive.get()) return
      worker.execute { hear(clip) }
    }

    // ── HTTP, shared through [Relay] ──────────────────────────────────────────

    /** 401/403 ends the session without telling the relay. */
    private fun refused(code: Int): Boolean {
      if (code != 401 && code != 403) return false
      postFinish("revoked", notifyRelay = false)
      return true
    }

    /** Periodic check-in; the relay may answer that listening is disabled or should stop. */
    private fun pulse() {
      if (!alive.get()) return
      val cfg = config
      val answer = try {
        relay.post(cfg, "/api/copilot/pulse", JSONObject().put("childId", cfg.childId).toString())
      } catch (e: IOException) { null }

      if (!alive.get() || answer == null || refused(answer.code)) return
      if (!answer.ok) return
      val json = try { JSONObject(answer.text()) } catch (e: JSONException) { return }
      if (json.optBoolean("disabled")) postFinish("disabled")
      else if (json.optBoolean("stop")) postFinish("user")
    }

    private fun hear(clip: ShortArray) {
      // A clip captured before a hold began is dropped rather than sent.
      if (!alive.get() || held) return
      val cfg = config
      val body = JSONObject()
        .put("childId", cfg.childId)
        .put("audio", Base64.encodeToString(VoiceGate.wav(clip), Base64.NO_WRAP))
        .put("lang", cfg.lang)
        .put("activity", cfg.activity)
        .put("gameContext", cfg.game)
        .toString()

      val answer = try {
        relay.post(cfg, "/api/copilot/hear", body)
      } catch (e: IOException) { null }
      if (!alive.get()) return
      if (answer == null) { waitOut(); return } // unreachable — back off, never hot-spin
      if (refused(answer.code)) return

      if (answer.code == 400 || answer.code == 413) { backoff = 0; return } // retrying this clip won't help

      if (!answer.ok) { waitOut(); return }
      val json = try { JSONObject(answer.text()) } catch (e: JSONException) { waitOut(); return }
      // Backoff resets only once a response parses.
      backoff = 0

      if (json.optBoolean("disabled")) { postFinish("disabled"); return }

      val reply = str(json, "replyText")
      val ended = json.optBoolean("ended")

      // With the app in front, hand the turn over to the JS side.
      val wantsGrown = json.optBoolean("handoff")
      // With the app in the background, a handoff falls through and Buddi may answer by itself.
      if (wantsGrown && appInForeground) {
        NearbyEvents.wake()
        return
      }

      // Answer only when Buddi was addressed with a non-empty reply.
      if (json.optBoolean("addressedToBuddi") && reply.isNotEmpty()) {
        respond(cfg, json, reply, ended)

        // Runs on the worker after playback returns, ahead of any clip queued in the meantime.
        if (!ended && alive.get()) relay.prepareSpeech(cfg) // next turn's voice, AFTER this one stops
      }

      // An ended conversation finishes the session even when no reply was spoken.
      if (ended) postFinish("ended")
    }

    private fun respond(cfg: NearbyConfig, json: JSONObject, reply: String, ended: Boolean) {
      // Leaving "listening" makes hearing() false, so the mic ignores audio while the reply is
      // shown and played.
      changeStatus("thinking")
      if (!alive.get()) return
      val heard = str(json, "heard")
      if (heard.isNotEmpty()) NearbyEvents.heard(heard)
      val mood = str(json, "mood").ifEmpty { "happy" }
      val parentTold = json.optBoolean("parentTold")
      val breakPrompt = str(json, "breakPrompt").ifEmpty { null }
      NearbyEvents.reply(reply, mood, parentTold, breakPrompt)

      try {
        speak(cfg, reply)
      } finally {
        // When the conversation ended, the status stays off "listening", so the mic stays deaf
        // until finish runs.
        if (!ended) {
          // Set before the status flips back to "listening", so the mic thread never sees
          // "listening" without the echo guard in place.
          resumeAt = SystemClock.elapsedRealtime() + ECHO_GUARD_MS
          changeStatus("listening") // the mic is live again — the chip must not lie
        }
      }
    }

    private fun speak(cfg: NearbyConfig, text: String) {
      // For example, "Great 👍 job" becomes "Great job": matched symbols turn into spaces, then
      // runs of whitespace collapse.
      val spoken = text.replace(EMOJI, " ").replace(SPACES, " ").trim()
      // Nothing is fetched for a reply that is empty once the symbols are stripped.
      if (spoken.isEmpty() || !alive.get() || held) return // a silent reply is not a fetch

      val body = JSONObject()
        .put("text", spoken)
        .put("lang", cfg.lang)
        .put("childId", cfg.childId)
        .toString()

      try {
        // Checked again because a hold or a stop may arrive while the fetch is in flight.
        relay.speak(cfg, body) { stream -> if (alive.get() && !held) playStream(stream) }
      } catch (e: IOException) {
        // A failed speech fetch leaves the reply unspoken.
      }
    }

    /** Plays the audio while it is still arriving. If the streaming player hands
     *  back bytes, the rest of the stream is read and played as a whole file. */
    private fun playStream(stream: InputStream) {
      val duck = Duck(this@BuddiListenerService)
      try {
        val salvage = StreamPlayback.play(
          stream, SPEECH,
          { held || !alive.get() },
          { duck.hold(SPEECH); changeStatus("speaking") },
        )
        // The bytes handed back by the streaming player, plus the rest of the stream, are played
        // as one file.
        if (salvage != null) playWhole(salvage + Relay.readCapped(stream))
      } finally {
        duck.release()
      }
    }

    /** Writes the whole reply to a temp file and plays it. */
    private fun playWhole(audio: ByteArray) {
      // Too short to be playable audio.
      if (audio.size < 64 || !alive.get() || held) return
      val tmp = try {
        File.createTempFile("buddi-nearby-reply", ".wav", cacheDir)
      } catch (e: IOException) { return }

      try {
        tmp.writeBytes(audio)
        changeStatus("speaking")
        play(tmp)
      } catch (e: IOException) {
        Log.w(TAG, "could not keep the reply to play it", e)
      } finally {
        // The temp file is removed on every path.
        tmp.delete()
      }
    }

    private fun play(file: File) {
      val done = CountDownLatch(1)
      val player = MediaPlayer()
      val duck = Duck(this@BuddiListenerService)
      try {
        player.setAudioAttributes(SPEECH)
        player.setDataSource(file.absolutePath)
        player.setOnCompletionListener { done.countDown() }
        player.setOnErrorListener { _, _, _ -> done.countDown(); true }
        player.prepare()
        duck.hold(SPEECH) // BEFORE start()
        player.start()
        // Stop waiting on completion, on hold, or after a safety limit past the duration.
        val duration = player.duration.toLong().takeIf { it > 0 } ?: 30_000L
        val safetyMs = SystemClock.elapsedRealtime() + minOf(duration, 60_000L) + 3_000L
        // A hold breaks the wait, and finally then stops playback.
        while (!done.await(HOLD_POLL_MS, TimeUnit.MILLISECONDS) && !held
          && SystemClock.elapsedRealtime() < safetyMs
        ) { /* keep waiting */ }
      } catch (e: InterruptedException) {
        // Restores the flag so that an interrupt from shutdownNow is not lost.
        Thread.currentThread().interrupt()
      } catch (e: Exception) {
        Log.w(TAG, "could not play the reply", e)
      } finally {
        try { player.stop() } catch (ignored: IllegalStateException) { }
        player.release()
        duck.release()
      }
    }

    private fun waitOut() {
      // Sleeps on the single worker, which delays all queued work. The waits run 1.5 s, 3 s, 6 s,
      // 12 s, 24 s, then 30 s each time. They reset on a parsed response or on a 400/413.
      backoff = if (backoff == 0L) BACKOFF_FIRST_MS else minOf(backoff * 2, BACKOFF_MAX_MS)
      try { Thread.sleep(backoff) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }
  }
}
