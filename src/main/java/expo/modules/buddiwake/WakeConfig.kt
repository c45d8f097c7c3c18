/*
 * Carries the wake-word service's settings from a JS options map into an Intent and back again.
 * fromMap parses the loosely typed map, writeTo stores every field as an extra under the
 * companion's keys, and fromIntent reads them back. Both readers apply the same defaults, clamp
 * lowBatteryPercent to 5..50, trim the token, and trim the origin and strip its trailing slashes.
 * writeTo stores the held values unchanged, so fromIntent applies that normalisation again on the
 * service side.
 */
package expo.modules.buddiwake

import android.content.Intent

/**
 * Everything the wake-word foreground service needs to run, carried between
 * the JS options map and the service Intent.
 */
data class WakeConfig(
  val pauseScreenOff: Boolean,
  val pauseLowBattery: Boolean,
  val lowBatteryPercent: Int,
  // Quiet hours; -1 when unset.
  val quietStart: Int,
  val quietEnd: Int,
  // Offset of the timezone from UTC, minutes.
  val tzOffsetMin: Int,
  val showBubble: Boolean,
  val lang: String,
  val title: String,
  val body: String,
  val pausedBody: String,
  val stopLabel: String,
  // API origin + device token so the wake-word model can be fetched when none
  // is kept yet.
  val origin: String,
  val deviceToken: String,
  val callTitle: String,
  val callBody: String
) {
  /**
   * Fills the given Intent in place and returns it for chaining. Because title is always written,
   * fromIntent will accept the result.
   */
  fun writeTo(intent: Intent): Intent {
    intent.putExtra(EXTRA_PAUSE_SCREEN, pauseScreenOff)
    intent.putExtra(EXTRA_PAUSE_BATTERY, pauseLowBattery)
    intent.putExtra(EXTRA_BATTERY_PCT, lowBatteryPercent)
    intent.putExtra(EXTRA_QUIET_START, quietStart)
    intent.putExtra(EXTRA_QUIET_END, quietEnd)
    intent.putExtra(EXTRA_TZ, tzOffsetMin)
    intent.putExtra(EXTRA_BUBBLE, showBubble)
    intent.putExtra(EXTRA_LANG, lang)
    intent.putExtra(EXTRA_TITLE, title)
    intent.putExtra(EXTRA_BODY, body)
    intent.putExtra(EXTRA_PAUSED, pausedBody)
    intent.putExtra(EXTRA_STOP, stopLabel)
    intent.putExtra(EXTRA_ORIGIN, origin)
    intent.putExtra(EXTRA_TOKEN, deviceToken)
    intent.putExtra(EXTRA_CALL_TITLE, callTitle)
    intent.putExtra(EXTRA_CALL_BODY, callBody)
    return intent
  }

  /**
   * The key strings are shared by writeTo, fromIntent and fromMap, so the JS option names and the
   * extra names must stay identical. Renaming one of them means that setting silently falls back
   * to its default.
   */
  companion object {
    private const val EXTRA_PAUSE_SCREEN = "pauseScreenOff"
    private const val EXTRA_PAUSE_BATTERY = "pauseLowBattery"
    private const val EXTRA_BATTERY_PCT = "lowBatteryPercent"
    private const val EXTRA_QUIET_START = "quietStart"
    private const val EXTRA_QUIET_END = "quietEnd"
    private const val EXTRA_TZ = "tzOffsetMin"
    private const val EXTRA_BUBBLE = "showBubble"
    private const val EXTRA_LANG = "lang"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_PAUSED = "pausedBody"
    private const val EXTRA_STOP = "stopLabel"
    private const val EXTRA_ORIGIN = "origin"
    private const val EXTRA_TOKEN = "deviceToken"
    private const val EXTRA_CALL_TITLE = "callTitle"
    private const val EXTRA_CALL_BODY = "callBody"

    fun fromIntent(intent: Intent?): WakeConfig? {
      // The title extra works as the marker of an Intent that writeTo filled. Without it the
      // result is null rather than an all-default config.
      if (intent == null || !intent.hasExtra(EXTRA_TITLE)) {
        return null
      }
      // For example, a stored battery percent of 3 becomes 5, 80 becomes 50, and a missing one
      // becomes 15. An origin of " abc// " becomes "abc".
      return WakeConfig(
        pauseScreenOff = intent.getBooleanExtra(EXTRA_PAUSE_SCREEN, true),
        pauseLowBattery = intent.getBooleanExtra(EXTRA_PAUSE_BATTERY, true),
        lowBatteryPercent = intent.getIntExtra(EXTRA_BATTERY_PCT, 15).coerceIn(5, 50),
        quietStart = intent.getIntExtra(EXTRA_QUIET_START, -1),
        quietEnd = intent.getIntExtra(EXTRA_QUIET_END, -1),
        tzOffsetMin = intent.getIntExtra(EXTRA_TZ, 0),
        showBubble = intent.getBooleanExtra(EXTRA_BUBBLE, false),
        lang = intent.getStringExtra(EXTRA_LANG) ?: "",
        title = intent.getStringExtra(EXTRA_TITLE) ?: "Buddi",
        body = intent.getStringExtra(EXTRA_BODY) ?: "",
        pausedBody = intent.getStringExtra(EXTRA_PAUSED) ?: "",
        stopLabel = intent.getStringExtra(EXTRA_STOP) ?: "Stop",
        origin = intent.getStringExtra(EXTRA_ORIGIN)?.trim()?.trimEnd('/') ?: "",
        deviceToken = intent.getStringExtra(EXTRA_TOKEN)?.trim() ?: "",
        callTitle = intent.getStringExtra(EXTRA_CALL_TITLE) ?: "Buddi",
        callBody = intent.getStringExtra(EXTRA_CALL_BODY) ?: ""
      )
    }

    /**
     * Read the config out of the Expo-module options map. The defaults only
     * matter if a caller omits a key.
     */
    fun fromMap(map: Map<String, Any?>?): WakeConfig? {
      // A null map gives null. An empty map still gives a full config built from defaults, because
      // nothing here requires title.
      if (map == null) {
        return null
      }
      // A Number counts as true only when its truncated value is non-zero, so 0.5 is false. A
      // String counts as true only when it is exactly "true", so "TRUE" gives false rather than
      // the fallback. Missing keys and other types give the fallback.
      fun bool(key: String, fallback: Boolean): Boolean = when (val v = map[key]) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "true"
        else -> fallback
      }
      // Numbers are truncated by toInt, so 15.9 becomes 15. A numeric string such as "20" is not a
      // Number and falls back to the default. Quiet hours default to -1 when absent.
      return WakeConfig(
        pauseScreenOff = bool(EXTRA_PAUSE_SCREEN, true),
        pauseLowBattery = bool(EXTRA_PAUSE_BATTERY, true),
        lowBatteryPercent = ((map[EXTRA_BATTERY_PCT] as? Number)?.toInt() ?: 15).coerceIn(5, 50),
        quietStart = (map[EXTRA_QUIET_START] as? Number)?.toInt() ?: -1,
        quietEnd = (map[EXTRA_QUIET_END] as? Number)?.toInt() ?: -1,
        tzOffsetMin = (map[EXTRA_TZ] as? Number)?.toInt() ?: 0,
        showBubble = bool(EXTRA_BUBBLE, false),
        lang = map[EXTRA_LANG] as? String ?: "",
        title = map[EXTRA_TITLE] as? String ?: "Buddi",
        body = map[EXTRA_BODY] as? String ?: "",
        pausedBody = map[EXTRA_PAUSED] as? String ?: "",
        stopLabel = map[EXTRA_STOP] as? String ?: "Stop",
        origin = (map[EXTRA_ORIGIN] as? String)?.trim()?.trimEnd('/') ?: "",
        deviceToken = (map[EXTRA_TOKEN] as? String)?.trim() ?: "",
        callTitle = map[EXTRA_CALL_TITLE] as? String ?: "Buddi",
        callBody = map[EXTRA_CALL_BODY] as? String ?: ""
      )
    }
  }
}
