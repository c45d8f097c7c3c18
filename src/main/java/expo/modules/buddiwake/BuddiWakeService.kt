package expo.modules.buddiwake

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * The wake-word foreground service. It owns its own AudioRecord and opens the
 * talk screen after a detection.
 *
 * Listening pauses whenever pauseReason gives a reason: a manual hold or the
 * session window after a detection, screen off, battery floor or quiet hours.
 * The loop re-checks it every 400ms while paused.
 */
class BuddiWakeService : Service() {
  private var config: WakeConfig? = null
  private var worker: Thread? = null
  @Volatile private var running = false
  @Volatile private var pausedReason: String? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var screenReceiver: BroadcastReceiver? = null
  private var lastStartId = 0
  private val main = Handler(Looper.getMainLooper())

  override fun onBind(intent: Intent?): IBinder? = null

  // Partial wake lock: PARTIAL_WAKE_LOCK keeps the CPU alive but lets the
  // screen turn off. Acquired for 10 minutes at a time (safety net via timeout).
  private fun acquireWakeLock() {
    try {
      if (wakeLock == null) {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        wakeLock = pm?.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "BuddiWake::MicLock",
        )
        // Not reference counted, so each acquire re-arms the 10 minute timeout and one release
        // frees the lock.
        wakeLock?.setReferenceCounted(false)
      }
      wakeLock?.acquire(600_000L) // 10 min safety net
    } catch (_: Exception) {
      // Non-fatal — wake lock is an optimization, not a requirement.
    }
  }

  private fun releaseWakeLock() {
    try {
      // Releasing an unheld lock throws, hence the isHeld check.
      if (wakeLock?.isHeld == true) wakeLock?.release()
    } catch (_: Exception) {}
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Recorded first so finish() stops for this start id; stopSelfResult ignores an id that is not
    // the latest.
    lastStartId = startId
    when (intent?.action) {
      ACTION_STOP -> return finish("user") // stopSelf + result id stay paired
      ACTION_UPDATE -> {
        WakeConfig.fromIntent(intent)?.let { config = it }
        // Re-announce the foreground state with the current pause, then
        // drive the rest of the state to match.
        if (!goForeground(pauseReason() != null)) return finish("error")
        reconsider()
        return START_NOT_STICKY
      }
      else -> Unit
    }
    WakeConfig.fromIntent(intent)?.let { config = it }

    // Entering the foreground is mandatory on every start, even when a
    // worker is already running.
    if (!goForeground(pausedReason != null)) return finish("error")

    // Only one worker is ever started; later starts just refresh the foreground state and gates.
    if (worker == null) {
      running = true
      registerScreen()
      worker = Thread(::loop, "buddi-wake-mic").also { it.start() }
    }
    reconsider()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = false
    unregisterScreen()
    releaseWakeLock()
    WakeBubble.hide()
    worker?.interrupt()
    worker = null
    super.onDestroy()
  }

  private fun loop() {
    // Config is read once per worker; an update does not reopen the engine for the running thread.
    val cfg = config
    val detector = if (cfg == null) {
      null
    } else {
      try {
        WakeEngine.open(this, cfg)
      } catch (e: Exception) {
        // opening an absent model — surfaced, never silent
        Log.w(TAG, "engine open threw ${e.javaClass.simpleName}")
        null
      }
    }
    if (detector == null) {
      finish("unconfigured")
      return
    }

    val buffer = AudioRecord.getMinBufferSize(
      OwwDetector.SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    val record = try {
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        OwwDetector.SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(buffer, 2560)
      )
    } catch (e: Exception) {
      Log.w(TAG, "AudioRecord refused: ${e.javaClass.simpleName}")
      detector.close()
      finish("mic-denied")
      return
    }
    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      detector.close()
      finish("mic-denied")
      return
    }

    // 1280 samples at 16 kHz is one 80ms analysis window.
    val frame = ShortArray(OwwDetector.FRAME)
    var ready = false
    var lastScoreAt = 0L
    try {
      record.startRecording()
      while (running) {
        val reason = pauseReason()
        if (reason != null) {
          if (pausedReason != reason) setPaused(reason)
          ready = false
          // Releasing the mic this early is what actually makes a pause free;
          // the bubble and notification alone would be cosmetic.
          if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
          try {
            Thread.sleep(400)
          } catch (_: InterruptedException) {
            // onDestroy interrupts the worker, which ends the loop from a pause sleep.
            break
          }
          continue
        }
        // The ready flag, cleared by every pause, makes each listening stretch announce "listening"
        // and reset the detector, even when reconsider has already cleared pausedReason.
        if (pausedReason != null || !ready) {
          setPaused(null)
          // Start every listening stretch from a clean detector state.
          detector.reset()
          ready = true
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) record.startRecording()

        // Fill one full analysis window before scoring; a partly filled
        // window is dropped instead of scored.
        var filled = 0
        // Stops filling as soon as a pause begins or the service stops, so the window is dropped,
        // not scored.
        while (filled < frame.size && running && pauseReason() == null) {
          val read = record.read(frame, filled, frame.size - filled)
          // A zero or error read ends this window early; the outer loop then starts again.
          if (read <= 0) break
          filled += read
        }
        if (filled == frame.size) {
          val score = try {
            detector.process(frame)
          } catch (e: Exception) {
            Log.w(TAG, "process failed: ${e.javaClass.simpleName}")
            0f
          }
          val now = System.currentTimeMillis()
          // A detection within DEBOUNCE_MS (3s) of the last accepted one is ignored.
          if (score >= detector.threshold && now - lastScoreAt > DEBOUNCE_MS) {
            lastScoreAt = now
            // Clear the detector so the same utterance isn't scored again.
            detector.reset()
            onWake()
          }
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "capture ended: ${e.javaClass.simpleName}")
    } finally {
      try {
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
      } catch (_: Exception) {}
      record.release()
      detector.close()
    }
  }

  private fun onWake() {
    val cfg = config
    // Hold listening off for the session window after a detection.
    holdUntil = System.currentTimeMillis() + SESSION_HOLD_MS
    WakeEvents.detected()
    onMain {
      if (cfg?.showBubble == true) WakeBubble.show(this, true)
      // A user already in the app only gets the launch. Everyone else also
      // gets a call card with a full-screen intent.
      val inFront = appInFront()
      WakeIntents.openTalk(this)
      if (!inFront) {
        postCall(cfg)
        // Drop the call card if the app came to the front anyway.
        main.postDelayed({
          if (appInFront()) cancelCall()
        }, 2000)
      }
      goForeground(false)
    }
  }

  /** True when this app's process is in the foreground. */
  @Suppress("DEPRECATION") // getRunningAppProcesses stands unchanged for apps
  private fun appInFront(): Boolean {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = am.runningAppProcesses?.firstOrNull {
      it.pid == android.os.Process.myPid()
    } ?: return false
    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /** Posts a high-priority call card that opens the talk screen. */
  private fun postCall(cfg: WakeConfig?) {
    val manager = NotificationManagerCompat.from(this)
    // No call card when the user has blocked notifications; the talk screen launch still happens.
    if (!manager.areNotificationsEnabled()) return
    val title = if (cfg?.lang == "en") "Buddi is calling" else "بَدي يناديك"
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(CALL_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName(title)
        .setShowBadge(false)
        .build()
    )
    // Request code 4 keeps this separate from the open and stop intents of the service
    // notification.
    val open = PendingIntent.getActivity(
      this,
      4,
      WakeIntents.talk(System.currentTimeMillis()),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notification = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
      .setSmallIcon(R.drawable.buddi_wake_notification)
      .setContentTitle(cfg?.callTitle ?: "Buddi")
      .setContentText(cfg?.callBody ?: "")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(open)
      .setFullScreenIntent(open, true)
      .setAutoCancel(true)
      .setTimeoutAfter(60_000)
      .build()
    try {
      manager.notify(CALL_NOTIFICATION_ID, notification)
    } catch (_: SecurityException) {
      // posting permission is missing
    }
  }

  private fun cancelCall() {
    NotificationManagerCompat.from(this).cancel(CALL_NOTIFICATION_ID)
  }

  private fun onMain(block: () -> Unit) {
    // Runs inline on the main thread, otherwise posts to it.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
  }

  /** Why listening must not run right now, or null when it may. */
  private fun pauseReason(): String? {
    // The first matching reason wins, so a session hold is reported ahead of screen-off, battery
    // or quiet hours.
    if (held || System.currentTimeMillis() < holdUntil) return "session"
    // With no config, listening stays paused as "disabled".
    val cfg = config ?: return "disabled"

    if (cfg.pauseScreenOff && !screenInteractive()) return "screen-off"

    if (cfg.pauseLowBattery) {
      val pct = batteryPercent()
      if (pct != null && pct <= cfg.lowBatteryPercent) return "battery"
    }
    if (inQuiet(cfg)) return "quiet"
    return null
  }

  private fun setPaused(reason: String?) {
    pausedReason = reason
    val cfg = config
    onMain {
      if (reason == null) {
        acquireWakeLock()
        if (cfg?.showBubble == true) WakeBubble.show(this, false) else WakeBubble.hide()
        WakeEvents.status("listening", null)
      } else {
        releaseWakeLock()
        WakeBubble.hide()
        WakeEvents.status("paused", reason)
      }
      goForeground(reason != null)
    }
  }

  /** Re-evaluate the gates and drive state to match. Every trigger funnels
   *  through here instead of owning a timer of its own. */
  private fun reconsider() {
    // When the worker is not running, the last reported reason is reused.
    val reason = if (running) pauseReason() else pausedReason
    // Before a worker exists there is nothing to pause or resume.
    if (worker == null) return
    setPaused(reason)
  }

  private fun screenInteractive(): Boolean {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isInteractive
  }

  private fun batteryPercent(): Int? {
    // A null receiver only reads the last sticky battery broadcast and registers nothing.
    val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
    val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Missing or zero extras mean an unknown level, which never pauses.
    if (level < 0 || scale <= 0) return null
    // Integer division rounds down: level 45 of scale 50 gives 90.
    return level * 100 / scale
  }

  /** Handles midnight-crossing windows; minutes are minutes since local midnight. */
  private fun inQuiet(cfg: WakeConfig): Boolean {
    val start = cfg.quietStart
    val end = cfg.quietEnd
    // A negative bound or an empty window (start == end) turns quiet hours off.
    if (start < 0 || end < 0 || start == end) return false
    val nowMin = minuteOfDay(System.currentTimeMillis(), cfg.tzOffsetMin)
    // When start > end the window crosses midnight: with start 1320 and end 420, minutes 1380 and
    // 300 are quiet but 600 is not.
    return if (start < end) nowMin in start until end
    else nowMin >= start || nowMin < end
  }

  /** Minute of the day at the configured time-zone offset. */
  private fun minuteOfDay(now: Long, tzOffsetMin: Int): Int {
    val dayMs = 24L * 60 * 60 * 1000
    // Shift to local time, then wrap into one day; the modulo of a negative sum is negative, so a
    // day is added back. With offset 180 and 22:30 UTC, local is 01:30, giving 90.
    val local = ((now + tzOffsetMin * 60_000L) % dayMs).let { if (it < 0) it + dayMs else it }
    val raw = (local / 60_000).toInt()
    // Keeps the result in 0..1439 even if raw came out at the edge.
    return (raw + 1440) % 1440
  }

  private fun registerScreen() {
    if (screenReceiver != null) return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        reconsider()
      }
    }
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_SCREEN_ON)
    }
    // Android 13 and later take an export flag; only system screen broadcasts are wanted here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      registerReceiver(receiver, filter)
    }
    screenReceiver = receiver
  }

  private fun unregisterScreen() {
    val receiver = screenReceiver ?: return
    try {
      // unregisterReceiver throws when the receiver is not registered; that is ignored.
      unregisterReceiver(receiver)
    } catch (_: Exception) {
    }
    screenReceiver = null
  }

  /**
   * Clear the running state, then on the main thread tear down the bubble
   * and foreground notification and stopSelf for the last start id.
   */
  private fun finish(reason: String): Int {
    running = false
    pausedReason = null
    active = false
    listening = false
    val id = lastStartId
    // Teardown runs on the main thread, whichever thread called finish.
    onMain {
      WakeBubble.hide()
      WakeEvents.stopped(reason)
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelfResult(id)
    }
    return START_NOT_STICKY
  }

  private fun goForeground(paused: Boolean): Boolean {
    return try {
      val note = notification(paused)
      // Android 11 and later get the microphone service type; older releases use the untyped call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        startForeground(NOTIFICATION_ID, note)
      }
      // The companion flags only change when the foreground call succeeded.
      active = true
      listening = !paused && running
      true
    } catch (e: Exception) {
      // Refuse to run without the foreground notification.
      Log.w(TAG, "foreground start failed: ${e.javaClass.simpleName}")
      false
    }
  }

  private fun notification(paused: Boolean): Notification {
    val cfg = config
    val en = cfg?.lang == "en"
    val channelName = if (en) "Buddi beside you" else "بَدي بجانبك"
    // IMPORTANCE_LOW: silent, no heads-up, but still shown in the shade.
    NotificationManagerCompat.from(this).createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(channelName)
        .setSound(null, null)
        .setVibrationEnabled(false)
        .setShowBadge(false)
        .build()
    )

    // Request codes 2, 3 and 4 keep the stop, open and call PendingIntents apart;
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same code.
    val stop = PendingIntent.getService(
      this,
      2,
      Intent(this, BuddiWakeService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val open = PendingIntent.getActivity(
      this,
      3,
      Intent(Intent.ACTION_VIEW, Uri.parse("buddi://child/listen"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val title = cfg?.title ?: "Buddi"
    val body = (if (paused) cfg?.pausedBody else cfg?.body) ?: ""
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.buddi_wake_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(open)
      .addAction(0, cfg?.stopLabel ?: "Stop", stop)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  companion object {
    const val ACTION_START = "expo.modules.buddiwake.START"
    const val ACTION_STOP = "expo.modules.buddiwake.STOP"
    const val ACTION_UPDATE = "expo.modules.buddiwake.UPDATE"
    private const val NOTIFICATION_ID = 47
    private const val CALL_NOTIFICATION_ID = 48
    private const val CHANNEL_ID = "buddi-wake"
    private const val CALL_CHANNEL_ID = "buddi-wake-call"
    private const val TAG = "BuddiWake"
    private const val DEBOUNCE_MS = 3_000L

    // How long listening stays held off after a detection.
    private const val SESSION_HOLD_MS = 90_000L

    /** True while the service is in the foreground. */
    @Volatile
    var active = false

    /** True while the service is in the foreground and not paused. */
    @Volatile
    var listening = false

    /** Set while listening must stay held off. */
    @Volatile
    var held = false

    /** Listening stays held off until this time. */
    @Volatile
    var holdUntil = 0L

    fun hold(on: Boolean) {
      held = on
      // Releasing a manual hold also ends any session window from a detection.
      if (!on) holdUntil = 0L
    }

    /** Current state: null when inactive, else "listening" or "paused". */
    fun status(): String? = when {
      !active -> null
      listening -> "listening"
      else -> "paused"
    }
  }
}
